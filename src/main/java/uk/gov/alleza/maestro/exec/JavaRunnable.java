/*
 * Base for Java code run through JavaExecutableThread, holding the output file and append flag;
 * setParameters overwrites the constructor's values just before each run.
 */
package uk.gov.alleza.maestro.exec;

public abstract class JavaRunnable implements Runnable {
	protected String outputFilename;
	protected boolean appendToOutput;
	
	public JavaRunnable(String outputFilename, boolean appendToOutput) {
		this.outputFilename = outputFilename;
		this.appendToOutput = appendToOutput;
	}

	public void setParameters(String outputFilename, boolean appendToOutput) {
		this.outputFilename = outputFilename;
		this.appendToOutput = appendToOutput;
	}
	
	@Override
	public abstract void run();

}
