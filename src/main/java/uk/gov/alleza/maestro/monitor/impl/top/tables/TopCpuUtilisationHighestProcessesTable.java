package uk.gov.alleza.maestro.monitor.impl.top.tables;

import uk.gov.alleza.maestro.exec.PipedCommandLine;
import uk.gov.alleza.maestro.table.PerformanceTestTable;

/**
 * Calculates the top five highest average CPU intensive processes.
 */
public class TopCpuUtilisationHighestProcessesTable extends PerformanceTestTable {

    public TopCpuUtilisationHighestProcessesTable(String source, String label) {
        super(source, label);
    }

    @Override
    public String generateToFile(String title) {
        // Groups process lines (field 1 a process id, which leaves out top's summary lines) by
        // field 1 and averages field 9 for each group. The last field of the
        // group's latest line is kept as its name. Rows are sorted by average, highest first, cut
        // to five, and written as CSV with name, id and average.
        String[][] getTopCpuProcessesCommand = {
                {
                    "awk",
                    "$1 ~ /^[0-9]+$/ {sum[$1]+=$9;count[$1]++;aveg[$1]=sum[$1]/count[$1];line[$1]=$1\" \"$NF;}END{for (i in aveg) print aveg[i]\" \"line[i]}",
                    source
                },
                { "sort", "-rg" },
                { "head", "-5" },
                { "awk", "BEGIN{print \"Process,Pid,Average CPU\"}{print $3\",\"$2\",\"$1}" }
        };

        String outputFile = source + "_top_processes_in_cpu_utilsation.csv";
        new PipedCommandLine(getTopCpuProcessesCommand).execute(outputFile, false);
        return outputFile;
    }

    @Override
    public String getCategory() {
        return "Processes with Maximum Average CPU Utilisation";
    }
}
