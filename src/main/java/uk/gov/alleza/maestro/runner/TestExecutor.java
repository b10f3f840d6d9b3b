/*
 * A manual entry point that checks one JMeter minimum total execution time condition with fixed
 * arguments, then prints the check result or the failure's stack trace.
 */
package uk.gov.alleza.maestro.runner;

import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.test.impl.jmeter.conditions.JMeterMinimumTotalExecutionTime;

public class TestExecutor {

	public TestExecutor() {
	}

	public static void main(String args[]) {
		JMeterMinimumTotalExecutionTime t = new JMeterMinimumTotalExecutionTime("/absolute/path/file.jmx", "all", 2E06);
		try {
			System.out.println(t.check());
		} catch (PerformanceTestConditionFailureException e) {
			e.printStackTrace();
		}
	}
}
