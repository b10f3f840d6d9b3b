/*
 * Takes a snapshot of a suite's state when it is constructed. The constructor derives one Status
 * from the suite's error and from each test's started, finished and cancelled flags, and copies
 * every test's current validation results into a list. The accessors and the JSON and text views
 * all read that snapshot. The output file content is not cached: it is re-read from the configured
 * "OutputFile" property on each call to getCurrentOutput, toJSON and toString.
 */
package uk.gov.alleza.maestro.runner;

import java.util.LinkedList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

import uk.gov.alleza.maestro.common.util.StringUtils;
import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.config.PerformanceTestSuite;
import uk.gov.alleza.maestro.results.PerformanceTestResults;
import uk.gov.alleza.maestro.results.PerformanceTestValidationResult;
import uk.gov.alleza.maestro.test.PerformanceTest;

public class PerformanceTestAssemblyExecutionStatus
{
	/**
	 * QUEUED stays in place only when there is no suite error, no test has started and not every
	 * test has completed.
	 */
	public enum Status {QUEUED, RUNNING, COMPLETED, FAILED, CANCELLED};

	Status status;
	PerformanceTestSuite performanceTestSuite;
	List<PerformanceTestValidationResult> currentResults;
	String error;

	public PerformanceTestAssemblyExecutionStatus(PerformanceTestSuite performanceTestSuite)
	{
		this.performanceTestSuite = performanceTestSuite;
		status = Status.QUEUED;
		currentResults = new LinkedList<PerformanceTestValidationResult>();

        // A suite error takes precedence over all test flags and leaves currentResults empty, so
        // the tests array is empty for FAILED.
        error = performanceTestSuite.getError();
        if (error != null)
        {
            status = Status.FAILED;
        }
        else
        {
            boolean atLeastOneStarted = false;
            boolean atLeastOneCancelled = false;
            // This starts true, so an empty test list gives COMPLETED: nothing started, all
            // completed and nothing cancelled.
            boolean allCompleted = true;
            for (PerformanceTest performanceTest : performanceTestSuite.getPerformanceTests())
            {
                atLeastOneStarted |= performanceTest.hasStarted();
                allCompleted &= performanceTest.hasCompleted();
                atLeastOneCancelled |= performanceTest.wasCancelled();

                PerformanceTestResults results = performanceTest.getResults();
                // Each test's results are appended into the shared list, so the list holds the
                // results of all tests in suite order.
                results.getCurrentValidationResultsTo(currentResults);
            }

            // Example: test A has started and finished, but test B has not started.
            // atLeastOneStarted is true and allCompleted is false, so the status is RUNNING.
            if (atLeastOneStarted)
            {
                status = Status.RUNNING;
            }

            // This check overrides RUNNING. If every test finished and any of them was flagged as
            // cancelled, the status is CANCELLED; otherwise it is COMPLETED.
            if (allCompleted)
            {
                if (! atLeastOneCancelled)
                {
                    status = Status.COMPLETED;
                }
                else
                {
                    status = Status.CANCELLED;
                }
            }
        }
	}

	public boolean isRunning()
	{
		return status == Status.RUNNING;
	}

	/**
	 * Only COMPLETED counts as finished; FAILED and CANCELLED both return false here.
	 */
	public boolean isFinished()
	{
		return status == Status.COMPLETED;
	}

	public boolean isCancelled()
	{
		return status == Status.CANCELLED;
	}

	public String getStatus()
	{
		return status.toString();
	}

	/**
	 * Builds the same pass/test array that toJSON embeds, returned as an unbuilt builder so a
	 * caller can place it in its own JSON object.
	 */
	public JsonArrayBuilder getTests()
	{
		JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();

		for (PerformanceTestValidationResult performanceTestValidationResult : currentResults)
		{
			jsonArrayBuilder
                .add(Json.createObjectBuilder()
                        .add("pass", performanceTestValidationResult.passed())
                        .add("test", performanceTestValidationResult.getTest()));
		}
		return jsonArrayBuilder;
	}

	public String getCurrentOutput()
	{
		String currentOutput = StringUtils.readFile(PerformanceConductorConfiguration.getProperty(null, "Default", "OutputFile"));
		// A null read of the output file is turned into an empty string, so callers never receive
		// null.
		return currentOutput != null ? currentOutput : "";
	}

	public String toJSON()
	{
		JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();

		for (PerformanceTestValidationResult performanceTestValidationResult : currentResults)
		{
			jsonArrayBuilder
                .add(Json.createObjectBuilder()
	                        .add("pass", performanceTestValidationResult.passed())
	                        .add("test", performanceTestValidationResult.getTest()));
		}

		JsonObjectBuilder statusBuilder = Json.createObjectBuilder();
		statusBuilder.add("status", status.toString());
		// An absent error is written as an empty string, so the "error" key is always present.
		statusBuilder.add("error", error != null ? error : "");
		String currentOutput = StringUtils.readFile(PerformanceConductorConfiguration.getProperty(null, "Default", "OutputFile"));
		statusBuilder.add("output", currentOutput != null ? currentOutput : "");
		statusBuilder.add("tests", jsonArrayBuilder);

		// The object has the keys "status", "error", "output" and "tests". For example, it might
		// be status "RUNNING", error "", and tests [{"pass":true,"test":"..."}].
		return statusBuilder.build().toString();
	}

    @Override
	public String toString()
	{
		// Output file content first, ended by a new line when not empty, then one "PASS: " or
		// "FAIL: " line per validation result.
		StringBuilder currentStatus = new StringBuilder();

		String output = StringUtils.readFile(PerformanceConductorConfiguration.getProperty(null, "Default", "OutputFile"));
		if (output != null && ! output.isEmpty())
		{
			currentStatus.append(output + "\n");
		}

		for (PerformanceTestValidationResult performanceTestValidationResult : currentResults)
		{
			if (performanceTestValidationResult.passed())
			{
				currentStatus.append("PASS: ");
			}
			else
			{
				currentStatus.append("FAIL: ");
			}
			currentStatus.append(performanceTestValidationResult.getTest() + "\n");
		}

		return currentStatus.toString();
	}
}
