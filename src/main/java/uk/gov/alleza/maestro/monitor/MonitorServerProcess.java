/*
 * Runs as a JavaRunnable and loops until it is interrupted or an I/O error occurs. Each cycle
 * opens a fresh connection, reads the whole response, writes the filtered lines and flushes. The
 * output file is recreated when run starts.
 */
package uk.gov.alleza.maestro.monitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import uk.gov.alleza.maestro.exec.JavaRunnable;

// Polls a server status page at a fixed interval and appends
// the matching lines, prefixed by a timestamp, to the output file
public class MonitorServerProcess extends JavaRunnable
{
    /**
     * Each entry is placed inside ".*" + entry + ".*" as a regular expression, so regex
     * metacharacters in it take effect.
     */
    String[] interestingInfo;
    URL      serverStatusUrl;
    /**
     * The interval between polls, in seconds.
     */
    int      sampling;

    public MonitorServerProcess(URL serverStatusUrl, String[] interestingInfo, int sampling, String outputFilename)
    {
        // The outputFilename used by run is inherited from JavaRunnable.
        super(outputFilename, false);
        this.serverStatusUrl = serverStatusUrl;
        this.sampling = sampling;
        this.interestingInfo = interestingInfo;
    }

    @Override
    public void run()
    {
        PrintWriter writer = null;
        URLConnection connection = null;
        InputStream responseStream = null;
        BufferedReader in = null;

        try
        {
            // The file is deleted first and then opened in append mode, so a run starts empty and
            // every cycle appends.
            new File(outputFilename).delete();
            writer = new PrintWriter(new BufferedWriter(new FileWriter(outputFilename, true)));

            while (true)
            {
                connection = serverStatusUrl.openConnection();

                responseStream = connection.getInputStream();

                in = new BufferedReader(new InputStreamReader(responseStream));
                String inputLine;

                // The timestamp is taken once per poll in whole seconds, so all lines from one
                // response share it.
                long timestamp = System.currentTimeMillis() / 1000;

                while ((inputLine = in.readLine()) != null)
                {
                    for (String info : interestingInfo)
                    {
                        // The first matching pattern wins, and the break writes a line only once
                        // even if it matches two patterns.
                        if (inputLine.matches(".*" + info + ".*"))
                        {
                            // The dt tags are removed, so "<dt>Total: 5</dt>" is written as
                            // "Total: 5" after the timestamp.
                            writer.println(timestamp + " " + inputLine.replaceAll("</?dt>", ""));
                            break;
                        }
                    }
                }

                in.close();
                responseStream.close();

                // Flushing each cycle keeps the file readable while the loop keeps running.
                writer.flush();

                in = null;
                responseStream = null;
                connection = null;

                // An interrupt during this sleep is caught below and ends the loop quietly.
                Thread.sleep(sampling * 1000);
            }
        }
        catch (IOException io)
        {
            // An I/O error ends monitoring, and its trace goes into the output file when that file
            // is open.
            if (writer != null)
            {
                io.printStackTrace(writer);
            }
            else
            {
                io.printStackTrace();
            }
        }
        catch (InterruptedException e)
        {
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
            // This is non-null only if the loop left during a read, because normal cycles reset it
            // to null.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
}
