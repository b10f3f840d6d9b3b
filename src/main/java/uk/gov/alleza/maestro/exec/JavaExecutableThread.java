/*
 * Runs a JavaRunnable either on the caller's thread or on a new thread, which is kept so that
 * terminateBackgroundProcess can interrupt it.
 */
package uk.gov.alleza.maestro.exec;

public class JavaExecutableThread extends Executable {
	JavaRunnable runnable;
	Thread currentlyRunningThread;
	
	public JavaExecutableThread(JavaRunnable runnable) {
		this.runnable = runnable;
		this.currentlyRunningThread = null;
	}
	
	@Override
	protected void execute(boolean runInBackground, String outputFilename, boolean appendToOutput) {
		// Replaces the output settings given to the runnable's constructor before it runs.
		runnable.setParameters(outputFilename,appendToOutput);
		if(runInBackground) {
			currentlyRunningThread = new Thread(runnable);
			currentlyRunningThread.start();
		} else {
			runnable.run();
		}
	}

	@Override
	public void terminateBackgroundProcess() {
		if(currentlyRunningThread!=null) {
	        currentlyRunningThread.interrupt();
		}
		// Cleared so that a second call does nothing; interrupt only signals the thread and does
		// not force it to stop.
		currentlyRunningThread = null;
	}

	@Override
	public String toString() {
		return " Java runnable code: <<" +runnable.getClass().getName()+ ">> ";
	}
	
	@Override
	public String getCommandLine() {
		return " Java runnable code: << no command-line execution>> "; 

	}
}
