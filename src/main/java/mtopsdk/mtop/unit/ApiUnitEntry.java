/*
 * Key for one API name and version pair, so a set such as ApiUnit's list holds each pair once.
 */
package mtopsdk.mtop.unit;

/**
 * An API name and version; equal when both are equal.
 */
public class ApiUnitEntry {
    public final String api;
    public final String v;

    public ApiUnitEntry(String api, String v) {
        this.api = api;
        this.v = v;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ApiUnitEntry)) {
            return false;
        }
        ApiUnitEntry other = (ApiUnitEntry) o;
        return (api == null ? other.api == null : api.equals(other.api))
                && (v == null ? other.v == null : v.equals(other.v));
    }

    @Override
    public int hashCode() {
        // A null part hashes as 0, matching equals, where two nulls count as equal.
        return (api == null ? 0 : api.hashCode()) * 31 + (v == null ? 0 : v.hashCode());
    }
}
