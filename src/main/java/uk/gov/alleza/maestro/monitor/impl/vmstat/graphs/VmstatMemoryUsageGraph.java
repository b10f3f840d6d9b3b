/*
 * Plots vmstat column 4 against elapsed time. The y-axis top comes from the Vmstat MaxMemory
 * setting when it is set, or else from 110% of the largest column 4 value in the file.
 */
package uk.gov.alleza.maestro.monitor.impl.vmstat.graphs;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.graph.GnuplotGraph;
import uk.gov.alleza.maestro.graph.GraphParameters;

/**
 * Graphs vmstat available memory data for the duration of the performance test.
 */
public class VmstatMemoryUsageGraph extends VmstatGraph {

    public VmstatMemoryUsageGraph(String source, String label, int samplingPeriod) {
        super(source, label, samplingPeriod, "_mem_usage");
    }

    @Override
    public String generate(String title) {
        return GnuplotGraph.generate(generateData(), new GraphParameters(title,
                "Elapsed Test Time",
                label + " Available Memory [MB]",
                null,
                -1,
                -1,
                0,
                getMaximumYAxis()));
    }

    @Override
    public String generateData() {
        // Skips the header row by its "free" label and any row with fewer than 16 fields; time
        // starts at 1 and steps by samplingPeriod.
        String[][] commands = {
                { "cat", source },
                { "awk", "BEGIN{t=1;}{if (NF >= 16 && $4 != \"free\") {print t\" \"$4; t+=" + samplingPeriod + ";}}" }
        };

        return executeCommandToGenerateData(commands);
    }

    @Override
    public String getCategory() {
        return "Memory Usage";
    }

    @Override
    public int getMaximumYAxis() {
        String configuredMaxMemory = PerformanceConductorConfiguration.getProperty("", "Vmstat", "MaxMemory");
        // An empty setting means none was configured, so the maximum is derived from the data.
        if (configuredMaxMemory.equals("")) {
            String[][] maxMemoryCommand = {
                    { "cat", source },
                    { "awk", "BEGIN{max=0;}{if (NF >= 16 && $4 != \"free\") {if (max < $4) max=$4;}}END{print max}" }
            };
            String maxMemory = PipedCommandLine.execute(maxMemoryCommand);
            // Adds 10% headroom and truncates, e.g. a largest value of 1234 gives 1357.
            // Integer.parseInt throws NumberFormatException if the output is not a plain integer.
            return (int) (1.1 * Integer.parseInt(maxMemory));
        } else {
            return Integer.parseInt(configuredMaxMemory);
        }
    }
}
