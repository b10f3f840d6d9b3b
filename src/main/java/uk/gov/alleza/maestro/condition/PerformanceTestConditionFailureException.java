/*
 * Signals a failed condition check. The text is kept in its own field, so toString returns it
 * while getMessage stays null.
 */
package uk.gov.alleza.maestro.condition;

public class PerformanceTestConditionFailureException extends Exception {
	String message;
	private static final long serialVersionUID = 1L;
	
	public PerformanceTestConditionFailureException(String message) {
		this.message = message;
	}
	
	@Override
	public String toString() {
		return this.message;
	}
}
