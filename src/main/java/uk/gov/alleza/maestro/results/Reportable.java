/*
 * Exposes file generation from a title, plus category, label, title and data-file accessors.
 */
package uk.gov.alleza.maestro.results;

public interface Reportable {

	String generateToFile(final String title);
	String getCategory();
	String getLabel();
	String getTitle();
	String getDataFilename();
}
