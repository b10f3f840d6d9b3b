package uk.gov.alleza.maestro.monitor.impl.vmstat.graphs;

import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.graph.GnuplotGraph;
import uk.gov.alleza.maestro.graph.GraphParameters;

/**
 * Graphs vmstat disk used out blocks data for the duration of the performance test.
 */
public class VmstatDiskOutUsageGraph extends VmstatGraph {

    public VmstatDiskOutUsageGraph(String source, String label, int samplingPeriod) {
        super(source, label, samplingPeriod, "_disk_write");
    }

    @Override
    public String generate(String title) {
        // The data file is written before the axis maximum is computed. Both steps read source
        // separately.
        String dataFile = generateData();
        return GnuplotGraph.generate(dataFile, new GraphParameters(title,
                "Elapsed Test Time",
                label + " " + getCategory(),
                null,
                -1,
                -1,
                0,
                getMaximumYAxis()));
    }

    /**
     * Extracts maximum limit of blocks per second for the plot only. This is not
     * used for calculating any pass or failures. Giving a better idea of the number
     * of blocks the disk is hitting vs the time of the performance run. It allows 10%
     * more space for the plot to display to give a better visualisation of the blocks
     * more overview.
     *
     * @return int maximum for the blocks plot
     */
    private int calculateMaximumInBlocksOutGraph() {
        // Header rows are skipped because field 10 holds the text "bo". Max starts at 0, so 0 is
        // printed when no row matches.
        String[][] maxBlocksOutCommand = {
                { "cat", source },
                { "awk", "BEGIN{max=0;}{if (NF >= 16 && $10 != \"bo\") {if (max < $10) max=$10;}}END{print max}" }
        };
        String maxBlocksOut = PipedCommandLine.execute(maxBlocksOutCommand);
        // Adds 10% headroom, truncated to an int, e.g. a peak of 40 gives 44. Output that is not
        // an integer makes Integer.parseInt throw NumberFormatException.
        return (int) (1.1 * Integer.parseInt(maxBlocksOut));
    }

    @Override
    public String generateData() {
        // Time starts at 1 and advances by samplingPeriod only for rows that are plotted.
        String[][] commands = {
                { "cat", source },
                { "awk", "BEGIN{t=1;}{if (NF >= 16 && $10 != \"bo\") {print t\" \"$10; t+=" + samplingPeriod + ";}}" }
        };

        return executeCommandToGenerateData(commands);
    }

    @Override
    public String getCategory() {
        return "Disk Write [blocks/sec]";
    }

    @Override
    public int getMaximumYAxis() {
        int maxBlocksOutGraph = calculateMaximumInBlocksOutGraph();
        // A zero peak yields no positive maximum, so -1 is returned instead.
        return maxBlocksOutGraph > 0 ? maxBlocksOutGraph : -1;
    }
}
