// Stand-in for JNA's Platform (Windows is not on this machine): it answers as Windows,
// so that App goes on to the stand-in registry in stubs/registry.reg.
package com.sun.jna;

public final class Platform {

    public static boolean isWindows() {
        return true;
    }

    public static boolean is64Bit() {
        return "64".equals(System.getProperty("sun.arch.data.model"));
    }
}
