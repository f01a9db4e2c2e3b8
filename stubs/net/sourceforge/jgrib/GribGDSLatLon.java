// Stands in for jgrib's GribGDSLatLon (net.sourceforge.jgrib, served by no registry): the grid definition of
// a GRIB1 latitude/longitude grid (data representation type 0).
package net.sourceforge.jgrib;

import ucar.grib.grib1.Grib1GridDefinitionSection;

public class GribGDSLatLon extends GribRecordGDS {
    GribGDSLatLon(Grib1GridDefinitionSection gds) {
        super(gds);
    }
}
