/*
 * Fails a WebPageTest run whose rvLoadTime figure is above the given seconds, reported as repeat
 * page view.
 */
package uk.gov.alleza.maestro.test.impl.wpt.conditions;

public class WebPageTestRepeatViewPageTime extends WebPageTestPerformanceTestCondition {

	public WebPageTestRepeatViewPageTime(String source, String label,
			double value) {
		super(source, label, value, "rvLoadTime", "repeat page view");
	}
}
