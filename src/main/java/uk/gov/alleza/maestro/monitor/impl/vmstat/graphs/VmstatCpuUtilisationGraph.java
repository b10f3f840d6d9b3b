package uk.gov.alleza.maestro.monitor.impl.vmstat.graphs;

import uk.gov.alleza.maestro.graph.GnuplotGraph;
import uk.gov.alleza.maestro.graph.GraphParameters;

/**
 * Graphs vmstat CPU utilisation data for the duration of the performance test.
 */
public class VmstatCpuUtilisationGraph extends VmstatGraph {

    public VmstatCpuUtilisationGraph(String source, String label, int samplingPeriod) {
        super(source, label, samplingPeriod, "_cpu_utilisation");
    }

    @Override
    public String generate(String title) {
        return GnuplotGraph.generate(generateData(), new GraphParameters(title,
                "Elapsed Test Time",
                label + " " + getCategory(),
                null,
                -1,
                -1,
                0,
                getMaximumYAxis()));
    }

    @Override
    public String generateData() {
        // Plots columns 13 plus 14 against time, the column header row left out. Rows whose sum
        // exceeds 100 are skipped and do not advance the time, which starts at 1 and steps by
        // samplingPeriod.
        String[][] commands = {
                { "cat", source },
                { "awk", "BEGIN{t=1;}{if (NF >= 16 && $13 != \"us\" && ($13+$14) <= 100) {print t\" \"$13+$14; t+=" + samplingPeriod + ";}}" }
        };

        return executeCommandToGenerateData(commands);
    }

    @Override
    public String getCategory() {
        return "CPU Utilisation [%]";
    }

    /**
     * The value is a percentage, so the axis is fixed at 100.
     */
    @Override
    public int getMaximumYAxis() {
        return 100;
    }
}
