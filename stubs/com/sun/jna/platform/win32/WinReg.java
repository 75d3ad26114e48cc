// Stand-in for JNA's WinReg: the registry root that App and AccountService read, by name.
package com.sun.jna.platform.win32;

public interface WinReg {

    class HKEY {
        final String name;

        HKEY(String name) {
            this.name = name;
        }
    }

    HKEY HKEY_LOCAL_MACHINE = new HKEY("HKEY_LOCAL_MACHINE");
}
