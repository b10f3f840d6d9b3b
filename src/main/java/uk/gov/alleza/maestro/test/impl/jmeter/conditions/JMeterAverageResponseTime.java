package uk.gov.alleza.maestro.test.impl.jmeter.conditions;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;

/**
 * Condition for the average response time across all requests reported by JMeter.
 * The parameter is provided in milliseconds and the condition will pass when the reported value is BELOW the condition
 * parameter.
 */
public class JMeterAverageResponseTime extends PerformanceTestCondition {
    /**
     * Allowed average in milliseconds. A measured average equal to it still passes; only a larger
     * one fails.
     */
    double expectedAverageResponseTime;

    /**
     * Constructor with the source results file, a label for reporting purposes and the condition parameter (milliseconds).
     * @param source Source JMeter results filename
     * @param label A label for reporting purposes
     * @param value The condition parameter (milliseconds)
     */
    public JMeterAverageResponseTime(String source, String label, double value) {
        super(source, label);
        expectedAverageResponseTime = value;
    }

    /**
     * Requests calculated average is less than the pre-set allowed average.
     * Note that in-built delays in the test scripts are ignored when getting the actual request response times.
     * @return "true" when the condition passes. A PerformanceTestConditionFailureException is thrown on a failure.
     * @throws uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException Thrown when a failure occurs.
     */
    @Override
    public boolean check() throws PerformanceTestConditionFailureException {
        // Drops transaction-controller rows (case-insensitive "number of failing") and Pacing
        // rows, then averages the second CSV field, e.g. 100, 200 and 300 give 200. With no rows
        // left awk prints 0, so the condition passes.
        String[][] commands = {{"grep", "-viE", "number of failing", source}, {"grep", "-vE", "Pacing"}, {"awk", "-F", ",", "{sum+=$2}END{if (NR > 0) {print sum/NR;} else {print 0;}}"}};
        String actualAverageResponseTime = PipedCommandLine.execute(commands);
        double res = 0;
        try {
            res = Double.parseDouble(actualAverageResponseTime);
        } catch (NumberFormatException nef) {
            // Any non-numeric pipeline output is reported as a failure rather than treated as a
            // pass.
            throw new PerformanceTestConditionFailureException(label + " JMeter average response time could not be retrieved (" + actualAverageResponseTime + ")");
        }
        if (res > expectedAverageResponseTime) {
            throw new PerformanceTestConditionFailureException(label + " JMeter average response time is more than " + expectedAverageResponseTime + "ms (" + actualAverageResponseTime +
                    "ms)");
        }
        return true;
    }

    /**
     * Get a nicely formatted version of this condition.
     * @return Human readable form of this condition.
     */
    @Override
    public String getLabel() {
        return label + " JMeter average response time less than " + expectedAverageResponseTime + "ms";
    }
}
