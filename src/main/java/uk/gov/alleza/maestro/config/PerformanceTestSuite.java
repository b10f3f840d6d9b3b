package uk.gov.alleza.maestro.config;

import java.util.LinkedList;
import java.util.List;

import uk.gov.alleza.maestro.results.PerformanceTestResults;
import uk.gov.alleza.maestro.results.PerformanceTestValidationResult;
import uk.gov.alleza.maestro.test.PerformanceTest;

/**
 * Represents a collection of performance tests to be run one after another
 */
public class PerformanceTestSuite {
	protected List<PerformanceTest> performanceTests = new LinkedList<PerformanceTest>();
	protected String error = null;
	
	/**
	 * Add a new performance test to the test suite; null tests are ignored
	 *  
	 * @param performanceTest the test to add
	 */
	public void addPerformanceTest(PerformanceTest performanceTest) {
		// Null tests are dropped here, so the suite list itself holds no nulls.
		if (performanceTest != null) {
			this.performanceTests.add(performanceTest);
		}
	}
	
	/**
	 * @return list of performance test to be ran
	 */
	public List<PerformanceTest> getPerformanceTests() {
		// This returns the live list, so changes made by the caller affect the suite.
		return performanceTests;
	}
	
	public String getError() {
		return this.error;
	}
	
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		for(PerformanceTest performanceTest : this.performanceTests) {
			stringBuilder.append("====== NEW PERFORMANCE TEST ======\n");
			if(performanceTest != null)
				stringBuilder.append(performanceTest.toString());
			else
				stringBuilder.append("A performance test was found to be NULL - Investigate!!!!");
			stringBuilder.append("\n\n");
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * Run all of the performance tests
	 */
	public void run() {
		if(this.performanceTests.size() > 0) {
			// The first exception stops all remaining tests. Only its message is kept in error.
			try {
				for(PerformanceTest performanceTest : this.performanceTests) {
					performanceTest.run();
				}
			} catch (Exception e) {
				this.error = e.getMessage();
				e.printStackTrace();
			}	
		} else {
			System.out.println("No valid performance tests in the suite. Please check your input file");
		}
	}
	
	/**
	 * Check whether all of the performance tests passed
	 * 
	 * @return true if all of the tests have passed, false if not
	 */
	public boolean haveAllConditionsPassed() {
		for(PerformanceTest performanceTest : this.performanceTests) {
			PerformanceTestResults results = performanceTest.getResults();
			for(PerformanceTestValidationResult performanceTestValidationResult : results.getPerformanceTestValidationResults()) {
				// Any single failed validation fails the whole suite. An empty suite counts as
				// passed.
				if(performanceTestValidationResult.passed() == false)
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Stop every performance test that has not yet completed
	 * 
	 */
	public void stop() {
		for(PerformanceTest performanceTest : this.performanceTests) {
			// Tests that have already completed are not stopped again.
			if(performanceTest.hasCompleted() == false) {
				performanceTest.stop();
			}
		}
	}
}
