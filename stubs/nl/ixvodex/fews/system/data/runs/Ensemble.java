// Stand-in for the host's ensemble of a time series (the main ensemble when none is given).
package nl.ixvodex.fews.system.data.runs;

public class Ensemble {
    public static final Ensemble MAIN = new Ensemble("main");

    private final String ensembleId;

    public Ensemble(String ensembleId) {
        this.ensembleId = ensembleId;
    }

    public String getEnsembleId() {
        return ensembleId;
    }
}
