/*
 * Fails the test when the spread between the highest and lowest column 4 value in a vmstat file
 * exceeds the expected figure, raising an exception whose message carries both numbers.
 */
package uk.gov.alleza.maestro.monitor.impl.vmstat.conditions;

import uk.gov.alleza.maestro.common.util.StringUtils;
import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;

/**
 * Specifies the total memory consumption should not be surpassed during a
 * performance test. It looks at vmstat data which is separated into columns and
 * calculates whether the total memory consumption has been exceeded.
 */
public class VmstatTotalMemoryConsumption extends PerformanceTestCondition {

    double expectedTotalMemConsumption;

    public VmstatTotalMemoryConsumption(String source, String label, double value) {
        super(source, label);
        expectedTotalMemConsumption = value;
    }

    @Override
    public boolean check() throws PerformanceTestConditionFailureException {
        // The first awk keeps rows with 16 or more fields and column 4 above 10, printing column 4
        // before the whole row ($_ is $0, since _ is unset). grep then drops header rows, and the
        // last awk, counting the extra field, prints max minus min. Example: values from 800 to
        // 1200 give 400.
        String[][] getMaxMemConsumptionCommand = {
                { "awk", "{if (NF >= 16 && $4 > 10) print $4\" \"$_;}", source },
                { "grep", "-viE", "free|memory" },
                { "awk", "BEGIN{maxim=0;minim=10000000;}{if (NF>=17) { if ($1 < minim) {minim=$1} if ($1 > maxim) maxim=$1}}END{print maxim - minim;}" }
        };
        String maxMemConsumption = PipedCommandLine.execute(getMaxMemConsumptionCommand);
        if (StringUtils.parseDoubleOrMax(maxMemConsumption) > expectedTotalMemConsumption) {
            throw new PerformanceTestConditionFailureException(label
                    + " Total memory consumption is more than " + expectedTotalMemConsumption + "MB"
                    + " (" + maxMemConsumption + "MB)");
        }

        return true;
    }

    @Override
    public String getLabel() {
        return label + " Total memory consumption is less than " + expectedTotalMemConsumption + "MB";
    }
}
