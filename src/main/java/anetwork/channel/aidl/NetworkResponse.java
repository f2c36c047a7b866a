/*
 * Holds the result a RemoteNetwork hands back: the status code, body bytes, response headers and
 * statistics. Each of these can be set after construction, so a sender can fill them in as an
 * attempt goes. getDesc turns the status into text, reading negative values as the library's own
 * failure codes and any other value as an HTTP status.
 */
package anetwork.channel.aidl;

import anetwork.channel.Response;
import anetwork.channel.statist.StatisticData;

import java.util.List;
import java.util.Map;

/**
 * The response handed back over the RemoteNetwork interface.
 */
public class NetworkResponse implements Response {
    private int statusCode;
    private byte[] bytedata;
    private Map<String, List<String>> connHeadFields;
    private StatisticData statisticData;

    /**
     * Leaves body, headers and statistics null; used when only a status, such as a failure code,
     * is known.
     */
    public NetworkResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public NetworkResponse(int statusCode, byte[] bytedata, Map<String, List<String>> connHeadFields) {
        this.statusCode = statusCode;
        this.bytedata = bytedata;
        this.connHeadFields = connHeadFields;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public byte[] getBytedata() {
        return bytedata;
    }

    public void setBytedata(byte[] bytedata) {
        this.bytedata = bytedata;
    }

    /**
     * The response headers; null when none were read.
     */
    public Map<String, List<String>> getConnHeadFields() {
        return connHeadFields;
    }

    public void setConnHeadFields(Map<String, List<String>> connHeadFields) {
        this.connHeadFields = connHeadFields;
    }

    public StatisticData getStatisticData() {
        return statisticData;
    }

    public void setStatisticData(StatisticData statisticData) {
        this.statisticData = statisticData;
    }

    /**
     * The library's own codes are negative; anything else is an HTTP status.
     */
    @Override
    public String getDesc() {
        // Example: -10 gives "timeout" and 404 gives "HTTP 404"; a negative value not listed here,
        // such as -2, also falls to the default and reads "HTTP -2".
        switch (statusCode) {
            case -1:
                return "no network, or the connection failed";
            case -5:
                return "cancelled";
            case -6:
                return "no url";
            case -9:
                return "stream error";
            case -10:
                return "timeout";
            case -11:
                return "session failed";
            case -13:
                return "session refused";
            default:
                return "HTTP " + statusCode;
        }
    }
}
