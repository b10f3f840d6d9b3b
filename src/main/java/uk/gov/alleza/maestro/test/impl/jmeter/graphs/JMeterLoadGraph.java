/*
 * Plots concurrent virtual users over elapsed test time from a JMeter result file, scaling each
 * reading by a host count. generateData buckets sample lines into intervals and keeps the lowest
 * scaled value of each one, and generateToFile passes the data to GnuplotGraph.
 */
package uk.gov.alleza.maestro.test.impl.jmeter.graphs;

import uk.gov.alleza.maestro.graph.GnuplotGraph;
import uk.gov.alleza.maestro.graph.GraphParameters;

public class JMeterLoadGraph extends JMeterGraph {
  /**
   * Multiplier for every user reading; it stays 1 when the constructor argument is null, empty or
   * not an integer.
   */
  private int hostCount = 1;

  public JMeterLoadGraph(final String source, final String label, final String hostCount) {
    super(source, label, "_virtual_users");
    if (hostCount != null && !"".equals(hostCount)) {
      try {
        this.hostCount = Integer.parseInt(hostCount);
      } catch (final NumberFormatException nfe) {
        // Keep default value
      }
    }
  }

  @Override
  public String generateToFile(final String title) {
    return GnuplotGraph.generate(generateData(), new GraphParameters(title, "Elapsed Test Time", "Concurrent Virtual Users for " + label, null, -1, -1, 0, -1));
  }

  @Override
  public String generateData() {
    final long min = getMinimumTimestamp();
    final long max = getMaximumTimestamp();
    // Summary lines are dropped and the second-to-last comma field is taken as the reading.
    // 1000000 seeds each interval's minimum, so with hostCount 2, readings 5 and 4 in interval 0
    // print "0 8".
    final String[][] aggregationCommand = { 
        {"grep", "-vE", "number of failing", source}, 
        {"sort", "-g"},
        {"grep", "-vE", "Pacing"},
        {"awk", "-F", ",", "{print int(($1 - " + min + ") / " + getTimeDenominator(min, max) + ")\" \"$(NF-1)}"},
        // Output time vs minimum number of concurrent users across all hosts
        {"awk", "BEGIN{last=-1; minUsers = 1000000;}{if ($1 != last && last != -1) { print last\" \"minUsers; minUsers = 1000000;} last=$1; if (($2 * " + hostCount + ") < minUsers) minUsers = $2 * " + hostCount + ";}END{print last\" \"minUsers}"}
    };
    return executeCommandToGenerateData(aggregationCommand);
  }
  
  @Override
  public String getCategory() {
    return "JMeter concurrent virtual users";
  }
}
