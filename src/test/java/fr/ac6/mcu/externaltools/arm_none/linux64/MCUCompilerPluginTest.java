/*
 * Checks that the plug-in, once started in a real Equinox framework, reports itself as its own
 * bundle and derives every tool path from target/classes/tools. The framework is given
 * target/classes plus the jars in target/bundles as its bundles. The test finds the plug-in by
 * symbolic name, starts it, and then calls its accessors by reflection.
 */
package fr.ac6.mcu.externaltools.arm_none.linux64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** Loads the bundle in an Equinox framework with the build's bundles and calls it as another plug-in would. */
public class MCUCompilerPluginTest {

	@Test
	public void activatesUnderItsNameAndLocatesTheCompiler() throws Exception {
		StringBuilder bundles = new StringBuilder("reference:file:" + new File("target/classes").getAbsolutePath());
		for (File jar : new File("target/bundles").listFiles()) {
			// Skips the framework's own jar, which EclipseStarter is already running from the test
			// class path.
			if (!jar.getName().startsWith("org.eclipse.osgi-")) {
				bundles.append(",reference:file:").append(jar.getAbsolutePath());
			}
		}
		System.setProperty("osgi.bundles", bundles.toString());
		System.setProperty("osgi.configuration.area", new File("target/test-configuration").getAbsolutePath());
		// The -clean flag discards cached framework state in the configuration area, so each run
		// installs the current build output.
		BundleContext context = EclipseStarter.startup(new String[] { "-clean" }, null);
		try {
			Bundle bundle = null;
			for (Bundle each : context.getBundles()) {
				if ("fr.ac6.mcu.externaltools.arm-none.linux64".equals(each.getSymbolicName())) {
					bundle = each;
				}
			}
			// If no bundle had the expected symbolic name, bundle is still null and the test fails
			// here with a NullPointerException.
			bundle.start();
			// The class is loaded through the bundle rather than referenced directly, so the
			// static state read below belongs to the copy the started bundle initialised.
			Class<?> plugin = bundle.loadClass(MCUCompilerPlugin.class.getName());
			Object instance = plugin.getMethod("getDefault").invoke(null);
			assertSame(bundle, plugin.getMethod("getBundle").invoke(instance));
			String tools = new File("target/classes/tools").getAbsolutePath();
			assertEquals(tools, plugin.getMethod("getToolsLocation").invoke(null));
			assertEquals(tools + "/compiler/bin", plugin.getMethod("getCompilerLocation").invoke(null));
			assertEquals(new File(tools, "compiler/bin/arm-none-eabi-gcc"), plugin.getMethod("getCompilerFile").invoke(null));
			assertEquals(new File(tools, "compiler.tar.bz2"), plugin.getMethod("getCompilerTarball").invoke(null));
		} finally {
			EclipseStarter.shutdown();
		}
	}
}
