// Stand-in for the host's parameter of the region configuration: an id and its parameter group, which gives the unit.
package nl.ixvodex.fews.system.data.config.region;

public class Parameter {
    /** Stand-in for the host's parameter group: the parameters of one unit. */
    public static final class Group {
        private final String unit;

        public Group(String unit) {
            this.unit = unit;
        }

        public String getUnit() {
            return unit;
        }
    }

    private final String id;
    private final Group group;

    public Parameter(String id, Group group) {
        this.id = id;
        this.group = group;
    }

    public String getId() {
        return id;
    }

    public Group getGroup() {
        return group;
    }

    @Override
    public String toString() {
        return id;
    }
}
