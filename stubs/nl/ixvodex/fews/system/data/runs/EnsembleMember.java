// Stand-in for the host's ensemble member of a time series; the main member has no id.
package nl.ixvodex.fews.system.data.runs;

public class EnsembleMember {
    public static final EnsembleMember MAIN = new EnsembleMember(null);

    private final String id;

    public EnsembleMember(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
