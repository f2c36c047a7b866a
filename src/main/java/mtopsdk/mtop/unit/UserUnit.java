package mtopsdk.mtop.unit;

/**
 * The unit a user's requests are routed to: for UNIT, hosts get unitPrefix in front.
 */
public class UserUnit {
    public UnitType unitType;
    public String unitPrefix;

    public enum UnitType {
        CENTER("center"),
        UNIT("unit");

        private final String unitType;

        UnitType(String unitType) {
            this.unitType = unitType;
        }

        public String getUnitType() {
            return unitType;
        }
    }
}
