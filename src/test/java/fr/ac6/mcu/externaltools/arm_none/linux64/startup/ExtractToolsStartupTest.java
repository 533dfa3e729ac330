/*
 * Launches the workbench through eclipse.sh with a fresh temporary workspace and polls the file
 * system for the unpacked compiler. Tests run in name order because they share state. The first
 * test removes the compiler, times how long startup takes to unpack it, and stores that in
 * unpackMillis. The next two tests plant a compiler file before launching and check whether
 * startup replaces it. After all tests, the compiler directory is deleted.
 */
package fr.ac6.mcu.externaltools.arm_none.linux64.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** Starts the real workbench through eclipse.sh and watches what the early startup unpacks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtractToolsStartupTest {

	private static final Path COMPILER = Paths.get("target/classes/tools/compiler/bin/arm-none-eabi-gcc");
	private static final Path STUB = Paths.get("stubs/compiler/bin/arm-none-eabi-gcc");
	/**
	 * Keeps this default only if the first test did not finish successfully.
	 */
	private static long unpackMillis = 20000;

	@Rule
	public TemporaryFolder workspace = new TemporaryFolder();
	private Process eclipse;

	@After
	public void stopEclipse() throws Exception {
		// Descendants are collected and killed first, because killing only the script process
		// would leave the workbench it started still running.
		eclipse.descendants().forEach(ProcessHandle::destroyForcibly);
		eclipse.destroyForcibly().waitFor();
	}

	@AfterClass
	public static void removeCompiler() throws Exception {
		new ProcessBuilder("rm", "-rf", "target/classes/tools/compiler").start().waitFor();
	}

	private void startEclipse() throws Exception {
		eclipse = new ProcessBuilder("./eclipse.sh", workspace.getRoot().getPath()).inheritIO().start();
	}

	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 600 times, 200 ms apart, which is about two minutes. The final check's
		// result is returned, so a condition that turns true on the last poll still passes.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(200);
		}
		return condition.getAsBoolean();
	}

	private static boolean unpacked() {
		try {
			// The compiler counts as unpacked only if it is executable and byte-identical to the
			// stub, since mismatch returns -1 for equal files. A missing file throws, and that is
			// read as not unpacked yet.
			return Files.isExecutable(COMPILER) && Files.mismatch(COMPILER, STUB) == -1;
		} catch (Exception e) {
			return false;
		}
	}

	private static void placeCompiler(byte[] content, String permissions) throws Exception {
		Files.createDirectories(COMPILER.getParent());
		Files.write(COMPILER, content);
		Files.setPosixFilePermissions(COMPILER, PosixFilePermissions.fromString(permissions));
	}

	@Test
	public void test1FirstStartUnpacksCompiler() throws Exception {
		removeCompiler();
		long start = System.currentTimeMillis();
		startEclipse();
		assertTrue("compiler unpacked", await(ExtractToolsStartupTest::unpacked));
		unpackMillis = System.currentTimeMillis() - start;
	}

	@Test
	public void test2RetryWhenNotExecutable() throws Exception {
		// The content already matches the stub, so unpacked() can only become true if startup sets
		// the executable bit again.
		placeCompiler(Files.readAllBytes(STUB), "rw-r--r--");
		startEclipse();
		assertTrue("compiler unpacked again", await(ExtractToolsStartupTest::unpacked));
	}

	@Test
	public void test3LeftAloneWhenExecutable() throws Exception {
		byte[] changed = "#!/bin/sh\necho changed\n".getBytes();
		placeCompiler(changed, "rwxr-xr-x");
		startEclipse();
		// No event signals that nothing happened, so the test waits three times the measured
		// unpack time before checking that the file is unchanged.
		Thread.sleep(3 * unpackMillis);
		assertArrayEquals(changed, Files.readAllBytes(COMPILER));
		assertTrue(Files.isExecutable(COMPILER));
	}
}
