/*
 * Runs a command line taken from the plan's script element as the test. createFromXml reads title
 * and script, and the constructor hands the script string to SingleCommandLine. The setup and
 * cleanup hooks do nothing.
 */
package uk.gov.alleza.maestro.test.impl;

import java.util.Map;

import org.w3c.dom.Node;

import uk.gov.alleza.maestro.common.util.MapUtils;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.test.PerformanceTest;

/**
 * Runs a command line as the test, split on spaces.
 */
public class ScriptPerformanceTest extends PerformanceTest {

	public ScriptPerformanceTest(String title, String script) {
		super(title, new SingleCommandLine(script));
	}

	public static PerformanceTest createFromXml(Node xmlTestNode) {
		Map<String, String> parameters = MapUtils.parseFromXmlNode(xmlTestNode);
		// A missing script parameter reaches SingleCommandLine as null.
		return new ScriptPerformanceTest(parameters.get("title"), parameters.get("script"));
	}

	@Override
	protected void customizeTestScript() {
	}

	@Override
	protected void cleanupAfterTest() {
	}

	@Override
	public String getType() {
		// The same name the plans use as the test's element, ScriptedTest.
		return "ScriptedTest";
	}
}
