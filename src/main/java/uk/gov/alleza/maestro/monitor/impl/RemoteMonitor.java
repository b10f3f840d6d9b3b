/*
 * Runs a locally built monitor's command on another host by prefixing it with an ssh invocation.
 * The output file stays the local monitor's path, so the remote command's output lands there.
 * After starting, it pauses for a second so ssh can connect.
 */
package uk.gov.alleza.maestro.monitor.impl;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.monitor.Monitor;

public class RemoteMonitor extends Monitor
{
    /**
     * This is kept only to derive the name, and the command and output path are taken from it
     * during construction.
     */
    Monitor localVersionOfMonitor;

    public RemoteMonitor(Monitor localVersionOfMonitor, String username, String certificate, String hostname, String port, String config)
    {
        // When no certificate or config is given, both the flag and its value are passed as null.
        // The port defaults to 22, and the user and host fall back to the Monitoring settings.
        // User "ops" on host "web1" gives "ops@web1".
        super(new SingleCommandLine(PerformanceConductorConfiguration.getProperty("ssh", "Ssh", "Executable"),
                                    certificate != null ? "-i" : null, certificate,
                                    config != null ? "-F" : null, config,
                                    "-p", PerformanceConductorConfiguration.selectParameterValue(port, "22", "Ssh", "Port"),
                                    PerformanceConductorConfiguration.selectParameterValue(username, null, "Monitoring", "Username") +
                                    "@" +
                                    PerformanceConductorConfiguration.selectParameterValue(hostname, null, "Monitoring", "Server"),
                                    localVersionOfMonitor.getMonitorExecutionCommand()), localVersionOfMonitor.getOutputFile(), hostname);

        // This is assigned after super because the super call must come first, and getName depends
        // on this field.
        this.localVersionOfMonitor = localVersionOfMonitor;
    }

    @Override
    public void startMonitoring()
    {
        logger.debug("Starting " + getName() + " monitor");
        monitoringExecutable.executeInBackground(outputFile, false);
        logger.debug("Started " + getName() + " monitor");

        // Gives ssh a second to connect before the caller goes on. An interrupt cuts the wait
        // short and is kept for the caller.
        waitToEstablishConnection();
    }

    /**
     * The interrupt flag is set again so callers higher up can still see the interrupt.
     */
    public void waitToEstablishConnection()
    {
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String getName()
    {
        // The name takes a prefix, so "Top monitor" becomes "Remote Top monitor".
        return "Remote " + localVersionOfMonitor.getName();
    }
}
