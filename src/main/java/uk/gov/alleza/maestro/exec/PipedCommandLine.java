package uk.gov.alleza.maestro.exec;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import uk.gov.alleza.maestro.common.util.StringUtils;
import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;

/**
 * Class that enables the easy representation of a command line using pipes. 
 * Eg., PipedCommandLine(new SingleCommandLine("which mpstat"),
 *      new SingleCommandLine("grep /"),
 *      new SingleCommandLine("awk {print $1}"));
 *      
 *      in which case the command line execution should return a string
 *      with the location of the mpstat executable. 
 *  All intermediate files are cleaned up. 
 */
public class PipedCommandLine extends Executable {
	
    List<SingleCommandLine> commands;
	String pipedCommandLine;
	SingleCommandLine lastCommand;
	static String DEFAULT_PIPE_TEMP_FILE = ".temp.result";
	// Made for this pipeline alone, so no other user or pipeline can create or share its files.
	File tempDirectory = createTempDirectory();
	
	
	public PipedCommandLine(String pipedCommandLine) {
		// Need to disentangle the individual commands
		List<String> commandStrings = Arrays.asList(pipedCommandLine.split("\\|"));
		// String.split drops trailing empty strings, so "a|" gives one element and is rejected.
		if(commandStrings.size() < 2) {
			throw new IllegalArgumentException("Piped command line needs at least two commands");
		}
		
		commands = new LinkedList<SingleCommandLine>();
		commands.add(new SingleCommandLine(commandStrings.get(0).trim()));
		
		int tempFileId = 1;
		int lastCommandIndex = 0;
		// Each middle command gets the previous command's temp file appended as its last argument.
		// With three commands, the second reads ._temp0 and the third reads ._temp1. With two
		// commands this loop is skipped.
		for(lastCommandIndex = 1; lastCommandIndex < commandStrings.size() -1; lastCommandIndex ++) {
			commands.add(new SingleCommandLine(commandStrings.get(lastCommandIndex).trim() + " " +
            								   getTempPipeFile(tempFileId++ - 1)));
		}
		commands.add(new SingleCommandLine(commandStrings.get(lastCommandIndex).trim() + " " +
				   						       getTempPipeFile(tempFileId-1)));
		this.pipedCommandLine = pipedCommandLine;
		this.lastCommand = null;
	}

	/**
	 * The executables passed in are modified: each one after the first gets a temp file argument,
	 * which stays if it is reused.
	 */
	public PipedCommandLine(SingleCommandLine... executables) {
		if(executables.length < 2) {
			throw new IllegalArgumentException("Piped command line needs at least two commands");
		}
		commands = new LinkedList<SingleCommandLine>();
		
		commands.add(executables[0]);
	
		SingleCommandLine pipedExecutable;
		int tempFileId = 1;
		int lastCommandIndex = 0;
		for(lastCommandIndex = 1; lastCommandIndex < executables.length; lastCommandIndex ++) {
			pipedExecutable = executables[lastCommandIndex];
			pipedExecutable.addParameter(getTempPipeFile(tempFileId++ - 1));
			commands.add(pipedExecutable); 
		}
	
		this.pipedCommandLine = getCommandLine();
		this.lastCommand = null;
	}

	/**
	 *
	 * @param executableStrings 
	 *    executable command strings. Parameters to the executables have to be part of a separate string.
	 */
	public PipedCommandLine(String[][] executableStrings) {
		if(executableStrings.length < 2) {
			throw new IllegalArgumentException("Piped command line needs at least two commands");
		}
		commands = new LinkedList<SingleCommandLine>();
		
		commands.add(new SingleCommandLine(executableStrings[0]));
		SingleCommandLine pipedExecutable;
		int tempFileId = 1;
		int lastCommandIndex = 0;
		for(lastCommandIndex = 1; lastCommandIndex < executableStrings.length; lastCommandIndex ++) {
			pipedExecutable = new SingleCommandLine(executableStrings[lastCommandIndex]);
			pipedExecutable.addParameter(getTempPipeFile(tempFileId++ - 1));
			commands.add(pipedExecutable); 
		}
	
		this.pipedCommandLine = getCommandLine();
		this.lastCommand = null;
	}

    /**
     * A directory of its own in TempDirectory, e.g. "/tmp/maestro123", readable by this user only.
     */
    protected static File createTempDirectory() {
    	try {
    		return Files.createTempDirectory(Paths.get(PerformanceConductorConfiguration.getProperty("/tmp/","Default","TempDirectory")), "maestro").toFile();
    	} catch (IOException e) {
    		throw new UncheckedIOException(e);
    	}
    }

    /**
     * The default gives "/tmp/maestro123/._temp0".
     */
    protected String getTempPipeFile(int tempFileId) {
    	return tempDirectory + File.separator + "._temp"+tempFileId;
    }
    
	@Override
	protected void execute(boolean runInBackground,
			String outputFile, boolean appendToOutput) {
		logger.debug("Executing: " +getCommandLine() + (runInBackground?" &":"") );
		int tempFileId = 0;
		
		// Every command but the last runs in the foreground, so its output file is complete before
		// the next command reads it. Command i writes ._temp<i>.
		commands.get(0).execute(getTempPipeFile(tempFileId++));
		int lastCommandIndex; 
		for(lastCommandIndex=1; lastCommandIndex < commands.size()-1; lastCommandIndex ++) {
			commands.get(lastCommandIndex).execute(getTempPipeFile(tempFileId++));
		}
		
		// Only the last command may run in the background; it is kept so that it can be
		// terminated later, at which point the temp files are cleaned up.
		lastCommand = commands.get(lastCommandIndex);
		lastCommand.execute(runInBackground,outputFile,appendToOutput);
		// In the background the temp files are kept until terminateBackgroundProcess.
		if(!runInBackground) {
			lastCommand = null;
			// This deletes commands.size() names, one more than were written. Deleting a missing
			// file just returns false.
			cleanupTempFiles(commands.size());
		}
	}

	protected void cleanupTempFiles(int totalTemporaryFiles) {
		for(int tempFileId=0; tempFileId < totalTemporaryFiles; tempFileId ++) {
			// This deletion is best-effort only
			(new File(getTempPipeFile(tempFileId))).delete();
		}
		tempDirectory.delete();
	}
	
	@Override
	public void terminateBackgroundProcess() {
		if(lastCommand!=null) {
			// The temp files are deleted before the last process is stopped.
			cleanupTempFiles(commands.size());
            lastCommand.terminateBackgroundProcess();
		}
	}

	@Override
	public String toString() {
		return " Executable: <<" +pipedCommandLine + " " + pipedCommandLine.toString()+ ">> ";
	}

	@Override
	public String getCommandLine() {
		StringBuilder stringBuilder = new StringBuilder();
		String sep = "";
		for(SingleCommandLine command:commands) {
			stringBuilder.append(sep);
			stringBuilder.append(command.getCommandLine());
			// Commands are joined with "|" and no spaces, and each shows its appended temp file
			// argument.
			sep = "|";
		}
		return stringBuilder.toString();
	}

	public static String execute(String[][] commands) {

		// The result file is in the pipeline's own directory. It is read after the pipeline
		// finishes and is then deleted, with that directory.
		PipedCommandLine pipedCommandLine = new PipedCommandLine(commands);
		String temporaryResultFile = pipedCommandLine.tempDirectory + File.separator + DEFAULT_PIPE_TEMP_FILE;

		pipedCommandLine.execute(temporaryResultFile);
		
		String result = StringUtils.readFile(temporaryResultFile);
		(new File(temporaryResultFile)).delete();
		pipedCommandLine.tempDirectory.delete();
		return result;
	}
}
