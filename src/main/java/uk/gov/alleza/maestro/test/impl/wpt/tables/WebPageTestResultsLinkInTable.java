/*
 * Writes a heading and an HTML link to the WebPageTest results page, with the URL read from the
 * source's info file, into source_wpt_results_link, and returns that file name for the report.
 */
package uk.gov.alleza.maestro.test.impl.wpt.tables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import uk.gov.alleza.maestro.table.PerformanceTestTable;
import uk.gov.alleza.maestro.test.impl.WebPageTest;

public class WebPageTestResultsLinkInTable extends PerformanceTestTable {
	public WebPageTestResultsLinkInTable(String source, String label) {
		super(source, label);
	}

	@Override
	public String generateToFile(String title) {
		PrintWriter writer;

		try {
			String outputFile = source + "_wpt_results_link";
			writer = new PrintWriter(new File(outputFile));

			writer.println("WebPageTest results\n<a href=\"" + WebPageTest.getResultsUrlFromInfoFile(source) + "\">Results</a>");
			writer.close();

			return outputFile;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Reached only when the file cannot be opened for writing; callers get null instead of a
		// path.
		return null;
	}

	@Override
	public String getCategory() {
		return label + " WebPageTest results";
	}
}
