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

    private String ensembleId = null;
    private int index = -1;

    /**
     * A member numbered within its ensemble; its id is its index.
     */
    public EnsembleMember(String ensembleId, int index) {
        this(Integer.toString(index));
        this.ensembleId = ensembleId;
        this.index = index;
    }

    public String getEnsembleId() {
        return ensembleId;
    }

    public int getIndex() {
        return index;
    }
}
