/*
 * Samples PostgreSQL table statistics by running a query on pg_stat_user_tables at a fixed
 * interval. A MonitorJdbcProcess runs it inside a JavaExecutableThread. The process is given the
 * driver class, JDBC URL, credentials, query, the column names to record and the output file.
 * parseTables maps the userTableStats category to its table object.
 */
package uk.gov.alleza.maestro.monitor.impl;

import java.sql.SQLException;
import java.util.Map;

import uk.gov.alleza.maestro.config.PerformanceConductorConfiguration;
import uk.gov.alleza.maestro.exec.JavaExecutableThread;
import uk.gov.alleza.maestro.monitor.Monitor;
import uk.gov.alleza.maestro.monitor.MonitorJdbcProcess;
import uk.gov.alleza.maestro.monitor.impl.postgres.tables.PostgresUserTableStatsTable;
import uk.gov.alleza.maestro.reader.XmlReaderException;
import uk.gov.alleza.maestro.table.PerformanceTestTable;

public class PostgresMonitor extends Monitor
{
    private static final String TABLE_USER_TABLE_STATS = "userTableStats";

    public PostgresMonitor(String outputFile, String serverName, String port, String database, String username, String password) throws SQLException
    {
        super(new JavaExecutableThread(new MonitorJdbcProcess("org.postgresql.Driver", String.format("jdbc:postgresql://%s:%s/%s", serverName, (port != null ? port : "5432"), database),
                                                                username, password,
                                                                "SELECT relname ,seq_scan, seq_tup_read, idx_scan , idx_tup_fetch , n_tup_ins, n_tup_upd , n_tup_del FROM pg_stat_user_tables",
                                                                new String[]{"relname", "seq_scan", "seq_tup_read", "idx_scan", "idx_tup_fetch", "n_tup_ins", "n_tup_upd", "n_tup_del"},
                                                                Integer.parseInt(PerformanceConductorConfiguration.selectParameterValue(null, "1", "PostgresMonitor", "Sampling")),
                                                                outputFile)), outputFile, serverName);
    }

    public static PerformanceTestTable parseTables(Map<String, String> map)
    {
        // A null category throws NullPointerException, and an unknown one throws
        // XmlReaderException naming the category.
        switch (map.get("category"))
        {
            case TABLE_USER_TABLE_STATS:
                return new PostgresUserTableStatsTable(map.get("source"), map.get("label"));
            default:
                throw new XmlReaderException("Invalid requirement type \"" + map.get("category") + "\" under tables");
        }
    }

    @Override
    public String getName()
    {
        return "PostgresSQL stat";
    }
}
