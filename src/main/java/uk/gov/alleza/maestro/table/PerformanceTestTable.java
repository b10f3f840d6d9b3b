/*
 * Base class for reportable tables built from a source data file and a label. create dispatches on
 * the "type" attribute to the parser of the matching monitor or test type. Subclasses supply the
 * category and write the table file.
 */
package uk.gov.alleza.maestro.table;

import java.util.Map;

import uk.gov.alleza.maestro.exec.SystemCommandExecutor;
import uk.gov.alleza.maestro.monitor.impl.PostgresMonitor;
import uk.gov.alleza.maestro.monitor.impl.TopMonitor;
import uk.gov.alleza.maestro.monitor.impl.VmStatMonitor;
import uk.gov.alleza.maestro.results.Reportable;
import uk.gov.alleza.maestro.test.impl.JMeterPerformanceTest;
import uk.gov.alleza.maestro.test.impl.WebPageTest;

public abstract class PerformanceTestTable implements Reportable
{
	protected String source;
	protected String label;

	public PerformanceTestTable(String source, String label)
	{
		this.source = source;
		this.label = label;
	}

	public static PerformanceTestTable create(Map<String, String> requirementAttributes)
	{
		// All four keys must be present. A missing key or an unknown type gives null, which
		// callers must handle.
		if (requirementAttributes.containsKey("type") && requirementAttributes.containsKey("category") && requirementAttributes.containsKey("source") && requirementAttributes.containsKey("label"))
		{
			// The match is exact and case-sensitive, so "JMeter" falls to the default case and
			// yields null.
			switch (requirementAttributes.get("type"))
			{
				case "vmstat":
					return VmStatMonitor.parseTables(requirementAttributes);
				case "top":
					return TopMonitor.parseTables(requirementAttributes);
				case "jmeter":
					return JMeterPerformanceTest.parseTables(requirementAttributes);
				case "webpagetest":
					return WebPageTest.parseTables(requirementAttributes);
				case "postgres":
					return PostgresMonitor.parseTables(requirementAttributes);
				default:
					break;
			}
		}
		return null;
	}

	@Override
	public String getLabel()
	{
		return this.label;
	}

	@Override
	public String getTitle() {
		// For example, a label of "CPU" and a category of "usage" give the title "CPU - usage".
		return label + " - " + getCategory();
	}

	@Override
	public String getDataFilename() {
		// The source is resolved through SystemCommandExecutor, whose working directory
		// PerformanceTestAssembly sets.
		return SystemCommandExecutor.getAbsoluteFilename(source);
	}

	@Override
	public abstract String generateToFile(String title);
}
