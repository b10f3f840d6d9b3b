/*
 * Wraps one external command as an argument list and hands it to a SystemCommandExecutor, which
 * runs it in the foreground or background with stdout and stderr sent to a file. The list is
 * shared with that executor, so parameters added later through addParameter also show in
 * getCommandLine and toString. validate uses a which/grep/awk pipeline to check that the
 * executable resolves to a readable, executable file.
 */
package uk.gov.alleza.maestro.exec;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that enables the easy construction of command line executables and handles the administration of their streams
 */
public class SingleCommandLine extends Executable {

	String executable;
	List<String> commandInformation;

	public SingleCommandLine(String command) {
		// Splits on single spaces with no quoting, so "awk {print $1}" gives three tokens and a
		// double space gives an empty one.
		commandInformation = new LinkedList<String>(Arrays.asList(command.split(" ")));
		this.executable = commandInformation.get(0);
		this.systemCommandExecutor = new SystemCommandExecutor(commandInformation);
	}
	
	public SingleCommandLine(String executable, String... parameters) {
		this.executable = executable;
		commandInformation = new LinkedList<String>();
		commandInformation.add(0,executable);
		for(String parameter:parameters) {
		   // Ommitting "null" parameters is allowed
		   if(parameter!=null) {
		       commandInformation.add(parameter);
		   }
		}
		this.systemCommandExecutor = new SystemCommandExecutor(commandInformation);
	}

	/**
	 * Element 0 is the executable and also stays in the argument list; null entries are dropped.
	 */
	public SingleCommandLine(String[] parameters) {
		this.executable = parameters[0];
		commandInformation = new LinkedList<String>();
		for(String parameter:parameters) {
		   // Ommitting "null" parameters is allowed
		   if(parameter!=null) {
		       commandInformation.add(parameter);
		   }
		}
		this.systemCommandExecutor = new SystemCommandExecutor(commandInformation);
	}

	public SingleCommandLine(String executable, List<String> parameters) {
		this.executable = executable;
		this.commandInformation = parameters;
		// Uses and changes the caller's list: the executable is inserted at index 0, so the list
		// must be mutable.
		commandInformation.add(0,executable);
		this.systemCommandExecutor = new SystemCommandExecutor(commandInformation);
	}

	@Override
	protected void execute(boolean runInBackground, String outputFile, boolean appendToOutput) {
		logger.debug("Executing: " +getCommandLine() + (runInBackground?" &":"") );
		try {
			if(!runInBackground) {
				// Blocks until the process exits, since executeCommand waits for it before
				// returning.
				systemCommandExecutor.executeCommand(outputFile,appendToOutput);
			} else {
				systemCommandExecutor.executeCommandInBackground(outputFile,appendToOutput);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}	

	@Override
	public void terminateBackgroundProcess() {
		// If no process has started yet, the executor marks itself cancelled so that its next
		// start is skipped.
		systemCommandExecutor.terminateBackgroundProcess();
	}
	
	@Override
	public String toString() {
		return "Executable: <<" +executable + " " + commandInformation.toString()+ ">>";
	}
	
	@Override
	public String getCommandLine() {
		StringBuilder stringBuilder = new StringBuilder();
		String sep = "";
		for(String parameter:commandInformation) {
			stringBuilder.append(sep);
			if(sep.equals("")) {
				stringBuilder.append(parameter);
			} else {
				stringBuilder.append(parameter);
			}
			sep = " ";
		}
		return stringBuilder.toString();
	}
	/**
	 * Appends to the shared list, so the parameter is part of the next run and of getCommandLine.
	 */
	public void addParameter(String tempPipeFile) {
		systemCommandExecutor.addParameter(tempPipeFile);
	}

	public String getExecutable() {
		return executable;
	}

	/**
	 * Method that validates whether or not the executable exists
	 *
	 */
	public void validate() {
		// assume executable is on the path for the time being
		String[][] getExecutableFileCommand = {{"which", executable},
				{"grep","/"},
				{"awk","{print $1}"}};
		String filename = PipedCommandLine.execute(getExecutableFileCommand);
		// A relative result is resolved against the executor's working directory before the
		// checks.
		File f = new File(SystemCommandExecutor.getAbsoluteFilename(filename));
		if(f.isFile() == false) {
			throw new IllegalArgumentException("Executable "+executable+" does not exist");
		}
		if(f.canRead() == false) {
			throw new IllegalArgumentException("Access denied (no read access) to executable "+executable);
		}
		if(f.canExecute() == false) {
			throw new IllegalArgumentException("Access denied (no execution permissions) to executable "+executable);
		}
	}
}
