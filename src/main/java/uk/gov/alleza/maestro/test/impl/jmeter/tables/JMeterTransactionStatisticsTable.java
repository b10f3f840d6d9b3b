package uk.gov.alleza.maestro.test.impl.jmeter.tables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.exec.SystemCommandExecutor;
import uk.gov.alleza.maestro.table.PerformanceTestTable;

public class JMeterTransactionStatisticsTable extends PerformanceTestTable {
	private double percentile1, percentile2;

	public JMeterTransactionStatisticsTable(final String source, final String label, final String percentile1, final String percentile2) {
		super(source, label);
		// The arguments are whole percentages, so "95" becomes 0.95. Null falls back to 95 and 99,
		// and a non-integer throws here.
		this.percentile1 = percentile1 != null ? Integer.parseInt(percentile1) / 100.0 : 0.95;
		this.percentile2 = percentile2 != null ? Integer.parseInt(percentile2) / 100.0 : 0.99;
	}
	
	@Override
  public String generateToFile(final String title) {
		// Count all transaction types
		final String[][] getTransactionCountCommand = { 
				{"grep", "number of failing", source},
        {"grep", "-vE", "Pacing"},
        {"awk", "-F", ",", "{print $7\"#\"$3}"},
        {"perl", "-lne", "print \"$1.$3\" if /^(.*) ([0-9]+\\-[0-9]+)#([0-9A-Z_a-z ]*)/"},
        {"sort"},
				{"uniq", "-c"},
				{"awk", "{for(i=2; i<NF; i++) printf(\"%s \", $i); printf(\"%s,%s\\n\", $NF, $1)}"},
        // Sorted on the name alone, as the files joined with it are, so "Home" stays before "Home page"
        {"sort", "-t", ",", "-k1d,1d"}
		};
    // Example: 95 and 99 give "_9599", keeping intermediate files for different percentile pairs
    // apart.
    final String percentilesSuffix = "_" + Math.round(100.0 * percentile1) + Math.round(100.0 * percentile2);
		final String countsFile = source + percentilesSuffix + "_transaction_counts.csv";
    // Each row is "journey.transaction,count", and this key is shared by every file joined below.
    new PipedCommandLine(getTransactionCountCommand).execute(countsFile);
		
		// Calculate percentiles of transaction times
		final String[][] getTransactionNames = { 
				{"awk", "-F", ",", "{print $1\".\"$2}", countsFile},
				{"awk", "{print $_}"}
		};
		// The count becomes a third dot-separated part, so each entry splits into journey,
		// transaction and count.
		final String[] transactionNameCounts = PipedCommandLine.execute(getTransactionNames).split("\n");
		final String percentilesFile = source + percentilesSuffix + "_transaction_percentiles.csv";
		createPercentilesFile(transactionNameCounts, percentilesFile);
		
		// Calculate number of errors for each transaction
		final String[][] getTransactionErrorsCommand = { 
        {"grep", "number of failing", source},
        {"grep", "-vE", "Pacing"},
				{"awk", "-F", ",", "{print $7\"#\"$3\"#\"$6}"},
        {"perl", "-lne", "print \"$1.$3,$4\" if /^(.*) ([0-9]+\\-[0-9]+)#([0-9A-Z_a-z ]*)# number of failing samples : ([0-9]*)/"},
        {"sort", "-t", ",", "-k1d,1d"},
				// Get totals of errors of transaction types
				{"awk", "-F", ",", "BEGIN{last=\"\"}{if (last != \"\" && last != $1){print last\",\"sum; sum=$2;} else {sum+=$2;} last=$1;}END{print last\",\"sum}"}
		};
		final String errorsFile = source + percentilesSuffix + "_transaction_errors.csv";
		// Failing-sample counts are summed per key; sorting on the key alone keeps equal keys
		// adjacent for the awk step.
		new PipedCommandLine(getTransactionErrorsCommand).execute(errorsFile);
		
		// Calculate average response times
		final String[][] getTransactionTimesCommand = { 
        {"grep", "number of failing", source},
        {"grep", "-vE", "Pacing"},
				{"awk", "-F", ",", "{print $7\"#\"$3\"#\"$2}"},
        {"perl", "-lne", "print \"$1.$3,$4\" if /^(.*) ([0-9]+\\-[0-9]+)#([0-9A-Z_a-z ]*)#([0-9]*)/"},
        {"sort", "-t", ",", "-k1d,1d"},
				{"awk", "-F", ",", "BEGIN{last=\"\"; count=0;}{if (last != \"\" && last != $1){print last\",\"sum/count; sum=$2;count=0;} else {sum+=$2;} last=$1;count++;}END{print last\",\"sum/count}"}
		};
		final String timesFile = source + percentilesSuffix + "_transaction_times.csv";
		// On a key change, the sum restarts with the current row and count ends at 1 after the
		// increment.
		new PipedCommandLine(getTransactionTimesCommand).execute(timesFile);

		// Join all output together
    final String labelFile = source + percentilesSuffix + "_transaction_label.csv";
    new SingleCommandLine("echo", "Transaction,Count,Errors,Average time (ms)," + Math.round(100.0 * percentile1) + "th Percentile (ms)," + Math.round(100.0 * percentile2) + "th Percentile (ms)").execute(labelFile);
    final String joinedFile1 = source + percentilesSuffix + "_transaction_join1.csv";
    final String joinedFile2 = source + percentilesSuffix + "_transaction_join2.csv";
    final String joinedFile = source + percentilesSuffix + "_transaction_join.csv";
    // join pairs lines on the first comma-separated field and needs sorted inputs. A key missing
    // from any of the four files is absent from the final table.
    new SingleCommandLine("join", countsFile, errorsFile, "-t", ",").execute(joinedFile1);
    new SingleCommandLine("join", joinedFile1, timesFile, "-t", ",").execute(joinedFile2);
    new SingleCommandLine("join", joinedFile2, percentilesFile, "-t", ",").execute(joinedFile);
    final String outputFile = source + percentilesSuffix + "_transaction_stats.csv";
    // The header row is placed before the joined rows.
    new SingleCommandLine("cat", labelFile, joinedFile).execute(outputFile);

    // Clean up all intermediary files
    new File(joinedFile).delete();
    new File(joinedFile1).delete();
    new File(joinedFile2).delete();
    new File(percentilesFile).delete();
    new File(labelFile).delete();
    new File(timesFile).delete();
    new File(errorsFile).delete();
    new File(countsFile).delete();
		return outputFile;
	}
	
	/**
	 * Iterate through transaction names with totals and create CSV file of transaction names along with percentile values
	 */
	private void createPercentilesFile(final String[] transactionNameCounts, final String percentilesFile) {
		try {
			PrintWriter outputPercentilesFile = new PrintWriter(new File(SystemCommandExecutor.getAbsoluteFilename(percentilesFile)));
			for (final String transactionName : transactionNameCounts) {
				// Split at the last two dots only, as a journey name may hold dots of its own.
				final String[] namesParts = transactionName.split("\\.(?=[^.]*(\\.[^.]*)?$)");
				try {
          outputPercentilesFile.println(namesParts[0] + "." + namesParts[1] + "," + getPercentile(namesParts[0], namesParts[1], Integer.parseInt(namesParts[2])));
        } catch(final ArrayIndexOutOfBoundsException aioobe) {
          // Entries without three dot-separated parts, including the single empty entry from an
          // empty counts file, get empty percentile columns.
          outputPercentilesFile.println(transactionName + ",,");
        }
			}
      outputPercentilesFile.flush();
      outputPercentilesFile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

  /**
	 * Get percentiles of a particular transaction type
	 */
	private String getPercentile(final String userJourney, final String transactionName, final int totalTransactionCount) {
		// awk prints the sorted times at positions percentile times count, at least 1, one line
		// each. Example: 200 samples at 0.95 and 0.99 give lines 190 and 198.
		final String[][] getPercentile = { 
        {"grep", "-vE", "Pacing", source},
				{"grep", "number of failing"},
				// The journey is the thread name less its " 1-3", as in the counts.
				{"awk", "-F", ",", "-v", "journey=" + userJourney, "-v", "transaction=" + transactionName,
						"{thread=$7; sub(/ [0-9]+-[0-9]+$/, \"\", thread)} thread == journey && $3 == transaction {print $2}"},
				{"sort", "-g"},
				{"awk", "NR==" + Math.max(1, Math.round(100.0 * percentile1) * totalTransactionCount / 100) + "{first=$0} NR=="
						+ Math.max(1, Math.round(100.0 * percentile2) * totalTransactionCount / 100) + "{second=$0} END{print first; print second}"}
		};
		// Return results of both percentiles on the same line separated by a comma
		final String[] percentiles = PipedCommandLine.execute(getPercentile).split("\n");
    // Fewer than two lines of output leave both percentile columns empty.
    try {
      return percentiles[0] + "," + percentiles[1];
    } catch(final Exception e) {
      return ",";
    }
	}
	
	@Override
	public String getCategory() {
		return " JMeter transaction stats";
	}
}
