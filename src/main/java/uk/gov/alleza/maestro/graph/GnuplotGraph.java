/*
 * Builds a gnuplot script as text, writes it to one fixed script file in a configured temporary
 * directory, and runs gnuplot on it to render a PNG chart. Both generate methods start from
 * getCommonHeaders, which sets the PNG terminal, the output file, eight line styles and a
 * time-based x axis. They then append the title, axis labels and ranges through checkAppendLabel
 * and checkAndAppendRange, and end with one plot command. The output name always comes from
 * generateOutputFileName, so the image lands beside the named file with a ".png" extension. Every
 * call overwrites the same script file before running gnuplot.
 */
package uk.gov.alleza.maestro.graph;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.List;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.SingleCommandLine;

public class GnuplotGraph {
    private static final String DEFAULT_GNUPLOT_SCRIPT_FILE = "temp_gnuplot_script_file";

    /**
     * Single-series chart that plots columns 1 and 2 of inputFile on the left axis in line style
     * 3. It returns null when inputFile is null, and otherwise the PNG path, e.g. "/tmp/cpu.csv"
     * gives "/tmp/cpu.png".
     */
    public static String generate(String inputFile, GraphParameters parameters) {
        if (inputFile == null) {
            return null;
        }
        String outputFile = generateOutputFileName(inputFile);
        StringBuffer stringBuffer = new StringBuffer(getCommonHeaders(outputFile));
        stringBuffer.append("set nokey\n");
        // The Java "\\n" puts a backslash-n escape into the script, which gnuplot reads as a
        // newline inside double quotes, leaving a blank line under the title.
        stringBuffer.append("set title \"" + parameters.subTitle + "\\n\" font \"Times Bold,20\"\n");
        checkAppendLabel(stringBuffer, parameters.xlabel, "set xlabel");
        checkAppendLabel(stringBuffer, parameters.ylabel, "set ylabel");
        // A value of -1 on either end leaves that end to gnuplot's autoscaling.
        checkAndAppendRange(stringBuffer, parameters.xrangeMin, parameters.xrangeMax, "set xrange");
        checkAndAppendRange(stringBuffer, parameters.yrangeMin, parameters.yrangeMax, "set yrange");
        stringBuffer.append("plot '" + inputFile + "' using 1:2 with lines axis x1y1 ls 3\n");
        writeScriptAndGenerateGraph(stringBuffer.toString());
        return outputFile;
    }

    /**
     * Multi-series graph. y2 series are drawn on the right axis from style 1, and y1 series on the
     * left axis from style 3, or from the style after the last y2 series. y1InputFiles must not be null, while y2InputFiles may be null or
     * empty.
     */
    public static String generate(List<PerformanceTestGraph> y1InputFiles, List<PerformanceTestGraph> y2InputFiles,
                           GraphParameters parameters, String outputFile, String mainTitle) {
        // The header's output name is derived the same way as the value returned at the end, so
        // the caller gets the file gnuplot actually writes.
        StringBuffer stringBuffer = new StringBuffer(getCommonHeaders(generateOutputFileName(outputFile)));
        stringBuffer.append("set key below center\n");
        stringBuffer.append("set title \"" + mainTitle + "\\n\\n\" font \"Times Bold,24\"\n");
        // The subtitle is drawn as a separate centred label at 90% of the screen height, because
        // the title line holds mainTitle followed by two line breaks.
        stringBuffer.append("set label 1 \"" + parameters.subTitle + "\\n\" at screen 0.5," +
                "0.90 center font \"Times Bold,20\"\n");
        checkAppendLabel(stringBuffer, parameters.xlabel, "set xlabel");
        checkAppendLabel(stringBuffer, parameters.ylabel, "set ylabel");
        // The y2 label and right-axis tics are only set when there is at least one y2 series, so
        // single-axis charts have no empty right axis.
        if ((y2InputFiles != null) && !y2InputFiles.isEmpty()) {
            checkAppendLabel(stringBuffer, parameters.y2label, "set y2label");
            stringBuffer.append("set y2tics font \"Times Bold,12\"\n");
        }
        checkAndAppendRange(stringBuffer, parameters.xrangeMin, parameters.xrangeMax, "set xrange");
        checkAndAppendRange(stringBuffer, parameters.yrangeMin, parameters.yrangeMax, "set yrange");
        stringBuffer.append("plot ");
        // Line-style counter shared by both loops. For example, one y2 series takes style 1 and
        // leaves the counter at 2, which the max below raises to 3. Three y2 series take styles 1
        // to 3, and the y1 series then start at 4. The headers define styles 1 to 8 only.
        int dataLineStyles = 1;
        // Empty before the first series and "," afterwards, so the series entries join into one
        // plot command.
        String commaSeparator = "";
        if (y2InputFiles != null) {
            for (PerformanceTestGraph graph : y2InputFiles) {
                // generateData is called here, so each series produces its data file while the
                // script is being built, and the path it returns is quoted into the plot command.
                stringBuffer.append(commaSeparator + " '" + graph.generateData() + "' using 1:2 with lines axis x1y2 ls " +
                        (dataLineStyles++) + " title \"" + graph.getLabel() + "\"");
                commaSeparator = ",";
            }
        }
        // y1 series start at the solid line styles, or after the y2 series when these reach them
        dataLineStyles = Math.max(3, dataLineStyles);
        for (PerformanceTestGraph graph : y1InputFiles) {
            stringBuffer.append(commaSeparator + " '" + graph.generateData() + "' using 1:2 with lines axis x1y1 ls " +
                    (dataLineStyles++) + " title \"" + graph.getLabel() + "\"");
            commaSeparator = ",";
        }
        stringBuffer.append("\n");
        writeScriptAndGenerateGraph(stringBuffer.toString());
        return generateOutputFileName(outputFile);
    }

    /**
     * Cuts at the last dot anywhere in the path, not only in the file name. "data.csv" gives
     * "data.png", a name with no dot just gains ".png", and "run.1/data" gives "run.png".
     */
    private static String generateOutputFileName(String inputFile) {
        String coreName = inputFile;
        if (inputFile.lastIndexOf('.') != -1) {
            coreName = inputFile.substring(0, inputFile.lastIndexOf('.'));
        }
        return coreName + ".png";
    }

    private static void checkAppendLabel(StringBuffer stringBuffer, String value, String gnuplotParameter) {
        // Null, empty and "-1" all mean no label, so nothing is appended for them.
        if ((value != null) && (!value.equals("")) && !value.equals("-1")) {
            stringBuffer.append(gnuplotParameter + " " + "\"" + value + "\"" + " font \"Times Bold,18\"\n");
        }
    }

    /**
     * Each end of -1 becomes an empty bound. For example, min 0 and max -1 give "[0:]", while both
     * -1 add no line at all.
     */
    private static void checkAndAppendRange(StringBuffer stringBuffer, int rangeMin, int rangeMax, String gnuplotParameter) {
        String rmin = rangeMin != -1 ? String.valueOf(rangeMin) : "";
        String rmax = rangeMax != -1 ? String.valueOf(rangeMax) : "";
        if (!rmin.equals("") || !rmax.equals("")) {
            stringBuffer.append(gnuplotParameter + " " + "[" + rmin + ":" + rmax + "]\n");
        }
    }

    private static void writeScriptAndGenerateGraph(String plotScriptText) {
        // The directory comes from configuration with "/tmp/" as the default, and the file name is
        // fixed.
        String gnuplotScript = PerformanceConductorConfiguration.getProperty("/tmp/", "Default", "TempDirectory") + File.separatorChar + DEFAULT_GNUPLOT_SCRIPT_FILE;
        File gnuplotScriptFile = new File(gnuplotScript);
        PrintWriter gnuplotScriptWriter = null;
        try {
            gnuplotScriptWriter = new PrintWriter(gnuplotScriptFile);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
        // The script is flushed and closed before gnuplot is started, so gnuplot reads a complete
        // file.
        gnuplotScriptWriter.println(plotScriptText);
        gnuplotScriptWriter.flush();
        gnuplotScriptWriter.close();
        new SingleCommandLine("gnuplot", gnuplotScript).execute();
    }

    /**
     * Produces a 1024x768 white PNG with dashed styles 1 and 2 and solid styles 3 to 8. The x axis
     * reads column 1 as seconds since the Unix epoch and labels it as HH:MM, so every data file's
     * first column must hold epoch seconds.
     */
    private static String getCommonHeaders(String outputFile) {
       return new StringBuilder().append("set terminal pngcairo " +
               " background \"#ffffff\" " +
               "font \"Times Bold,12\" " +
               "fontscale 1.0 dashed " +
               "size 1024,768\nset output '" + outputFile + "'\n")
               .append("#line style\n")
               .append("set object rect from screen 0,0 to screen 1,1 behind linewidth 5\n")
               .append("set style line 1 linetype 2 linecolor rgb \"#333333\" linewidth 3.0  # dashed dark grey (virtual conc. users)\n")
               .append("set style line 2 linetype 2 linecolor rgb \"#FF0000\" linewidth 1.5  # dashed red (threshold)\n")
               .append("set style line 3 linetype 1 linecolor rgb \"#4169E1\" linewidth 1.5  # solid royal blue\n")
               .append("set style line 4 linetype 1 linecolor rgb \"#FFA500\" linewidth 1.5  # solid orange\n")
               .append("set style line 5 linetype 1 linecolor rgb \"#32CD32\" linewidth 1.5  # solid lime green\n")
               .append("set style line 6 linetype 1 linecolor rgb \"#FF69B4\" linewidth 1.5  # solid hot pink\n")
               .append("set style line 7 linetype 1 linecolor rgb \"#FFD700\" linewidth 1.5  # solid gold\n")
               .append("set style line 8 linetype 1 linecolor rgb \"#006400\" linewidth 1.5  # solid dark green\n")
               .append("#grid\n")
               .append("set ytics font \"Times Bold,12\"\n")
               .append("set grid ytics back\n")
               .append("set xdata time\n")
               .append("set timefmt \"%s\"    # time format is in seconds since the Unix epoch\n")
               .append("set format x \"%H:%M\"\n")
               .append("unset mxtics # turn off minor tick marks along the x axis\n")
               .toString();
    }
}
