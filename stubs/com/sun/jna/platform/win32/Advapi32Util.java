// Stand-in for JNA's Advapi32Util (the Windows registry is not on this machine): the calls that
// App and AccountService make, reading the registry from stubs/registry.reg, a file in regedit's
// export format ([key] lines, "name"="text", "name"=hex:.., "name"=dword:..). Names are case-insensitive.
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Advapi32Util {

    private static final String FILE = "stubs/registry.reg";

    // путь ключа в нижнем регистре -> (имя значения в нижнем регистре -> String, byte[] или Integer)
    private static Map<String, Map<String, Object>> keys;
    // пути ключей как они записаны в файле
    private static final List<String> paths = new ArrayList<String>();

    /**
     * Reads the file once and then serves the cached map for the life of the JVM, so later edits
     * to the file are not seen. JNA, by contrast, queries the live registry on each call.
     */
    private static synchronized Map<String, Map<String, Object>> registry() {
        if (keys != null)
            return keys;
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(FILE), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        keys = new LinkedHashMap<String, Map<String, Object>>();
        Map<String, Object> values = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            while (line.endsWith("\\") && i + 1 < lines.size())
                line = line.substring(0, line.length() - 1) + lines.get(++i).trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                String path = line.substring(1, line.length() - 1);
                values = new HashMap<String, Object>();
                keys.put(path.toLowerCase(), values);
                paths.add(path);
            } else if (line.startsWith("\"") && values != null) {
                int eq = line.indexOf("\"=");
                values.put(line.substring(1, eq).toLowerCase(), parseValue(line.substring(eq + 2)));
            }
        }
        return keys;
    }

    private static Object parseValue(String data) {
        if (data.startsWith("\""))
            return data.substring(1, data.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        if (data.startsWith("dword:"))
            return (int) Long.parseLong(data.substring(6), 16);
        if (data.startsWith("hex:")) {
            String[] hex = data.substring(4).split(",");
            byte[] bytes = new byte[hex[0].isEmpty() ? 0 : hex.length];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) Integer.parseInt(hex[i].trim(), 16);
            return bytes;
        }
        throw new IllegalArgumentException("Unsupported registry value: " + data);
    }

    private static String path(WinReg.HKEY root, String key) {
        return (root.name + "\\" + key).toLowerCase();
    }

    /**
     * A missing key or value throws IllegalStateException here, while JNA throws Win32Exception. A
     * value of the wrong type gives ClassCastException at the caller's cast, where JNA throws a
     * RuntimeException naming the unexpected type.
     */
    private static Object value(WinReg.HKEY root, String key, String name) {
        Map<String, Object> values = registry().get(path(root, key));
        if (values == null || !values.containsKey(name.toLowerCase()))
            throw new IllegalStateException("The system cannot find the file specified: " + key + "\\" + name);
        return values.get(name.toLowerCase());
    }

    public static boolean registryKeyExists(WinReg.HKEY root, String key) {
        return registry().containsKey(path(root, key));
    }

    public static boolean registryValueExists(WinReg.HKEY root, String key, String value) {
        Map<String, Object> values = registry().get(path(root, key));
        return values != null && values.containsKey(value.toLowerCase());
    }

    public static String registryGetStringValue(WinReg.HKEY root, String key, String value) {
        return (String) value(root, key, value);
    }

    public static byte[] registryGetBinaryValue(WinReg.HKEY root, String key, String value) {
        return (byte[]) value(root, key, value);
    }

    public static int registryGetIntValue(WinReg.HKEY root, String key, String value) {
        return (Integer) value(root, key, value);
    }

    public static String[] registryGetKeys(WinReg.HKEY root, String key) {
        String prefix = path(root, key) + "\\";
        List<String> subkeys = new ArrayList<String>();
        registry();
        for (String path : paths)
            if (path.toLowerCase().startsWith(prefix) && path.indexOf('\\', prefix.length()) < 0)
                subkeys.add(path.substring(prefix.length()));
        return subkeys.toArray(new String[subkeys.size()]);
    }
}
