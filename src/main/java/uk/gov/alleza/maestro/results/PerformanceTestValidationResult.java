/*
 * Records one condition's outcome, its name and pass flag, stamped with the current date-time from
 * DateUtils when constructed.
 */
package uk.gov.alleza.maestro.results;

import uk.gov.alleza.maestro.common.util.DateUtils;

public class PerformanceTestValidationResult {
	String date = DateUtils.getCurrentDateTime();
	String test;
	boolean pass;
	
	public PerformanceTestValidationResult(final String test, final boolean pass) {
		this.test = test;
		this.pass = pass;
	}
	
	public boolean passed() {
		return pass;
	}
	
	public String getTest() {
		return test;
	}
}
