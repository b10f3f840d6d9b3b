package uk.gov.alleza.maestro.exec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
  The purpose of the SystemCommandExecutor is to execute a
  system command.

 */
public class SystemCommandExecutor {
	protected Logger logger = LogManager.getLogger("Execution");
	
	private List<String> commandInformation;
	private ThreadedStreamHandler inputStreamHandler;
	private ThreadedStreamHandler errorStreamHandler;
	private InputStream processPromptInputStream;
	private Process process;
	private boolean cancelled;
	
	/**
	 * This is static and shared by every executor. It sets each process's directory and is the
	 * base for relative output paths.
	 */
	private static String workingDirectory = "."; // default is "."
	
	
	public static void setWorkingDirectory(String directory) {
		workingDirectory = directory;
	}

	/**
   Creates a new instance of SystemCommandExecutor.
     *
     * @param commandInformation The command you want to run
	 */
	public SystemCommandExecutor(final List<String> commandInformation) {
		if (commandInformation == null) {
		  throw new NullPointerException("The commandInformation is required.");
		}
		this.commandInformation = commandInformation;
		this.cancelled = false;
	}

	public void addParameter(String tempPipeFile) {
		commandInformation.add(tempPipeFile);
	}

	protected synchronized void startProcess(String outputFile, boolean appendToOutput) throws IOException {
		// Set when a terminate request arrives before any process exists. The next start is
		// skipped once and the flag is cleared.
		if(cancelled) {
			cancelled = false;
			return;
		}
		
		ProcessBuilder pb = new ProcessBuilder(commandInformation);

		
		pb.directory(new File(workingDirectory));
		logger.trace("Setting working directory to "+workingDirectory);
		
		// stdout and stderr go to the same file. Without append the file is truncated.
		if(!appendToOutput) {
		  pb.redirectError(new File(getAbsoluteFilename(outputFile)));
          pb.redirectOutput(new File(getAbsoluteFilename(outputFile)));
		} else {
		  pb.redirectError(ProcessBuilder.Redirect.appendTo(new File(getAbsoluteFilename(outputFile))));
		  pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(getAbsoluteFilename(outputFile))));
		}

		process = pb.start();
		logger.debug(pb.command().toString());
		OutputStream stdOutput = process.getOutputStream();
		
		// Because both streams are redirected to a file, these streams are empty, so the handlers
		// collect no output.
		processPromptInputStream = process.getInputStream();
		InputStream errorStream = process.getErrorStream();

		inputStreamHandler = new ThreadedStreamHandler(processPromptInputStream,stdOutput);

		errorStreamHandler = new ThreadedStreamHandler(errorStream);

		inputStreamHandler.start();
		errorStreamHandler.start();
  }
	
	/**
	 * Runs a system command.
	 * @throws IOException 
	 */
	public int executeCommand(String outputFile, boolean appendToOutput) throws IOException {
   try {
	   startProcess(outputFile, appendToOutput);
	   // Blocks until the process exits and returns its exit value.
	   return terminateProcess();
   } catch(IOException e) {
	   throw(e);
   }
	   
	}

	public void executeCommandInBackground(String outputFile, boolean appendToOutput) throws IOException {
		try {
		   startProcess(outputFile, appendToOutput);
		} catch (IOException e) {
			throw(e);
		}
	}

	public ThreadedStreamHandler getThreadStreamHandler(){
		return inputStreamHandler;
	}

	public synchronized void terminateBackgroundProcess() {
		if(process!=null) {
			process.destroy();
	        // After destroy this waits for exit and joins the stream handlers.
	        terminateProcess();
		} else {
			cancelled = true;
		}
	}

	/**
	 * Returns 0 when no process is running. If the wait is interrupted the process is destroyed,
	 * the interrupt is kept for the caller and -1 is returned.
	 */
	public int terminateProcess () {
		int exitValue = 0;

		if(process!=null) {
			try {
				exitValue = process.waitFor();

				// To make sure that the threadedStreamHandlers only finish when their output is complete:
				inputStreamHandler.interrupt();
				errorStreamHandler.interrupt();

				inputStreamHandler.join();
				errorStreamHandler.join();

				process = null;
			} catch (InterruptedException e) {
				System.out.println("Unexpected behaviour: interrupted while waiting for completion of process");
				process.destroy();
				Thread.currentThread().interrupt();
				exitValue = -1;
			}
		}
		return exitValue;
	}

	/**
	 * Get the standard output (stdout) from the command you just exec'd.
	 */
	public StringBuilder getStandardOutputFromCommand() {
	  return inputStreamHandler.getOutputBuffer();
	}

	/**
	 * Get the standard error (stderr) from the command you just exec'd.
	 */
	public StringBuilder getStandardErrorFromCommand() {
	  return errorStreamHandler.getOutputBuffer();
	}

	/**
	 * Get the stdout output stream
	 */
	public OutputStream getStdoutOutputStream() {
		return (inputStreamHandler.getOutputStream());
    }

	public OutputStream getStderrOutputStream() {
		return (errorStreamHandler.getOutputStream());
    }

	public static String getAbsoluteFilename(String filename) {
		// With the default working directory, "out.txt" becomes "./out.txt". A path starting with
		// the separator is returned unchanged.
		if(filename.startsWith(File.separator)) {
			return filename;
		} else {
			return workingDirectory+File.separator+filename;
		}
	}
}
