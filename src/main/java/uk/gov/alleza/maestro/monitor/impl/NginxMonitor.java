/*
 * Monitors nginx by polling its status page through a MonitorServerProcess in a
 * JavaExecutableThread. Only lines containing "Active" or "Reading" are kept. parseGraph maps the
 * activeConnections category to a graph, and main runs the poller directly for a manual check.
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
import uk.gov.alleza.maestro.monitor.impl.nginx.graphs.NginxActiveConnectionsGraph;
import uk.gov.alleza.maestro.reader.XmlReaderException;

public class NginxMonitor extends Monitor
{
    private static final String GRAPH_ACTIVE_CONNECTIONS = "activeConnections";

    public NginxMonitor(String outputFile, String serverName, String port, String protocol, String page) throws MalformedURLException
    {
        // The page defaults to nginx_status and gets a leading slash, so "status" becomes
        // "/status". The protocol defaults to http and the port to 80. The sampling interval is
        // read from the HttpdMonitor/Sampling keys, so both status monitors share one setting.
        super(new JavaExecutableThread(new MonitorServerProcess(new URL((protocol != null ? protocol : "http"), serverName, (port != null ? Integer.parseInt(port) : 80),
                                                                        "/" + (page != null ? page : "nginx_status")),
                                                                new String[]{"Active", "Reading"}, Integer.parseInt(PerformanceConductorConfiguration.selectParameterValue(null, "1", "HttpdMonitor", "Sampling")),
                                                                outputFile)), outputFile, serverName);
    }

    public static PerformanceTestGraph parseGraph(Map<String, String> map)
    {
        // A null category throws NullPointerException, and any category except activeConnections
        // throws XmlReaderException.
        switch (map.get("category"))
        {
            case GRAPH_ACTIVE_CONNECTIONS:
                return new NginxActiveConnectionsGraph(map.get("source"), map.get("label"));
            default:
                throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under graphs");
        }
    }

    @Override
    public String getName()
    {
        return "Nginx stat";
    }

    /**
     * run only returns on an I/O error or interrupt, so this blocks the calling thread while it
     * polls once a second.
     */
    public static void main(String[] args) throws MalformedURLException
    {
        MonitorServerProcess monitorServerProcess = new MonitorServerProcess(new URL("http", "localhost", 8079, "/nginx_status"), new String[]{"Active", "Reading"}, 1, "/home/example/tempsss.csv");
        monitorServerProcess.run();
    }
}
