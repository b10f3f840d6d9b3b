package uk.gov.alleza.maestro.monitor.impl.vmstat.conditions;

import uk.gov.alleza.maestro.common.util.StringUtils;
import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;

/**
 * Specifies the minimum amount of free memory during a performance test.
 * It looks at vmstat data which is separated into
 * columns and calculates whether the free memory has dropped below the minimum.
 */
public class VmstatMinimumFreeMemory extends PerformanceTestCondition {

    double expectedMinMemory;

    public VmstatMinimumFreeMemory(String source, String label, double value) {
        super(source, label);
        expectedMinMemory = value;
    }

    @Override
    public boolean check() throws PerformanceTestConditionFailureException {
        // Field 4 (free memory in vmstat's default layout) is copied to the front, so the last
        // stage reads it as $1 and needs at least 17 fields. The grep drops header lines. If no
        // line survives, 100000000 is printed.
        String[][] getMinMemCommand = {
                { "awk", "{if (NF >= 16 && $4 > 10) print $4\" \"$_;}", source },
                { "grep", "-viE", "free|memory" },
                { "awk", "BEGIN{minim=100000000;}{if (NF>=17) { if ($1 < minim) {minim=$1}}}END{print minim;}" }
        };
        String minMemory = PipedCommandLine.execute(getMinMemCommand);
        // Only a minimum strictly below the limit fails. A value equal to the limit passes.
        if (StringUtils.parseDoubleOrMin(minMemory) < expectedMinMemory) {
            throw new PerformanceTestConditionFailureException(label
                    + " Minimum free memory is less than " + expectedMinMemory + "MB"
                    + " (" + minMemory + "MB)");
        }
        
        return true;
    }

    @Override
    public String getLabel() {
        return label + " Minimum free memory is more than " + expectedMinMemory + "MB";
    }
}
