package uk.gov.alleza.maestro.monitor.impl.postgres.tables;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import uk.gov.alleza.maestro.table.PerformanceTestTable;

/**
 * Writes, per table, the change in each counter between the first and last sample in the CSV
 * source.
 */
public class PostgresUserTableStatsTable extends PerformanceTestTable {

	public PostgresUserTableStatsTable(String source, String label) {
		super(source, label);
	}

	@Override
	public String generateToFile(String title) {
		// Get a per-table dictionary containing its first and last lines; the reader is closed
		// however the reading ends.
		try (BufferedReader br = new BufferedReader(new FileReader(source))) {
			Map<String, String> firstLines = new HashMap<>();
			Map<String, String> lastLines = new HashMap<>();
			// The first line is the header; an empty file leaves it null and the later split
			// throws.
			String header = br.readLine();
			String line;
			while ((line = br.readLine()) != null) {
				// Split it by , and get the second element,
				// to parse by table name
				String[] parts = line.split(",");
				// The table name is the second CSV field; a line with one field throws
				// ArrayIndexOutOfBoundsException.
				String tableName = parts[1];
				// The first occurrence is kept, and each later one overwrites the last line, so
				// the final occurrence wins.
				if (!firstLines.containsKey(tableName)) {
					firstLines.put(tableName, line);
				}
				else {
					lastLines.put(tableName, line);
				}
			}

			// Run through each of the first lines
			// Subtract them from the last lines and print the results
			String outputFile = source + "_postgres_user_tables.csv";
			// Deleting first matters because the writer appends.
			new File(outputFile).delete();
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, true)));
			// Print the header
			String headerParts[] = header.split(",");
			String del = "";
			// Header column 0 is skipped so the header lines up with rows that start with the
			// table name.
			for (int i = 1; i < headerParts.length; i++) {
				writer.print(del + headerParts[i]);
				del = ",";
			}
			writer.println();
			// Print each first line
			for (String key : firstLines.keySet()) {
				String[] firstLineParts = firstLines.get(key).split(",");
				String lastLine = lastLines.get(key);
				// A table sampled only once has no last line and is left out.
				if (lastLine != null) {
					String[] lastLineParts = lastLine.split(",");
					// Print the line
					writer.print(key);
					for (int i = 2; i < firstLineParts.length; i++) {	// don't include table name
						try {
							// For example, 150 last and 120 first gives 30; a non-integer value
							// prints Error instead.
							int difference = Integer.parseInt(lastLineParts[i]) - Integer.parseInt(firstLineParts[i]);
							writer.print("," + difference);
						}
						catch (NumberFormatException | ArithmeticException ae) {
							writer.print(",Error");
						}
					}
					writer.println();
				}
			}
			writer.close();

			return outputFile;
		}
		catch (IOException io) {
			io.printStackTrace();
		}

		// Reached only after an IOException, so callers must handle null.
		return null;
	}

	@Override
	public String getCategory() {
		return "PostgresSQL user table stats";
	}

	/**
	 * @param args CSV file, label
	 */
	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("Syntax <Postgres metrics file> <label>");
			System.exit(1);
		}
		PostgresUserTableStatsTable table = new PostgresUserTableStatsTable(args[0], args[1]);
		table.generateToFile("test_table");
	}

}
