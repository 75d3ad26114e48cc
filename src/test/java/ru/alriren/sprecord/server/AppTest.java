/*
 * Runs the whole server in a daemon thread and checks it end to end over HTTP on localhost. Each
 * HttpClient from client() has its own cookie jar, so it acts as one session. logIn hashes the
 * password the way the client does and expects the success page. The tests cover login and logout,
 * session ids, filtering of channels and records by rights, paging with a filter kept in the
 * session, 401 and 400 refusals, and two failure paths that change shared static state and restore
 * it in finally.
 */
package ru.alriren.sprecord.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

// App started as the README starts it, from the project's root with its config.ini, on the stand-ins in stubs/.
public class AppTest {

    private static final String BASE = "http://localhost:8080/sprecord";
    private static final String ADMIN = "Chief", ADMIN_PSWD = "Chief2026";
    private static final String USER = "Ivanov", USER_PSWD = "ivanov1";
    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeClass
    public static void startApp() throws Exception {
        Thread app = new Thread(() -> App.main(new String[0]));
        app.setDaemon(true);
        app.start();
        for (int i = 0; i < 300; i++) {
            try {
                get(HttpClient.newHttpClient(), "/");
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        fail("App did not start");
    }

    private static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    // pswd as the client sends it: SHA-256, upper-case hex, of the upper-cased login followed by the password
    private static String hash(String login, String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((login.toUpperCase() + password).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().withUpperCase().formatHex(digest);
    }

    private static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private static HttpClient logIn(String login, String password) throws Exception {
        HttpClient client = client();
        // Login and hash go unencoded into the query string, which works because the hash is hex
        // and the logins are plain letters.
        HttpResponse<String> response = get(client, "/?login=" + login + "&pswd=" + hash(login, password));
        assertEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().contains("Пользователь " + login + " авторизован успешно"));
        return client;
    }

    private static JsonNode json(HttpClient client, String path) throws Exception {
        HttpResponse<String> response = get(client, path);
        assertEquals(response.body(), 200, response.statusCode());
        return JSON.readTree(response.body());
    }

    private static List<Integer> records(HttpClient client, String query) throws Exception {
        JsonNode list = json(client, "/api/records" + query);
        List<Integer> ids = new ArrayList<Integer>();
        for (JsonNode record : list.get("records"))
            ids.add(record.get("idr").asInt());
        if (!ids.isEmpty())
            assertEquals(ids.get(ids.size() - 1).intValue(), list.get("lastIDR").asInt());
        return ids;
    }

    private static String date(String date) {
        return URLEncoder.encode(date, StandardCharsets.UTF_8);
    }

    @Test
    public void adminLogsInKeepsSessionAndLogsOut() throws Exception {
        HttpClient client = logIn(ADMIN, ADMIN_PSWD);
        HttpResponse<String> state = get(client, "/");
        assertEquals(200, state.statusCode());
        assertTrue(state.body().contains("продолжает работу"));
        assertTrue(get(client, "/?logout").body().contains("закончил работу"));
        HttpResponse<String> after = get(client, "/");
        // After logout the session has no user, so the root page answers 404 with the
        // not-authorized text.
        assertEquals(404, after.statusCode());
        assertTrue(after.body().contains("Пользователь не авторизован"));
    }

    private static String sessionId(HttpResponse<String> response) {
        // Takes everything from "session=" to the end of the body; if that text is missing,
        // indexOf gives -1 and substring throws.
        return response.body().substring(response.body().indexOf("session="));
    }

    @Test
    public void userFromRegistryLogsInUnderANewSessionId() throws Exception {
        HttpClient client = client();
        String before = sessionId(get(client, "/"));
        HttpResponse<String> response = get(client, "/?login=" + USER + "&pswd=" + hash(USER, USER_PSWD));
        assertTrue(response.body().contains("авторизован успешно"));
        // Logging in must issue a new session id, and later requests with the same cookies must
        // keep that new id.
        assertNotEquals(before, sessionId(response));
        assertEquals(sessionId(response), sessionId(get(client, "/")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adminWithUndecodablePasswordIsNotAdded() throws Exception {
        // Called only for its side effect: Advapi32Util fills its private keys map on the first
        // read, and the reflection below needs that map filled.
        Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE");
        Field field = Advapi32Util.class.getDeclaredField("keys");
        field.setAccessible(true);
        // Picks the first key holding adminpasswordj. Every registry read in this JVM uses this
        // same map, so the finally block puts the old value back for the other tests.
        Map<String, Object> values = ((Map<String, Map<String, Object>>) field.get(null)).values().stream()
                .filter(v -> v.containsKey("adminpasswordj")).findFirst().get();
        Object password = values.put("adminpasswordj", new byte[] { 1, 2, 3 });
        try {
            // AccountService is built through its private constructor; with the password replaced
            // by three arbitrary bytes, findUser for the admin login must give null.
            Constructor<AccountService> constructor = AccountService.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            assertNull(constructor.newInstance().findUser(ADMIN));
        } finally {
            values.put("adminpasswordj", password);
        }
    }

    @Test
    public void wrongPasswordOrMissingPswdIsRefused() throws Exception {
        HttpResponse<String> wrong = get(client(), "/?login=" + USER + "&pswd=" + hash(USER, "wrong"));
        assertEquals(404, wrong.statusCode());
        assertTrue(wrong.body().contains("Неверный логин/пароль"));
        HttpResponse<String> missing = get(client(), "/?login=" + USER);
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("Не указан в запросе логин и/или пароль"));
    }

    @Test
    public void channelsAreTheReadableOnes() throws Exception {
        assertEquals(3, json(logIn(ADMIN, ADMIN_PSWD), "/api/channels").size());
        JsonNode channels = json(logIn(USER, USER_PSWD), "/api/channels");
        assertEquals(1, channels.size());
        assertEquals("Reception", channels.get(0).get("name").asText());
    }

    @Test
    public void recordsFollowChannelAndExtRights() throws Exception {
        assertEquals(12, records(logIn(ADMIN, ADMIN_PSWD), "").size());
        // channel Reception (IDC 1) or ext 102; not Warehouse (play only) nor Office
        assertEquals(Arrays.asList(1, 3, 4, 5, 7, 10, 11, 12), records(logIn(USER, USER_PSWD), ""));
    }

    @Test
    public void filterIsKeptForNextPagesUntilLogOut() throws Exception {
        HttpClient client = logIn(USER, USER_PSWD);
        // The date search gives 7 and 10, and lastIDR=7 with no filter parameters reuses it to
        // give 10. IDC=1 then replaces the search and drops the dates, giving 4, 7, 12 after IDR
        // 1. After that, lastIDR=7 gives 12, and lastIDR=12 gives an empty page that echoes 12.
        assertEquals(Arrays.asList(7, 10), records(client, "?dateFrom=" + date("2026-12-02 00:00:00")
                + "&dateTo=" + date("2026-12-02 11:30:00")));
        assertEquals(Arrays.asList(10), records(client, "?lastIDR=7"));
        assertEquals(Arrays.asList(4, 7, 12), records(client, "?IDC=1&lastIDR=1"));
        assertEquals(Arrays.asList(12), records(client, "?lastIDR=7"));
        assertEquals(0, records(client, "?lastIDR=12").size());
        assertEquals(12, json(client, "/api/records?lastIDR=12").get("lastIDR").asInt());

        get(client, "/?logout");
        get(client, "/?login=" + USER + "&pswd=" + hash(USER, USER_PSWD));
        // Logging out and in again gives a new session with no stored search, so the full readable
        // set of 8 records comes back.
        assertEquals(8, records(client, "").size());
    }

    @Test
    public void apiRefusesNoSessionAndBadDate() throws Exception {
        assertEquals(401, get(client(), "/api/channels").statusCode());
        assertEquals(401, get(client(), "/api/records").statusCode());
        // Month 13 fails the non-lenient parse and becomes 400 rather than a rolled-over date.
        assertEquals(400, get(logIn(USER, USER_PSWD), "/api/records?dateFrom=" + date("2026-13-45 10:00:00")).statusCode());
    }

    @Test
    public void poolStartFailsOnWrongDbPassword() {
        String password = App.dbPassword;
        // App.dbPassword is static and read by StartPoolConnection, so it is swapped only for this
        // call and restored in finally.
        App.dbPassword = "wrong";
        try {
            QueriesSQL.StartPoolConnection();
            fail("pool started with a wrong password");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Wrong user name or password"));
        } finally {
            App.dbPassword = password;
        }
    }
}
