/*
 * Base class for a single test. run follows a fixed lifecycle: it validates scripts, sets up,
 * customises the test script, starts monitors, executes, stops monitors, cleans up, generates
 * graphs and tables, and finally checks the requirements. Along the way it records the execution
 * window and the started, finished and cancelled flags that status snapshots read. Subclasses
 * supply script customisation, post-test cleanup and a type name, and may override executeTest.
 * The context and the results must both be set before run, because the lifecycle steps dereference
 * them.
 */
package uk.gov.alleza.maestro.test;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import uk.gov.alleza.maestro.common.util.DateUtils;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.monitor.Monitor;
import uk.gov.alleza.maestro.results.PerformanceTestResults;
import uk.gov.alleza.maestro.results.Reportable;
import uk.gov.alleza.maestro.results.ReportableInformation;

public abstract class PerformanceTest {
	protected Logger logger;

	protected PerformanceTestContext performanceTestContext;
	protected PerformanceTestResults performanceTestResults;

	protected SingleCommandLine performanceTestExecutable;

	protected String title;

	protected String lastExecutionDateFrom;
	protected String lastExecutionDateTo;

	/**
	 * These flags are volatile so that stop and status snapshots on other threads see updates
	 * without locking.
	 */
	protected volatile boolean started;
	protected volatile boolean finished;
	protected volatile boolean cancelled;
	/**
	 * Set at the start of each run and appended to the title of every graph and table file.
	 */
	protected String graphTitleDate;

	public PerformanceTest(String title, SingleCommandLine performanceTestExecutable) {
		// This leaves the context null until setPerformanceTestContext is called; run,
		// validateTestInformation and toString all dereference it.
		this(title, performanceTestExecutable, null);
	}

	public PerformanceTest(String title, SingleCommandLine performanceTestExecutable, PerformanceTestContext performanceTestContext) {
		logger = LogManager.getLogger("Tests");
		this.title = title;
		this.performanceTestExecutable = performanceTestExecutable;
		this.performanceTestContext = performanceTestContext;

		// reset clears the dates and all three flags, including cancelled, so a stopped test can
		// run again. The results object is not cleared.
		reset();
	}

	public void reset()
	{
		lastExecutionDateFrom = null;
		lastExecutionDateTo = null;
		graphTitleDate = null;
		started = false;
		finished = false;
		cancelled = false;
	}

	public SingleCommandLine getExecutable() {
		return performanceTestExecutable;
	}

	public String getTitle() {
		return title;
	}

	public String getTestExecutionDate() {
		// Yields " not executed" or " executed from A to B", with a leading space, until both ends
		// of the window are recorded.
		return (lastExecutionDateFrom == null || lastExecutionDateTo == null) ? " not executed" : " executed from " + lastExecutionDateFrom + " to " + lastExecutionDateTo;
	}

	public void setPerformanceTestContext(PerformanceTestContext performanceTestContext)
	{
		this.performanceTestContext = performanceTestContext;
	}

	public void setPerformanceTestResults(PerformanceTestResults performanceTestResults)
	{
		this.performanceTestResults = performanceTestResults;
	}

	final void setupTest()
	{
		logger.debug("Starting test setup for " + title);
		for (SingleCommandLine setupScript : performanceTestContext.getTestSetupScripts())
		{
			logger.debug("Executing " + setupScript.toString());
			setupScript.execute();
		}
		logger.debug("Finished test setup for " + title);
	}

	final void cleanupTest()
	{
		logger.debug("Starting test cleanup for " + title);
		// The subclass's own cleanup runs before the configured cleanup scripts.
		cleanupAfterTest();
		for (SingleCommandLine cleanupScript : performanceTestContext.getTestCleanupScripts())
		{
			logger.debug("Executing " + cleanupScript.toString());
			cleanupScript.execute();
		}
		logger.debug("Finished test cleanup for " + title);
	}

	final void startMonitoring()
	{
		logger.debug("Starting monitoring for " + title);
		for (Monitor monitor : performanceTestContext.getMonitors())
		{
			logger.debug("Starting monitor " + monitor.toString());
			monitor.startMonitoring();
		}
	}

	public void executeTest()
	{
		logger.debug("Starting test " + performanceTestExecutable.toString());

		performanceTestExecutable.execute();

		logger.debug("Completed test");

	}

	final void stopMonitoring()
	{
		logger.debug("Stopping monitoring for " + title);
		for (Monitor monitor : performanceTestContext.getMonitors())
		{
			logger.debug("Stopping monitor " + monitor.toString());
			monitor.stopMonitoring();
		}
		logger.debug("Stopped all monitoring for " + title);
	}

	final void performValidations()
	{
		logger.debug("Starting test validations for " + title);
		performanceTestResults.performValidations(performanceTestContext.getRequirements());
		logger.debug("Finished test validations for " + title);
	}

	final void generateReportable(Reportable reportable, List<ReportableInformation> reportableResultsInformation)
	{
		// Null reportables are skipped. Each generated file is recorded with the test title
		// prefixed to the reportable's title.
		if (reportable != null)
		{
			logger.debug("Generating " + reportable.getCategory());
			// For example, a test titled "Login" and a graphTitleDate of D give the file title
			// "Login - D".
			String reportableFilename = reportable.generateToFile(title + " - " + graphTitleDate);
			reportableResultsInformation.add(new ReportableInformation(title + ": " +reportable.getTitle(), reportableFilename, reportable.getDataFilename()));
		}
	}

	final void generateReportables(List<? extends Reportable> reportablesList, List<ReportableInformation> reportableResultsInformation)
	{
		if (reportablesList != null)
		{
			for (Reportable reportable : reportablesList)
			{
				generateReportable(reportable, reportableResultsInformation);
			}
		}
	}

	final void generateResults()
	{
		logger.debug("Starting generating graphs for " + title);
		// The context's graphs and tables are rendered into the results object's lists, so
		// performanceTestResults must be set beforehand.
		generateReportables(performanceTestContext.getGraphs(), performanceTestResults.getGraphs());
		logger.debug("Starting generating tables for " + title);
		generateReportables(performanceTestContext.getTables(), performanceTestResults.getTables());
		logger.debug("Finished results generation for " + title);
	}

	public PerformanceTestContext getPerformanceTestContext() {
		return performanceTestContext;
	}

	protected abstract void customizeTestScript();
	protected abstract void cleanupAfterTest();
	public abstract String getType();

	public void validateTestInformation() {
		// The setup scripts, then the cleanup scripts, then the test executable are validated. run
		// calls this before setting started, so if a validation throws, the test still reads as
		// not started.
		for (SingleCommandLine setupScript : performanceTestContext.getTestSetupScripts())
		{
			logger.debug("Information validation of setup script " + setupScript.toString());
			setupScript.validate();
		}
		for (SingleCommandLine cleanupScript : performanceTestContext.getTestCleanupScripts())
		{
			logger.debug("Information validation of cleanup script " + cleanupScript.toString());
			cleanupScript.validate();
		}
		performanceTestExecutable.validate();

	}

	public void doSleep(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The exception is swallowed, which leaves the thread's interrupt status cleared and
			// returns early from the sleep.
			e.printStackTrace();
		}
	}

	public final void run()
	{
		// A test stopped before run skips everything and never sets finished. Its snapshot then
		// keeps the suite short of COMPLETED or CANCELLED.
		if (!cancelled)
		{
			validateTestInformation();
			started = true;
			setupTest();
			customizeTestScript();
			graphTitleDate = DateUtils.getCurrentDate();
			// The execution window starts after setup and customisation and ends once monitors are
			// stopped, before cleanup. Monitors are stopped and cleanup runs even when the test or a
			// monitor fails.
			lastExecutionDateFrom = DateUtils.getCurrentDateTime();
			try {
				startMonitoring();
				executeTest();
			} finally {
				stopMonitoring();
				lastExecutionDateTo = DateUtils.getCurrentDateTime();
				cleanupTest();
			}
			// Results and validations run only if the try block completes normally. If execution
			// or a monitor throws, cleanup still runs, the exception propagates and finished stays
			// false.
			generateResults();
			performValidations();
			finished = true;
		}
	}

	public final void stop()
	{
		// The background process is terminated before the flag is set. If execution then returns
		// normally, run carries on and sets finished, which together with cancelled gives the
		// CANCELLED status.
		performanceTestExecutable.terminateBackgroundProcess();
		cancelled = true;
	}

	public PerformanceTestResults getResults()
	{
		return performanceTestResults;
	}

	public boolean hasStarted()
	{
		return started;
	}

	public boolean hasCompleted()
	{
		return finished;
	}

	public boolean wasCancelled()
	{
		return cancelled;
	}

	@Override
	public String toString()
	{
		// The context's toString adds the setup scripts and monitors on the following lines.
		return title + " (" + getType() + "): " + performanceTestExecutable.getCommandLine() + "\n" + performanceTestContext;
	}


}
