/*
 * Common base of the vmstat graphs: holds the sampling period that subclasses add to the time
 * column for each row, and makes generateToFile call each subclass's generate.
 */
package uk.gov.alleza.maestro.monitor.impl.vmstat.graphs;

import uk.gov.alleza.maestro.graph.PerformanceTestGraph;

public abstract class VmstatGraph extends PerformanceTestGraph {

    int samplingPeriod;

    public VmstatGraph(String source, String label, int samplingPeriod, String outputFileSuffix) {
        super(source, label, outputFileSuffix);
        this.samplingPeriod = samplingPeriod;
    }

    abstract String generate(String title);

    @Override
    public String generateToFile(String title) {
        return generate(title);
    }
}
