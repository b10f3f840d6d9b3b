/*
 * Plots the average transaction time per elapsed-time interval from a JMeter result file, rendered
 * with GnuplotGraph and using JMeterGraph's timestamp helpers for the interval origin and width.
 */
package uk.gov.alleza.maestro.test.impl.jmeter.graphs;

import uk.gov.alleza.maestro.graph.GnuplotGraph;
import uk.gov.alleza.maestro.graph.GraphParameters;

public class JMeterTransactionTimesGraph extends JMeterGraph {
	public JMeterTransactionTimesGraph(final String source, final String label) {
		super(source, label, "_aggregated_transaction_times");
	}
	
	@Override
	public String generateToFile(final String title) {
		return GnuplotGraph.generate(generateData(), new GraphParameters(title, "Elapsed Test Time", "Transaction Times [ms] for " + label, null, -1, -1, 0, -1));
	}

  @Override
  public String generateData() {
		// Grab minimum and maximum timestamps of series
		final long min = getMinimumTimestamp();
		// The bounds come from the first and last 50 lines of the source; a bound whose first
		// field does not parse as a number falls back to 0.
		final long max = getMaximumTimestamp();
		// Only lines holding "number of failing" are kept, and their second field is averaged per
		// interval; for example, 40 and 60 in interval 5 print "5 50".
		final String[][] aggregationCommand = { 
				{"grep", "number of failing", source}, 
				{"sort", "-g"},
				{"grep", "-vE", "Pacing"},
				{"awk", "-F", ",", "{print int(($1 - " + min + ") / " + getTimeDenominator(min, max) + ")\" \"$2}"},
				// Output time vs average transaction time
				{"awk", "BEGIN{last=-1}{if ($1 != last && last != -1) { if (count > 0) {print last\" \"sum/count;} else {print last\" \"0;} sum = 0; count = 0;} last=$1; sum+=$2; count++;}END{if (count > 0) {print last\" \"sum/count;} else {print last\" \"0;}}"}
		};
		return executeCommandToGenerateData(aggregationCommand);
	}
	
	@Override
	public String getCategory() {
		return "Aggregated Transaction Times [ms]";
	}
}
