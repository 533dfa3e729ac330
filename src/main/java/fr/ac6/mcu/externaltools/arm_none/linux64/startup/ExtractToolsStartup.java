/*
 * At workbench startup, checks whether the bundled compiler binary exists and is executable, and
 * if not, unpacks the compiler tarball into the tools directory under a modal progress dialog. The
 * check and dialog run on the UI thread through syncExec. The dialog then runs the extraction job
 * off that thread. Errors are only printed.
 */
package fr.ac6.mcu.externaltools.arm_none.linux64.startup;

import fr.ac6.mcu.externaltools.arm_none.linux64.MCUCompilerPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

public class ExtractToolsStartup implements IStartup {

	public void earlyStartup() {
		final IRunnableWithProgress job = new IRunnableWithProgress() {

			public void run(IProgressMonitor monitor) {
				extractCompiler(monitor);
			}
		};

		Display.getDefault().syncExec(new Runnable() {

			public void run() {
				File compilerFile = MCUCompilerPlugin.getCompilerFile();
				// A null file means the compiler location could not be resolved, which also
				// triggers extraction.
				if ((compilerFile == null) || !compilerFile.exists() || !compilerFile.canExecute()) {
					try {
						// Passing fork true runs the job on a worker thread, and cancelable false
						// hides the cancel button.
						new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, false, job);
					} catch (InvocationTargetException e) {
						// Failures are dropped, so extraction is retried only at the next startup.
						return;
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
	}

	private void extractCompiler(IProgressMonitor monitor) {
		try {
			File compilerTarball = MCUCompilerPlugin.getCompilerTarball();
			if ((compilerTarball != null) && compilerTarball.exists()) {
				// The tarball path is passed as $0 so the shell does not parse it
				String[] cmd = { "/bin/bash", "-c",
						"tar jxf \"$0\"", compilerTarball.getAbsolutePath() };

				monitor.beginTask("Initializing GNU ARM GCC Compiler... (please wait)", IProgressMonitor.UNKNOWN);

				// Using the tools directory as working directory makes relative archive paths
				// unpack there.
				Process p = Runtime.getRuntime().exec(cmd, null, new File(MCUCompilerPlugin.getToolsLocation()));
				// The method blocks until tar exits, and its exit status is not checked.
				p.waitFor();
				p.getOutputStream().close();
				p.getInputStream().close();
				p.getErrorStream().close();
				
				monitor.done();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	
}
