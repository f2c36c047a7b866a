/*
 * Carries one sample of device and process performance data, from CPU, memory and traffic totals
 * to the current activity, sample time and OS version, as twenty-one String fields with a getter
 * and a setter each. Every accessor reads or writes its field directly with no parsing or checks,
 * and every field but flag starts as null.
 */
package com.alibaba.easytest.device;

public class PerfMetrics {

    private String       alarm;

    private String       logstr;

    private String       processName;

    private String       packageName;

    private String       sumcpu;

    private String       processcpu;

    private String       summem;

    private String       processmem;

    private String       sdcardmem;

    private String       sumtrafficsend;

    private String       sumtrafficreceive;

    private String       processtrafficsend;

    private String       processtrafficreceive;

    /**
     * txincrement and rxincrement are set on their own and are not worked out here from the
     * traffic totals above, so nothing in this class keeps them in step with those fields.
     */
    private String       txincrement;

    private String       rxincrement;

    private String       curactivity;

    private String       sumpower;

    private String       sumcpurunime;

    private String       perftime;

    private String       osversion;

    /**
     * flag is the only field with a starting value: a new object returns "0" from getFlag until
     * setFlag stores something else, null included.
     */
    private String       flag = "0";

    public String getAlarm() {
        return this.alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public String getLogstr() {
        return this.logstr;
    }

    public void setLogstr(String logstr) {
        this.logstr = logstr;
    }

    public String getSumcpu() {
        return this.sumcpu;
    }

    public void setSumcpu(String sumcpu) {
        this.sumcpu = sumcpu;
    }

    public String getProcesscpu() {
        return this.processcpu;
    }

    public void setProcesscpu(String processcpu) {
        this.processcpu = processcpu;
    }

    /**
     * The accessors keep the field's spelling sumcpurunime, so callers must use getSumcpurunime
     * and setSumcpurunime exactly.
     */
    public String getSumcpurunime() {
        return this.sumcpurunime;
    }

    public void setSumcpurunime(String sumcpurunime) {
        this.sumcpurunime = sumcpurunime;
    }

    public String getSummem() {
        return this.summem;
    }

    public void setSummem(String summem) {
        this.summem = summem;
    }

    public String getProcessmem() {
        return this.processmem;
    }

    public void setProcessmem(String processmem) {
        this.processmem = processmem;
    }

    /**
     * Unlike the other pairs, the sdcardmem accessors have a lowercase letter after get and set,
     * so they are getsdcardmem and setsdcardmem.
     */
    public String getsdcardmem() {
        return this.sdcardmem;
    }

    public void setsdcardmem(String sdcardmem) {
        this.sdcardmem = sdcardmem;
    }

    public String getSumtrafficsend() {
        return this.sumtrafficsend;
    }

    public void setSumtrafficsend(String sumtrafficsend) {
        this.sumtrafficsend = sumtrafficsend;
    }

    public String getSumtrafficreceive() {
        return this.sumtrafficreceive;
    }

    public void setSumtrafficreceive(String sumtrafficreceive) {
        this.sumtrafficreceive = sumtrafficreceive;
    }

    public String getProcesstrafficsend() {
        return this.processtrafficsend;
    }

    public void setProcesstrafficsend(String processtrafficsend) {
        this.processtrafficsend = processtrafficsend;
    }

    public String getProcesstrafficreceive() {
        return this.processtrafficreceive;
    }

    public void setProcesstrafficreceive(String processtrafficreceive) {
        this.processtrafficreceive = processtrafficreceive;
    }

    public String getTxincrement() {
        return this.txincrement;
    }

    public void setTxincrement(String txincrement) {
        this.txincrement = txincrement;
    }

    public String getRxincrement() {
        return this.rxincrement;
    }

    public void setRxincrement(String rxincrement) {
        this.rxincrement = rxincrement;
    }

    public String getCuractivity() {
        return this.curactivity;
    }

    public void setCuractivity(String curactivity) {
        this.curactivity = curactivity;
    }

    public String getSumpower() {
        return this.sumpower;
    }

    public void setSumpower(String sumpower) {
        this.sumpower = sumpower;
    }

    /**
     * perftime is plain text; nothing here formats it or checks it against a clock.
     */
    public String getPerftime() {
        return this.perftime;
    }

    public void setPerftime(String perftime) {
        this.perftime = perftime;
    }

    /**
     * The getter for osversion is spelled getOsversuib while its setter is setOsversion; both use
     * the same field, so code that calls getOsversion will not find it.
     */
    public String getOsversuib() {
        return this.osversion;
    }

    public void setOsversion(String osversion) {
        this.osversion = osversion;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProcessName() {
        return this.processName;
    }

    /**
     * The parameter is spelled processname but writes the processName field, which getProcessName
     * returns.
     */
    public void setProcessName(String processname) {
        this.processName = processname;
    }

    public String getFlag() {
        return this.flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
