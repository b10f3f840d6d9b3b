/*
 * Collects the setup scripts, monitors, cleanup scripts, requirements, graphs and tables that
 * PerformanceTest's lifecycle reads. Every list is created empty in the constructor, so no getter
 * returns null. The add methods append to these lists, so repeated calls accumulate entries rather
 * than replace them.
 */
package uk.gov.alleza.maestro.test;

import java.util.LinkedList;
import java.util.List;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;
import uk.gov.alleza.maestro.monitor.Monitor;
import uk.gov.alleza.maestro.table.PerformanceTestTable;

/**
 * Context for running a performance test
 *
 */
public class PerformanceTestContext {
	List<SingleCommandLine> testSetupScripts;
	List<Monitor> serverMonitors;
	List<SingleCommandLine> cleanupScripts;
	List<PerformanceTestCondition> requirements;
	List<PerformanceTestGraph> graphs;
	List<PerformanceTestTable> tables;

	public PerformanceTestContext() {
		testSetupScripts = new LinkedList<SingleCommandLine>();
		serverMonitors = new LinkedList<Monitor>();
		cleanupScripts = new LinkedList<SingleCommandLine>();
		requirements = new LinkedList<PerformanceTestCondition>();
		graphs = new LinkedList<PerformanceTestGraph>();
		tables = new LinkedList<PerformanceTestTable>();
	}

	/**
	 * Null or empty input is ignored. Duplicates are kept and insertion order is preserved, so
	 * scripts run in the order they were added.
	 */
	private <T> void addToList(List<T> currentList, List<T> newListToBeAdded)
	{
		if (newListToBeAdded != null && !newListToBeAdded.isEmpty()) {
			currentList.addAll(newListToBeAdded);
		}
	}

	public void addTestSetupScripts(List<SingleCommandLine> parsedExecutables) {
		addToList(testSetupScripts, parsedExecutables);
	}

	public void addMonitoring(List<Monitor> monitors)
	{
		addToList(serverMonitors, monitors);
	}

	public void addTestCleanupScripts(List<SingleCommandLine> parsedExecutables) {
		addToList(cleanupScripts, parsedExecutables);
	}

	public void addGraphs(List<PerformanceTestGraph> graphsToPlotAfterTest) {
		addToList(graphs, graphsToPlotAfterTest);
	}

	public void addRequirements(List<PerformanceTestCondition> requirementsToCheckAfterTest)
	{
		addToList(requirements, requirementsToCheckAfterTest);
	}

	public void addTables(List<PerformanceTestTable> tablesToWriteAfterTest) {
		addToList(tables, tablesToWriteAfterTest);
	}

	/**
	 * The getters return the live lists, so a caller that changes a returned list changes this
	 * context.
	 */
	public List<SingleCommandLine> getTestSetupScripts() {
		return testSetupScripts;
	}

	public List<SingleCommandLine> getTestCleanupScripts() {
		return cleanupScripts;
	}

	public List<Monitor> getMonitors() {
		return serverMonitors;
	}

	/**
	 * Only the setup scripts and monitors appear; cleanup scripts, requirements, graphs and tables
	 * are omitted.
	 */
	@Override
	public String toString() {
		return "Data preparation scripts: " + testSetupScripts.toString()
				+ "\nMonitors " + serverMonitors.toString();
	}

	public List<PerformanceTestCondition> getRequirements() {
		return requirements;
	}

	public List<PerformanceTestGraph> getGraphs() {
		return graphs;
	}

	public List<PerformanceTestTable> getTables() {
		return tables;
	}

}
