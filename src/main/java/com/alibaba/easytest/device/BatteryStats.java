/*
 * Holds one set of battery results as twelve String fields, each with a plain getter and setter
 * that store and return the value as given. Nothing is parsed, checked or computed, so a field
 * reads null until its setter runs.
 */
package com.alibaba.easytest.device;

public class BatteryStats {

    private String duration;

    private String totalBatteryUse;

    private String proBatteryUse;

    /**
     * CPU, memory and battery figures are held as text, so comparing or sorting them as Strings
     * orders them by character, not by size.
     */
    private String proMaxCPU;

    private String proAvgCPU;

    private String proMaxMonery;

    private String proAvgMonery;

    private String proSend;

    private String proReceive;

    /**
     * The two wake-lock fields are reached through getproWakeLockTotalCount,
     * setproWakeLockTotalCount, getproWakeLockTotalTime and setproWakeLockTotalTime, whose names
     * do not follow the field names, so callers must use these exact spellings.
     */
    private String wakeLockTotalCount;

    private String wakeLockTotalTime;

    private String tester;

    public String getDuration() {
        return this.duration;
    }

    /**
     * The argument is stored as is; passing null clears a duration set earlier.
     */
    public void setDuration(String du) {
        this.duration = du;
    }

    public String getTotalBatteryUse() {
        return this.totalBatteryUse;
    }

    public void setTotalBatteryUse(String totalBatteryUse) {
        this.totalBatteryUse = totalBatteryUse;
    }

    public String getProBatteryUse() {
        return this.proBatteryUse;
    }

    public void setProBatteryUse(String proBatteryUse) {
        this.proBatteryUse = proBatteryUse;
    }

    public String getProMaxCPU() {
        return this.proMaxCPU;
    }

    public void setProMaxCPU(String proMaxCPU) {
        this.proMaxCPU = proMaxCPU;
    }

    public String getProAvgCPU() {
        return this.proAvgCPU;
    }

    public void setProAvgCPU(String proAvgCPU) {
        this.proAvgCPU = proAvgCPU;
    }

    public String getProMaxMonery() {
        return this.proMaxMonery;
    }

    public void setProMaxMonery(String proMaxMonery) {
        this.proMaxMonery = proMaxMonery;
    }

    public String getProAvgMonery() {
        return this.proAvgMonery;
    }

    public void setProAvgMonery(String proAvgMonery) {
        this.proAvgMonery = proAvgMonery;
    }

    public String getProSend() {
        return this.proSend;
    }

    public void setProSend(String proSend) {
        this.proSend = proSend;
    }

    public String getProReceive() {
        return this.proReceive;
    }

    public void setProReceive(String proReceive) {
        this.proReceive = proReceive;
    }

    public String getproWakeLockTotalCount() {
        return this.wakeLockTotalCount;
    }

    public void setproWakeLockTotalCount(String wakeLockTotalCount) {
        this.wakeLockTotalCount = wakeLockTotalCount;
    }

    public String getproWakeLockTotalTime() {
        return this.wakeLockTotalTime;
    }

    public void setproWakeLockTotalTime(String wakeLockTotalTime) {
        this.wakeLockTotalTime = wakeLockTotalTime;
    }

    public String getTester() {
        return this.tester;
    }

    public void setTester(String tester) {
        this.tester = tester;
    }

}
