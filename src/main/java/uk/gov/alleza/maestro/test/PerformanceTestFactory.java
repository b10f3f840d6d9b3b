/*
 * Maps a test type name, regardless of case, to the createFromXml method of the matching
 * implementation, passing it the test's XML node. An unknown type yields null.
 */
package uk.gov.alleza.maestro.test;

import org.w3c.dom.Node;

import uk.gov.alleza.maestro.test.impl.ApacheBenchmark;
import uk.gov.alleza.maestro.test.impl.JMeterPerformanceTest;
import uk.gov.alleza.maestro.test.impl.ScriptPerformanceTest;
import uk.gov.alleza.maestro.test.impl.WebPageTest;

/**
 * Creates a performance test from XML
 *
 */
public class PerformanceTestFactory {

	public static PerformanceTest create(String testType, Node xmlTestNode) {
		// For example, "JMeterTest" lowercases to "jmetertest" and selects the JMeter case; a null
		// testType throws NullPointerException here.
		switch (testType.toLowerCase()) {
			case "jmetertest":
				return JMeterPerformanceTest.createFromXml(xmlTestNode);
			case "webpagetest":
				return WebPageTest.createFromXml(xmlTestNode);
			case "apachebenchmark":
				return ApacheBenchmark.createFromXml(xmlTestNode);
			case "scriptedtest":
				return ScriptPerformanceTest.createFromXml(xmlTestNode);
			default:
				return null;
		}
	}
}
