/*
 * A plain bean holding a channel's name and its integer IDC, with a getter and setter for each.
 */
package ru.alriren.sprecord.server;

public class ChannelItem {

    private String name;
    private int IDC;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIDC() {
        return IDC;
    }

    public void setIDC(int IDC) {
        this.IDC = IDC;
    }
}
