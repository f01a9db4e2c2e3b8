/*
 * Grid-dataset parser that reads through GribUnstructuredGridServiceProvider: the initializer
 * registers that provider's class name for both constructors. Before the grid data is read, each
 * parameter tells the provider whether ensemble and z dimensions exist.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

public class NetcdfUnstructuredGridDatasetTimeSeriesParser extends NetcdfGridDatasetTimeSeriesParser {
    {
        setIospClassName(GribUnstructuredGridServiceProvider.class.getName());
    }

    public NetcdfUnstructuredGridDatasetTimeSeriesParser() {
        super();
    }

    public NetcdfUnstructuredGridDatasetTimeSeriesParser(final FileFormat fileFormat) {
        super(fileFormat);
    }

    @Override
    protected void parseGeometryAndData(final CurrentParameter currentParameter) throws Exception {
        assert currentParameter.gridDatatype != null;

        final GribUnstructuredGridServiceProvider iosp = (GribUnstructuredGridServiceProvider) datafile.getIosp();
        iosp.setEnsDimension(currentParameter.gridDatatype.getEnsembleDimensionIndex() != -1);
        iosp.setZDimension(currentParameter.gridDatatype.getZDimensionIndex() != -1);

        // The geometry argument is null here, unlike the shared grid path.
        parseGridData(currentParameter, null, false);
    }
}
