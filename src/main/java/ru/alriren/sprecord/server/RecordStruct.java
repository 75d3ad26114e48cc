/*
 * Carries one call record from QueriesSQL to the JSON response as plain fields with getters and
 * setters.
 */
package ru.alriren.sprecord.server;

public class RecordStruct {

    /**
     * The tests read this as the JSON field idr.
     */
    private int IDR;
    private int IDC;
    private String ext;
    private String phone;
    /**
     * Holds text already formatted with ApiServlet.DATE_FORMAT, not a timestamp, so the JSON shows
     * it exactly as written.
     */
    private String startTime;
    private int duration;

    public int getIDR() {
        return IDR;
    }

    public void setIDR(int IDR) {
        this.IDR = IDR;
    }

    public int getIDC() {
        return IDC;
    }

    public void setIDC(int IDC) {
        this.IDC = IDC;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
