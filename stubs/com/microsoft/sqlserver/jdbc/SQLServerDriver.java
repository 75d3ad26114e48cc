// Stand-in for Microsoft's SQL Server JDBC driver (SQL Server is not on this machine): it takes
// the jdbc:sqlserver://host:port;name=value URL and hands on to H2 in MSSQLServer mode, an in-memory
// database named by databaseName and made once from stubs/sprecord.sql, whose logins H2 checks.
// Only this machine's server is here: any host but localhost fails as an unreachable server does.
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class SQLServerDriver extends org.h2.Driver {

    private static final String PREFIX = "jdbc:sqlserver://";
    private static final String SCRIPT = "stubs/sprecord.sql";
    private static final Set<String> created = new HashSet<String>();

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String[] parts = url.substring(PREFIX.length()).split(";");
        String host = parts[0].split("[:\\\\]")[0];
        if (!host.equalsIgnoreCase("localhost") && !host.equals("127.0.0.1"))
            throw new SQLException("The TCP/IP connection to the host " + parts[0] + " has failed.", "08S01");
        Properties props = new Properties();
        for (int i = 1; i < parts.length; i++)
            props.setProperty(parts[i].split("=", 2)[0], parts[i].split("=", 2)[1]);
        String dbName = props.getProperty("databaseName");
        String h2Url = "jdbc:h2:mem:" + dbName + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        synchronized (created) {
            if (created.add(dbName)) {
                Properties setup = new Properties();
                setup.setProperty("user", "STUB_SETUP");
                setup.setProperty("password", UUID.randomUUID().toString());
                try (Connection conn = super.connect(h2Url, setup); Statement stmt = conn.createStatement()) {
                    stmt.execute("RUNSCRIPT FROM '" + SCRIPT + "'");
                }
            }
        }
        return super.connect(h2Url, info);
    }
}
