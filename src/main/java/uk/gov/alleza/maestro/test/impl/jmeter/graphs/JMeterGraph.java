package uk.gov.alleza.maestro.test.impl.jmeter.graphs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;

public abstract class JMeterGraph extends PerformanceTestGraph {
	public JMeterGraph(final String source, final String label, final String outputFileSuffix) {
		super(source, label, outputFileSuffix);
	}
	
	/**
	 * Returns minimum value of elapsed time timestamp in milliseconds
	 */
	protected long getMinimumTimestamp() {
		// Only the first 50 lines are examined, so the smallest timestamp must appear among them.
		final String[][] getMinimumTimeCommand = { 
				{"head", "-50", source}, 
        {"sort", "-g"},
        {"head", "-1"},
        {"awk", "-F", ",", "{print $1}"}
		};
		return  getTimeFromCommand(getMinimumTimeCommand);
	}
	
	/**
	 * Returns maximum value of elapsed time timestamp in milliseconds
	 */
	protected long getMaximumTimestamp() {
		// Only the last 50 lines are examined, so the largest timestamp must appear among them.
		final String[][] getMaximumTimeCommand = { 
				{"tail", "-50", source}, 
        {"sort", "-g"},
				{"tail", "-1"},
				{"awk", "-F", ",", "{print $1}"}
		};
		return  getTimeFromCommand(getMaximumTimeCommand);
	}
	
	/**
	 * Runs command and expects a numerical value to be returned.
	 */
	protected long getTimeFromCommand(final String[][] command) {
		// Empty or non-numeric output gives 0. A minimum of 0 leaves bucket numbers as absolute
		// timestamps divided by the denominator.
		long returnValue = 0;
		try {
			returnValue = Long.parseLong(PipedCommandLine.execute(command));
		} catch (final NumberFormatException nfe) {
			try {
				// The parse failure trace is appended to the configured output file instead of stderr.
				try (PrintStream outputFile = new PrintStream(new FileOutputStream(PerformanceConductorConfiguration.getProperty(null, "Default", "OutputFile"), true))) {
					nfe.printStackTrace(outputFile);
				}
			} catch (final FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			}
		}
		return returnValue;
	}
	
	/**
	 * Normally, return 1000 to convert millisecond timestamps into seconds. Can return 60000 to convert into 
	 * minutes etc.
	 */
	protected int getTimeDenominator(final long minimumTimestamp, final long maximumTimestamp) {
		// This is the integer divisor used by every bucketing awk step. Example: 2500 ms after the
		// minimum falls in bucket 2.
		return 1000;
	}
	
	/**
	 * A string label for the time units used in the graph. Normally "s" to refer to seconds.
	 */
	protected String getTimeAggregationLabel(final long minimumTimestamp, final long maximumTimestamp) {
		return "s";
	}
	
	@Override
	public int getMaximumYAxis() {
		return -1;
	}
}
