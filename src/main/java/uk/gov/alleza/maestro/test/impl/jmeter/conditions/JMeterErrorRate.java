package uk.gov.alleza.maestro.test.impl.jmeter.conditions;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;

/**
 * Condition for the error rate as reported by the JMeter results outcomes (between 0 and 1).
 * The parameter can be provided either as a percentage (0-100) or a fraction (0-1.0).
 */
public class JMeterErrorRate extends PerformanceTestCondition {
    /**
     * Always held as a fraction between 0 and 1 once the constructor returns.
     */
    double maximumErrorRate;

    /**
     * Constructor with the source results file, a label for reporting purposes and the condition parameter (0-1.0).
     * @param source Source JMeter results filename
     * @param label A label for reporting purposes
     * @param value The condition parameter (0-1.0)
     */
    public JMeterErrorRate(String source, String label, double value) {
        super(source,label);
        // Values above 1 are read as percentages, so 5 becomes 0.05. Exactly 1 stays 1, meaning
        // 100%, not 1%.
        if (value > 1) {
            value/=100;
        }
        // Still above 1 means more than 100% was given, e.g. 150 becomes 1.5 and is rejected; the
        // message multiplies back to show 150.0.
        if (value > 1) {
            throw new IllegalArgumentException("JMeter error rate condition takes values 0 to 1 - given value: " + value * 100.0);
        }
        maximumErrorRate = value;
    }

    /**
     * Recorded JMeter transactions must be less than the pre-set allowed (fractional) value.
     * Note that in-built delays in the test scripts are ignored when getting the actual request response times.
     * @return "true" when the condition passes. A PerformanceTestConditionFailureException is thrown on a failure.
     * @throws uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException Thrown when a failure occurs.
     */
    @Override
    public boolean check() throws PerformanceTestConditionFailureException {
        String[][]
                getTotalRequestsCommand = {{"grep", "-viE", "number of failing", source},{"grep", "-vE", "Pacing"}, {"wc", "-l"}, {"awk", "{print $1}"}};
        // Counts request rows only, without transaction-controller and Pacing rows, the same rows
        // the average response time condition uses.
        double totalRequests = Double.parseDouble(PipedCommandLine.execute(getTotalRequestsCommand));
        // Sums the failing-sample counts on transaction-controller rows; the perl pattern matches
        // only when the number is directly followed by a double quote. With no matches awk prints
        // an empty line, which fails to parse below.
        String[][] getTotalErrorsCommand = {{"grep", "-vE", "Pacing", source}, {"perl", "-lne", "print $1 if /number of failing samples : ([0-9]*)\"/"}, {"awk", "{sum+=$1}END{print sum}"}};
        String errors = PipedCommandLine.execute(getTotalErrorsCommand);
        double totalErrors = 0;
        try {
            totalErrors = Double.parseDouble(errors);
        } catch (NumberFormatException nef) {
            throw new PerformanceTestConditionFailureException(label + " JMeter request error rate could not be retrieved (" + errors + ")");
        }
        // Errors from transaction rows over the count of request rows, e.g. 3 errors over 200
        // requests is 0.015, which fails a 0.01 limit. With no request rows there is no rate.
        if (totalRequests == 0) {
            throw new PerformanceTestConditionFailureException(label + " JMeter request error rate could not be retrieved (no requests)");
        }
        if (totalErrors/totalRequests > maximumErrorRate) {
            throw new PerformanceTestConditionFailureException(label + " JMeter request error rate is more than " + 100.0 * maximumErrorRate + "% (" + 100.0 * totalErrors/totalRequests +
                    "%)");
        }
        return true;
    }

    /**
     * Get a nicely formatted version of this condition.
     * @return Human readable form of this condition in percent.
     */
    @Override
    public String getLabel() {
        return label + " JMeter global error rate is less than " + 100.0 * maximumErrorRate + "%";
    }
}
