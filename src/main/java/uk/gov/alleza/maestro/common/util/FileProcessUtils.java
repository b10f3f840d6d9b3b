/*
 * Rewrites a text file in place, replacing the value on each line that sets one of the given keys,
 * either as a key=value property line or as an XML entity declaration. Each replacement is also
 * appended to the file named by the Default, OutputFile configuration entry. The whole file is
 * read into memory first and only then written back over the original.
 */
package uk.gov.alleza.maestro.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;

public class FileProcessUtils {
    /**
     * Does nothing when keyValues is null; the log file is opened in append mode, so records from
     * earlier calls are kept.
     */
    public static void replaceKeyValuePairs(String filename, Map<String, String> keyValues) throws IOException {
        if (keyValues != null) {
            List<String> lines = new ArrayList<String>();
            // Both are closed however the reading ends.
            try (BufferedReader in = new BufferedReader(new FileReader(filename));
                 PrintWriter replacedValuesLogger = new PrintWriter(
                     new FileOutputStream(new File(PerformanceConductorConfiguration.getProperty(null, "Default", "OutputFile")),  true)
                 )) {
                String line = in.readLine();
                // Only the last path component appears in log lines, for example
                // dir/app.properties is logged as app.properties when the platform separator is a
                // slash.
                String fileCorename = filename.contains(File.separator)?filename.substring(filename.lastIndexOf(File.separator) + 1):filename;
                while (line != null) {
                    boolean replaced = false;
                    String replacingLine = "";
                    // The first key in the map's iteration order whose pattern matches wins.
                    // Matching uses the trimmed line, but the replacement is rebuilt from scratch,
                    // so '  host=a' with host mapped to b becomes 'host=b' with no indent.
                    for (String key : keyValues.keySet()) {
                        if (line.trim().startsWith(key + "=")) {
                            replacingLine = key + "=" + keyValues.get(key);
                            replaced = true;
                            break;
                        }
                        // An entity line such as <!ENTITY host "a"> becomes <!ENTITY host "b">,
                        // with the new value placed in double quotes and any text after the
                        // original declaration dropped.
                        if (line.trim().startsWith("<!ENTITY " + key + " ")) {
                            replacingLine = "<!ENTITY " + key + " \"" + keyValues.get(key) + "\">";
                            replaced = true;
                            break;
                        }
                    }
                    if (!replaced) {
                        lines.add(line);
                    } else {
                        lines.add(replacingLine);
                        replacedValuesLogger.println("Replacing line " + line + " with line " +
                            " " + replacingLine + " in file " + fileCorename);
                        replacedValuesLogger.flush();
                    }
                    line = in.readLine();
                }
            }
            // Opened only after the reader is closed, because PrintWriter(filename) truncates the
            // file before writing.
            PrintWriter out = new PrintWriter(filename);
            for (String l : lines) {
                out.println(l);
            }
            out.close();
        }
    }
}
