package uk.gov.alleza.maestro.test.impl.jmeter.conditions;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;

/**
 * Condition for the specified percentile response time value as reported by JMeter.
 * This condition differs from the JMeterPercentileResponseTime condition in that is uses actual "marked" JMeter
 * Transaction Controller responses NOT the individual requests times.
 * Will pass where the resulting response time is less than the condition parameter. The parameter is in milliseconds.
 */
public class JMeterPercentileTransactionTime extends PerformanceTestCondition {
    /**
     * Expected in 1-100. At 0 or below the first row is taken; above 100 the index passes the
     * last row and parsing fails.
     */
    int percentile;
    double expectedPercentileResponseTime;

    /**
     * Constructor with the source results file, a label for reporting purposes and the condition parameter (ms).
     * @param source Source JMeter results filename
     * @param label A label for reporting purposes
     * @param value The condition parameter (milliseconds)
     * @param percentile The percentile value required (whole numbers valid from 1-100)
     */
    public JMeterPercentileTransactionTime(String source, String label, double value, int percentile) {
        super(source, label);
        expectedPercentileResponseTime = value;
        this.percentile = percentile;
    }

    /**
     * Check the specified percentile value is less than the condition parameter. Both have units in milliseconds.
     * The results file should contain "marked" transaction examples:
     * "Transaction Controller##301-2515# number of failing samples : 0,38609"
     * "marked' transactions have these # symbols embedded in the JMeter Transaction Controller log names.
     * @return "true" when the condition passes. A PerformanceTestConditionFailureException is thrown on failures.
     * @throws uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException Thrown when the check finds failures.
     */
    @Override
    public boolean check() throws PerformanceTestConditionFailureException {
        // Only marked transaction rows (case-sensitive "number of failing"), Pacing rows excluded,
        // with the second CSV field sorted ascending.
        String[][] commands = {{"grep", "number of failing", source}, {"grep", "-vE", "Pacing"}, {"awk", "-F", ",", "{print $2}"}, {"sort", "-g"}};
        // Same file name as JMeterPercentileResponseTime, so with a shared source the later check
        // overwrites the earlier file.
        String outputFilename = source + "_percentiles_req.csv";
        new PipedCommandLine(commands).execute(outputFilename);
        String[][] getRowsCommand = {{"cat", outputFilename}, {"wc", "-l"}, {"awk", "{print $1}"}};
        String totalRows = PipedCommandLine.execute(getRowsCommand);
        try {
            int total = Integer.parseInt(totalRows);
            // Rounds down, e.g. 40 transactions at the 90th percentile gives row 36, and 45 at the
            // 90th gives row 40 (4050 / 100); an index that rounds to 0 takes the first row. With no
            // rows the value is empty and does not parse, so the check fails.
            int rowToGet = Math.max(1, total * percentile / 100);
            String[][] getSpecificRowCommand = {{"cat", outputFilename}, {"sed", "-n", rowToGet + "p"}};
            String value = PipedCommandLine.execute(getSpecificRowCommand);
            double res = Double.parseDouble(value);
            if (res > expectedPercentileResponseTime) {
                throw new PerformanceTestConditionFailureException(label + " JMeter " + percentile + "th percentile transaction time is more than " + expectedPercentileResponseTime + "ms " +
                        "(" + res + "ms)");
            }
            return true;
        } catch (NumberFormatException nef) {
            throw new PerformanceTestConditionFailureException(label + " JMeter " + percentile + "th percentile transaction time could not be retrieved");
        }
    }

    /**
     * Return a more readable form of the condition.
     * @return A human readable form of the condition
     */
    @Override
    public String getLabel() {
        return label + " JMeter " + percentile + "th percentile transaction time less than " + expectedPercentileResponseTime + "ms";
    }
}
