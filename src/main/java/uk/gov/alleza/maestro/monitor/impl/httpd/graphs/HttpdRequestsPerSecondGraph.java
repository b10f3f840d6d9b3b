package uk.gov.alleza.maestro.monitor.impl.httpd.graphs;

import uk.gov.alleza.maestro.graph.PerformanceTestGraph;

/**
 * An Apache throughput metric, based on the number of requests handled per second.
 */
public class HttpdRequestsPerSecondGraph extends PerformanceTestGraph {

	public HttpdRequestsPerSecondGraph(String source, String label) {
		super(source, label, "_httpd_requests_per_sec");
	}

	@Override
	public String generateData() {
		// Keeps lines containing "sec" and prints the first two fields as a point pair. Values
		// below 1 get a 0 prepended, so .25 is written 0.25.
		String[][] commands = new String[][] {
			{"grep", "sec", source},
			{"awk", "{if ($2<1) {print $1\" 0\"$2} else {print $1\" \"$2} }"}
		};
		return executeCommandToGenerateData(commands);
	}

	@Override
	public String getCategory() {
		return "Apache throughput [requests/sec]";
	}

	@Override
	public int getMaximumYAxis() {
		return -1;	// no limit
	}

	/**
	 * @param args Apache metrics file, label
	 */
	public static void main(String[] args) {
		// Exactly two arguments are needed; anything else exits with status 1.
		if (args.length != 2) {
			System.err.println("Syntax <Apache metrics file> <label>");
			System.exit(1);
		}
		HttpdRequestsPerSecondGraph graph = new HttpdRequestsPerSecondGraph(args[0], args[1]);
		graph.generateData();
	}

}
