package uk.gov.alleza.maestro.monitor.impl.top.conditions;

import uk.gov.alleza.maestro.common.util.StringUtils;
import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;
import uk.gov.alleza.maestro.exec.PipedCommandLine;

/**
 * Specifies the maximum average CPU utilisation percentage that each process
 * with the given name may reach during the performance test.  It looks at top
 * data and calculates whether the average CPU utilisation of any such process
 * has been exceeded.
 */
public class TopAverageProcessCpuCondition extends PerformanceTestCondition {
    String processName;
    double expectedAverageProcessCpuUtilization;

    public TopAverageProcessCpuCondition(String source, String label, double value, String processName) {
        super(source, label);
        this.processName = processName;
        expectedAverageProcessCpuUtilization = value;
    }

    @Override
    public boolean check() throws PerformanceTestConditionFailureException {
        // A space before the name, and a space or the line's end after it (top -b ends the line
        // with COMMAND), keep grep from matching names that merely contain it. Field 1
        // of each matching line is taken as the process id, and sort -ug lists each id once, in
        // numeric order.
        String[][] getProcessIdsCommand = {
                { "grep", "-E", " " + processName + "( |$)", source },
                { "awk", "{print $1}" },
                { "sort", "-ug" }
        };

        String[] processIds = PipedCommandLine.execute(getProcessIdsCommand).split("\n");
        for (String processId : processIds) {
            // Averages field 9 over the lines whose first field is this id. When no line matches, awk prints 0 instead of
            // dividing by a zero line count.
            String[][] getProcessAverageCpuCommand = {
                    { "grep", "-E", " " + processName + "( |$)", source },
                    { "grep", "-E", "^ *" + processId + " " },
                    { "awk", "{sum+=$9}END{if (NR > 0) {print sum/NR;} else {print 0;}}" }
            };

            String actualAverageProcessCpuUtilization = PipedCommandLine.execute(getProcessAverageCpuCommand);
            // Stops at the first process over the limit, so the message names only that process
            // id.
            if (StringUtils.parseDoubleOrMax(actualAverageProcessCpuUtilization) > expectedAverageProcessCpuUtilization) {
                throw new PerformanceTestConditionFailureException(label
                        + " Top average CPU utilisation of process named " + processName + " (" + processId
                        + ") is more than " + expectedAverageProcessCpuUtilization + "%"
                        + " (" + actualAverageProcessCpuUtilization + "%)");
            }
        }

        return true;
    }

    @Override
    public String getLabel() {
        return "Top average CPU utilisation of all processes named " + processName
                + " is less than " + expectedAverageProcessCpuUtilization + "%";
    }
}
