/*
 * Picks, among the processes in a top output file whose command matches processName, the id with
 * the highest average of field 9. It then writes that process's field 9 samples against elapsed
 * time to a data file, which generateToFile plots on a 0 to 100 axis. generateData sets
 * maxProcessId, and the axis label and getCategory read it, so getCategory shows an empty id until
 * generateData has run.
 */
package uk.gov.alleza.maestro.monitor.impl.top.graphs;

import uk.gov.alleza.maestro.common.util.StringUtils;
import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.graph.GnuplotGraph;
import uk.gov.alleza.maestro.graph.GraphParameters;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;

/**
 * Graphs the CPU utilisation, taken from top data, of the process with the given
 * name that has the highest average CPU utilisation.
 */
public class TopCpuUtilisationGraph extends PerformanceTestGraph {

    int samplingPeriod;
    String processName;
    String maxProcessId;

    public TopCpuUtilisationGraph(String source, String label, String processName, int samplingPeriod) {
        super(source, label, "_process_cpu_utilisation");
        this.processName = processName;
        this.samplingPeriod = samplingPeriod;
        // Empty means no process has been chosen; generateData tests for this before writing data.
        this.maxProcessId = "";
    }

    @Override
    public String generateToFile(String title) {
        // Java evaluates generateData() before it builds the axis label, so the label already
        // carries the chosen id.
        return GnuplotGraph.generate(generateData(), new GraphParameters(title,
                "Elapsed Test Time", processName + " (" + maxProcessId + ")" + " process CPU Utilisation [%]",
                null,
                -1,
                -1,
                0,
                getMaximumYAxis()));
    }

    @Override
    public int getMaximumYAxis() {
        return 100;
    }

    @Override
    public String getCategory() {
        return "CPU Utilisation of Process " + processName + " (" + maxProcessId + ")";
    }

    @Override
    public String generateData() {
        String[][] getProcessIdsCommand = {
                { "cat", source },
                { "grep", "-E", " " + processName + "( |$)" },
                { "awk", "{print $1}" },
                { "sort", "-ug" }
        };
        String[] processIds = PipedCommandLine.execute(getProcessIdsCommand).split("\n");

        // Starts below any real average, so the first id with an average of 0 or more is taken.
        // The strict comparison keeps the lower id on a tie, since ids arrive in numeric order.
        // Example: id 100 at 12.5 and id 200 at 30 leave 200.
        double maxAverage = -1;
        for (String processId : processIds) {
            String[][] getProcessAverageCpuCommand = {
                    { "cat", source },
                    { "grep", "-E", " " + processName + "( |$)" },
                    { "grep", "-E", "^ *" + processId + " " },
                    { "awk", "{sum+=$9}END{if (NR > 0) {print sum/NR;} else {print 0;}}" }
            };

            double processAverageCpu = StringUtils.parseDoubleOrMin(PipedCommandLine.execute(getProcessAverageCpuCommand));
            if (processAverageCpu > maxAverage) {
                maxProcessId = processId;
                maxAverage = processAverageCpu;
            }
        }

        if (!maxProcessId.equals("")) {
            // Each matching line becomes one "time value" row, with time starting at 1 and growing
            // by samplingPeriod, e.g. 1, 6, 11 for a period of 5.
            String[][] commands = {
                    { "grep", "-E", " " + processName + "( |$)", source },
                    { "grep", "-E", "^ *" + maxProcessId + " " },
                    { "awk", "BEGIN{t=1}{print t\" \"$9; t+=" + samplingPeriod + ";}" }
            };
            new PipedCommandLine(commands).execute(getDataFilename(), false);
            return getDataFilename();
        }

        return null;
    }
}
