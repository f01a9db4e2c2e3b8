// Stand-in for the host's castor class of one record definition of the GRIB1 reader configuration: the level
// to read for a parameter, both as their GRIB ids.
package nl.ixvodex.fews.castor;

public class RecordDefinition {
    private String parameterId;
    private String levelId;

    public String getParameterId() {
        return parameterId;
    }

    public void setParameterId(String parameterId) {
        this.parameterId = parameterId;
    }

    public String getLevelId() {
        return levelId;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }
}
