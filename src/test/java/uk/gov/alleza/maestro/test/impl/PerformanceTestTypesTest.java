/*
 * Runs each test type, ScriptedTest, ApacheBenchmark, JMeterTest and WebPageTest, through
 * MaestroRun against local HTTP servers. Checks come from the console output, output.log,
 * report.html and the CSV files written next to the results. VMSTAT adds a vmstat monitor and
 * graph to the plans that need one. The JMeter helpers build requirement, graph and table elements
 * over results.jtl. A separate test feeds hand-written JTL lines straight to one condition and one
 * table.
 */
package uk.gov.alleza.maestro.test.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import uk.gov.alleza.maestro.MaestroRun;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.test.impl.jmeter.conditions.JMeterPercentileTransactionTime;
import uk.gov.alleza.maestro.test.impl.jmeter.tables.JMeterTransactionStatisticsTable;

public class PerformanceTestTypesTest {

	/**
	 * Adds a localhost vmstat monitor writing vmstat.log, and a CPU utilisation graph on that
	 * file.
	 */
	static final String VMSTAT = "<monitoring><host host=\"localhost\"><VmstatMonitor output=\"vmstat.log\"/></host></monitoring>"
			+ "<graphs><graph type=\"vmstat\" category=\"cpuUtilisation\" source=\"vmstat.log\" label=\"web\"/></graphs>";

	@Test
	public void scriptedTestRunsBetweenSetupAndCleanupWhileMonitorsRecord() throws Exception {
		MaestroRun run = new MaestroRun();
		// The grep counts lines starting with optional spaces and a digit, which are vmstat's
		// sample rows and not its headers. The count is taken 1.5 seconds into the script.
		run.write("script.sh", "sleep 1.5\necho script $(grep -c '^ *[0-9]' vmstat.log)\nsleep 1\n");
		run.write("plan.xml", "<performanceTestSuite><ScriptedTest><title>Script</title><script>sh script.sh</script>"
				+ "<setup><command>echo setup</command></setup><cleanup><command>echo cleanup</command></cleanup>" + VMSTAT
				+ "</ScriptedTest></performanceTestSuite>");

		assertEquals(0, run.start("plan.xml"));
		// A count of 1 to 9 shows that the monitor was recording during the script. The order of
		// lines shows setup ran before the script and cleanup after it. (?s).* allows any lines
		// after these.
		assertTrue(run.read("output.log"), run.read("output.log").matches("setup\nscript [1-9]\ncleanup\n(?s).*"));
		assertTrue(run.read("report.html").contains("<img src=\"report_vmstat.log_cpu_utilisation.png\"/>"));
	}

	@Test
	public void apacheBenchmarkReportIsInTheOutput() throws Exception {
		HttpServer server = MaestroRun.servePage();
		MaestroRun run = new MaestroRun();
		run.write("plan.xml", "<performanceTestSuite><ApacheBenchmark><title>Bench</title>"
				+ "<url>http://127.0.0.1:" + server.getAddress().getPort() + "/</url><requests>40</requests><concurrency>2</concurrency>"
				+ VMSTAT + "</ApacheBenchmark></performanceTestSuite>");

		// The monitored ab run against the local page must succeed with exit code 0.
		assertEquals(0, run.start("plan.xml"));
		server.stop(0);
		// The report that ab prints lands in output.log, so it is matched there.
		assertTrue(run.read("output.log"), run.read("output.log").contains("Complete requests:      40\n"));
		assertTrue(run.read("report.html").contains("<img src=\"report_vmstat.log_cpu_utilisation.png\"/>"));
	}

	/**
	 * Builds a jmeter requirement on results.jtl at the 90th percentile, with the given category
	 * and limit.
	 */
	static String requirement(String category, String value) {
		return "<requirement type=\"jmeter\" category=\"" + category + "\" source=\"results.jtl\" label=\"web\" percentile=\"90\" value=\"" + value + "\"/>";
	}

	/**
	 * kind is graph or table. percentile1 and percentile2 are 50 and 90, so table file names carry
	 * 5090.
	 */
	static String jmeter(String kind, String category) {
		return "<" + kind + " type=\"jmeter\" category=\"" + category + "\" source=\"results.jtl\" label=\"web\" percentile1=\"50\" percentile2=\"90\"/>";
	}

	@Test
	public void jmeterTestFiguresComeFromItsResults() throws Exception {
		HttpServer server = MaestroRun.servePage();
		MaestroRun run = new MaestroRun().configure();
		// PORT in the bundled journey.jmx is replaced by the local server's port.
		run.write("journey.jmx", new String(getClass().getResourceAsStream("/journey.jmx").readAllBytes())
				.replace("PORT", String.valueOf(server.getAddress().getPort())));
		// This text must be gone after the run, so the results file must be replaced by a fresh
		// one.
		run.write("results.jtl", "stale results of an earlier run\n");
		run.write("plan.xml", "<performanceTestSuite><JMeterTest><title>Journey</title><script>journey.jmx</script><results>results.jtl</results>"
				+ "<requirements>" + requirement("averageResponseTime", "5000") + requirement("averageTransactionTime", "1")
				+ requirement("errorRate", "60") + requirement("transactionErrorRate", "50") + requirement("percentileResponseTime", "5000")
				+ requirement("percentileTransactionTime", "5000") + requirement("minimumTotalExecutionTime", "500") + "</requirements>"
				+ "<graphs>" + jmeter("graph", "load") + jmeter("graph", "pageTimes") + jmeter("graph", "transactionTimes") + jmeter("graph", "errors") + "</graphs>"
				+ "<tables>" + jmeter("table", "transactionStatistics") + jmeter("table", "errorTypes") + "</tables>"
				+ "</JMeterTest></performanceTestSuite>");

		// Exit code 1 because two requirements fail: the average transaction time limit of 1ms,
		// and a transaction error rate of 100% against 50%.
		assertEquals(1, run.start("plan.xml"));
		server.stop(0);
		assertFalse(run.read("results.jtl").contains("stale"));
		assertTrue(run.output, run.output.contains("PASS: web JMeter average response time less than 5000.0ms\n"));
		assertTrue(run.output, run.output.matches("(?s).*FAIL: web JMeter average transaction time is more than 1.0ms \\(\\d+\\.?\\d*ms\\)\n.*"));
		assertTrue(run.output, run.output.contains("PASS: web JMeter global error rate is less than 60.0%\n"));
		// All 30 samples of the Home page transaction failed, as the error table below also shows.
		assertTrue(run.output, run.output.contains("FAIL: web JMeter transaction error rate is more than 50.0% (for [failed/total]: Journey.Home page [30/30])\n"));
		assertTrue(run.output, run.output.contains("PASS: web JMeter 90th percentile response time less than 5000.0ms\n"));
		assertTrue(run.output, run.output.contains("PASS: web JMeter 90th percentile transaction time less than 5000.0ms\n"));
		assertTrue(run.output, run.output.contains("PASS: web JMeter total execution time is more than 500.0ms\n"));
		assertTrue(run.read("results.jtl_5090_transaction_stats.csv").matches("Transaction,Count,Errors,Average time \\(ms\\),50th Percentile \\(ms\\),90th Percentile \\(ms\\)\n"
				+ "Journey.Home page,30,30,[0-9.]+,[0-9]+,[0-9]+\n"));
		// Each error row holds a count, the response code and message, and the failing request
		// name.
		assertEquals("Error count,Error type,Request\n     30 ,404 Not Found,missing\n", run.read("results.jtl_error_types.csv"));
		for (String graph : new String[] { "virtual_users", "aggregated_request_times", "aggregated_transaction_times", "aggregated_errors" }) {
			assertTrue(graph, run.read("report.html").contains("<img src=\"report_results.jtl_" + graph + ".png\"/>"));
		}
		// The first line of the aggregated errors data starts at 0, followed by a number.
		assertTrue(run.read("results.jtl_aggregated_errors.csv").matches("0 [0-9]+\n(?s).*"));
	}

	/**
	 * Builds one JTL CSV line with the time as the elapsed column and the name as the label. The
	 * line is marked successful, and its message reports no failing samples.
	 */
	static String transaction(String name, int time) {
		return "1000," + time + "," + name + ",,\"Number of samples in transaction : 1, number of failing samples : 0\",Journey 1-1,,true,10,1,1,5\n";
	}

	@Test
	public void jmeterFiguresOfFewTransactionsWithAlikeNames() throws Exception {
		MaestroRun run = new MaestroRun();
		// Three transactions take 100ms, 50ms and 200ms. Sorted, their times are 50, 100 and 200.
		String results = run.write("results.jtl", transaction("Home", 100) + transaction("Home page", 50) + transaction("Home", 200)).toString();

		// the 10th percentile of three transactions is the first, not none
		assertEquals("web JMeter 10th percentile transaction time is more than 40.0ms (50.0ms)",
				assertThrows(PerformanceTestConditionFailureException.class, new JMeterPercentileTransactionTime(results, "web", 40, 10)::check).toString());
		// Home's percentiles leave out Home page's times
		String statistics = Files.readString(Path.of(new JMeterTransactionStatisticsTable(results, "web", "50", "100").generateToFile("t")));
		// Home's two times, 100 and 200, give a count of 2, no errors, an average of 150, a 50th
		// percentile of 100 and a 100th of 200.
		assertTrue(statistics, statistics.contains("Journey.Home,2,0,150,100,200\n"));
	}

	@Test
	public void webPageTestMeasuresThePageLoad() throws Exception {
		HttpServer page = MaestroRun.servePage();
		int port;
		// A port is picked by binding to port 0 and then closing the socket, so the stub can take
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Starts the stub WebPageTest server as a separate java process that runs the source file,
		// listening on the chosen port.
		Process stub = new ProcessBuilder("java", MaestroRun.PROJECT.resolve("stubs/WebPageTestServer.java").toString(), String.valueOf(port)).start();
		try {
			// Waits until the stub answers a status request, so the plan does not start before the
			// stub is listening.
			waitForServer("http://127.0.0.1:" + port + "/testStatus.php?f=xml&test=0");
			MaestroRun run = new MaestroRun();
			// Each requirement reuses this opening, and a category and value are appended to close
			// the element.
			String requirement = "<requirement type=\"webpagetest\" source=\"home_wpt.xml\" label=\"home\" ";
			run.write("plan.xml", "<performanceTestSuite><WebPageTest><title>Home</title><server>http://127.0.0.1:" + port + "</server>"
					+ "<url>http://127.0.0.1:" + page.getAddress().getPort() + "/</url><info>home_wpt.xml</info><requirements>"
					+ requirement + "category=\"firstPageTime\" value=\"30\"/>" + requirement + "category=\"repeatViewPageTime\" value=\"30\"/>"
					+ requirement + "category=\"repeatViewPageTime\" value=\"0.001\"/></requirements>"
					+ "<tables><table type=\"webpagetest\" category=\"resultsLink\" source=\"home_wpt.xml\" label=\"home\"/></tables>"
					+ "</WebPageTest></performanceTestSuite>");

			// Exit code 1 comes from the third requirement, whose limit of 0.001 seconds is below
			// any measured load time.
			assertEquals(1, run.start("plan.xml"));
			assertTrue(run.output, run.output.contains("PASS: home WebPageTest first page load time less than 30.0sec\n"));
			assertTrue(run.output, run.output.contains("PASS: home WebPageTest repeat page view load time less than 30.0sec\n"));
			Matcher measured = Pattern.compile("FAIL: home WebPageTest repeat page view load time is more than 0.001sec \\(([0-9.]+)sec\\)\n").matcher(run.output);
			// The measured repeat-view time, taken from the FAIL line, must be at least 0.02
			// seconds.
			assertTrue(run.output, measured.find() && Double.parseDouble(measured.group(1)) >= 0.02);
			// The resultsLink table puts a link to the stub's result page into the report.
			assertTrue(run.read("report.html"), run.read("report.html").contains("<td><a href=\"http://127.0.0.1:" + port + "/result/1/\">Results</a></td>"));
		} finally {
			// Stops the stub process and the page server even when an assertion fails.
			stub.destroy();
			page.stop(0);
		}
	}

	/**
	 * Tries the URL up to 60 times, 500ms apart, for about 30 seconds in all. If the URL never
	 * answers, it returns without error and leaves the failure to the checks that follow.
	 */
	static void waitForServer(String url) throws Exception {
		for (int i = 0; i < 60; i++) {
			try {
				// The stream is only opened and closed; its body is not read.
				new URL(url).openStream().close();
				return;
			} catch (IOException e) {
				Thread.sleep(500);
			}
		}
	}
}
