/*
 * A mutable holder for a list of RecordStruct entries and an int lastIDR that starts at 0.
 * getRecords returns the list itself, and setRecords replaces it.
 */
package ru.alriren.sprecord.server;

import java.util.ArrayList;
import java.util.List;

public class RecordList {

    private List<RecordStruct> records = new ArrayList<RecordStruct>();
    private int lastIDR = 0;

    public List<RecordStruct> getRecords() {
        return records;
    }

    public void setRecords(List<RecordStruct> records) {
        this.records = records;
    }

    public int getLastIDR() {
        return lastIDR;
    }

    public void setLastIDR(int lastIDR) {
        this.lastIDR = lastIDR;
    }

}
