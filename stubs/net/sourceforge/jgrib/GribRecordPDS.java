// Stands in for jgrib's GribRecordPDS (net.sourceforge.jgrib, served by no registry): the product definition
// section of a GRIB1 record, read by ucar.grib.grib1 (edu.ucar:grib).
package net.sourceforge.jgrib;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ucar.grib.grib1.Grib1Pds;
import ucar.grib.grib1.Grib1ProductDefinitionSection;

public class GribRecordPDS {
    private final Grib1ProductDefinitionSection pds;
    private final GribPDSLevel level;

    GribRecordPDS(Grib1ProductDefinitionSection pds) {
        this.pds = pds;
        this.level = new GribPDSLevel(pds.getLevelType(), pds.getLevelName(), ucar.grib.grib1.GribPDSLevel.getUnits(pds.getLevelType()), pds.getLevelValue1());
    }

    int getParameterNumber() {
        return pds.getParameterNumber();
    }

    GribPDSLevel getPDSLevel() {
        return level;
    }

    boolean isEnsemble() {
        return pds.getPdsVars().isEnsemble();
    }

    /**
     * @return the perturbation number of an ensemble member, 0 for a record that is no ensemble member
     */
    int getEnsembleNumber() {
        Grib1Pds vars = pds.getPdsVars();
        return vars.isEnsemble() ? vars.getPerturbationNumber() : 0;
    }

    /**
     * @return the reference (base) time of the record, in GMT
     */
    public Calendar getLocalBaseTime() {
        return toCalendar(pds.getBaseTime());
    }

    /**
     * @return the valid time of the record (the reference time plus the forecast period), in GMT
     */
    public Calendar getLocalForecastTime() {
        return toCalendar(pds.getPdsVars().getForecastDate());
    }

    private static Calendar toCalendar(Date date) {
        Calendar res = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        res.setTime(date);
        return res;
    }
}
