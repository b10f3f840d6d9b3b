/*
 * Base for pass or fail checks on test results, each tied to a source and a label. The static
 * create method picks the concrete condition from a requirement's attribute map.
 */
package uk.gov.alleza.maestro.condition;

import java.util.Map;

import uk.gov.alleza.maestro.monitor.impl.TopMonitor;
import uk.gov.alleza.maestro.monitor.impl.VmStatMonitor;
import uk.gov.alleza.maestro.test.impl.JMeterPerformanceTest;
import uk.gov.alleza.maestro.test.impl.WebPageTest;

public abstract class PerformanceTestCondition {
	protected String source;
	protected String label;
	public abstract boolean check() throws PerformanceTestConditionFailureException;
	public abstract String getLabel();

	public PerformanceTestCondition(String source, String label) {
		this.source = source;
		this.label = label;
	}

	/**
	 * Returns null unless all five attributes type, category, source, label and value are present
	 * and type is one of vmstat, top, jmeter or webpagetest; the matching class's
	 * parseRequirements then builds the condition from the same map.
	 */
	public static PerformanceTestCondition create(Map<String, String> requirementAttributes) {
		if(requirementAttributes.containsKey("type")
			&& requirementAttributes.containsKey("category")
			&& requirementAttributes.containsKey("source")
			&& requirementAttributes.containsKey("label")
			&& requirementAttributes.containsKey("value")) {

			switch(requirementAttributes.get("type")) {
				case "vmstat":
					return VmStatMonitor.parseRequirements(requirementAttributes);
				case "top":
					return TopMonitor.parseRequirements(requirementAttributes);
				case "jmeter":
					return JMeterPerformanceTest.parseRequirements(requirementAttributes);
				case "webpagetest":
					return WebPageTest.parseRequirements(requirementAttributes);
			}
		}
		
		return null;
	}
}
