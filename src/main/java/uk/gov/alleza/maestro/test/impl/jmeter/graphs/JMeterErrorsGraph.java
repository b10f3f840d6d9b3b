/*
 * Plots the total of failing samples per elapsed-time interval from a JMeter result file.
 * generateData turns the file into "interval total" lines through a shell pipeline, and
 * generateToFile passes them to GnuplotGraph.
 */
package uk.gov.alleza.maestro.test.impl.jmeter.graphs;

import uk.gov.alleza.maestro.graph.GnuplotGraph;
import uk.gov.alleza.maestro.graph.GraphParameters;

public class JMeterErrorsGraph extends JMeterGraph {
	public JMeterErrorsGraph(final String source, final String label) {
		super(source, label, "_aggregated_errors");
	}
	
	@Override
	public String generateToFile(final String title) {
		return GnuplotGraph.generate(generateData(), new GraphParameters(title, "Elapsed Test Time", "Errors for " + label, null, -1, -1, 0, -1));
	}
	
	@Override
	public String getCategory() {
		return "Aggregated Errors";
	}

  @Override
  public String generateData() {
		final long min = getMinimumTimestamp();
		final long max = getMaximumTimestamp();
		// Sorting by the leading timestamp keeps each interval's rows adjacent for the summing
		// awk. For example, with min 1000000, rows at 1000200 (2 failures) and 1000900 (1) both
		// fall in interval 0 and print "0 3".
		final String[][] aggregationCommand = { 
				{"grep", "number of failing", source}, 
				{"sort", "-g"},
				{"grep", "-vE", "Pacing"},
				{"perl", "-lne", "print \"$1 $2\" if /^([0-9]*),.*number of failing samples : ([0-9]*)\"/"},
				{"awk", "{print int(($1 - " + min + ") / " + getTimeDenominator(min, max) + ")\" \"$2}"},
				// Output time vs total number of errors in each time interval
				{"awk", "BEGIN{last=-1}{if ($1 != last && last != -1) { print last\" \"sum; sum = 0;} last=$1; sum+=$2;}END{print last\" \"sum}"}
		};
		return executeCommandToGenerateData(aggregationCommand);
	}
}
