/*
 * Checks composite graphs end to end. It runs a two-second scripted test under vmstat monitoring
 * with three graphs: a plain memory graph, a composite with memory alone on axis1, and a composite
 * with CPU on axis1, memory on axis2 and a threshold. It then inspects the gnuplot script, the
 * HTML report and the zip the program leaves behind.
 */
package uk.gov.alleza.maestro.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.ZipFile;

import org.junit.Test;

import uk.gov.alleza.maestro.MaestroRun;

public class PerformanceTestCompositeGraphTest {

	static final String CPU = "<graph type=\"vmstat\" category=\"cpuUtilisation\" source=\"vmstat.log\" label=\"cpu\"/>";
	static final String MEMORY = "<graph type=\"vmstat\" category=\"memUsage\" source=\"vmstat.log\" label=\"memory\"/>";

	@Test
	public void seriesOnTwoAxesInOnePng() throws Exception {
		MaestroRun run = new MaestroRun().configure();
		run.write("plan.xml", "<performanceTestSuite><ScriptedTest><title>Wait</title><script>sleep 2</script>"
				+ "<monitoring><host host=\"localhost\"><VmstatMonitor output=\"vmstat.log\"/></host></monitoring><graphs>" + MEMORY
				+ "<graph label=\"Memory alone\"><axis1>" + MEMORY + "</axis1></graph>"
				+ "<graph label=\"CPU and memory\" threshold1=\"80\"><axis1>" + CPU + "</axis1><axis2>" + MEMORY + "</axis2></graph>"
				+ "</graphs></ScriptedTest></performanceTestSuite>");

		assertEquals(0, run.start("plan.xml"));
		// The last composite's plot line must list the axis2 series first, on y2, then the axis1
		// series on y1, and its output file is the label with spaces turned into underscores.
		assertTrue(run.read("temp_gnuplot_script_file").matches("(?s).*set output '\\./CPU_and_memory.png'\n.*"
				+ "plot  '\\./vmstat.log_mem_usage.csv' using 1:2 with lines axis x1y2 ls 1 title \"memory\", "
				+ "'\\./vmstat.log_cpu_utilisation.csv' using 1:2 with lines axis x1y1 ls 3 title \"cpu\"\n.*"));
		assertTrue(run.read("report.html").contains("<img src=\"report_Memory_alone.png\"/>"));
		// Composite images appear in the report under their labels, prefixed with report_ and with
		// spaces replaced.
		assertTrue(run.read("report.html").contains("<img src=\"report_CPU_and_memory.png\"/>"));
		try (ZipFile zip = new ZipFile(run.directory.resolve("report.zip").toFile())) {
			assertEquals(6, zip.size());
		}
	}
}
