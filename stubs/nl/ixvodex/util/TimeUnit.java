// Stand-in for the host library's units of time, named in the configuration in lower case ("minute", "hour", ...).
package nl.ixvodex.util;

public enum TimeUnit {
    SECOND(1000L), MINUTE(60000L), HOUR(3600000L), DAY(86400000L), WEEK(7 * 86400000L);

    private final long millis;

    TimeUnit(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }

    /**
     * @return the unit of the name (case is ignored), or null when there is no such unit
     */
    public static TimeUnit get(String name) {
        for (TimeUnit unit : values()) {
            if (unit.name().equalsIgnoreCase(name)) return unit;
        }
        return null;
    }
}
