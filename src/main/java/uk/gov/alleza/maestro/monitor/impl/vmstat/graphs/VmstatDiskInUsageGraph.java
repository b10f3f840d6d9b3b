package uk.gov.alleza.maestro.monitor.impl.vmstat.graphs;

import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.graph.GnuplotGraph;
import uk.gov.alleza.maestro.graph.GraphParameters;

/**
 * Graphs vmstat disk used in blocks data for the duration of the performance test.
 */
public class VmstatDiskInUsageGraph extends VmstatGraph {

    public VmstatDiskInUsageGraph(String source, String label, int samplingPeriod) {
        super(source, label, samplingPeriod, "_disk_read");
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

    /**
     * Extracts maximum limit of blocks per second for the plot only. This is not
     * used for calculating any pass or failures. Giving a better idea of the number
     * of blocks the disk is hitting vs the time of the performance run. It allows 10%
     * more space for the plot to display to give a better visualisation of the blocks
     * more overview.
     *
     * @return int maximum for the blocks plot
     */
    private int calculateMaximumInBlocksInGraph() {
        // Header rows are skipped because field 9 holds the text "bi". Max starts at 0, so 0 is
        // printed when no row matches.
        String[][] maxBlocksInCommand = {
                { "cat", source },
                { "awk", "BEGIN{max=0;}{if (NF >= 16 && $9 != \"bi\") {if (max < $9) max=$9;}}END{print max}" }
        };
        String maxBlocksIn = PipedCommandLine.execute(maxBlocksInCommand);
        // Adds 10% headroom, truncated to an int, e.g. a peak of 250 gives 275. Output that is not
        // an integer makes Integer.parseInt throw NumberFormatException.
        return (int) (1.1 * Integer.parseInt(maxBlocksIn));
    }

    @Override
    public String generateData() {
        // Time starts at 1 and advances by samplingPeriod only for rows that are plotted.
        String[][] commands = {
                { "cat", source },
                { "awk", "BEGIN{t=1;}{if (NF >= 16 && $9 != \"bi\") {print t\" \"$9; t+=" + samplingPeriod + ";}}" }
        };
        return executeCommandToGenerateData(commands);
    }

    @Override
    public String getCategory() {
        return "Disk Read [Blocks/sec]";
    }

    @Override
    public int getMaximumYAxis() {
        int maxBlocksInGraph = calculateMaximumInBlocksInGraph();
        // A zero peak yields no positive maximum, so -1 is returned instead.
        return maxBlocksInGraph > 0 ? maxBlocksInGraph : -1;
    }
}
