/*
 * Builds a CSV of error counts from a JMeter result file. A header row is written first, then the
 * pipeline's counted rows are appended to the same file, whose name is returned.
 */
package uk.gov.alleza.maestro.test.impl.jmeter.tables;

import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.table.PerformanceTestTable;

public class JMeterErrorTypesTable extends PerformanceTestTable {
	public JMeterErrorTypesTable(final String source, final String label) {
		super(source, label);
	}
	
	@Override
	public String generateToFile(final String title) {
		// Rows whose fourth field is 400 or more become ",fourth fifth,third". uniq -c prefixes
		// each row with its count, filling the first column, and the last sort puts the most
		// frequent rows first.
		final String[][] getErrorTypesCommand = { 
				{"grep", "-vE", "number of failing|Pacing", source},
				{"awk", "-F", ",", "{if ($4 >= 400) {print \",\"$4\" \"$5\",\"$3}}"},
				{"sort"},
				{"uniq", "-c"},
				{"sort", "-rg"}
		};
		final String outputFile = source + "_error_types.csv";
    new SingleCommandLine("echo", "Error count,Error type,Request").execute(outputFile);
    new PipedCommandLine(getErrorTypesCommand).executeAppendTo(outputFile);
		return outputFile;
	}

	@Override
	public String getCategory() {
		return label + " JMeter error types";
	}
}
