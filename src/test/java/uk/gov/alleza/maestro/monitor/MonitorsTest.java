/*
 * End-to-end tests of the monitors. Each test runs the program in a temporary directory with a
 * scripted test while a monitor records, then checks the console verdicts, the monitor's log, the
 * CSV files derived from it and the HTML report. run writes the script and a plan around it,
 * vmstat builds requirement, graph and table elements, and anyAbove scans two-column data. Most
 * tests depend on local tools and services being available.
 */
package uk.gov.alleza.maestro.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import uk.gov.alleza.maestro.MaestroRun;

/**
 * Each monitor recording a scripted test, with its requirements, graphs and tables. The services are
 * the ones .ci/run starts: Apache httpd on 127.0.0.1:8081, nginx on 127.0.0.1:8082, PostgreSQL on
 * 127.0.0.1:5432 and sshd on 127.0.0.2:2222.
 */
public class MonitorsTest {

	/**
	 * The exit code is discarded, so tests whose requirements are built to fail can still go on to
	 * check the output and the files.
	 */
	static MaestroRun run(String script, String host, String monitors, String results) throws Exception {
		MaestroRun run = new MaestroRun();
		run.write("script.sh", script);
		run.write("plan.xml", "<performanceTestSuite><ScriptedTest><title>Load</title><script>sh script.sh</script>"
				+ "<monitoring><host host=\"" + host + "\">" + monitors + "</host></monitoring>" + results
				+ "</ScriptedTest></performanceTestSuite>");
		run.start("plan.xml");
		return run;
	}

	static String vmstat(String kind, String category, String value) {
		// The value attribute is always written, empty for graphs and tables: vmstat("graph",
		// "memUsage", "") gives value="".
		return "<" + kind + " type=\"vmstat\" category=\"" + category + "\" source=\"vmstat.log\" label=\"web\" value=\"" + value + "\"/>";
	}

	static boolean anyAbove(String data, double limit) {
		// Parses each line's second space-separated field, so "1700000000 12.5" with a limit of 1
		// is true. A header line, or a line without a second number, throws.
		return Arrays.stream(data.split("\n")).anyMatch(line -> Double.parseDouble(line.split(" ")[1]) > limit);
	}

	@Test
	public void vmstatRequirementsGraphsAndSamples() throws Exception {
		// A limit of -1 makes the CPU and memory-consumption requirements fail on any measurement,
		// and 1MB of free memory makes that one pass, so both PASS and FAIL lines are produced.
		MaestroRun run = run("sleep 3", "localhost", "<VmstatMonitor output=\"vmstat.log\"/>", "<requirements>"
				+ vmstat("requirement", "averageCpuUtilization", "-1") + vmstat("requirement", "minimumFreeMemory", "1")
				+ vmstat("requirement", "totalMemoryConsumption", "-1") + "</requirements><graphs>" + vmstat("graph", "cpuUtilisation", "")
				+ vmstat("graph", "memUsage", "") + vmstat("graph", "diskBlocksRead", "") + vmstat("graph", "diskBlocksWritten", "")
				+ "</graphs><tables>" + vmstat("table", "samples", "") + "</tables>");

		assertTrue(run.output, run.output.matches("(?s).*FAIL: web Average CPU utilisation is more than -1.0% \\([0-9.]+%\\)\n.*"));
		assertTrue(run.output, run.output.contains("PASS: web Minimum free memory is more than 1.0MB\n"));
		assertTrue(run.output, run.output.matches("(?s).*FAIL: web Total memory consumption is more than -1.0MB \\([0-9]+MB\\)\n.*"));
		for (String graph : new String[] { "cpu_utilisation", "mem_usage", "disk_read", "disk_write" }) {
			assertTrue(graph, run.read("report.html").contains("<img src=\"report_vmstat.log_" + graph + ".png\"/>"));
		}
		String samples = run.read("vmstat.log_all_samples.csv");
		// The vmstat column header must come first, with the banner line removed, followed by at
		// least three rows of 17 comma-separated integers.
		assertTrue(samples, samples.matches("r,b,swpd,free,buff,cache,si,so,bi,bo,in,cs,us,sy,id,wa,st\n([0-9]+(,[0-9]+){16}\n){3,}"));
	}

	@Test
	public void topFindsTheBusiestProcess() throws Exception {
		String top = "type=\"top\" source=\"top.log\" label=\"web\" process=\"sha1sum\"";
		// timeout 4 keeps sha1sum reading /dev/zero busy for four seconds, so the named process
		// shows high CPU and the 10% limit fails.
		MaestroRun run = run("timeout 4 sha1sum /dev/zero", "localhost", "<TopMonitor output=\"top.log\"/>",
				"<requirements><requirement " + top + " category=\"averageProcessCpuUtilization\" value=\"10\"/></requirements>"
				+ "<graphs><graph " + top + " category=\"cpuUtilisation\"/></graphs>"
				+ "<tables><table " + top + " category=\"topCpuUtilisationProcesses\"/></tables>");

		assertTrue(run.output, run.output.matches("(?s).*FAIL: web Top average CPU utilisation of process named sha1sum \\([0-9]+\\) is more than 10.0% \\([0-9.]+%\\)\n.*"));
		assertTrue(run.read("report.html").contains("Load: web - CPU Utilisation of Process sha1sum ("));
		// A sample above 50% shows that the busy process's CPU figures were captured.
		assertTrue(anyAbove(run.read("top.log_process_cpu_utilisation.csv"), 50));
		assertTrue(run.read("top.log_top_processes_in_cpu_utilsation.csv").startsWith("Process,Pid,Average CPU\nsha1sum,"));
	}

	@Test
	public void sarGraphsCarryTheInterfaceTraffic() throws Exception {
		HttpServer server = MaestroRun.servePage();
		String sar = "type=\"sar\" source=\"sar.log\" label=\"web\" interface=\"lo\"";
		// The sleeps put monitor samples before and after the 200 loopback requests to the local
		// page server, whose traffic sar sees on lo.
		MaestroRun run = run("sleep 1\nab -n 200 -c 4 http://127.0.0.1:" + server.getAddress().getPort() + "/\nsleep 1\n", "localhost",
				"<SarMonitor output=\"sar.log\"/>", "<graphs><graph " + sar + " category=\"networkInboundBandwidth\"/><graph " + sar
				+ " category=\"networkOutboundBandwidth\"/></graphs>");
		// The server is stopped with no delay once the whole run has finished.
		server.stop(0);

		assertTrue(anyAbove(run.read("sar.log_lo__network_inbound.csv"), 1));
		assertTrue(anyAbove(run.read("sar.log_lo__network_outbound.csv"), 1));
		assertTrue(run.read("report.html").contains("<img src=\"report_sar.log_lo__network_outbound.png\"/>"));
	}

	@Test
	public void remoteHostIsMonitoredOverSsh() throws Exception {
		MaestroRun run = new MaestroRun();
		// Standard ssh options: host keys are neither checked nor stored, BatchMode makes ssh fail
		// instead of prompting, and only errors are logged.
		run.write("ssh_config", "StrictHostKeyChecking no\nUserKnownHostsFile /dev/null\nBatchMode yes\nLogLevel ERROR\n");
		String key = System.getProperty("user.home") + "/.ssh/maestro_ci";
		run.write("plan.xml", "<performanceTestSuite><ScriptedTest><title>Load</title><script>sleep 3</script><monitoring>"
				+ "<host host=\"127.0.0.2\" username=\"" + System.getProperty("user.name") + "\" certificate=\"" + key + "\" port=\"2222\" config=\"ssh_config\">"
				+ "<VmstatMonitor output=\"vmstat.log\"/></host></monitoring><requirements>" + vmstat("requirement", "minimumFreeMemory", "1")
				+ "</requirements><graphs>" + vmstat("graph", "cpuUtilisation", "") + "</graphs></ScriptedTest></performanceTestSuite>");

		assertEquals(0, run.start("plan.xml"));
		// The logged command fixes the order in which the host attributes become ssh arguments: -i
		// certificate, -F config, -p port, then user@host and the vmstat command.
		assertTrue(run.output, run.output.contains("Remote VM stat: Executable: <<ssh [ssh, -i, " + key + ", -F, ssh_config, -p, 2222, "
				+ System.getProperty("user.name") + "@127.0.0.2, vmstat -S M -n 1]>>"));
		// The log must hold vmstat's banner and at least one numeric row, showing that output came
		// back over ssh.
		assertTrue(run.read("vmstat.log").matches("procs -+memory(?s).*\n *[0-9]+ +[0-9]+ .*"));
		assertTrue(run.read("report.html").contains("<img src=\"report_vmstat.log_cpu_utilisation.png\"/>"));
	}

	@Test
	public void apacheRequestsPerSecondFromServerStatus() throws Exception {
		// The two seconds after the 500 requests give the monitor time to take further samples.
		MaestroRun run = run("ab -n 500 -c 2 http://127.0.0.1:8081/\nsleep 2\n", "127.0.0.1", "<HttpdMonitor output=\"httpd.log\" port=\"8081\"/>",
				"<graphs><graph type=\"httpd\" category=\"requestsPerSecond\" source=\"httpd.log\" label=\"apache\"/></graphs>");

		// Each httpd sample is two timestamped lines: requests per second, then idle workers.
		assertTrue(run.read("httpd.log"), run.read("httpd.log").matches("([0-9]+ [0-9.]+ requests/sec .*\n[0-9]+ .* idle workers\n){2,}"));
		assertTrue(anyAbove(run.read("httpd.log_httpd_requests_per_sec.csv"), 0));
		assertTrue(run.read("report.html").contains("<img src=\"report_httpd.log_httpd_requests_per_sec.png\"/>"));
	}

	@Test
	public void nginxActiveConnectionsFromStubStatus() throws Exception {
		MaestroRun run = run("sleep 2", "127.0.0.1", "<NginxMonitor output=\"nginx.log\" port=\"8082\"/>",
				"<graphs><graph type=\"nginx\" category=\"activeConnections\" source=\"nginx.log\" label=\"nginx\"/></graphs>");

		assertTrue(run.read("nginx.log"), run.read("nginx.log").matches("([0-9]+ Active connections: [0-9]+ \n[0-9]+ Reading: .*\n){2,}"));
		// Every derived sample must report at least one active connection.
		assertTrue(run.read("nginx.log_nginx_active_connections.csv").matches("([0-9]+ [1-9][0-9]*\n){2,}"));
		assertTrue(run.read("report.html").contains("<img src=\"report_nginx.log_nginx_active_connections.png\"/>"));

		// polling keeps one writer open on its output file
		Path log = run.directory.resolve("polled.log");
		// The poller runs on a thread of this JVM, so its open files appear among this process's
		// descriptors in /proc.
		Thread poller = new Thread(new MonitorServerProcess(new URL("http://127.0.0.1:8082/nginx_status"), new String[] { "Active" }, 1, log.toString()));
		poller.start();
		// The wait lets several poll cycles pass before the descriptors are counted.
		Thread.sleep(3500);
		Process ls = new ProcessBuilder("ls", "-l", "/proc/" + ProcessHandle.current().pid() + "/fd").start();
		// ls -l shows each descriptor as a link to its target, so this counts the descriptors open
		// on the log; exactly one means every cycle reused the same writer.
		long writers = new String(ls.getInputStream().readAllBytes()).lines().filter(line -> line.endsWith(log.toString())).count();
		// The interrupt ends the poller's loop, and join waits for it to close its file before the
		// assertion.
		poller.interrupt();
		poller.join();
		assertEquals(1, writers);
	}

	@Test
	public void postgresTableChangesDuringTheTest() throws Exception {
		String psql = "PGPASSWORD=maestro psql -q -h 127.0.0.1 -U maestro maestro -c ";
		MaestroRun run = new MaestroRun();
		// prepare.sh runs as setup and resets orders to ten rows before the test starts.
		run.write("prepare.sh", psql + "\"DROP TABLE IF EXISTS orders; CREATE TABLE orders (id int PRIMARY KEY, state text);"
				+ " INSERT INTO orders SELECT g, 'new' FROM generate_series(1, 10) g;\"\n");
		// During the test, 5 rows are inserted, 3 updated and 1 deleted between sleeps, so monitor
		// samples fall on both sides of the change.
		run.write("script.sh", "sleep 2\n" + psql + "\"INSERT INTO orders SELECT g, 'new' FROM generate_series(11, 15) g;"
				+ " UPDATE orders SET state = 'paid' WHERE id <= 3; DELETE FROM orders WHERE id = 10;\"\nsleep 3\n");
		run.write("plan.xml", "<performanceTestSuite><ScriptedTest><title>Orders</title><script>sh script.sh</script>"
				+ "<setup><command>sh prepare.sh</command></setup><monitoring><host host=\"127.0.0.1\">"
				+ "<PostgresMonitor output=\"pg.csv\" database=\"maestro\" username=\"maestro\" password=\"maestro\"/></host></monitoring>"
				+ "<tables><table type=\"postgres\" category=\"userTableStats\" source=\"pg.csv\" label=\"db\"/></tables>"
				+ "</ScriptedTest></performanceTestSuite>");

		assertEquals(0, run.start("plan.xml"));
		assertTrue(run.read("pg.csv").startsWith("timestamp,relname,seq_scan,seq_tup_read,idx_scan,idx_tup_fetch,n_tup_ins,n_tup_upd,n_tup_del\n"));
		String changes = run.read("pg.csv_postgres_user_tables.csv");
		// The expected 5, 3 and 1 leave out the ten setup inserts, so the table reports the change
		// across the test's samples rather than running totals.
		assertTrue(changes, changes.matches("relname,seq_scan,seq_tup_read,idx_scan,idx_tup_fetch,n_tup_ins,n_tup_upd,n_tup_del\norders,[0-9]+,[0-9]+,[0-9]+,[0-9]+,5,3,1\n"));
		assertTrue(run.read("report.html").contains("<td>orders</td>"));
	}
}
