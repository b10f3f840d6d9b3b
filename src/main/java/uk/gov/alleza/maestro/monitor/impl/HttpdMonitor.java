/*
 * Monitors Apache httpd by polling its /server-status page through a MonitorServerProcess run in a
 * JavaExecutableThread. Only lines containing "requests/sec" or "idle workers" are kept.
 * parseGraph turns a graph settings map into the matching graph object.
 */
package uk.gov.alleza.maestro.monitor.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.JavaExecutableThread;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;
import uk.gov.alleza.maestro.monitor.Monitor;
import uk.gov.alleza.maestro.monitor.MonitorServerProcess;
import uk.gov.alleza.maestro.monitor.impl.httpd.graphs.HttpdRequestsPerSecondGraph;
import uk.gov.alleza.maestro.reader.XmlReaderException;

public class HttpdMonitor extends Monitor
{
    private static final String GRAPH_REQS_PER_SECOND = "requestsPerSecond";

    public HttpdMonitor(String outputFile, String serverName, String port, String protocol) throws MalformedURLException
    {
        // The protocol defaults to http and the port to 80, and a non-numeric port throws
        // NumberFormatException. Sampling comes from HttpdMonitor/Sampling, default "1".
        super(new JavaExecutableThread(new MonitorServerProcess(new URL((protocol != null ? protocol : "http"), serverName, (port != null ? Integer.parseInt(port) : 80), "/server-status"),
                                                                new String[]{"requests/sec", "idle workers"}, Integer.parseInt(PerformanceConductorConfiguration.selectParameterValue(null, "1", "HttpdMonitor", "Sampling")),
                                                                outputFile)), outputFile, serverName);
    }

    public static PerformanceTestGraph parseGraph(Map<String, String> map)
    {
        // A null category throws NullPointerException at the switch, and an unknown one throws
        // XmlReaderException.
        switch (map.get("category"))
        {
            case GRAPH_REQS_PER_SECOND:
                return new HttpdRequestsPerSecondGraph(map.get("source"), map.get("label"));
            default:
                throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under graphs");
        }
    }

    @Override
    public String getName()
    {
        return "Apache httpd stat";
    }
}
