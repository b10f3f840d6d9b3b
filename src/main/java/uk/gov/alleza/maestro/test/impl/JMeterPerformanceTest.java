/*
 * Runs a JMeter script as a test and maps plan categories onto JMeter requirements, graphs and
 * tables. createFromXml reads title, script and results; the constructor builds the non-GUI
 * command, taking the executable from configuration. Before the run, customizeTestScript removes
 * the previous results and applies the environment's key/value pairs to the script. The three
 * static parse methods switch on the category attribute, pass source and label on to the chosen
 * class, and throw XmlReaderException for any category they do not know.
 */
package uk.gov.alleza.maestro.test.impl;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Node;

import uk.gov.alleza.maestro.common.util.FileProcessUtils;
import uk.gov.alleza.maestro.common.util.MapUtils;
import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.exec.SystemCommandExecutor;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;
import uk.gov.alleza.maestro.reader.XmlReaderException;
import uk.gov.alleza.maestro.table.PerformanceTestTable;
import uk.gov.alleza.maestro.test.PerformanceTest;
import uk.gov.alleza.maestro.test.impl.jmeter.conditions.JMeterAverageResponseTime;
import uk.gov.alleza.maestro.test.impl.jmeter.conditions.JMeterAverageTransactionTime;
import uk.gov.alleza.maestro.test.impl.jmeter.conditions.JMeterErrorRate;
import uk.gov.alleza.maestro.test.impl.jmeter.conditions.JMeterMinimumTotalExecutionTime;
import uk.gov.alleza.maestro.test.impl.jmeter.conditions.JMeterPercentileResponseTime;
import uk.gov.alleza.maestro.test.impl.jmeter.conditions.JMeterPercentileTransactionTime;
import uk.gov.alleza.maestro.test.impl.jmeter.conditions.JMeterTransactionErrorRate;
import uk.gov.alleza.maestro.test.impl.jmeter.graphs.JMeterErrorsGraph;
import uk.gov.alleza.maestro.test.impl.jmeter.graphs.JMeterLoadGraph;
import uk.gov.alleza.maestro.test.impl.jmeter.graphs.JMeterPageTimesGraph;
import uk.gov.alleza.maestro.test.impl.jmeter.graphs.JMeterTransactionTimesGraph;
import uk.gov.alleza.maestro.test.impl.jmeter.tables.JMeterErrorTypesTable;
import uk.gov.alleza.maestro.test.impl.jmeter.tables.JMeterTransactionStatisticsTable;

/**
 * Runs a JMeter script in non-GUI mode: jmeter -n -t script -l results.
 */
public class JMeterPerformanceTest extends PerformanceTest {
	/**
	 * Category values accepted in requirement elements; a switch on String matches them exactly,
	 * case included.
	 */
	private static final String CONDITION_AVERAGE_RESPONSE_TIME = "averageResponseTime";
	private static final String CONDITION_AVERAGE_TRANSACTION_TIME = "averageTransactionTime";
	private static final String CONDITION_ERROR_RATE = "errorRate";
	private static final String CONDITION_TRANSACTION_ERROR_RATE = "transactionErrorRate";
	private static final String CONDITION_PERCENTILE_RESPONSE_TIME = "percentileResponseTime";
	private static final String CONDITION_PERCENTILE_TRANSACTION_TIME = "percentileTransactionTime";
	private static final String CONDITION_MINIMUM_TOTAL_EXECUTION_TIME = "minimumTotalExecutionTime";

	/**
	 * Category values accepted in graph elements.
	 */
	private static final String GRAPH_LOAD = "load";
	private static final String GRAPH_PAGE_TIMES = "pageTimes";
	private static final String GRAPH_TRANSACTION_TIMES = "transactionTimes";
	private static final String GRAPH_ERRORS = "errors";

	/**
	 * Category values accepted in table elements.
	 */
	private static final String TABLE_TRANSACTION_STATISTICS = "transactionStatistics";
	private static final String TABLE_ERROR_TYPES = "errorTypes";

	/**
	 * Both are kept as written in the plan and resolved to absolute paths only when the test is
	 * prepared.
	 */
	String script;
	String results;

	public JMeterPerformanceTest(String title, String script, String results) {
		super(title, new SingleCommandLine(PerformanceConductorConfiguration.getProperty("jmeter", "JMeter", "Executable"),
				"-n", "-t", script, "-l", results));
		this.script = script;
		this.results = results;
	}

	public static PerformanceTest createFromXml(Node xmlTestNode) {
		Map<String, String> parameters = MapUtils.parseFromXmlNode(xmlTestNode);
		return new JMeterPerformanceTest(parameters.get("title"), parameters.get("script"), parameters.get("results"));
	}

	/**
	 * JMeter appends to an existing results file, so the previous run's results are removed first.
	 */
	@Override
	protected void customizeTestScript() {
		// The boolean result of delete is ignored, so a results file that does not exist yet, as
		// on a first run, is no error.
		new File(SystemCommandExecutor.getAbsoluteFilename(results)).delete();
		try {
			// The script at its absolute path goes to FileProcessUtils.replaceKeyValuePairs with
			// the configured environment values. An IOException is only printed, so the test still
			// runs with the script as it was.
			FileProcessUtils.replaceKeyValuePairs(SystemCommandExecutor.getAbsoluteFilename(script), PerformanceConductorConfiguration.getEnvironmentKeyValues());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void cleanupAfterTest() {
	}

	@Override
	public String getType() {
		return "JMeterTest";
	}

	/**
	 * A null category throws NullPointerException; an unknown one throws XmlReaderException.
	 */
	public static PerformanceTestCondition parseRequirements(Map<String, String> map) {
		// The value is parsed before the category is checked, so every requirement needs a numeric
		// value, an unknown category included. A missing value throws NullPointerException and a
		// non-numeric one throws NumberFormatException, not XmlReaderException.
		double value = Double.parseDouble(map.get("value"));
		switch (map.get("category")) {
		case CONDITION_AVERAGE_RESPONSE_TIME:
			return new JMeterAverageResponseTime(map.get("source"), map.get("label"), value);
		case CONDITION_AVERAGE_TRANSACTION_TIME:
			return new JMeterAverageTransactionTime(map.get("source"), map.get("label"), value);
		case CONDITION_ERROR_RATE:
			return new JMeterErrorRate(map.get("source"), map.get("label"), value);
		case CONDITION_TRANSACTION_ERROR_RATE:
			return new JMeterTransactionErrorRate(map.get("source"), map.get("label"), value);
		case CONDITION_PERCENTILE_RESPONSE_TIME:
			// The percentile must be a whole number. percentile="90" gives 90, while "95.5" or a
			// missing attribute throws NumberFormatException.
			return new JMeterPercentileResponseTime(map.get("source"), map.get("label"), value, Integer.parseInt(map.get("percentile")));
		case CONDITION_PERCENTILE_TRANSACTION_TIME:
			return new JMeterPercentileTransactionTime(map.get("source"), map.get("label"), value, Integer.parseInt(map.get("percentile")));
		case CONDITION_MINIMUM_TOTAL_EXECUTION_TIME:
			return new JMeterMinimumTotalExecutionTime(map.get("source"), map.get("label"), value);
		default:
			throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under requirements");
		}
	}

	public static PerformanceTestGraph parseGraph(Map<String, String> map) {
		// Graphs need no value attribute. A null category throws NullPointerException from the
		// switch.
		switch (map.get("category")) {
		case GRAPH_LOAD:
			// hostCount is passed on as text, and is null when the attribute is absent.
			return new JMeterLoadGraph(map.get("source"), map.get("label"), map.get("hostCount"));
		case GRAPH_PAGE_TIMES:
			return new JMeterPageTimesGraph(map.get("source"), map.get("label"));
		case GRAPH_TRANSACTION_TIMES:
			return new JMeterTransactionTimesGraph(map.get("source"), map.get("label"));
		case GRAPH_ERRORS:
			return new JMeterErrorsGraph(map.get("source"), map.get("label"));
		default:
			throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under graphs");
		}
	}

	public static PerformanceTestTable parseTables(Map<String, String> map) {
		switch (map.get("category")) {
		case TABLE_TRANSACTION_STATISTICS:
			// percentile1 and percentile2 are passed on as text, and are null when absent.
			return new JMeterTransactionStatisticsTable(map.get("source"), map.get("label"), map.get("percentile1"), map.get("percentile2"));
		case TABLE_ERROR_TYPES:
			return new JMeterErrorTypesTable(map.get("source"), map.get("label"));
		default:
			throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under tables");
		}
	}
}
