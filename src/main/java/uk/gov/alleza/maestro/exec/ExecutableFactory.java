/*
 * Returns a PipedCommandLine when the command contains any "|", otherwise a SingleCommandLine.
 */
package uk.gov.alleza.maestro.exec;

public class ExecutableFactory {

	public static Executable create(String command) {
		if(command.contains("|")) {
			return new PipedCommandLine(command);
		} else {
			return new SingleCommandLine(command);
		}
	}
}
