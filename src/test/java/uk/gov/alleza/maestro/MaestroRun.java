package uk.gov.alleza.maestro;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import uk.gov.alleza.maestro.runner.PerformanceTestAssembly;

/**
 * Starts maestro as a user does, in a directory of its own: java PerformanceTestAssembly plan [environment].
 */
public class MaestroRun {
	public static final Path PROJECT = Paths.get(System.getProperty("basedir", "../..")).toAbsolutePath();

	public final Path directory;
	public String output;
	Path configuration;

	public MaestroRun() throws IOException {
		directory = Files.createTempDirectory("maestro");
	}

	public Path write(String name, String content) throws IOException {
		return Files.writeString(directory.resolve(name), content);
	}

	public String read(String name) throws IOException {
		return Files.readString(directory.resolve(name));
	}

	public boolean exists(String name) {
		return Files.isRegularFile(directory.resolve(name));
	}

	/**
	 * A configuration file of this run's own, named by CONFIG_DATA_FILE_PATH.
	 */
	public MaestroRun configure(String... lines) throws IOException {
		configuration = write("test-config.properties", "Default.OutputFile=output.log\nDefault.ReportFile=report.html\n"
				+ "Default.TempDirectory=" + directory + "/\nJMeter.Executable=" + PROJECT.resolve("stubs/jmeter") + "\n"
				+ String.join("\n", lines) + "\n");
		return this;
	}

	/**
	 * Runs the program to its end and answers its exit code; what it printed is kept in output.
	 */
	public int start(String... arguments) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), PerformanceTestAssembly.class.getName()));
		command.addAll(Arrays.asList(arguments));
		ProcessBuilder processBuilder = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true);
		if (configuration != null) {
			processBuilder.environment().put("CONFIG_DATA_FILE_PATH", configuration.toString());
		}
		Process process = processBuilder.start();
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	/**
	 * A web server on 127.0.0.1: "/" answers a page after a short delay, any other path 404.
	 */
	public static HttpServer servePage() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><body>Home</body></html>".getBytes();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		return server;
	}
}
