package uk.gov.alleza.maestro.test.impl.jmeter.conditions;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;

/**
 * Condition for the specified percentile response time value as reported by JMeter.
 * Will pass where the resulting response time is less than the condition parameter.
 * The parameter is provided in milliseconds.
 */
public class JMeterPercentileResponseTime extends PerformanceTestCondition {
    int percentile;
    double expectedPercentileResponseTime;

    /**
     * Constructor with the source results file, a label for reporting purposes, the condition parameter (in milliseconds)
     * and the percentile required.
     * @param source Source JMeter results filename
     * @param label A label for reporting purposes
     * @param value The condition parameter (milliseconds)
     * @param percentile The percentile value required.
     */
    public JMeterPercentileResponseTime(String source, String label, double value, int percentile) {
        super(source, label);
        expectedPercentileResponseTime = value;
        this.percentile = percentile;
    }

    /**
     * Check the specified percentile value is less than the condition parameter.
     * Note that in-built delays in the test scripts are ignored when getting the actual request response times.
     * @return "true" when the condition passes. A PerformanceTestConditionFailureException is thrown on failures.
     * @throws uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException Thrown when the check finds failures.
     */
    @Override
    public boolean check() throws PerformanceTestConditionFailureException {
        // Request rows only, with transaction-controller and Pacing rows removed. The second CSV
        // field is sorted ascending so that line N holds the Nth smallest time.
        String[][] commands = {{"grep", "-viE", "number of failing", source}, {"grep", "-vE", "Pacing"}, {"awk", "-F", ",", "{print $2}"}, {"sort", "-g"}};
        // Sorted values are written beside the source. JMeterPercentileTransactionTime uses the
        // same name, so whichever check runs later overwrites the file.
        String outputFilename = source + "_percentiles_req.csv";
        new PipedCommandLine(commands).execute(outputFilename);
        String[][] getRowsCommand = {{"cat", outputFilename}, {"wc", "-l"}, {"awk", "{print $1}"}};
        String totalRows = PipedCommandLine.execute(getRowsCommand);
        try {
            int total = Integer.parseInt(totalRows);
            // Integer division rounds down: 250 rows at the 95th percentile gives row 237
            // (23750 / 100), and 100 gives the last row. An index that rounds to 0 (e.g. 10 rows at
            // the 5th percentile) takes the first row. With no rows the value is empty and does not
            // parse, so the check fails.
            int rowToGet = Math.max(1, total * percentile / 100);
            // sed counts lines from 1, matching rowToGet.
            String[][] getSpecificRowCommand = {{"cat", outputFilename}, {"sed", "-n", rowToGet + "p"}};
            String value = PipedCommandLine.execute(getSpecificRowCommand);
            double res = Double.parseDouble(value);
            if (res > expectedPercentileResponseTime) {
                throw new PerformanceTestConditionFailureException(label + " JMeter " + percentile + "th percentile response time is more than " + expectedPercentileResponseTime + "ms (" +
                        res + "ms)");
            }
            return true;
        } catch (NumberFormatException nef) {
            throw new PerformanceTestConditionFailureException(label + " JMeter " + percentile + "th percentile response time could not be retrieved");
        }
    }

    /**
     * Get a nicely formatted version of this condition.
     * @return Human readable form of this condition.
     */
    @Override
    public String getLabel() {
        return label + " JMeter " + percentile + "th percentile response time less than " + expectedPercentileResponseTime + "ms";
    }
}
