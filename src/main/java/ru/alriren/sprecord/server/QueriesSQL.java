/*
 * Keeps one static Hikari pool to SQL Server and runs the app's two reads: the channel list and a
 * page of call records. StartPoolConnection must run first, because the other methods use the pool
 * field directly. recordsQuery turns optional filters into SQL with placeholders plus an ordered
 * list of values. getRecords binds lastIDR and those values, and applies the caller's read check
 * row by row.
 */
package ru.alriren.sprecord.server;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class QueriesSQL {

    // пул соединений с MSSQL
    private static HikariDataSource pool;

    /**
     * The URL is built from App's settings. The HikariDataSource constructor opens connections at
     * once, so a wrong login throws here, before the assignment, and leaves any earlier pool in
     * place.
     */
    public static void StartPoolConnection() {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:sqlserver://" + App.dbAddress + ":" + App.dbPort
                + ";instanceName=" + App.dbInstanceName + ";databaseName=" + App.dbName
                + ";trustServerCertificate=true");
        config.setUsername(App.dbLogin);
        config.setPassword(App.dbPassword);
        pool = new HikariDataSource(config);
    }

    // все каналы
    public static List<ChannelItem> getChannels() throws SQLException {
        List<ChannelItem> channels = new ArrayList<ChannelItem>();
        try (Connection conn = pool.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT IDC, Name FROM Channels ORDER BY IDC");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                ChannelItem channel = new ChannelItem();
                channel.setIDC(rs.getInt("IDC"));
                channel.setName(rs.getString("Name"));
                channels.add(channel);
            }
        }
        return channels;
    }

    // запрос записей по фильтру; значения фильтра добавляются в filter, первым параметром идет lastIDR
    public static String recordsQuery(Timestamp dateFrom, Timestamp dateTo, Integer IDC, List<Object> filter) {
        StringBuilder query = new StringBuilder(
                "SELECT IDR, IDC, Ext, Phone, StartTime, Duration FROM Records WHERE IDR > ?");
        if (dateFrom != null) {
            query.append(" AND StartTime >= ?");
            filter.add(dateFrom);
        }
        if (dateTo != null) {
            query.append(" AND StartTime <= ?");
            filter.add(dateTo);
        }
        if (IDC != null) {
            query.append(" AND IDC = ?");
            filter.add(IDC);
        }
        // Ordering by IDR is what lets the next page continue from the last IDR through IDR > ?.
        return query.append(" ORDER BY IDR").toString();
    }

    // не более max записей после lastIDR, которые пропускает readable
    public static List<RecordStruct> getRecords(String query, List<Object> filter, int lastIDR,
            Predicate<RecordStruct> readable, int max) throws SQLException {
        List<RecordStruct> records = new ArrayList<RecordStruct>();
        SimpleDateFormat format = new SimpleDateFormat(ApiServlet.DATE_FORMAT);
        try (Connection conn = pool.getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {
            // lastIDR always takes placeholder 1, and the filter values follow in the order
            // recordsQuery added them.
            stmt.setInt(1, lastIDR);
            for (int i = 0; i < filter.size(); i++)
                stmt.setObject(i + 2, filter.get(i));
            try (ResultSet rs = stmt.executeQuery()) {
                // The size check comes first, so no further row is read once max is reached. Rows
                // the predicate rejects are skipped without counting, so filling one page may scan
                // many more than max rows.
                while (records.size() < max && rs.next()) {
                    RecordStruct record = new RecordStruct();
                    record.setIDR(rs.getInt("IDR"));
                    record.setIDC(rs.getInt("IDC"));
                    record.setExt(rs.getString("Ext"));
                    record.setPhone(rs.getString("Phone"));
                    record.setStartTime(format.format(rs.getTimestamp("StartTime")));
                    record.setDuration(rs.getInt("Duration"));
                    if (readable.test(record))
                        records.add(record);
                }
            }
        }
        return records;
    }
}
