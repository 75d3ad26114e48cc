/*
 * Serves the JSON API: each endpoint first demands a session user, then trims the data to what
 * that user may read, with admins seeing everything. Channels are filtered by the read right on
 * their names. Records come in pages keyed by IDR, and the SQL of the latest search is kept in the
 * session so later pages reuse it without repeating the filter.
 */
package ru.alriren.sprecord.server;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class ApiServlet {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    // сколько записей отдается за один запрос
    private static final int MAX_RECORDS = 100;

    @Context
    private HttpServletRequest request;

    // пользователь текущей сессии, без него 401
    private UserProfile getUser() {
        // getSession(false) means a request with no session gets 401 instead of an empty session
        // being created.
        HttpSession sess = request.getSession(false);
        UserProfile user = sess == null ? null : (UserProfile) sess.getAttribute("user");
        if (user == null)
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        return user;
    }

    private static boolean canRead(Integer rightAttr) {
        // A missing right (null) counts as no access; otherwise only the read bit matters,
        // whatever other bits are set.
        return rightAttr != null && (rightAttr & UserProfile.SecAttrRead) != 0;
    }

    private static Timestamp parseDate(String date) {
        if (date == null)
            return null;
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It is
        // non-lenient, so a month of 13 is rejected with 400 instead of rolling over into the next
        // year.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setLenient(false);
        try {
            return new Timestamp(format.parse(date).getTime());
        } catch (ParseException e) {
            throw new BadRequestException("Wrong date: " + date);
        }
    }

    @GET
    @Path("channels")
    public List<ChannelItem> channels() throws SQLException {
        UserProfile user = getUser();
        List<ChannelItem> channels = QueriesSQL.getChannels();
        if (!user.isAdmin())
            channels.removeIf(channel -> !canRead(user.getChannelRight(channel.getName())));
        return channels;
    }

    @GET
    @Path("records")
    @SuppressWarnings("unchecked")
    public RecordList records(@QueryParam("dateFrom") String dateFrom, @QueryParam("dateTo") String dateTo,
            @QueryParam("IDC") Integer IDC, @QueryParam("lastIDR") @DefaultValue("0") int lastIDR)
            throws SQLException {
        UserProfile user = getUser();
        HttpSession sess = request.getSession();
        // новый поиск: фильтр и запрос хранятся в сессии для следующих страниц
        if (dateFrom != null || dateTo != null || IDC != null) {
            ArrayList<Object> filter = new ArrayList<Object>();
            // Both dates are parsed before anything is stored, so a bad date gives 400 and leaves
            // the previous search in the session untouched. A search with only IDC drops any
            // earlier date limits.
            sess.setAttribute("query", QueriesSQL.recordsQuery(parseDate(dateFrom), parseDate(dateTo), IDC, filter));
            sess.setAttribute("filter", filter);
        }
        String query = (String) sess.getAttribute("query");
        List<Object> filter = (List<Object>) sess.getAttribute("filter");
        // If no search was ever made, an unfiltered query is used for this request only and is not
        // saved.
        if (query == null) {
            filter = new ArrayList<Object>();
            query = QueriesSQL.recordsQuery(null, null, null, filter);
        }

        // Rights are keyed by channel name but records carry only IDC, hence this IDC-to-name map.
        // For a non-admin, a record whose IDC is not in Channels can pass only through its
        // extension right.
        Map<Integer, String> names = new HashMap<Integer, String>();
        for (ChannelItem channel : QueriesSQL.getChannels())
            names.put(channel.getIDC(), channel.getName());
        RecordList list = new RecordList();
        list.setRecords(QueriesSQL.getRecords(query, filter, lastIDR, record -> user.isAdmin()
                || names.containsKey(record.getIDC()) && canRead(user.getChannelRight(names.get(record.getIDC())))
                || record.getExt() != null && canRead(user.getExtRight(record.getExt())), MAX_RECORDS));
        List<RecordStruct> records = list.getRecords();
        // The client sends this back as lastIDR. An empty page echoes the given value, e.g.
        // lastIDR=12 with nothing later returns 12, so paging stays put.
        list.setLastIDR(records.isEmpty() ? lastIDR : records.get(records.size() - 1).getIDR());
        return list;
    }
}
