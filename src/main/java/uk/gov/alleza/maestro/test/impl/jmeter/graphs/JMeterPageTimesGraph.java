/*
 * Plots the average request time per elapsed-time interval from a JMeter result file, taking the
 * interval origin and width from JMeterGraph and passing the result to GnuplotGraph.
 */
package uk.gov.alleza.maestro.test.impl.jmeter.graphs;

import uk.gov.alleza.maestro.graph.GnuplotGraph;
import uk.gov.alleza.maestro.graph.GraphParameters;

public class JMeterPageTimesGraph extends JMeterGraph {
	public JMeterPageTimesGraph(final String source, final String label) {
		super(source, label, "_aggregated_request_times");
	}
	
	@Override
	public String generateToFile(final String title) {
		return GnuplotGraph.generate(generateData(), new GraphParameters(title, "Elapsed Test Time", "Request Times [ms] for " + label, null, -1, -1, 0, -1));
	}
	
  @Override
  public String generateData() {
		final long min = getMinimumTimestamp();
		final long max = getMaximumTimestamp();
		// Summary lines are dropped case-insensitively and the second field is averaged within
		// each interval, so times 100 and 300 in interval 2 print "2 200". The count guard prints
		// 0 instead of dividing by zero.
		final String[][] aggregationCommand = { 
				{"grep", "-vi", "number of failing", source}, 
				{"sort", "-g"},
				{"grep", "-vE", "Pacing"},
				{"awk", "-F", ",", "{print int(($1 - " + min + ") / " + getTimeDenominator(min, max) + ")\" \"$2}"},
				// Output time vs average request time
				{"awk", "BEGIN{last=-1}{if ($1 != last && last != -1) { if (count > 0) {print last\" \"sum/count;} else {print last\" \"0;} sum = 0; count = 0;} last=$1; sum+=$2; count++;}END{if (count > 0) {print last\" \"sum/count;} else {print last\" \"0;}}"}
		};
		return executeCommandToGenerateData(aggregationCommand);
	}
	
	@Override
	public String getCategory() {
		return "Aggregated Page Times [ms]";
	}
}
