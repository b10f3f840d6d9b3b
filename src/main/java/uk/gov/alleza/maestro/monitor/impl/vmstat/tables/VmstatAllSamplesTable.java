package uk.gov.alleza.maestro.monitor.impl.vmstat.tables;

import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.table.PerformanceTestTable;

/**
 * Lists every vmstat sample of the test.
 */
public class VmstatAllSamplesTable extends PerformanceTestTable {

    public VmstatAllSamplesTable(String source, String label) {
        super(source, label);
    }

    @Override
    public String generateToFile(String title) {
        // Drops vmstat's banner line ("procs ---memory--- ..."), so the column header line comes
        // first, and joins the fields of every line with commas.
        String[][] getAllSamplesCommand = {
                { "grep", "-v", "procs", source },
                { "awk", "BEGIN{OFS=\",\"}{$1=$1; print}" }
        };

        String outputFile = source + "_all_samples.csv";
        new PipedCommandLine(getAllSamplesCommand).execute(outputFile, false);
        return outputFile;
    }

    @Override
    public String getCategory() {
        return "All vmstat Samples";
    }
}
