/*
 * Runs top in batch mode with a configured delay, capturing its output to the monitor's file.
 * Three static parsers turn a settings map, keyed by "category", into a condition, a table or a
 * graph built from that output. The CPU condition and CPU graph need a "process" entry and return
 * null without one, so callers must allow for null.
 */
package uk.gov.alleza.maestro.monitor.impl;

import java.util.Map;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;
import uk.gov.alleza.maestro.monitor.Monitor;
import uk.gov.alleza.maestro.monitor.impl.top.conditions.TopAverageProcessCpuCondition;
import uk.gov.alleza.maestro.monitor.impl.top.graphs.TopCpuUtilisationGraph;
import uk.gov.alleza.maestro.monitor.impl.top.tables.TopCpuUtilisationHighestProcessesTable;
import uk.gov.alleza.maestro.reader.XmlReaderException;
import uk.gov.alleza.maestro.table.PerformanceTestTable;

public class TopMonitor extends Monitor
{
    private static final String CONDITION_AVERAGE_PROCESS_CPU_UTILIZATION = "averageProcessCpuUtilization";
    private static final String GRAPH_CPU_UTILISATION = "cpuUtilisation";
    private static final String TOP_CPU_UTILISATION_PROCESSES_TABLE = "topCpuUtilisationProcesses";

    public TopMonitor(String outputFile)
    {
        // The -b flag makes top print plain repeated snapshots instead of an interactive screen.
        // The -d flag sets the seconds between them from Top/Sampling, default "1".
        super(new SingleCommandLine(PerformanceConductorConfiguration.getProperty("top", "Top", "Executable"), "-b", "-d", PerformanceConductorConfiguration.getProperty("1", "Top", "Sampling")), outputFile, null);
    }

    public static PerformanceTestCondition parseRequirements(Map<String, String> map)
    {
        // A null category throws NullPointerException, and any other unknown category throws
        // XmlReaderException.
        switch (map.get("category"))
        {
            case CONDITION_AVERAGE_PROCESS_CPU_UTILIZATION:
                if (map.get("process") != null)
                {
                    // The threshold is parsed as a double, so "80.5" works. A missing value throws
                    // NullPointerException and a non-numeric one throws NumberFormatException.
                    return new TopAverageProcessCpuCondition(map.get("source"), map.get("label"), Double.parseDouble(map.get("value")), map.get("process"));
                }
                else
                {
                    // A missing process gives null rather than an exception.
                    return null;
                }
            default:
                throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under requirements");
        }
    }

    public static PerformanceTestTable parseTables(Map<String, String> map)
    {
        switch (map.get("category"))
        {
            case TOP_CPU_UTILISATION_PROCESSES_TABLE:
                return new TopCpuUtilisationHighestProcessesTable(map.get("source"), map.get("label"));
            default:
                throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under tables");
        }
    }

    public static PerformanceTestGraph parseGraph(Map<String, String> map)
    {
        // The graph gets the same interval top runs with. It is parsed first, so a bad setting
        // fails for any category.
        int sampling = Integer.parseInt(PerformanceConductorConfiguration.getProperty("1", "Top", "Sampling"));

        switch (map.get("category"))
        {
            case GRAPH_CPU_UTILISATION:
                if (map.get("process") != null)
                {
                    // A process is needed here as well, and without it the method returns null.
                    return new TopCpuUtilisationGraph(map.get("source"), map.get("label"), map.get("process"), sampling);
                }
                else
                {
                    return null;
                }
            default:
                throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under tables");
        }
    }

    @Override
    public String getName()
    {
        return "Top monitor";
    }
}
