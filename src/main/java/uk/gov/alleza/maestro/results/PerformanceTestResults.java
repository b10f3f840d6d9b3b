/*
 * Collects what one test produced: graph and table entries that HtmlResultsReporter reads back
 * through getGraphs and getTables, an optional report writer, and the outcomes of validation
 * conditions. performValidations and getCurrentValidationResultsTo share one lock, so a caller
 * copying results never sees the list while validation is adding to it.
 */
package uk.gov.alleza.maestro.results;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.condition.PerformanceTestConditionFailureException;

/**
 * The results of a test
 */
public class PerformanceTestResults {
	protected Logger logger = LogManager.getLogger("Tests");
	
	/**
	 * Stays null until setReport succeeds. A file that cannot be opened is an error of setReport.
	 */
	PrintWriter report = null;
	/**
	 * The getters return these lists themselves, so changes made by callers show up here.
	 */
	List<ReportableInformation> graphs = new LinkedList<ReportableInformation>();
	List<ReportableInformation> tables = new LinkedList<ReportableInformation>();
	List<PerformanceTestValidationResult> performanceTestValidationResults = new LinkedList<PerformanceTestValidationResult>();
	
	public void setReport(final String reportFile) {
		try {
			this.report = new PrintWriter(new File(reportFile));
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public PrintWriter getReport() {
		return report;
	}
	
	public void addGraph(final ReportableInformation graphInformation) {
		graphs.add(graphInformation);
	}
	
	public void addTable(final ReportableInformation tableInformation) {
		tables.add(tableInformation);
	}
	
	public List<ReportableInformation> getGraphs() {
		return graphs;
	}
	
	public List<ReportableInformation> getTables() {
		return tables;
	}
	
	public List<PerformanceTestValidationResult> getPerformanceTestValidationResults() {
		return performanceTestValidationResults;
	}
	
	/**
	 * Null means there are no conditions. Each condition adds one result in list order: either its
	 * label with check()'s verdict, or the failure exception's text marked as failed. Any other
	 * exception stops the loop.
	 */
	public synchronized void performValidations(final List<PerformanceTestCondition> conditions) {
		if (conditions != null) {
			for (final PerformanceTestCondition condition : conditions) {
				try {
					logger.debug("Validating " + condition.getLabel());
					performanceTestValidationResults.add(new PerformanceTestValidationResult(condition.getLabel(), condition.check()));
				} catch (PerformanceTestConditionFailureException failure) {
					performanceTestValidationResults.add(new PerformanceTestValidationResult(failure.toString(), false));
				}
			}
		}
	}
	
	/**
	 * Appends without clearing the target, so calling twice with one list duplicates entries.
	 */
	public synchronized void getCurrentValidationResultsTo(final List<PerformanceTestValidationResult> currentResults) {
		currentResults.addAll(performanceTestValidationResults);
	}
}
