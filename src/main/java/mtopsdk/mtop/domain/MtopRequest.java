package mtopsdk.mtop.domain;

import java.io.Serializable;

import mtopsdk.common.util.StringUtils;

/**
 * One API call: the API's name and version and its data as a JSON object text. Serializable, so
 * that an offline request can be kept on disk.
 */
public class MtopRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String apiName;
    private String version;
    private String data = "{}";
    private boolean needEcode;
    private boolean needSession;

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isNeedEcode() {
        return needEcode;
    }

    public void setNeedEcode(boolean needEcode) {
        this.needEcode = needEcode;
    }

    /**
     * True when the API needs the signed-in user's session: the request then carries the sid.
     */
    public boolean isNeedSession() {
        return needSession;
    }

    public void setNeedSession(boolean needSession) {
        this.needSession = needSession;
    }

    /**
     * The API's key in the sdk's per-API tables: name and version joined and lower-cased, the same
     * way the config managers build theirs (StringUtils.concatStr2LowerCase); null while either is
     * blank.
     */
    public String getKey() {
        return StringUtils.concatStr2LowerCase(apiName, version);
    }

    @Override
    public String toString() {
        return "MtopRequest[api=" + apiName + ", v=" + version + ", data=" + data + "]";
    }
}
