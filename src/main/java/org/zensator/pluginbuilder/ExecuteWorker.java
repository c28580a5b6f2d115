/*
 * Runs one external command as a child process, waits for its exit code, and echoes the captured
 * standard output when PluginBuilder.isDetailed is set.
 */
package org.zensator.pluginbuilder;

import java.io.File;
import java.io.IOException;

final class ExecuteWorker {

	public ExecuteWorker() {}
	
	public int run(String command, File folder) throws IOException, InterruptedException {		
		int exitVal = -1;				
		Runtime rt = Runtime.getRuntime();
		Process proc = null;
		// The command is split on '|' rather than spaces, so an argument may contain spaces but
		// never a '|'; given a folder, the process runs there and relative paths resolve against
		// it.
		if (folder == null)
			proc = rt.exec(command.split("\\|"));
		else
			proc = rt.exec(command.split("\\|"), null, folder);
		
		// read the error and output stream
		StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream());            
		StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream());            
		errorGobbler.start();
		outputGobbler.start();

		// and wait...
		exitVal = proc.waitFor();
		
		// Only the standard output text is printed, after the process has ended; the error
		// stream's text is not shown here.
		if (PluginBuilder.isDetailed)
			System.out.println(outputGobbler.getMessage());
		
		return exitVal;		
	}

}
