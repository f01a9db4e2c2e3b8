// Stand-in for the host library's NetcdfGribUtils: the GRIB records behind the variables of a GRIB file opened
// with netcdf-java 4.2 (GribGridServiceProvider), their value resolution and grid.
package nl.ixvodex.util;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;

import ucar.grib.GribGridRecord;
import ucar.grid.GridRecord;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.VariableDS;
import ucar.nc2.iosp.grid.GridVariable;

public final class NetcdfGribUtils {
    private NetcdfGribUtils() {
    }

    /**
     * The GRIB record of the variable at the ensemble, time and level index (-1: no such dimension), or null when
     * the file has no record there or the variable is not read from GRIB.
     */
    public static GribGridRecord getGribGridRecord(Variable variable, int ensembleIndex, int timeIndex, int levelIndex) {
        Variable original = variable;
        while (original instanceof VariableDS && ((VariableDS) original).getOriginalVariable() != null) {
            original = ((VariableDS) original).getOriginalVariable();
        }
        Object spObject = original.getSPobject();
        if (!(spObject instanceof GridVariable)) return null;
        GridRecord record = ((GridVariable) spObject).findRecord(Math.max(ensembleIndex, 0), Math.max(timeIndex, 0), Math.max(levelIndex, 0));
        return record instanceof GribGridRecord ? (GribGridRecord) record : null;
    }

    /** The smallest step between values that the record's decimal scale keeps: 10^-D. */
    public static float getValueResolution(NetcdfFile netcdfFile, GribGridRecord gribGridRecord) {
        return (float) Math.pow(10, -gribGridRecord.getDecimalScale());
    }

    /**
     * The regular latitude/longitude grid that the GDS of the record describes (as netcdf-java puts its GDS
     * parameters on the projection variable of the record's grid), or the given geometry when the GDS is no
     * latitude/longitude grid.
     */
    public static Geometry getGeometryFromGrib1LatLonGDS(NetcdfFile netcdfFile, GribGridRecord gribGridRecord, Geometry geometry) {
        for (Variable variable : netcdfFile.getVariables()) {
            Attribute gdsKey = variable.findAttribute("GRIB_param_gdsKey");
            if (gdsKey == null || !gribGridRecord.getGridDefRecordId().equals(gdsKey.getStringValue()) && !String.valueOf(gribGridRecord.getGdsKey()).equals(String.valueOf(gdsKey.getNumericValue()))) continue;
            Number la1 = number(variable, "GRIB_param_La1");
            Number lo1 = number(variable, "GRIB_param_Lo1");
            Number la2 = number(variable, "GRIB_param_La2");
            Number dx = number(variable, "GRIB_param_Dx");
            Number dy = number(variable, "GRIB_param_Dy");
            Number nx = number(variable, "GRIB_param_Nx");
            Number ny = number(variable, "GRIB_param_Ny");
            if (la1 == null || lo1 == null || la2 == null || dx == null || dy == null || nx == null || ny == null) return geometry;
            double firstY = Math.max(la1.doubleValue(), la2.doubleValue());
            return RegularGridGeometry.create(geometry.getGeoDatum(), geometry.getGeoDatum().createXYZ(lo1.doubleValue(), firstY, 0), dx.doubleValue(), dy.doubleValue(), ny.intValue(), nx.intValue());
        }
        return geometry;
    }

    private static Number number(Variable variable, String name) {
        Attribute attribute = variable.findAttribute(name);
        return attribute == null ? null : attribute.getNumericValue();
    }
}
