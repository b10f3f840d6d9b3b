package uk.gov.alleza.maestro.test.impl.jmeter.conditions;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;

/**
 * This condition will fail when "marked" JMeter transactions have failure rates that exceed the specified "maximum error
 * rate" condition parameter. Results should be given as fractions (i.e. 0 to 1.0) or percentages (0-100) but are compared
 * internally as fractional values. Note that this is not the rate of actual requests that failed, but rather the rate of transactions
 * within the JMeter script that failed as marked by the JMeter Transaction Controllers.
 * For meaningful results, each of the marked transactions should only have a single request that may fail.
 */
public class JMeterTransactionErrorRate extends PerformanceTestCondition {
    /**
     * Fraction from 0 to 1. It is also spliced as text into the awk script below.
     */
    double maximumErrorRate;

    /**
     * Constructor with the source results file, a label for reporting purposes and the condition parameter.
     * @param source Source JMeter results filename
     * @param label A label for reporting purposes
     * @param value The condition parameter (0-1.0)
     */
    public JMeterTransactionErrorRate(String source, String label, double value) {
        super(source,label);
        // Same percent handling as JMeterErrorRate: 10 becomes 0.1, and exactly 1 means 100%.
        if (value > 1) {
            value/=100;
        }
        if (value > 1) {
            throw new IllegalArgumentException("JMeter error rate condition takes values 0 to 1 - given value: " + value * 100.0);
        }
        maximumErrorRate = value;
    }

    /**
     * Performs the condition checks.
     * Queries the JMeter results file and evaluates individual "marked" transactions error rates vs. the pre-set allowed (fractional) value.
     * The results file should contain a "marked" transaction example:
     * Transaction Controller##301-2515# number of failing samples : 0,38609
     * "Marked' transactions have these # symbols embedded in the JMeter Transaction Controller log names.
     * Note that in-built delays in the test scripts are ignored when calculating the request response times.
     * @return "true" when the condition passes. A PerformanceTestConditionFailureException is thrown on a failure.
     * @throws uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException Thrown when an error rate check fails.
     */
    @Override
    public boolean check() throws PerformanceTestConditionFailureException {
        // The perl step turns each marked row into "key,count", where the key is the first and
        // third groups joined by a dot and count is the failing-sample number. Rows that do not
        // match are dropped. sort then puts equal keys next to each other so the last awk can
        // total each key in one pass.
        String[][]
                getTransactionErrorsCommand = {{"grep", "number of failing", source},{"grep", "-vE", "Pacing"}, {"awk", "-F", ",", "{print $7\"#\"$3\"#\"$6}"}, {"perl", "-lne", "print \"$1.$3,$4\" if /^(.*) ([0-9]+\\-[0-9]+)#([0-9A-Z_a-z ]*)# number of failing samples : ([0-9]*)/"}, {"sort"}, {"awk", "-F", ",",
                "BEGIN{last=\"\"; count=0;}{if (last != \"\" && last != $1){if (sum/count > " + maximumErrorRate +
                        ") print last\" [\"sum\"/\"count\"]\"; sum=$2;count=0;} else {sum+=$2;} last=$1;count++;}END{if (count > 0 && sum/count > " +
                maximumErrorRate + ") print last\" [\"sum\"/\"count\"]\";}"}};
        // Each output line names a key whose average failing count per row exceeds the limit, e.g.
        // counts 1,0,0,0 give 0.25 and print "key [1/4]" against 0.2. The last key is checked in
        // END.
        String violatingTransactions = PipedCommandLine.execute(getTransactionErrorsCommand);
        // Any output means at least one transaction broke the limit. The newlines are turned into
        // commas for the message.
        if (!violatingTransactions.equals("")) {
            throw new PerformanceTestConditionFailureException(label + " JMeter transaction error rate is more than " + 100.0 * maximumErrorRate + "% (for [failed/total]: " +
                    violatingTransactions.replaceAll("\n", ",") + ")");
        }
        return true;
    }

    /**
     * A human readable form of this condition.
     * @return A readable form of this condition.
     */
    @Override
    public String getLabel() {
        return label + " JMeter error rate per transcation is less than " + 100.0 * maximumErrorRate + "%";
    }
}
