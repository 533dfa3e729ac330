package fr.ac6.mcu.externaltools.arm_none.linux64;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Eclipse plug-in activator; the static accessors below locate the bundled ARM compiler inside
 * this bundle's tools directory.
 */
public class MCUCompilerPlugin extends AbstractUIPlugin {
	
	public static final String TOOLS_DIRECTORY    = "tools";
	public static final String COMPILER_DIRECTORY = "compiler";
	public static final String BIN_DIRECTORY      = "bin";
	public static final String COMPILER_BINARY    = "arm-none-eabi-gcc";
	public static final String COMPILER_TARBALL   = "compiler.tar.bz2";
	
	public static final String PLUGIN_ID = "fr.ac6.mcu.externaltools.arm-none.linux64"; //$NON-NLS-1$

	// The shared instance
	private static MCUCompilerPlugin plugin;
	
	public MCUCompilerPlugin() {
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start so getDefault never returns a half-started plug-in; stop
		// clears it before super.stop in the reverse order.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	
	public static MCUCompilerPlugin getDefault() {
		return plugin;
	}

	
	/**
	 * Returns the unique identifier of this plug-in.
	 *
	 * @return	the String with the plug-in identifier
	 */
	public static String getUniqueIdentifier() {
		// Before start runs, the constant PLUGIN_ID is used, so it must match the bundle's
		// symbolic name or the later bundle lookup fails.
		if (getDefault() == null) {
			// If the default instance is not yet initialized,
			// return a static identifier.
			return PLUGIN_ID;
		} else {
			return getDefault().getBundle().getSymbolicName();
		}
	}
	
	
	/**
	 * Returns tools location.
	 *
	 * @return	the absolute path of the tools directory
	 */
	public static String getToolsLocation() throws URISyntaxException, IOException {
		Bundle bundle = Platform.getBundle(MCUCompilerPlugin.getUniqueIdentifier());
		URL bundlePathURL = bundle.getEntry(TOOLS_DIRECTORY);
		// FileLocator.resolve turns the bundle-relative entry into a file URL; this assumes the
		// bundle is unpacked on disk.
		File toolsDirectory = new File(FileLocator.resolve(bundlePathURL).toURI());
		
		return toolsDirectory.getAbsolutePath();
	}
	
	
	/**
	 * Returns the compiler bin directory location
	 * 
	 * @return the absolute path of the compiler bin directory
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	public static String getCompilerLocation() throws URISyntaxException, IOException {
		// Gives <tools>/compiler/bin, the layout expected after the tarball is unpacked in the
		// tools directory.
		return getToolsLocation() + 
                   File.separatorChar + COMPILER_DIRECTORY +
                   File.separatorChar + BIN_DIRECTORY;
	}
	
	
	/**
	 * Returns a file object for the compiler binary
	 * 
	 * @return the compiler binary, or null if its location cannot be resolved
	 */
	public static File getCompilerFile() {
		try {
			String compilerFileName = getCompilerLocation() +
			File.separatorChar + COMPILER_BINARY;
			
			// The File is returned whether or not the binary exists yet; callers must check exists
			// themselves.
			return new File(compilerFileName);
		} catch (URISyntaxException  e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Null means the tools location could not be resolved, not that the binary is absent.
		return null;
	
	}
	
	
	/**
	 * Returns a file object for the compiler tarball
	 * 
	 * @return the compiler tarball, or null if its location cannot be resolved
	 */
	public static File getCompilerTarball() {
		try {
			String compilerTarballName = getToolsLocation() +
			 File.separatorChar + COMPILER_TARBALL;
			
			return new File(compilerTarballName);
		} catch (URISyntaxException  e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	
	}
}
