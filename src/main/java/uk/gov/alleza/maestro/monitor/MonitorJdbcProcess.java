package uk.gov.alleza.maestro.monitor;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import uk.gov.alleza.maestro.exec.JavaRunnable;

// Runs a query at a fixed interval and writes one CSV line per row,
// the sample's epoch seconds followed by the named columns
public class MonitorJdbcProcess extends JavaRunnable
{
    String   driverClassName;
    String   jdbcUrl;
    String   username;
    String   password;
    String   query;
    String[] columns;
    int      sampling;

    public MonitorJdbcProcess(String driverClassName, String jdbcUrl, String username, String password, String query, String[] columns, int sampling, String outputFilename)
    {
        super(outputFilename, false);
        this.driverClassName = driverClassName;
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
        this.query = query;
        this.columns = columns;
        this.sampling = sampling;
    }

    @Override
    public void run()
    {
        try
        {
            Class.forName(driverClassName);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            return;
        }

        // The file starts afresh with a header line, and is flushed every cycle so samples reach
        // disk while the loop keeps running. An interrupt ends the loop and closes the connection.
        try (Connection connection = DriverManager.getConnection(jdbcUrl, username, password);
             PreparedStatement statement = connection.prepareStatement(query);
             PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(outputFilename, false))))
        {
            writer.println("timestamp," + String.join(",", columns));

            while (true)
            {
                long timestamp = System.currentTimeMillis() / 1000;

                try (ResultSet resultSet = statement.executeQuery())
                {
                    while (resultSet.next())
                    {
                        writer.print(timestamp);
                        for (String column : columns)
                        {
                            writer.print("," + resultSet.getString(column));
                        }
                        writer.println();
                    }
                }
                writer.flush();

                Thread.sleep(sampling * 1000);
            }
        }
        catch (SQLException | IOException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
        }
    }
}
