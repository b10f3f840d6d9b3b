/*
 * Combines several PerformanceTestGraph series into one gnuplot chart, with y1 series on the left
 * axis and y2 series on the right axis. Both constructors reduce their input to the two lists
 * stored by init. generateToFile takes the output directory and y-axis title from the first y1
 * series, sets the y range from 0 to the largest y1 maximum, and hands both lists to
 * GnuplotGraph.generate, which calls generateData on each member. The composite has no data of its
 * own, and its getDataFilename joins the member file names.
 */
package uk.gov.alleza.maestro.graph;

import java.util.LinkedList;
import java.util.List;

public class PerformanceTestCompositeGraph extends PerformanceTestGraph {
    protected List<PerformanceTestGraph> y1Graphs;
    protected List<PerformanceTestGraph> y2Graphs;
    double threshold1;
    double threshold2;

    /**
     * Wraps each non-null graph in a one-element list and leaves a null argument as a null list.
     * generateToFile needs a non-null y1 graph, while y2 may be null.
     */
    public PerformanceTestCompositeGraph(String label, PerformanceTestGraph y1Graphs,
                                         PerformanceTestGraph y2Graphs, double threshold1, double threshold2) {
        super(label);
        List<PerformanceTestGraph> list1 = null;
        if (y1Graphs != null) {
            list1 = new LinkedList<PerformanceTestGraph>();
            list1.add(y1Graphs);
        }
        List<PerformanceTestGraph> list2 = null;
        if (y2Graphs != null) {
            list2 = new LinkedList<PerformanceTestGraph>();
            list2.add(y2Graphs);
        }
        init(label, list1, list2, threshold1, threshold2);
    }

    public PerformanceTestCompositeGraph(String label, List<PerformanceTestGraph> y1Graphs,
                                  List<PerformanceTestGraph> y2Graphs, double threshold1, double threshold2) {
        super(label);
        init(label, y1Graphs, y2Graphs, threshold1, threshold2);
    }

    private void init(String label, List<PerformanceTestGraph> y1Graphs,
                      List<PerformanceTestGraph> y2Graphs, double threshold1, double threshold2) {
        this.y1Graphs = y1Graphs;
        this.y2Graphs = y2Graphs;
        this.threshold1 = threshold1;
        this.threshold2 = threshold2;
    }

    @Override
    public String generateToFile(String title) {
        // The right-axis title is the category of the first y2 series. It stays null when there
        // are none, and GraphParameters then stores "".
        String y2Label = null;
        if (y2Graphs != null && y2Graphs.size() > 0)
            y2Label = y2Graphs.get(0).getCategory();
        // Keeps everything up to and including the last '/'. With no '/' in the name, lastIndexOf
        // returns -1, the cut is at 0, and the chart gets a bare relative name. y1Graphs must hold
        // at least one graph here.
        String outputDirectory = y1Graphs.get(0).getDataFilename();
        outputDirectory = outputDirectory.substring(0, outputDirectory.lastIndexOf('/') + 1);
        // The x range is left open and the y range runs from 0 to getMaximumYAxis. If every y1
        // series reports -1, the range becomes "[0:]".
        GraphParameters graphParameters = new GraphParameters(title, "Elapsed Test Time",
                y1Graphs.get(0).getCategory(), y2Label, null, -1, -1, 0, getMaximumYAxis());
        return GnuplotGraph.generate(y1Graphs, y2Graphs, graphParameters,
                generateOutputFileFromLabel(outputDirectory, label), label);
    }

    @Override
    public int getMaximumYAxis() {
        // Only y1 series are scanned, because the y range applies to the left axis and the y2
        // series are scaled on their own axis.
        int max = -1;
        for (PerformanceTestGraph graph : y1Graphs) {
            int temp = graph.getMaximumYAxis();
            if (temp > max)
                max = temp;
        }
        return max;
    }

    /**
     * Uses only the first line of a multi-line label and turns every non-word character into "_",
     * e.g. "CPU % (web)\nrun 2" gives "CPU____web_.png". The extension keeps GnuplotGraph from cutting
     * the name at a dot in the directory, such as "./".
     */
    private String generateOutputFileFromLabel(String directory, String label) {
        String labels[] = label.split("\n");
        String coreFilename = label;
        if (labels.length > 1)
            coreFilename = labels[0];
        return directory + coreFilename.replaceAll("\\W", "_") + ".png";
    }

    @Override
    public String getCategory() {
        return label;
    }

    @Override
    public String generateData() {
        // Returns an empty string because the composite has no data file of its own; its chart is
        // produced through generateToFile from the member series.
        return "";
    }

    @Override
    public String getTitle() {
        return label;
    }

    @Override
    public String getDataFilename() {
        // Joins the y1 and then the y2 data file names with ";", e.g. "a.csv;b.csv".
        StringBuilder builder = new StringBuilder();
        String separator = "";
        for (PerformanceTestGraph graph: y1Graphs) {
            builder.append(separator + graph.getDataFilename());
            separator = ";";
        }
        if (y2Graphs != null) {
            for (PerformanceTestGraph graph: y2Graphs) {
                builder.append(separator + graph.getDataFilename());
                separator = ";";
            }
        }
        return builder.toString();
    }
}
