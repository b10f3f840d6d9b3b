/*
 * Holds one report entry as HtmlResultsReporter uses it: a label for headings and anchors, the
 * image or CSV file, and raw data names split on ';'.
 */
package uk.gov.alleza.maestro.results;

public class ReportableInformation {

	String label;
	String filename;
	String rawDataFilename;

	public ReportableInformation(final String label, final String filename, final String rawDataFilename) {
		this.label = label;
		this.filename = filename;
		this.rawDataFilename = rawDataFilename;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public String getRawDataFilename() {
		return rawDataFilename;
	}
}
