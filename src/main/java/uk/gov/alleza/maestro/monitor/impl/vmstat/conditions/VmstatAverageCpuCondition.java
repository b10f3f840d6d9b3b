package uk.gov.alleza.maestro.monitor.impl.vmstat.conditions;

import uk.gov.alleza.maestro.common.util.StringUtils;
import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;

/**
 * Specifies the maximum average percentage of CPU that should not be exceeded
 * during the performance test. It looks at vmstats data which is separated into
 * columns and calculates whether the average CPU has been exceeded.
 */
public class VmstatAverageCpuCondition extends PerformanceTestCondition {

    double expectedAverageCpuUtilization;

    public VmstatAverageCpuCondition(String source, String label, double value) {
        super(source, label);
        expectedAverageCpuUtilization = value;
    }

    @Override
    public boolean check() throws PerformanceTestConditionFailureException {
        // Only lines with at least 16 fields, less the column header, are counted. Columns 13 and
        // 14 (user and system CPU in vmstat's default layout) are summed, and samples whose sum
        // reaches 100 or more are left out of both the sum and the count.
        String[][] getAverageCpuCommand = {
                { "cat", source },
                { "awk", "{if (NF >= 16 && $13 != \"us\" && $13+$14<100) {sum+=($13+$14);samples+=1;}}END{print sum/samples}" }
        };
        String actualAverageCpuUtilization = PipedCommandLine.execute(getAverageCpuCommand);
        // Only an average strictly above the limit fails. A value equal to the limit passes.
        if (StringUtils.parseDoubleOrMax(actualAverageCpuUtilization) > expectedAverageCpuUtilization) {
            throw new PerformanceTestConditionFailureException(label
                    + " Average CPU utilisation is more than " + expectedAverageCpuUtilization + "%"
                    + " (" + actualAverageCpuUtilization + "%)");
        }
        
        return true;
    }

    @Override
    public String getLabel() {
        return label + " Average CPU utilisation is less than " + expectedAverageCpuUtilization;
    }
}
