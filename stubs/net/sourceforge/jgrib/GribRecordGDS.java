// Stands in for jgrib's GribRecordGDS (net.sourceforge.jgrib, served by no registry): the grid definition
// section of GRIB1 records, read by ucar.grib.grib1 (edu.ucar:grib). As in jgrib, the increments carry the
// scanning direction: DX is negative when the points scan westward, DY positive when they scan northward.
package net.sourceforge.jgrib;

import ucar.grib.grib1.Grib1GridDefinitionSection;

public class GribRecordGDS {
    private final Grib1GridDefinitionSection gds;

    GribRecordGDS(Grib1GridDefinitionSection gds) {
        this.gds = gds;
    }

    int getLength() {
        return gds.getLength();
    }

    public int getGridNX() {
        return gds.getNx();
    }

    public int getGridNY() {
        return gds.getNy();
    }

    public double getGridLat1() {
        return gds.getLa1();
    }

    public double getGridLon1() {
        return gds.getLo1();
    }

    public double getGridLat2() {
        return gds.getLa2();
    }

    public double getGridLon2() {
        return gds.getLo2();
    }

    public double getGridDX() {
        return (gds.getScanMode() & 128) != 0 ? -gds.getDx() : gds.getDx();
    }

    public double getGridDY() {
        return (gds.getScanMode() & 64) != 0 ? gds.getDy() : -gds.getDy();
    }
}
