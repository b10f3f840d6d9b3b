/*
 * Runs vmstat as an OS monitor, and turns requirement, table and graph attribute maps into
 * vmstat-specific objects. The constructor hands a vmstat command line and an output file to the
 * Monitor base. Three static parsers switch on the "category" attribute and pass "source", "label"
 * and a threshold or sampling period into the matching class. An unknown category throws
 * XmlReaderException. The parsers use no instance state, so they can be called before any monitor
 * exists.
 */
package uk.gov.alleza.maestro.monitor.impl;

import java.util.Map;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;
import uk.gov.alleza.maestro.monitor.Monitor;
import uk.gov.alleza.maestro.monitor.impl.vmstat.conditions.VmstatAverageCpuCondition;
import uk.gov.alleza.maestro.monitor.impl.vmstat.conditions.VmstatMinimumFreeMemory;
import uk.gov.alleza.maestro.monitor.impl.vmstat.conditions.VmstatTotalMemoryConsumption;
import uk.gov.alleza.maestro.monitor.impl.vmstat.graphs.VmstatCpuUtilisationGraph;
import uk.gov.alleza.maestro.monitor.impl.vmstat.graphs.VmstatDiskInUsageGraph;
import uk.gov.alleza.maestro.monitor.impl.vmstat.graphs.VmstatDiskOutUsageGraph;
import uk.gov.alleza.maestro.monitor.impl.vmstat.graphs.VmstatMemoryUsageGraph;
import uk.gov.alleza.maestro.monitor.impl.vmstat.tables.VmstatAllSamplesTable;
import uk.gov.alleza.maestro.reader.XmlReaderException;
import uk.gov.alleza.maestro.table.PerformanceTestTable;

/**
 * Monitors the OS using the vmstat program.
 */
public class VmStatMonitor extends Monitor {

	/** Mandatory for requirements. */
	private static final String CONDITION_AVERAGE_CPU_UTILIZATION = "averageCpuUtilization";
	private static final String CONDITION_TOTAL_MEMORY_CONSUMPTION = "totalMemoryConsumption";
	private static final String CONDITION_MINIMUM_FREE_MEMORY = "minimumFreeMemory";

	/** Mandatory for graphs. */
	private static final String GRAPH_CPU_UTILISATION = "cpuUtilisation";
	private static final String GRAPH_MEM_USAGE = "memUsage";
	private static final String GRAPH_DISK_BLOCKS_READ = "diskBlocksRead";
	private static final String GRAPH_DISK_BLOCKS_WRITTEN = "diskBlocksWritten";

	/** Mandatory for tables. */
	private static final String TABLE_ALL_SAMPLES = "samples";

	/**
	 * Builds a command such as "vmstat -S M -n 1": -S M reports memory in megabytes, -n prints the
	 * header once, and the last argument is the sampling delay from the Vmstat Sampling setting.
	 */
	public VmStatMonitor(String outputFile) {
		super(new SingleCommandLine(
				PerformanceConductorConfiguration.getProperty("vmstat", "Vmstat", "Executable"),
				"-S",
				"M",
				"-n",
				PerformanceConductorConfiguration.selectParameterValue(null, "1", "Vmstat", "Sampling")
		), outputFile, null);
	}

	/**
	 * Each requirement takes "value" as a double threshold, so a non-numeric value throws
	 * NumberFormatException before any condition is built.
	 */
	public static PerformanceTestCondition parseRequirements(Map<String, String> attributes) {
		// Switching on a String throws NullPointerException when "category" is absent, rather than
		// reaching the default branch.
		switch (attributes.get("category")) {
		case CONDITION_AVERAGE_CPU_UTILIZATION:
			return new VmstatAverageCpuCondition(attributes.get("source"),
					attributes.get("label"),
					Double.parseDouble(attributes.get("value"))
			);
		case CONDITION_TOTAL_MEMORY_CONSUMPTION:
			return new VmstatTotalMemoryConsumption(attributes.get("source"),
					attributes.get("label"),
					Double.parseDouble(attributes.get("value"))
			);
		case CONDITION_MINIMUM_FREE_MEMORY:
			return new VmstatMinimumFreeMemory(attributes.get("source"),
					attributes.get("label"),
					Double.parseDouble(attributes.get("value"))
			);
		default:
			throw new XmlReaderException("Invalid requirement type \"" + attributes.get("category") + "\" under requirements");
		}
	}

	/**
	 * Only the "samples" category is accepted; a table needs no threshold or sampling value.
	 */
	public static PerformanceTestTable parseTables(Map<String, String> attributes) {
		switch (attributes.get("category")) {
		case TABLE_ALL_SAMPLES:
			return new VmstatAllSamplesTable(attributes.get("source"),
					attributes.get("label")
			);
		default:
			throw new XmlReaderException("Invalid requirement type \"" + attributes.get("category") + "\" under tables");
		}
	}

	public static PerformanceTestGraph parseGraph(Map<String, String> attributes) {
		// This is parsed before the switch, so a non-integer sampling setting such as "0.5" fails
		// even for an invalid category. Graphs space their samples by this value, so it should
		// match the interval the constructor passes to vmstat.
		int sampling = Integer.parseInt(PerformanceConductorConfiguration.getProperty("1", "Vmstat", "Sampling"));// default to 1 second between samples
		switch (attributes.get("category")) {
		case GRAPH_CPU_UTILISATION:
			return new VmstatCpuUtilisationGraph(attributes.get("source"),
					attributes.get("label"),
					sampling
			);
		case GRAPH_MEM_USAGE:
			return new VmstatMemoryUsageGraph(attributes.get("source"),
					attributes.get("label"),
					sampling
			);
		case GRAPH_DISK_BLOCKS_READ:
			return new VmstatDiskInUsageGraph(attributes.get("source"),
					attributes.get("label"),
					sampling
			);
		case GRAPH_DISK_BLOCKS_WRITTEN:
			return new VmstatDiskOutUsageGraph(attributes.get("source"),
					attributes.get("label"),
					sampling
			);
		default:
			throw new XmlReaderException("Invalid requirement type \"" + attributes.get("category") + "\" under graphs");
		}
	}

	@Override
	public String getName() {
		return "VM stat";
	}

}
