package uk.gov.alleza.maestro.test.impl.jmeter.conditions;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;

/**
 * Condition for the average transaction time reported by JMeter.
 * This condition differs from the JMeterAverageResponseTime condition in that is uses actual "marked" JMeter Transaction
 * Controller responses NOT the individual requests times. The parameter is provided in milliseconds and the condition
 * will pass when the reported average transaction time is BELOW the condition parameter.
 */
public class JMeterAverageTransactionTime extends PerformanceTestCondition {
    double expectedAverageResponseTime;

    /**
     * Constructor with the source results file, a label for reporting purposes and the condition parameter (milliseconds).
     * @param source Source JMeter results filename
     * @param label A label for reporting purposes
     * @param value The condition parameter (milliseconds)
     */
    public JMeterAverageTransactionTime(String source, String label, double value) {
        super(source, label);
        expectedAverageResponseTime = value;
    }

    /**
     * Recorded JMeter transactions must be less than the pre-set allowed average.
     * Note that in-built delays in the test scripts are ignored when getting the actual request response times.
     * The results file should contain a "marked" transaction example:
     * Transaction Controller##301-2515# number of failing samples : 0,38609
     * "Marked' transactions have these # symbols embedded in the JMeter Transaction Controller Log name.
     * @return "true" when the condition passes. A PerformanceTestConditionFailureException is thrown on a failure.
     * @throws uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException Thrown when a failure occurs.
     */
    @Override
    public boolean check() throws PerformanceTestConditionFailureException {
        // Unlike the response time variant, keeps only rows containing "number of failing"
        // (case-sensitive), the marked transaction rows, minus Pacing rows, and averages their
        // second CSV field. No matching rows yields 0.
        String[][] commands = {{"grep", "number of failing", source}, {"grep", "-vE", "Pacing"}, {"awk", "-F", ",", "{sum+=$2}END{if (NR > 0) {print sum/NR;} else {print 0;}}"}};
        String actualAverageResponseTime = PipedCommandLine.execute(commands);
        double res = 0;
        try {
            res = Double.parseDouble(actualAverageResponseTime);
        } catch (NumberFormatException nef) {
            throw new PerformanceTestConditionFailureException(label + " JMeter average transaction time could not be retrieved (" + actualAverageResponseTime + ")");
        }
        // A zero average, which includes the no-rows case, is treated as a setup problem and fails
        // here instead of slipping through the threshold test below.
        if (res == 0) {
            throw new PerformanceTestConditionFailureException(label + " JMeter average transaction time was found to be 0. Please check your setup");
        }
        // Strictly greater fails; an average equal to the limit passes.
        if (res > expectedAverageResponseTime) {
            throw new PerformanceTestConditionFailureException(label + " JMeter average transaction time is more than " + expectedAverageResponseTime + "ms (" + actualAverageResponseTime +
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
        return label + " JMeter average transaction time less than " + expectedAverageResponseTime + "ms";
    }
}
