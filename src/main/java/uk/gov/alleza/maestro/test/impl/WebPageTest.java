/*
 * Runs a page test on a WebPageTest server through curl and waits for it to finish. The
 * constructor builds the runtest request from the server and the url. executeTest sends that
 * request with its answer going to the info file, reads the testId back from the file, and polls
 * testStatus until the status code leaves the 1xx range or the test is cancelled. getXmlValue
 * pulls an element's text out of that same file, which is also how getResultsUrlFromInfoFile finds
 * the userUrl. The static parse methods map plan categories to WebPageTest requirements and
 * tables.
 */
package uk.gov.alleza.maestro.test.impl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

import uk.gov.alleza.maestro.common.util.MapUtils;
import uk.gov.alleza.maestro.common.util.StringUtils;
import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.exec.SystemCommandExecutor;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;
import uk.gov.alleza.maestro.reader.XmlReaderException;
import uk.gov.alleza.maestro.table.PerformanceTestTable;
import uk.gov.alleza.maestro.test.PerformanceTest;
import uk.gov.alleza.maestro.test.impl.wpt.conditions.WebPageTestFirstPageTime;
import uk.gov.alleza.maestro.test.impl.wpt.conditions.WebPageTestRepeatViewPageTime;
import uk.gov.alleza.maestro.test.impl.wpt.tables.WebPageTestResultsLinkInTable;

/**
 * Has a WebPageTest server measure a page: runtest starts the test, and its answer is kept in the
 * info file, from which the requirements and the table find the result page.
 */
public class WebPageTest extends PerformanceTest {
	private static final String CONDITION_FIRST_PAGE_TIME = "firstPageTime";
	private static final String CONDITION_REPEAT_VIEW_PAGE_TIME = "repeatViewPageTime";

	private static final String TABLE_RESULTS_LINK = "resultsLink";

	String server;
	/**
	 * Name of the file that receives the runtest answer; it is resolved with getAbsoluteFilename
	 * when read back.
	 */
	String info;

	public WebPageTest(String title, String server, String url, String info) {
		super(title, new SingleCommandLine("curl", "-s", server + "/runtest.php?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8) + "&f=xml"));
		this.server = server;
		this.info = info;
	}

	public static PerformanceTest createFromXml(Node xmlTestNode) {
		Map<String, String> parameters = MapUtils.parseFromXmlNode(xmlTestNode);
		return new WebPageTest(parameters.get("title"), parameters.get("server"), parameters.get("url"), parameters.get("info"));
	}

	/**
	 * Starts the test, then polls its status until it is complete (200) or failed (400 and
	 * above); 1xx means waiting or running.
	 */
	@Override
	public void executeTest() {
		logger.debug("Starting test " + performanceTestExecutable.toString());
		// This must run before getStatusCommand is built, because the testId is read from the file
		// it writes.
		performanceTestExecutable.execute(info);
		// The testId is read once, here. If the info file has no testId, the concatenation gives
		// "test=null".
		String[][] getStatusCommand = {
				{ "curl", "-s", server + "/testStatus.php?f=xml&test=" + getXmlValue(info, "testId") },
				{ "perl", "-lne", "print $1 if /<statusCode>([0-9]+)</" } };
		// Sampling is in seconds and converted to milliseconds, so Sampling=5 gives 5000; a
		// non-numeric setting throws NumberFormatException.
		long sampling = 1000L * Integer.parseInt(PerformanceConductorConfiguration.getProperty("1", "WebPageTest", "Sampling"));
		String statusCode;
		do {
			// The sleep comes first, so even the first status check happens one interval after the
			// test is started.
			doSleep(sampling);
			statusCode = PipedCommandLine.execute(getStatusCommand);
		} while (statusCode != null && statusCode.matches("1[0-9][0-9]") && !cancelled);
		logger.debug("Completed test with status " + statusCode);
	}

	/**
	 * The userUrl of the runtest answer kept in the info file: the page with the results.
	 */
	public static String getResultsUrlFromInfoFile(String infoFile) {
		return getXmlValue(infoFile, "userUrl");
	}

	private static String getXmlValue(String file, String element) {
		String content = StringUtils.readFile(SystemCommandExecutor.getAbsoluteFilename(file));
		// The non-greedy group takes the content of the first such element only, and it must lie
		// on one line because dot does not match newlines. An unreadable file is searched as empty
		// text, so the answer is null.
		Matcher matcher = Pattern.compile("<" + element + ">(.*?)</" + element + ">").matcher(content != null ? content : "");
		return matcher.find() ? matcher.group(1) : null;
	}

	@Override
	protected void customizeTestScript() {
	}

	@Override
	protected void cleanupAfterTest() {
	}

	@Override
	public String getType() {
		return "WebPageTest";
	}

	/**
	 * A null category throws NullPointerException; an unknown one throws XmlReaderException.
	 */
	public static PerformanceTestCondition parseRequirements(Map<String, String> map) {
		// The value is parsed inside each case, so an unknown category gets XmlReaderException
		// even when its value is missing or not a number.
		switch (map.get("category")) {
		case CONDITION_FIRST_PAGE_TIME:
			return new WebPageTestFirstPageTime(map.get("source"), map.get("label"), Double.parseDouble(map.get("value")));
		case CONDITION_REPEAT_VIEW_PAGE_TIME:
			return new WebPageTestRepeatViewPageTime(map.get("source"), map.get("label"), Double.parseDouble(map.get("value")));
		default:
			throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under requirements");
		}
	}

	/**
	 * There is no WebPageTest graph, so every category is rejected.
	 */
	public static PerformanceTestGraph parseGraph(Map<String, String> map) {
		throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under graphs");
	}

	public static PerformanceTestTable parseTables(Map<String, String> map) {
		// resultsLink is the only table category; a null category throws NullPointerException from
		// the switch.
		switch (map.get("category")) {
		case TABLE_RESULTS_LINK:
			return new WebPageTestResultsLinkInTable(map.get("source"), map.get("label"));
		default:
			throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under tables");
		}
	}
}
