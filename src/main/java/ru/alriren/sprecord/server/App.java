package ru.alriren.sprecord.server;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.servlet.ServletContainer;

public class App
{
    // HTTP
    public static boolean useHttp = false;
    /**
     * This is the default port, replaced by SERVER_PORT only when USE_HTTP is 1.
     */
    public static int serverPort = 80;
    // HTTPS
    public static boolean useHttps = false;
    public static int serverPortSecure = 443;
    /**
     * Both key passwords must be non-empty in config.ini, or readProperties turns HTTPS off.
     */
    public static String keyStorePassword = "";
    public static String keyManagerPassword = "";
    /**
     * TLSv1.2 is always enabled, and these flags add the older protocol versions on top of it.
     */
    public static boolean useTLSv1 = false;
    public static boolean useTLSv1_1 = false;
    // DB
    public static String dbAddress;
    /**
     * This is the default SQL Server port, replaced by DB_PORT when that key is present.
     */
    public static int dbPort = 1433;
    public static String dbInstanceName;
    public static String dbName;
    public static String dbLogin;
    public static String dbPassword;

    /**
     * Each check that fails returns before anything starts. Exceptions from server setup are
     * printed, and main then falls through to "The end.".
     */
    public static void main( String[] args )
    {
        if(!Platform.isWindows()) {
            System.out.println("Windows not found. Exit.");
            return;
        }
        String hkey;
        if (Platform.is64Bit())
            hkey = "SOFTWARE\\Wow6432Node\\Goofich\\SpRecord\\3.00";
        else
            hkey = "SOFTWARE\\Goofich\\SpRecord\\3.00";
        // AccountService reads its users from below this same key.
        if (!Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, hkey)) {
            System.out.println("SpRecord not found. Exit.");
            return;
        }

        // An invalid config stops startup before any Jetty object is created.
        if(!readProperties())
            return;

        try {
            Server server = new Server();

            // SESSIONS enables HttpSession support, which AuthServlet needs to remember the
            // logged-in user.
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.setContextPath("/sprecord");
            context.addServlet(new ServletHolder(new AuthServlet()), "/*");
            ServletHolder jerseyServlet = context.addServlet(ServletContainer.class, "/api/*");
            // Init order 0 makes Jersey initialize when the server starts instead of on the first
            // request.
            jerseyServlet.setInitOrder(0);
            // Jersey is given only ApiServlet to register.
            jerseyServlet.setInitParameter("jersey.config.server.provider.classnames", ApiServlet.class.getCanonicalName());
            server.setHandler(context);

            // Setup HTTP Configuration
            ArrayList<Connector> connectors = new ArrayList<Connector>();
            // http stays null when plain HTTP is off. That null decides below whether the HTTPS
            // configuration copies this one or starts fresh.
            HttpConfiguration http = null;
            if(useHttp) {
                http = new HttpConfiguration();
                http.addCustomizer(new SecureRequestCustomizer());

                // The secure port and scheme tell Jetty where secure URLs should point when both
                // connectors run.
                if (useHttps) {
                    http.setSecurePort(serverPortSecure);
                    http.setSecureScheme("https");
                }

                ServerConnector connector = new ServerConnector(server);
                connector.addConnectionFactory(new HttpConnectionFactory(http));
                connector.setPort(serverPort);

                connectors.add(connector);
            }

            if(useHttps) {
                // Setup HTTPS Configuration
                HttpConfiguration https = http == null ? new HttpConfiguration() : new HttpConfiguration(http);
                https.addCustomizer(new SecureRequestCustomizer());
                // The key store path "keystore" is relative to the working directory, like
                // config.ini.
                SslContextFactory sslContextFactory = new SslContextFactory();
                sslContextFactory.setKeyStorePath("keystore");
                sslContextFactory.setKeyStorePassword(keyStorePassword);
                sslContextFactory.setKeyManagerPassword(keyManagerPassword);

                // For example, with USE_TLS_V1=1 and USE_TLS_V1_1 unset, the list is TLSv1.2 and
                // TLSv1.
                ArrayList<String> protocols = new ArrayList<String>();
                protocols.add("TLSv1.2");
                if(useTLSv1)
                    protocols.add("TLSv1");
                if(useTLSv1_1)
                    protocols.add("TLSv1.1");
                sslContextFactory.setIncludeProtocols(protocols.toArray(new String[protocols.size()]));

                // The first pattern excludes every suite ending in _MD5, _SHA or _SHA1, except the
                // two AES-256-CBC-SHA suites named in the negative lookahead. For example,
                // TLS_RSA_WITH_AES_128_CBC_SHA is dropped while TLS_RSA_WITH_AES_256_CBC_SHA is
                // kept. The second pattern drops all DHE suites, and names such as ..._SHA384 do
                // not match the first pattern.
                sslContextFactory.setExcludeCipherSuites(
                        "^(?!TLS_RSA_WITH_AES_256_CBC_SHA|TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA).*_(MD5|SHA|SHA1)$",
                        "^.*_DHE_.*$"
                );

                // Setup HTTPS Connector
                ServerConnector sslConnector = new ServerConnector(server,
                        new SslConnectionFactory(sslContextFactory, "http/1.1"),
                        new HttpConnectionFactory(https));
                sslConnector.setPort(serverPortSecure);
                connectors.add(sslConnector);
            }

            // With both protocols disabled, neither the pool nor the server starts, and main only
            // prints "The end.".
            if(connectors.size() > 0) {
                server.setConnectors(connectors.toArray(new Connector[connectors.size()]));

                // Запускаем пул соединений с MSSQL
                QueriesSQL.StartPoolConnection();

                // Stop-at-shutdown stops Jetty when the JVM exits, for example on Ctrl+C.
                server.setStopAtShutdown(true);
                server.start();
                // join blocks until the server stops, so "The end." is printed only after
                // shutdown.
                server.join();
            }

        } catch (Exception e) {
            // getMessage can be null, in which case the word "null" is printed.
            System.err.println(e.getMessage());
            e.printStackTrace();
            System.err.println();
        }
        System.err.println("The end.");
    }

    /**
     * Returns false when the file cannot be read, a port is not a number, or any database setting
     * is missing. Missing key passwords only switch HTTPS off. The flags are only ever set to true
     * here, so the method relies on starting from the default field values.
     */
    public static boolean readProperties() {
        // Загружаем настройки
        Properties props = new Properties();
        // An IOException, such as a missing config.ini, makes the method return false.
        try (FileInputStream in = new FileInputStream(new File("config.ini"))) {
            props.load(in);

            // Only "1" after trimming enables HTTP. Any other value, for example "true", leaves it
            // off.
            String propValue = props.getProperty("USE_HTTP");
            if(propValue != null && !propValue.isEmpty())
                if(propValue.trim().equals("1"))
                    useHttp = true;
            if(useHttp) {
                // A missing SERVER_PORT gives "80". A value such as "8o" fails parseInt and aborts
                // startup.
                propValue = props.getProperty("SERVER_PORT", "80");
                try {
                    serverPort = Integer.parseInt(propValue);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            propValue = props.getProperty("USE_HTTPS");
            if(propValue != null && !propValue.isEmpty())
                if(propValue.trim().equals("1"))
                    useHttps = true;
            if(useHttps) {
                // A missing SERVER_PORT_HTTPS gives "443", and a non-numeric value aborts startup.
                propValue = props.getProperty("SERVER_PORT_HTTPS", "443");
                try {
                    serverPortSecure = Integer.parseInt(propValue);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                propValue = props.getProperty("USE_TLS_V1");
                if(propValue != null && !propValue.isEmpty())
                    if(propValue.trim().equals("1"))
                        useTLSv1 = true;
                propValue = props.getProperty("USE_TLS_V1_1");
                if(propValue != null && !propValue.isEmpty())
                    if(propValue.trim().equals("1"))
                        useTLSv1_1 = true;

                // A missing key store password turns HTTPS off but parsing continues, so both
                // messages can appear.
                keyStorePassword = props.getProperty("KEY_STORE_PASSWORD");
                if( keyStorePassword == null || keyStorePassword.isEmpty() ) {
                    System.out.println("config.ini: KEY_STORE_PASSWORD is not specified. HTTPS disabled.");
                    useHttps = false;
                }
                keyManagerPassword = props.getProperty("KEY_MANAGER_PASSWORD");
                if( keyManagerPassword == null || keyManagerPassword.isEmpty() ) {
                    System.out.println("config.ini: KEY_MANAGER_PASSWORD is not specified. HTTPS disabled.");
                    useHttps = false;
                }
            }

            // The database settings are required whichever protocols are enabled.
            dbAddress = props.getProperty("DB_ADDRESS");
            if( dbAddress == null || dbAddress.isEmpty() ) {
                System.out.println("config.ini: DB_ADDRESS is not specified. Exit.");
                return false;
            }
            // A missing DB_PORT gives "1433", and a non-numeric value aborts startup.
            propValue = props.getProperty("DB_PORT", "1433");
            try {
                dbPort = Integer.parseInt(propValue);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            dbInstanceName = props.getProperty("DB_INSTANCE_NAME");
            if( dbInstanceName == null || dbInstanceName.isEmpty() ) {
                System.out.println("config.ini: DB_INSTANCE_NAME is not specified. Exit.");
                return false;
            }
            dbName = props.getProperty("DB_NAME");
            if( dbName == null || dbName.isEmpty() ) {
                System.out.println("config.ini: DB_NAME is not specified. Exit.");
                return false;
            }
            dbLogin = props.getProperty("DB_LOGIN");
            if( dbLogin == null || dbLogin.isEmpty() ) {
                System.out.println("config.ini: DB_LOGIN is not specified. Exit.");
                return false;
            }
            dbPassword = props.getProperty("DB_PASSWORD");
            if( dbPassword == null || dbPassword.isEmpty() ) {
                System.out.println("config.ini: DB_PASSWORD is not specified. Exit.");
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
