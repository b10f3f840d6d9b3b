/*
 * Parses test plans with XmlReader and checks the suite it builds. The plans include an internal
 * DTD entity, unknown elements and incomplete requirements. A bad graph category and a truncated
 * document are also checked. The parse helper writes each plan to a fresh temporary file, because
 * the reader takes a file name.
 */
package uk.gov.alleza.maestro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import uk.gov.alleza.maestro.config.PerformanceTestSuite;
import uk.gov.alleza.maestro.graph.PerformanceTestCompositeGraph;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;
import uk.gov.alleza.maestro.test.PerformanceTest;
import uk.gov.alleza.maestro.test.PerformanceTestContext;

public class XmlReaderTest {

	static PerformanceTestSuite parse(String plan) throws Exception {
		Path file = Files.createTempFile("plan", ".xml");
		Files.writeString(file, plan);
		return new XmlReader(file.toString()).parse();
	}

	/**
	 * Serves both as a top-level graph and as axis1 of the composite graph. The error test also
	 * edits its category.
	 */
	static final String GRAPH = "<graph type=\"vmstat\" category=\"cpuUtilisation\" source=\"/data/db_vmstat.log\" label=\"db\"/>";

	@Test
	public void readsEachTestWithItsParts() throws Exception {
		// The requests entity is declared as 25 in the DOCTYPE, and the second test's command line
		// shows it expanded.
		PerformanceTestSuite suite = parse("<!DOCTYPE performanceTestSuite [\n<!ENTITY requests \"25\">\n]>\n<performanceTestSuite>"
				+ "<scriptedtest><title>First</title><script>sleep 1</script>"
				+ "<setup><command>./prepare.sh 100</command><command>echo ready</command></setup>"
				+ "<monitoring><host host=\"localhost\"><VmstatMonitor output=\"db_vmstat.log\"/><TopMonitor output=\"db_top.log\"/>"
				+ "<UnknownMonitor output=\"x.log\"/></host></monitoring>"
				+ "<cleanup><command>./cleanup.sh</command></cleanup>"
				+ "<requirements><requirement type=\"vmstat\" category=\"averageCpuUtilization\" source=\"db_vmstat.log\" label=\"db\" value=\"80\"/>"
				+ "<requirement type=\"vmstat\" category=\"averageCpuUtilization\" source=\"db_vmstat.log\" label=\"db\"/></requirements>"
				+ "<graphs>" + GRAPH + "<graph label=\"CPU against users\" threshold1=\"80\"><axis1>" + GRAPH + "</axis1>"
				+ "<axis2><graph type=\"jmeter\" category=\"load\" source=\"/data/results.jtl\" label=\"users\"/></axis2></graph></graphs>"
				+ "<tables><table type=\"vmstat\" category=\"samples\" source=\"db_vmstat.log\" label=\"db\"/><table type=\"unknown\" category=\"x\" source=\"s\" label=\"l\"/></tables>"
				+ "</scriptedtest><NoSuchTest/>"
				+ "<ApacheBenchmark><title>Second</title><url>http://127.0.0.1:8081/</url><requests>&requests;</requests><concurrency>5</concurrency></ApacheBenchmark>"
				+ "</performanceTestSuite>");

		List<PerformanceTest> tests = suite.getPerformanceTests();
		// Two tests are expected, so NoSuchTest yields no test and does not stop the parse.
		assertEquals(2, tests.size());
		PerformanceTestContext context = tests.get(0).getPerformanceTestContext();
		// Each command is split on spaces, and the program name appears again as the first
		// argument.
		assertEquals("[Executable: <<./prepare.sh [./prepare.sh, 100]>>, Executable: <<echo [echo, ready]>>]", context.getTestSetupScripts().toString());
		assertEquals("[Executable: <<./cleanup.sh [./cleanup.sh]>>]", context.getTestCleanupScripts().toString());
		// Expected counts: 2 of 3 monitors, so UnknownMonitor is dropped. 1 of 2 requirements, and
		// the dropped one has no value attribute. 1 of 2 tables, and the dropped one has the
		// unknown type.
		assertEquals(2, context.getMonitors().size());
		assertEquals(1, context.getRequirements().size());
		assertEquals(1, context.getTables().size());
		// Graphs are declared in the context, but the results hold none until a test has run.
		assertTrue(tests.get(0).getResults().getGraphs().isEmpty());

		List<PerformanceTestGraph> graphs = context.getGraphs();
		assertEquals(2, graphs.size());
		assertTrue(graphs.get(1) instanceof PerformanceTestCompositeGraph);
		// The composite's data file name joins its axes' file names with a semicolon, one per axis
		// in order. The jmeter category load maps to virtual_users.
		assertEquals("/data/db_vmstat.log_cpu_utilisation.csv;/data/results.jtl_virtual_users.csv", graphs.get(1).getDataFilename());

		assertEquals("Second", tests.get(1).getTitle());
		assertEquals("ab -n 25 -c 5 http://127.0.0.1:8081/", tests.get(1).getExecutable().getCommandLine());
	}

	@Test
	public void unknownCategoryStopsWithItsMessage() {
		// Only the graph's category is changed, to one that no reader knows.
		XmlReaderException exception = assertThrows(XmlReaderException.class, () -> parse("<performanceTestSuite><ScriptedTest>"
				+ "<title>T</title><script>true</script><graphs>" + GRAPH.replace("cpuUtilisation", "diskSpeed") + "</graphs>"
				+ "</ScriptedTest></performanceTestSuite>"));
		assertEquals("Invalid requirement type \"diskSpeed\" under graphs", exception.getMessage());
	}

	@Test
	public void malformedPlanGivesTheReason() {
		// The root element is never closed, so the document ends inside it.
		XmlReaderException exception = assertThrows(XmlReaderException.class, () -> parse("<performanceTestSuite><ScriptedTest>"));
		// The XML parser's own reason is carried in the exception message, and the message is also
		// used as the assertion text.
		assertTrue(exception.getMessage(), exception.getMessage().contains("XML document structures must start and end within the same entity."));
	}
}
