/*
 * Turns a monitor type name and two settings maps into a Monitor. The type is matched without
 * regard to case. Top, vmstat and sar monitors are built as local commands and then wrapped in a
 * RemoteMonitor unless the host resolves to the local machine. The httpd, nginx and postgres
 * monitors are returned at once, because they reach the host themselves by URL or JDBC. Any
 * exception during construction is printed and null is returned, so callers must handle null.
 */
package uk.gov.alleza.maestro.monitor;

import java.util.Map;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.monitor.impl.HttpdMonitor;
import uk.gov.alleza.maestro.monitor.impl.NginxMonitor;
import uk.gov.alleza.maestro.monitor.impl.PostgresMonitor;
import uk.gov.alleza.maestro.monitor.impl.RemoteMonitor;
import uk.gov.alleza.maestro.monitor.impl.SarMonitor;
import uk.gov.alleza.maestro.monitor.impl.TopMonitor;
import uk.gov.alleza.maestro.monitor.impl.VmStatMonitor;

public class MonitorFactory
{
    public static Monitor create(Map<String, String> hostInformation, String monitorType, Map<String, String> monitorInformationMap)
    {
        try
        {
            // A null type returns early, because toLowerCase would otherwise throw.
            if (monitorType == null)
            {
                return null;
            }

            Monitor localMonitor = null;

            switch (monitorType.toLowerCase())
            {
                case "topmonitor":
                {
                    localMonitor = new TopMonitor(monitorInformationMap.get("output"));
                    break;
                }

                case "vmstatmonitor":
                {
                    localMonitor = new VmStatMonitor(monitorInformationMap.get("output"));
                    break;
                }

                case "sarmonitor":
                {
                    localMonitor = new SarMonitor(monitorInformationMap.get("output"));
                    break;
                }

                // This is returned directly and skips the remote wrapping below, since the status
                // page is fetched over the network.
                case "httpdmonitor":
                {
                    return new HttpdMonitor(monitorInformationMap.get("output"), hostInformation.get("host"), monitorInformationMap.get("port"), monitorInformationMap.get("protocol"));
                }

                case "nginxmonitor":
                {
                    return new NginxMonitor(monitorInformationMap.get("output"), hostInformation.get("host"), monitorInformationMap.get("port"), monitorInformationMap.get("protocol"),
                                            monitorInformationMap.get("page"));
                }

                case "postgresmonitor":
                {
                    return new PostgresMonitor(monitorInformationMap.get("output"), hostInformation.get("host"), monitorInformationMap.get("port"), monitorInformationMap.get("database"), monitorInformationMap.get("username"),monitorInformationMap.get("password"));
                }

                // An unknown type leaves localMonitor null, so after the warning the check below
                // returns null.
                default:
                {
                    System.err.println("Warning: Could not find monitor type " + monitorType);
                }
            }

            // Without host information the command is run on this machine.
            if (localMonitor == null || hostInformation == null || !hostInformation.containsKey("host"))
            {
                return localMonitor;
            }

            String host = hostInformation.get("host");

            // A label with environment info overrides the host, and anything from the first colon
            // on is dropped, so "db1:5432" becomes "db1".
            if (hostInformation.containsKey("label") && PerformanceConductorConfiguration.getEnvironmentInfo(hostInformation.get("label")) != null)
            {
                host = PerformanceConductorConfiguration.getEnvironmentInfo(hostInformation.get("label"));
                if (host.contains(":"))
                {
                    host = host.substring(0, host.indexOf(':'));
                }
            }

            // Only these two literal names count as local, and any other name for this machine is
            // reached through ssh.
            if (host.equals("localhost") || host.equals("127.0.0.1"))
            {
                return localMonitor;
            }

            // The ssh port, user, key and config all come from the host map, not the monitor map.
            return new RemoteMonitor(localMonitor, hostInformation.get("username"), hostInformation.get("certificate"), host, hostInformation.get("port"), hostInformation.get("config"));
        }
        catch (Exception e)
        {
            // The trace is printed and control falls through to return null.
            e.printStackTrace();
        }

        return null;
    }
}
