package mtopsdk.mtop.domain;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The gateway's answer to one call. The gateway replies with a JSON object: "api", "v", "ret" (a
 * list whose first entry is "CODE::message") and "data". Failures that happen before a reply is
 * read get the sdk's own codes (ANDROID_SYS_*).
 */
public class MtopResponse {
    public static final String SUCCESS = "SUCCESS";
    /** No reply: no network, the gateway could not be reached, or it failed without a JSON reply. */
    public static final String NETWORK_ERROR = "ANDROID_SYS_NETWORK_ERROR";
    /** The gateway answered, but not with JSON. */
    public static final String PARSE_ERROR = "ANDROID_SYS_JSONDATA_PARSE_ERROR";
    /** The request could not be built (no API name or version, bad URL). */
    public static final String ILLEGAL_REQUEST = "ANDROID_SYS_ILLEGAL_REQUEST";
    /** The gateway refused the session the request carried. */
    public static final String SESSION_EXPIRED = "FAIL_SYS_SESSION_EXPIRED";

    private String api;
    private String v;
    private String retCode;
    private String retMsg;
    private int responseCode;
    private byte[] bytedata;
    private JSONObject dataJsonObject;
    private Map<String, List<String>> headerFields;

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }

    /**
     * The HTTP status, or anetwork's negative code when no status was read.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * The reply's body as received.
     */
    public byte[] getBytedata() {
        return bytedata;
    }

    public void setBytedata(byte[] bytedata) {
        this.bytedata = bytedata;
    }

    /**
     * The reply's "data" member; null when it is missing or not an object.
     */
    public JSONObject getDataJsonObject() {
        return dataJsonObject;
    }

    public void setDataJsonObject(JSONObject dataJsonObject) {
        this.dataJsonObject = dataJsonObject;
    }

    /**
     * The reply's headers, names in lower case.
     */
    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    public void setHeaderFields(Map<String, List<String>> headerFields) {
        this.headerFields = headerFields;
    }

    public boolean isApiSuccess() {
        return SUCCESS.equals(retCode);
    }

    public boolean isNetworkError() {
        return NETWORK_ERROR.equals(retCode);
    }

    public boolean isSessionInvalid() {
        return SESSION_EXPIRED.equals(retCode);
    }

    @Override
    public String toString() {
        return "MtopResponse[api=" + api + ", v=" + v + ", retCode=" + retCode + ", retMsg=" + retMsg
                + ", responseCode=" + responseCode + ", data=" + dataJsonObject + "]";
    }
}
