/*
 * Checks the figures that the vmstat, top and sar analyses draw from sample output, and that
 * concurrent command pipelines keep their output apart. Each test writes its sample text to a
 * temporary file with source and hands that path to a condition or graph. Conditions are judged by
 * the message of the failure their check raises. Graphs are judged by the text of the data file
 * that generateData writes.
 */
package uk.gov.alleza.maestro.monitor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.Test;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.monitor.impl.sar.graphs.SarNetworkInboundBandwidth;
import uk.gov.alleza.maestro.monitor.impl.sar.graphs.SarNetworkOutboundBandwidth;
import uk.gov.alleza.maestro.monitor.impl.top.conditions.TopAverageProcessCpuCondition;
import uk.gov.alleza.maestro.monitor.impl.top.graphs.TopCpuUtilisationGraph;
import uk.gov.alleza.maestro.monitor.impl.vmstat.conditions.VmstatAverageCpuCondition;
import uk.gov.alleza.maestro.monitor.impl.vmstat.conditions.VmstatMinimumFreeMemory;
import uk.gov.alleza.maestro.monitor.impl.vmstat.conditions.VmstatTotalMemoryConsumption;

/**
 * The figures of the monitor analyses, on output in the format of today's tools (procps-ng 4,
 * sysstat 12).
 */
public class MonitorFiguresTest {

	/**
	 * Creates a new temporary file per call, so tests never share sample files, and returns its
	 * path as the analysers' source name.
	 */
	static String source(String content) throws Exception {
		Path file = Files.createTempFile("monitor", ".log");
		Files.writeString(file, content);
		return file.toString();
	}

	/**
	 * assertThrows fails the test if check returns normally; otherwise the exception's toString is
	 * the message that the assertions compare.
	 */
	static String failure(PerformanceTestCondition condition) {
		return assertThrows(PerformanceTestConditionFailureException.class, condition::check).toString();
	}

	@Test
	public void vmstatConditionsCountEverySample() throws Exception {
		// Each of the three samples has us+sy equal to 90, and free memory of 900, 600 and 750.
		String vmstat = source("procs -----------memory---------- ---swap-- -----io---- -system-- ------cpu-----\n"
				+ " r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa st\n"
				+ " 2  0      0    900      6    411    0    0     0     0  254  525 60 30 10  0  0\n"
				+ " 2  0      0    600      6    411    0    0     0     0  151  234 70 20 10  0  0\n"
				+ " 2  0      0    750      6    411    0    0     0     0   97  139 80 10 10  0  0\n");

		// The average of 90, 90 and 90 is 90, above 50. The smallest free figure, 600, is below
		// 700. The expected 300MB equals the largest free figure less the smallest, 900 − 600.
		assertEquals("web Average CPU utilisation is more than 50.0% (90%)", failure(new VmstatAverageCpuCondition(vmstat, "web", 50)));
		assertEquals("web Minimum free memory is less than 700.0MB (600MB)", failure(new VmstatMinimumFreeMemory(vmstat, "web", 700)));
		assertEquals("web Total memory consumption is more than 100.0MB (300MB)", failure(new VmstatTotalMemoryConsumption(vmstat, "web", 100)));
	}

	@Test
	public void topFindsTheProcessNamedLast() throws Exception {
		// Only the two burner rows count towards the expected figures; burner2's 20.0 is left out.
		String top = source("top - 12:14:03 up 5 min,  0 user,  load average: 0.35, 0.18, 0.07\n"
				+ "  PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND\n"
				+ " 4242 root      20   0    9088   5228   3172 R  80.0   0.0   0:01.01 burner\n"
				+ " 4243 root      20   0    9088   5228   3172 R  20.0   0.0   0:01.01 burner2\n"
				+ " 4242 root      20   0    9088   5228   3172 R  90.0   0.0   0:02.01 burner\n");

		// The average of burner's 80.0 and 90.0 is 85.
		assertEquals("web Top average CPU utilisation of process named burner (4242) is more than 50.0% (85%)",
				failure(new TopAverageProcessCpuCondition(top, "web", 50, "burner")));
		TopCpuUtilisationGraph graph = new TopCpuUtilisationGraph(top, "web", "burner", 1);
		// Each data line is a sample number followed by that sample's %CPU, so 80.0 comes first
		// and 90.0 second.
		assertEquals("1 80.0\n2 90.0\n", Files.readString(Path.of(graph.generateData())));
		assertEquals("CPU Utilisation of Process burner (4242)", graph.getCategory());

		// 424 is a prefix of 4242: each id's figures are its own
		String prefixed = source(" 4242 root      20   0    9088   5228   3172 R  80.0   0.0   0:01.01 burner\n"
				+ "  424 root      20   0    9088   5228   3172 R  95.0   0.0   0:01.01 burner\n"
				+ " 4242 root      20   0    9088   5228   3172 R  90.0   0.0   0:02.01 burner\n");
		// The expected figure is 424's single sample of 95.0, with nothing from 4242's 80.0 or
		// 90.0 mixed in.
		assertEquals("web Top average CPU utilisation of process named burner (424) is more than 50.0% (95%)",
				failure(new TopAverageProcessCpuCondition(prefixed, "web", 50, "burner")));
		assertEquals("1 95.0\n", Files.readString(Path.of(new TopCpuUtilisationGraph(prefixed, "web", "burner", 1).generateData())));
	}

	@Test
	public void pipelinesRunningAtOnceKeepTheirOwnFiles() throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(2);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		// Two tasks on two threads each run echo piped into cat 30 times. Each result must equal
		// the task's own word, so output from the other thread would fail the check.
		for (String word : new String[] { "first", "second" }) {
			results.add(threads.submit(() -> IntStream.range(0, 30)
					.allMatch(i -> word.equals(PipedCommandLine.execute(new String[][] { { "echo", word }, { "cat" } })))));
		}
		for (Future<Boolean> result : results) {
			// get waits for each task and rethrows any exception a task raised.
			assertTrue(result.get());
		}
		threads.shutdown();
	}

	@Test
	public void sarGraphsTakeReceivedAndTransmittedKilobytes() throws Exception {
		// The interface row has rxkB/s 11.00 and txkB/s 22.00; the packet columns, 10.00 and
		// 20.00, must not be picked.
		String sar = source("12:14:03        IFACE   rxpck/s   txpck/s    rxkB/s    txkB/s   rxcmp/s   txcmp/s  rxmcst/s   %ifutil\n"
				+ "12:14:04         eth0     10.00     20.00     11.00     22.00      0.00      0.00      0.00      0.01\n");

		// The value is written as it appears in the sample, so it keeps two decimal places.
		assertEquals("1 11.00\n", Files.readString(Path.of(new SarNetworkInboundBandwidth(sar, "web", "eth0", 1).generateData())));
		assertEquals("1 22.00\n", Files.readString(Path.of(new SarNetworkOutboundBandwidth(sar, "web", "eth0", 1).generateData())));
	}
}
