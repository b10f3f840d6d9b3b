/*
 * Base for anything the conductor can run. Every public execute overload narrows to the protected
 * execute(runInBackground, outputFilename, appendToOutput), which subclasses implement. Subclasses
 * decide how background work is started and later stopped through terminateBackgroundProcess.
 */
package uk.gov.alleza.maestro.exec;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;

public abstract class Executable {
	protected Logger logger = LogManager.getLogger("Execution");
	/**
	 * Set by the command-line subclasses; JavaExecutableThread never assigns it, so it stays null
	 * there.
	 */
	protected SystemCommandExecutor systemCommandExecutor;
	
	public void execute() {
		// Uses the configured OutputFile, else /dev/stdout, and passes true, so output is appended
		// to the file rather than overwriting it.
		execute(PerformanceConductorConfiguration.getProperty("/dev/stdout", "Default", "OutputFile"),true);
	}

	public void executeInBackground() {
	  executeInBackground(PerformanceConductorConfiguration.getProperty("/dev/null", "Default", "OutputFile"),true);
	}

	public void execute(String outputFilename) {
	  execute(false,outputFilename,false);
	}
	
	public void executeInBackground(String outputFilename) {
		  execute(true,outputFilename,false);
	}

	public void executeAppendTo(String outputFilename) {
	  execute(false,outputFilename,true);
	}

	public void executeInBackgroundAppendTo(String outputFilename) {
      execute(true,outputFilename,true);
	}

  public void execute(String outputFilename, boolean appendToOutput) {
    execute(false,outputFilename,appendToOutput);
  }

  public void executeInBackground(String outputFilename, boolean appendToOutput) {
    execute(true,outputFilename,appendToOutput);
  }
  
  protected abstract void execute(boolean runInBackground, String outputFilename, boolean appendToOutput);
	
	public abstract void terminateBackgroundProcess();

	@Override
	public abstract String toString();

	public abstract String getCommandLine();
}
