/*
 * Turns an nginx metrics file into x/y plot data of active connections, with no upper limit on the
 * y axis.
 */
package uk.gov.alleza.maestro.monitor.impl.nginx.graphs;

import uk.gov.alleza.maestro.graph.PerformanceTestGraph;

public class NginxActiveConnectionsGraph extends PerformanceTestGraph {

	public NginxActiveConnectionsGraph(String source, String label) {
		super(source, label, "_nginx_active_connections");
	}

	@Override
	public String generateData() {
		// grep keeps lines containing "Active " and awk prints fields 1 and 4 of each as one
		// space-separated pair.
		String[][] commands = new String[][] {
			{"grep", "Active ", source},
			{"awk", "{print $1\" \"$4}"}
		};
		return executeCommandToGenerateData(commands);
	}

	@Override
	public String getCategory() {
		return "Nginx active connections";
	}

	@Override
	public int getMaximumYAxis() {
		return -1;	// no limit
	}

}
