// Stand-in for the host's castor class of the GRIB1 reader configuration: a list of record definitions
// (parameter id -> level id). Castor binds it by introspection: root element
// <grib-time-series-reader-complex-type> holding <record-definition parameter-id=".." level-id=".."/> elements.
package nl.ixvodex.fews.castor;

public class GribTimeSeriesReaderComplexType {
    private RecordDefinition[] recordDefinition = new RecordDefinition[0];

    public RecordDefinition[] getRecordDefinition() {
        return recordDefinition;
    }

    public void setRecordDefinition(RecordDefinition[] recordDefinition) {
        this.recordDefinition = recordDefinition;
    }
}
