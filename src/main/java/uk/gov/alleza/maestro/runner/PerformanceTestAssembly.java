/*
 * Builds a performance test suite from an XML plan and drives it. The constructor initialises the
 * global configuration, points the command executor at the working directory and parses the plan
 * into a suite. Run, stop, reporting, status and the pass check all delegate to that suite. main
 * runs the suite, writes an HTML report, prints the status and exits with code 1 if any condition
 * failed.
 */
package uk.gov.alleza.maestro.runner;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.config.PerformanceTestSuite;
import uk.gov.alleza.maestro.exec.SystemCommandExecutor;
import uk.gov.alleza.maestro.reader.XmlReader;
import uk.gov.alleza.maestro.results.HtmlResultsReporter;

public class PerformanceTestAssembly {
	PerformanceTestSuite performanceTestSuite;

    public PerformanceTestAssembly(String xmlFile, String envProperties, String directory) {
    	// envProperties may be null; main passes null when only the plan argument is given.
    	PerformanceConductorConfiguration.init(xmlFile, envProperties, directory);
    	SystemCommandExecutor.setWorkingDirectory(directory);
    	XmlReader reader = new XmlReader(xmlFile);
    	performanceTestSuite = reader.parse();
    	System.out.println(performanceTestSuite.toString());
    }

    public void run() {
    	performanceTestSuite.run();
    }

    public void stop()
    {
    	performanceTestSuite.stop();
    }

    public void generateReport(String outputFile) {
        // The report is built from the suite's tests, so it reflects whatever state they reached
        // by the time it is called.
        HtmlResultsReporter resultsReporter = new HtmlResultsReporter(performanceTestSuite.getPerformanceTests());
        resultsReporter.generateReport(outputFile);
    }

    public void generateReport(String outputFile, String hostDir, String hostPathResults) {
        HtmlResultsReporter resultsReporter = new HtmlResultsReporter(performanceTestSuite.getPerformanceTests(),
        		hostDir, hostPathResults);
        resultsReporter.generateReport(outputFile);
    }

    public boolean haveAllConditionsPassed() {
        return performanceTestSuite.haveAllConditionsPassed();
    }

	public PerformanceTestAssemblyExecutionStatus getStatus() {
		return new PerformanceTestAssemblyExecutionStatus(performanceTestSuite);
	}

	public static void main(String[] args) {
		// Only one or two arguments are accepted; any other count prints the syntax and exits with
		// code 1 before any configuration is touched.
		if (args.length != 1 && args.length != 2)
		{
			System.err.println("Syntax: <plan.xml> [<environment.properties>]");
			System.exit(1);
		}
		PerformanceTestAssembly performanceTestAssembly;
		if (args.length == 2)
		{
			// The working directory is always "." from the command line, so relative script and
			// result paths resolve against the launch directory.
			performanceTestAssembly = new PerformanceTestAssembly(args[0], args[1], ".");
		}
		else
		{
			performanceTestAssembly = new PerformanceTestAssembly(args[0], null, ".");
		}
		performanceTestAssembly.run();
        performanceTestAssembly.generateReport("report");
        System.out.println(performanceTestAssembly.getStatus());

        // A non-zero exit code lets a calling build or script treat a failed condition as a failed
        // step.
        if (!performanceTestAssembly.haveAllConditionsPassed()) {
			System.out.println("At least one performance test of the suite failed. Performance Test Result is: FAILURE\n");
			System.exit(1);
		}
		else {
			System.out.println("All tests of the performance test suite have passed. Performance Test Result is: SUCCESS\n");
		}
	}
}
