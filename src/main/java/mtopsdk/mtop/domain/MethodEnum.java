package mtopsdk.mtop.domain;

/**
 * HTTP method of a request: GET puts the parameters in the query, POST in the body.
 */
public enum MethodEnum {
    GET("GET"),
    POST("POST");

    private final String method;

    MethodEnum(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
