package uk.gov.alleza.maestro.monitor.impl.sar.graphs;

import uk.gov.alleza.maestro.exec.SystemCommandExecutor;
import uk.gov.alleza.maestro.graph.GnuplotGraph;
import uk.gov.alleza.maestro.graph.GraphParameters;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;

/**
 * Graphs one network interface from sar output, using the sampling period to build the time axis.
 */
public abstract class SarNetworkGraph extends PerformanceTestGraph {

	/** assumed period between samples */
	int samplingPeriod;

	/** suffix to add to output graph filename */
	String outputFileSuffix;

	/** network interface name to focus on, e.g. "eth0" */
	String iface;

	public SarNetworkGraph(String source, String label, String iface, int samplingPeriod, String outputFileSuffix) {
		super(source, label, outputFileSuffix);
		this.iface = iface != null ? iface : "eth0";	// default to eth0
		this.samplingPeriod = samplingPeriod;
	}

	@Override
	public String getDataFilename() {
		// The interface name is in the data filename, so graphs of different interfaces on one
		// source get separate files.
		return SystemCommandExecutor.getAbsoluteFilename(source + "_" + iface + "_" + filenameExtension + ".csv");
	}

	@Override
	public String generateToFile(String title) {
		// Data from generateData is handed to gnuplot; the y-axis maximum comes from
		// getMaximumYAxis.
		return GnuplotGraph.generate(generateData(), new GraphParameters(
				title,
				"Elapsed Test Time",
				getCategory(),
				null,
				-1,
				-1,
				0,
				getMaximumYAxis()
		));
	}

	@Override
	public int getMaximumYAxis() {
		return -1;	// no limit
	}

}
