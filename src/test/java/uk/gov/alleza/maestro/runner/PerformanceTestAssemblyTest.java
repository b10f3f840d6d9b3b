/*
 * Runs whole plans end to end, through MaestroRun's command-line entry and through
 * PerformanceTestAssembly directly. It checks exit codes, console output, output.log, reports,
 * zips and execution status. Most tests build one scripted plan with plan and swap the host
 * db.invalid for localhost so that vmstat runs on this machine. The assembly tests write plan.xml
 * into the process working directory, so each call to assemble replaces the previous plan there.
 */
package uk.gov.alleza.maestro.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.Test;

import uk.gov.alleza.maestro.MaestroRun;
import uk.gov.alleza.maestro.common.config.PropertiesConfigData;
import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;

public class PerformanceTestAssemblyTest {

	/**
	 * Builds a plan with one ScriptedTest. The pause entity defaults to 9. Setup and cleanup each
	 * echo a word. A vmstat monitor labelled web writes vmstat.log, which feeds the cpuUtilisation
	 * graph. The requirement text is inserted as given, and an empty string leaves the
	 * requirements empty.
	 */
	static String plan(String script, String requirement) {
		return "<!DOCTYPE performanceTestSuite [\n<!ENTITY pause \"9\">\n]>\n<performanceTestSuite><ScriptedTest>"
				+ "<title>Wait</title><script>" + script + "</script>"
				+ "<setup><command>echo preparing</command></setup><cleanup><command>echo cleaning</command></cleanup>"
				+ "<monitoring><host host=\"db.invalid\" label=\"web\"><VmstatMonitor output=\"vmstat.log\"/></host></monitoring>"
				+ "<requirements>" + requirement + "</requirements>"
				+ "<graphs><graph type=\"vmstat\" category=\"cpuUtilisation\" source=\"vmstat.log\" label=\"web\"/></graphs>"
				+ "</ScriptedTest></performanceTestSuite>\n";
	}

	/**
	 * Builds a minimumFreeMemory requirement on vmstat.log, with the limit in megabytes.
	 */
	static String freeMemoryAbove(String megabytes) {
		return "<requirement type=\"vmstat\" category=\"minimumFreeMemory\" source=\"vmstat.log\" label=\"web\" value=\"" + megabytes + "\"/>";
	}

	@Test
	public void passingPlanExitsZeroWithReportAndZip() throws Exception {
		MaestroRun run = new MaestroRun();
		// An empty environment file is written so that the two-argument form is used with no
		// replacements.
		run.write("plan.xml", plan("sleep 2", freeMemoryAbove("1")).replace("db.invalid", "localhost"));
		run.write("env.properties", "");

		assertEquals(0, run.start("plan.xml", "env.properties"));
		assertTrue(run.output, run.output.contains("====== NEW PERFORMANCE TEST ======\nWait (ScriptedTest): sleep 2"));
		assertTrue(run.output, run.output.contains("\nPASS: web Minimum free memory is more than 1.0MB"));
		assertTrue(run.output, run.output.contains("Performance Test Result is: SUCCESS"));
		// Warning lines are removed before comparing, leaving only the echo output of setup and
		// then cleanup.
		assertEquals("preparing\ncleaning\n", run.read("output.log").replaceAll("(?m)^Warning.*\n", ""));
		// Graph images in the page are named after the report's base name and the graph's data
		// file.
		assertTrue(run.read("report.html").contains("<img src=\"report_vmstat.log_cpu_utilisation.png\"/>"));
		try (ZipFile zip = new ZipFile(run.directory.resolve("report.zip").toFile())) {
			assertTrue(zip.getEntry("report.html") != null && zip.getEntry("vmstat.log_cpu_utilisation.csv") != null);
		}
	}

	@Test
	public void failedRequirementExitsOne() throws Exception {
		MaestroRun run = new MaestroRun();
		// 100000000 MB is far above any free memory, so the requirement fails.
		run.write("plan.xml", plan("sleep 1", freeMemoryAbove("100000000")).replace("db.invalid", "localhost"));

		assertEquals(1, run.start("plan.xml"));
		// The limit is printed as a double, so 100000000 appears as 1.0E8.
		assertTrue(run.output, run.output.contains("FAIL: web Minimum free memory is less than 1.0E8MB"));
		assertTrue(run.output, run.output.contains("Performance Test Result is: FAILURE"));
	}

	@Test
	public void wrongArgumentCountPrintsSyntax() throws Exception {
		MaestroRun run = new MaestroRun();
		// No arguments give the syntax line and exit code 1. Three arguments, one more than the
		// syntax allows, also give 1.
		assertEquals(1, run.start());
		assertEquals("Syntax: <plan.xml> [<environment.properties>]\n", run.output);
		assertEquals(1, run.start("a.xml", "b.properties", "c"));
	}

	@Test
	public void environmentFileReplacesPlanValuesAndNamesTheHost() throws Exception {
		MaestroRun run = new MaestroRun();
		// The script refers to the pause entity, so the command that runs depends on the value the
		// environment file gives it.
		run.write("plan.xml", plan("sleep &pause;", ""));
		run.write("env.properties", "pause=2\nweb=localhost:22\n");

		assertEquals(0, run.start("plan.xml", "env.properties"));
		// The replacement is written back into plan.xml itself, not only applied in memory.
		assertTrue(run.read("plan.xml").contains("<!ENTITY pause \"2\">"));
		assertTrue(run.read("output.log").contains("Replacing line <!ENTITY pause \"9\"> with line  <!ENTITY pause \"2\"> in file plan.xml"));
		// the label web names localhost, so vmstat runs here rather than over ssh to db.invalid
		assertTrue(run.output, run.output.contains("Wait (ScriptedTest): sleep 2\nData preparation scripts: [Executable: <<echo [echo, preparing]>>]\nMonitors [VM stat:"));
		assertTrue(run.read("vmstat.log").contains(" r  b   swpd   free"));
	}

	@Test
	public void missingEnvironmentFileIsSkipped() throws Exception {
		MaestroRun run = new MaestroRun();
		run.write("plan.xml", plan("sleep 1", "").replace("db.invalid", "localhost"));

		// A missing environment file is only reported. The run still uses the plan's own values
		// and exits 0.
		assertEquals(0, run.start("plan.xml", "missing.properties"));
		assertTrue(run.output, run.output.startsWith("Skipping environment.properties as file missing.properties was not found\n"));
		assertTrue(run.read("output.log").startsWith("preparing\n"));
	}

	@Test
	public void configurationNamedByConfigDataFilePath() throws Exception {
		MaestroRun run = new MaestroRun();
		// Sets the output file, the temporary directory, and the vmstat sampling interval and
		// program before the run.
		run.configure("Default.OutputFile=commands.log", "Default.TempDirectory=" + Files.createDirectory(run.directory.resolve("temp")) + "/",
				"Vmstat.Sampling=2", "Vmstat.Executable=/usr/bin/vmstat");
		run.write("plan.xml", plan("sleep 1", "").replace("db.invalid", "localhost"));

		assertEquals(0, run.start("plan.xml"));
		// The sampling value 2 ends the vmstat command line, after the fixed -S M -n arguments.
		assertTrue(run.output, run.output.contains("Executable: <</usr/bin/vmstat [/usr/bin/vmstat, -S, M, -n, 2]>>"));
		assertTrue(run.read("commands.log").startsWith("preparing\ncleaning\n"));
		// The gnuplot script goes into the configured temporary directory, which ends with a slash
		// so that the file name can be appended.
		assertTrue(run.exists("temp/temp_gnuplot_script_file"));

		// a configuration without an output file still loads
		Path withoutOutputFile = run.write("no-output.properties", "Default.ReportFile=report.html\n");
		// No assertion follows: the test fails only if loading throws.
		PerformanceConductorConfiguration.getInstance().setConfigData(new PropertiesConfigData(withoutOutputFile.toString()));
	}

	/**
	 * A caller's calls: the plan is run in this process, in its working directory.
	 */
	static PerformanceTestAssembly assemble(String script) throws Exception {
		// The plan goes to plan.xml in the working directory. The free-memory requirement of 1MB
		// is expected to pass.
		Files.writeString(Path.of("plan.xml"), plan(script, freeMemoryAbove("1")).replace("db.invalid", "localhost"));
		// The null argument is the environment file, and "." is the directory the plan is run in.
		return new PerformanceTestAssembly("plan.xml", null, ".");
	}

	@Test
	public void reportIntoResultsDirectory() throws Exception {
		PerformanceTestAssembly assembly = assemble("sleep 1");
		assembly.run();
		Path hostDir = Files.createTempDirectory("host");
		Files.createDirectory(hostDir.resolve("results"));

		// The arguments are the report's base name, the host directory and the subdirectory inside
		// it that receives the page, graph copies and zip.
		assembly.generateReport("r", hostDir.toString(), "results");
		assertTrue(Files.readString(hostDir.resolve("results/r.html")).contains("<img src=\"r_vmstat.log_cpu_utilisation.png\"/>"));
		assertTrue(Files.size(hostDir.resolve("results/r_vmstat.log_cpu_utilisation.png")) > 0);
		try (ZipFile zip = new ZipFile(hostDir.resolve("results/r.zip").toFile())) {
			assertTrue(zip.getEntry("r.html") != null && zip.getEntry("r_vmstat.log_cpu_utilisation.png") != null);
		}
		// A subdirectory that does not exist raises UncheckedIOException and does not create it.
		assertThrows(UncheckedIOException.class, () -> assembly.generateReport("r", hostDir.toString(), "missing"));

		// without host paths the page, its graph copies and the zip are in user.dir
		String userDir = System.getProperty("user.dir");
		// user.dir is pointed at the host directory only for this call, and finally restores it so
		// later tests see the original value.
		System.setProperty("user.dir", hostDir.toString());
		try {
			assembly.generateReport("n", null, null);
		} finally {
			System.setProperty("user.dir", userDir);
		}
		assertTrue(Files.size(hostDir.resolve("n_vmstat.log_cpu_utilisation.png")) > 0);
		// The zip is opened by a relative name and deleted afterwards, so the working directory is
		// left as it was.
		try (ZipFile zip = new ZipFile("n.zip")) {
			assertTrue(zip.getEntry("n_vmstat.log_cpu_utilisation.png") != null);
		}
		Files.delete(Path.of("n.zip"));
	}

	@Test
	public void missingProgramFailsTheSuite() throws Exception {
		PerformanceTestAssembly assembly = assemble("nosuchprogram --now");
		assembly.run();
		// A script naming a program that cannot be found marks the suite FAILED, with the reason
		// in the JSON error field.
		assertEquals("FAILED", assembly.getStatus().getStatus());
		assertTrue(assembly.getStatus().toJSON().contains("\"error\":\"Executable nosuchprogram does not exist\""));

		// a monitor that cannot write its output fails the suite, and cleanup runs all the same
		Files.writeString(Path.of("plan.xml"), plan("sleep 1", "").replace("db.invalid", "localhost").replace("\"vmstat.log\"/>", "\"missing/vmstat.log\"/>"));
		assembly = new PerformanceTestAssembly("plan.xml", null, ".");
		assembly.run();
		assertEquals("FAILED", assembly.getStatus().getStatus());
		// The status text still starts with the setup and cleanup output, so cleanup ran after the
		// failure.
		assertTrue(assembly.getStatus().toString(), assembly.getStatus().toString().startsWith("preparing\ncleaning\n"));
	}

	@Test
	public void stopFromAnotherThreadCancels() throws Exception {
		PerformanceTestAssembly assembly = assemble("sleep 60");
		// Before run is called the status is QUEUED.
		assertEquals("QUEUED", assembly.getStatus().getStatus());
		Thread runner = new Thread(assembly::run);
		runner.start();
		// Polls every 100ms, for at most about 10 seconds, until the run reports itself running.
		// The extra second gives it time to get further into the 60-second script before stop is
		// called.
		for (int i = 0; i < 100 && !assembly.getStatus().isRunning(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);

		assembly.stop();
		// join waits at most 30 seconds, well short of the 60-second script, so a stop that does
		// not cancel the script makes the assertions run against an unfinished status.
		runner.join(30000);
		PerformanceTestAssemblyExecutionStatus status = assembly.getStatus();
		assertTrue(status.isCancelled());
		assertTrue(status.toString(), status.toString().startsWith("preparing\ncleaning"));
		// After cancellation, cleanup still runs and the requirement is still judged and reported.
		assertTrue(status.toString(), status.toString().endsWith("PASS: web Minimum free memory is more than 1.0MB\n"));
		// The pattern fixes the whole JSON: status CANCELLED, an empty error, output starting with
		// the setup and cleanup lines, and one passing test entry.
		assertTrue(status.toJSON(), status.toJSON().matches("\\{\"status\":\"CANCELLED\",\"error\":\"\",\"output\":\"preparing\\\\ncleaning.*\",\"tests\":\\[\\{\"pass\":true,\"test\":\"web Minimum free memory is more than 1.0MB\"}]}"));
	}
}
