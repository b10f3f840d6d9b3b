package uk.gov.alleza.maestro.test.impl.wpt.conditions;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.test.impl.WebPageTest;

public abstract class WebPageTestPerformanceTestCondition extends PerformanceTestCondition {
	double expectedPageTime;
	String metricLabel;
	String testCategory;

	public WebPageTestPerformanceTestCondition(String source, String label, double value, String metricLabel, String testCategory) {
		super(source, label);
		this.expectedPageTime = value;
		this.metricLabel = metricLabel;
		this.testCategory = testCategory;
	}

	protected String downloadResultsFile() {
		String resultsUrl = WebPageTest.getResultsUrlFromInfoFile(source);

		// The download goes to source_results, and check() greps that same path, so the two names
		// must stay in step. Silent, so that curl's progress meter, sent to the same file, does not
		// overwrite the page.
		new SingleCommandLine("curl", "-s", resultsUrl).execute(source + "_results");

		return source + "_results";
	}

	@Override
	public boolean check() throws PerformanceTestConditionFailureException {
		// Pick the line for this metric out of the results page and extract the seconds value
		String[][] getPageTimeCommands = {
				{ "grep", metricLabel, downloadResultsFile() },
				{ "perl", "-lne", "print $1 if /middle.>(.*)s</" } };

		String actualPageTime = PipedCommandLine.execute(getPageTimeCommands);
		double actualTime;

		try {
			// Empty output, or several matching lines joined together, will not parse and is
			// reported as no results.
			actualTime = Double.parseDouble(actualPageTime);
		} catch (NumberFormatException nef) {
			throw new PerformanceTestConditionFailureException(label + " WebPageTest failed to report any results");
		}

		// A time equal to the limit passes. Only a strictly greater time fails.
		if (actualTime > expectedPageTime)	{
			throw new PerformanceTestConditionFailureException(label + " WebPageTest " + testCategory + " load time is more than " + expectedPageTime + "sec (" + actualPageTime + "sec)");
		}
		else {
			// This always returns true, because an over-limit time throws instead of returning
			// false.
			return (actualTime <= expectedPageTime);
		}
	}

	@Override
	public String getLabel() {
		return label + " WebPageTest " + testCategory + " load time less than " + expectedPageTime + "sec";
	}
}
