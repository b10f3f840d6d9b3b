package uk.gov.alleza.maestro.test.impl.jmeter.conditions;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;

/**
 * Minimum total execution time condition check for JMeter reports.
 * This can be used for performance tests to ensure that enough repeated requests are made to ensure a valid test result.
 * The parameter is provided in milliseconds and the condition will pass when the difference between the min and
 * max recorded request times is at least equal to this.
 */
public class JMeterMinimumTotalExecutionTime extends PerformanceTestCondition {
    /**
     * Minimum span in milliseconds between the smallest and largest first-field values.
     */
    double expectedMinimumExecutionTime;

    /**
     * Constructor with the source results file, a label for reporting purposes and the condition parameter (milliseconds).
     * @param source Source JMeter results filename
     * @param label A label for reporting purposes
     * @param value The condition parameter (milliseconds)
     */
    public JMeterMinimumTotalExecutionTime(String source, String label, double value) {
        super(source, label);
        expectedMinimumExecutionTime = value;
    }

    /**
     * Get the specified time limit. This can be either the min or the max.
     * @param max Set to "true" to retrieve the maximum time value.
     * @return The selected time value.
     * @throws PerformanceTestConditionFailureException Thrown when the time cannot be retrieved.
     */
    private double getTimeLimit(boolean max) throws PerformanceTestConditionFailureException {
        // sort -g orders whole lines by their leading number, so head -1 and tail -1 pick the
        // smallest and largest. awk then keeps the first CSV field. Each call sorts the whole file
        // again.
        String[][] commands = {{"sort", "-g", source}, {(max?"tail":"head"), "-1"}, {"awk", "-F", ",", "{print $1}"}};
        String time = PipedCommandLine.execute(commands);
        double res = 0;
        try {
            res = Double.parseDouble(time);
        } catch (NumberFormatException nef) {
            throw new PerformanceTestConditionFailureException(label +  " JMeter " + (max?"maximum":"minimum") + " time could not be retrieved (" + time + ")");
        }
        return res;
    }

    /**
     * Check the total recorded execution time exceeds the condition parameter.
     * @return "true" when the condition passes. A PerformanceTestConditionFailureException is thrown on failures.
     * @throws uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException Thrown when failures required.
     */
    @Override
    public boolean check() throws PerformanceTestConditionFailureException {
        // Span between largest and smallest first field, e.g. 61000 - 1000 = 60000ms. A single row
        // gives 0, and an empty file fails to parse in getTimeLimit.
        double totalExecutionTime = getTimeLimit(true) - getTimeLimit(false);
        // A span equal to the limit passes; only a shorter one fails.
        if (totalExecutionTime < expectedMinimumExecutionTime) {
            throw new PerformanceTestConditionFailureException(label + " JMeter total execution time is less than " + expectedMinimumExecutionTime + "ms (" + totalExecutionTime + "ms)");
        }
        return true;
    }

    /**
     * Get a nicely formatted version of this condition.
     * @return Human readable form of this condition.
     */
    @Override
    public String getLabel() {
        return label + " JMeter total execution time is more than " + expectedMinimumExecutionTime + "ms";
    }
}
