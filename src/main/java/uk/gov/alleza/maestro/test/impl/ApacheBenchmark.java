/*
 * Runs the ab HTTP benchmark as a test. createFromXml reads the title, url, requests and
 * concurrency parameters from the plan element, and the constructor turns them into one ab command
 * line, with the executable looked up in the configuration. The setup and cleanup hooks do
 * nothing.
 */
package uk.gov.alleza.maestro.test.impl;

import java.util.Map;

import org.w3c.dom.Node;

import uk.gov.alleza.maestro.common.util.MapUtils;
import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.test.PerformanceTest;

/**
 * Runs ab -n requests -c concurrency url; its report goes to the output file.
 */
public class ApacheBenchmark extends PerformanceTest {

	/**
	 * A parameter missing from the plan reaches the command line as null, because createFromXml
	 * passes the Map.get results on unchecked.
	 */
	public ApacheBenchmark(String title, String url, String requests, String concurrency) {
		super(title, new SingleCommandLine(PerformanceConductorConfiguration.getProperty("ab", "ApacheBenchmark", "Executable"),
				"-n", requests, "-c", concurrency, url));
	}

	public static PerformanceTest createFromXml(Node xmlTestNode) {
		Map<String, String> parameters = MapUtils.parseFromXmlNode(xmlTestNode);
		return new ApacheBenchmark(parameters.get("title"), parameters.get("url"), parameters.get("requests"), parameters.get("concurrency"));
	}

	@Override
	protected void customizeTestScript() {
	}

	@Override
	protected void cleanupAfterTest() {
	}

	@Override
	public String getType() {
		// A fixed type string, the same for every instance.
		return "ApacheBenchmark";
	}
}
