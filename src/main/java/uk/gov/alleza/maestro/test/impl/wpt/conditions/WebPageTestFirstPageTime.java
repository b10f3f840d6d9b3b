/*
 * Fails a WebPageTest run whose fvLoadTime figure is above the given seconds, reported as first
 * page.
 */
package uk.gov.alleza.maestro.test.impl.wpt.conditions;

public class WebPageTestFirstPageTime extends WebPageTestPerformanceTestCondition {

	public WebPageTestFirstPageTime(String source, String label, double value) {
		super(source, label, value, "fvLoadTime", "first page");
	}
}
