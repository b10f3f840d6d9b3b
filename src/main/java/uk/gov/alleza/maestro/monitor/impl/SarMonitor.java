/*
 * Runs sar to report network device statistics at a fixed interval, with output captured to the
 * monitor's file. parseGraph builds inbound or outbound bandwidth graphs for a named interface and
 * passes them the same sampling interval.
 */
package uk.gov.alleza.maestro.monitor.impl;

import java.util.Map;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;
import uk.gov.alleza.maestro.monitor.Monitor;
import uk.gov.alleza.maestro.monitor.impl.sar.graphs.SarNetworkInboundBandwidth;
import uk.gov.alleza.maestro.monitor.impl.sar.graphs.SarNetworkOutboundBandwidth;
import uk.gov.alleza.maestro.reader.XmlReaderException;

public class SarMonitor extends Monitor
{
    private static final String GRAPH_NETWORK_OUTBOUND_BANDWIDTH = "networkOutboundBandwidth";
    private static final String GRAPH_NETWORK_INBOUND_BANDWIDTH = "networkInboundBandwidth";

    public SarMonitor(String outputFile)
    {
        // The sar path comes from Sar/Executable, default "sar". The interval argument comes from
        // Sar/Sampling, default "1".
        super(new SingleCommandLine(PerformanceConductorConfiguration.getProperty("sar", "Sar", "Executable"),
                                    "-n", "DEV",
                                    PerformanceConductorConfiguration.selectParameterValue(null, "1", "Sar", "Sampling")), outputFile, null);
    }

    public static PerformanceTestGraph parseGraph(Map<String, String> map)
    {
        // This is parsed before the switch, so a non-numeric setting throws NumberFormatException
        // even for an unknown category.
        int sampling = Integer.parseInt(PerformanceConductorConfiguration.getProperty("1", "Sar", "Sampling"));

        // A null category throws NullPointerException, and an unrecognised one throws
        // XmlReaderException.
        switch (map.get("category"))
        {
            case GRAPH_NETWORK_OUTBOUND_BANDWIDTH:
                return new SarNetworkOutboundBandwidth(map.get("source"), map.get("label"), map.get("interface"), sampling);
            case GRAPH_NETWORK_INBOUND_BANDWIDTH:
                return new SarNetworkInboundBandwidth(map.get("source"), map.get("label"), map.get("interface"), sampling);
            default:
                throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under graphs");
        }
    }

    @Override
    public String getName()
    {
        return "Sar monitor";
    }
}
