/*
 * Runs one monitoring command in the background, writing to a per-monitor output file. The
 * constructor resolves the output path and deletes any file left there, so each monitor starts
 * empty. startMonitoring launches the executable and stopMonitoring ends it, so start is expected
 * before stop. Subclasses supply getName, which is used in every log line and in toString.
 */
package uk.gov.alleza.maestro.monitor;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.Executable;

public abstract class Monitor
{
    protected Logger logger = LogManager.getLogger("Monitors");

    protected Executable monitoringExecutable;

    protected String outputFile;

    public Monitor(Executable monitoringExecutable, String outputFile, String hostname)
    {
        this.monitoringExecutable = monitoringExecutable;
        // The path comes from the configuration helper, using the given value, a default of "./"
        // and the Monitoring/Output/Directory keys.
        this.outputFile = PerformanceConductorConfiguration.selectParameterValue(outputFile, "./", "Monitoring", "Output", "Directory");

        // The boolean result of delete is ignored, so a missing file is not an error.
        new File(this.outputFile).delete();
    }

    public void startMonitoring()
    {
        logger.debug("Starting " + getName() + " monitor");
        monitoringExecutable.executeInBackground(outputFile, false);
        logger.debug("Started " + getName() + " monitor");
    }

    public void stopMonitoring()
    {
        logger.debug("Stopping " + getName() + " monitor");
        monitoringExecutable.terminateBackgroundProcess();
        logger.debug("Stopped " + getName() + " monitor");
    }

    @Override
    public String toString()
    {
        return getName() + ": " + monitoringExecutable.toString() + " -> " + outputFile;
    }

    public String getOutputFile()
    {
        return outputFile;
    }

    abstract public String getName();

    /**
     * RemoteMonitor reads this command line and wraps it in an ssh call.
     */
    public String getMonitorExecutionCommand()
    {
        return monitoringExecutable.getCommandLine();
    }
}
