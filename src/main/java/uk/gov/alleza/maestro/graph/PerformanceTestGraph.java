/*
 * Base class for one plottable series backed by a CSV data file. Subclasses provide generateData,
 * which produces the file and returns its path, and getMaximumYAxis. create picks a parser by the
 * "type" attribute from the seven known monitors and tests, and createCompositeGraph groups series
 * into a PerformanceTestCompositeGraph. The default generateToFile renders a single-series chart
 * through GnuplotGraph with the y axis running from 0.
 */
package uk.gov.alleza.maestro.graph;

import java.util.List;
import java.util.Map;

import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.exec.SystemCommandExecutor;
import uk.gov.alleza.maestro.monitor.impl.HttpdMonitor;
import uk.gov.alleza.maestro.monitor.impl.NginxMonitor;
import uk.gov.alleza.maestro.monitor.impl.SarMonitor;
import uk.gov.alleza.maestro.monitor.impl.TopMonitor;
import uk.gov.alleza.maestro.monitor.impl.VmStatMonitor;
import uk.gov.alleza.maestro.results.Reportable;
import uk.gov.alleza.maestro.test.impl.JMeterPerformanceTest;
import uk.gov.alleza.maestro.test.impl.WebPageTest;

public abstract class PerformanceTestGraph implements Reportable {
    protected String source;
    protected String label;
    protected String filenameExtension; // the data file name is source + filenameExtension + ".csv"

    /**
     * Leaves source and filenameExtension null, so the default getDataFilename would build
     * "nullnull.csv". Composite graphs use this constructor and override getDataFilename.
     */
    public PerformanceTestGraph(String label) {
        this.label = label;
    }

    public PerformanceTestGraph(String source, String label, String filenameExtension) {
        this.source = source;
        this.label = label;
        this.filenameExtension = filenameExtension;
    }

    /**
     * These checks only test whether a key is present, so a map holding both "type" and "label"
     * passes both.
     */
    public static boolean isStandAloneGraph(final Map<String, String> requirementAttributes) {
        return requirementAttributes.containsKey("type");
    }

    public static boolean isCompositeGraph(final Map<String, String> requirementAttributes) {
        return requirementAttributes.containsKey("label");
    }

    /**
     * Returns null when "type" is absent or is not one of the seven listed values. A map with only
     * "label" also gives null, because composites are built through createCompositeGraph.
     */
    public static PerformanceTestGraph create(final Map<String, String> requirementAttributes) {
        if (isStandAloneGraph(requirementAttributes)) {
            switch (requirementAttributes.get("type")) {
                case "vmstat": return VmStatMonitor.parseGraph(requirementAttributes);
                case "top": return TopMonitor.parseGraph(requirementAttributes);
                case "sar": return SarMonitor.parseGraph(requirementAttributes);
                case "jmeter": return JMeterPerformanceTest.parseGraph(requirementAttributes);
                case "webpagetest": return WebPageTest.parseGraph(requirementAttributes);
                case "httpd": return HttpdMonitor.parseGraph(requirementAttributes);
                case "nginx": return NginxMonitor.parseGraph(requirementAttributes);
            }
        }
        return null;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getDataFilename() {
        // For example, source "web01" with extension "_cpu" names "web01_cpu.csv", which is then
        // resolved to an absolute path.
        return SystemCommandExecutor.getAbsoluteFilename(source + filenameExtension + ".csv");
    }

    /**
     * Passes the data file path to the piped commands and returns that same path, so generateData
     * can hand it straight to gnuplot.
     */
    protected String executeCommandToGenerateData(String[][] commands) {
        String rawDataFile = getDataFilename();
        new PipedCommandLine(commands).execute(rawDataFile);
        return rawDataFile;
    }

    public static PerformanceTestGraph createCompositeGraph(String label, List<PerformanceTestGraph> graphsForAxis1,
                                                List<PerformanceTestGraph> graphsForAxis2, double thresholdForAxis1,
                                                double thresholdForAxis2) {
        return new PerformanceTestCompositeGraph(label, graphsForAxis1, graphsForAxis2, thresholdForAxis1, thresholdForAxis2);
    }

    public abstract String generateData();

    @Override
    public String getTitle() {
        // For example, label "web01" with category "CPU" gives "web01 - CPU".
        return label + " - " + getCategory();
    }

    @Override
    public String generateToFile(String title) {
        // generateData runs first, so the data file exists before gnuplot is called. The y-axis
        // title is the label and category joined by a space, the x range stays open, and the y
        // range is 0 to getMaximumYAxis, with -1 leaving the top open.
        return GnuplotGraph.generate(generateData(),
                new GraphParameters(title, "Elapsed Test Time", label + " " + getCategory(), null,
                        -1, -1, 0, getMaximumYAxis()));
    }

    public abstract int getMaximumYAxis();
}
