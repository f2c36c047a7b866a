package mtopsdk.mtop.unit;

import java.util.Set;

/**
 * The APIs that are served per unit, and the version of that list.
 */
public class ApiUnit {
    public String version;
    public Set<ApiUnitEntry> apilist;
}
