// Stands in for jgrib's GribFile (net.sourceforge.jgrib, served by no registry): a GRIB1 file read through the
// GRIB1 reader of edu.ucar:grib (ucar.grib.grib1). Records are grouped by parameter (type id = the PDS parameter
// number), grid, level type, level, valid time and ensemble member (the PDS perturbation number, 0 for
// records that are no ensemble member).
package net.sourceforge.jgrib;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ucar.grib.NoValidGribException;
import ucar.grib.grib1.Grib1GridDefinitionSection;
import ucar.grib.grib1.Grib1Input;
import ucar.grib.grib1.Grib1Record;
import ucar.unidata.io.InMemoryRandomAccessFile;
import ucar.unidata.io.RandomAccessFile;

public class GribFile {
    private final List<GribRecord> records = new ArrayList<>();

    public GribFile(String filename) throws IOException, NoValidGribException {
        this(new RandomAccessFile(filename, "r"));
    }

    public GribFile(InputStream inputStream) throws IOException, NoValidGribException {
        this(new InMemoryRandomAccessFile("inputStream", inputStream.readAllBytes()));
    }

    private GribFile(RandomAccessFile file) throws IOException, NoValidGribException {
        file.order(RandomAccessFile.BIG_ENDIAN);
        Grib1Input input = new Grib1Input(file);
        input.scan(false, false);
        Map<Integer, GribRecordGDS> grids = new LinkedHashMap<>();
        for (Grib1Record record : input.getRecords()) {
            Grib1GridDefinitionSection gds = record.getGDS();
            GribRecordGDS grid = grids.get(gds.getGdsKey());
            if (grid == null) {
                grid = gds.getGridType() == 0 ? new GribGDSLatLon(gds) : new GribRecordGDS(gds);
                grids.put(gds.getGdsKey(), grid);
            }
            records.add(new GribRecord(file, record, grid));
        }
    }

    /**
     * @return all records, in file order; the values are decoded only when asked for
     */
    public GribRecord[] getLightRecords() {
        return records.toArray(new GribRecord[0]);
    }

    public String[] getTypeIds() {
        Set<String> res = new LinkedHashSet<>();
        for (GribRecord record : records) res.add(record.getType());
        return res.toArray(new String[0]);
    }

    public boolean getIsEnsemble() {
        for (GribRecord record : records) {
            if (record.getPDS().isEnsemble()) return true;
        }
        return false;
    }

    public int getMinimumEnsembleNumber() {
        int res = Integer.MAX_VALUE;
        for (GribRecord record : records) {
            if (record.getPDS().isEnsemble()) res = Math.min(res, record.getPDS().getEnsembleNumber());
        }
        return res == Integer.MAX_VALUE ? 0 : res;
    }

    /**
     * @return the number of perturbed members, that is the highest member number (the control forecast is
     * member 0)
     */
    public int getNumberOfEnsembles() {
        int res = 0;
        for (GribRecord record : records) {
            if (record.getPDS().isEnsemble()) res = Math.max(res, record.getPDS().getEnsembleNumber());
        }
        return res;
    }

    public boolean getIsControlForecast() {
        for (GribRecord record : records) {
            if (record.getPDS().isEnsemble() && record.getPDS().getEnsembleNumber() == 0) return true;
        }
        return false;
    }

    public GribRecordGDS[] getGridsForType(int type) {
        Set<GribRecordGDS> res = new LinkedHashSet<>();
        for (GribRecord record : records) {
            if (record.getPDS().getParameterNumber() == type) res.add(record.getGDS());
        }
        return res.toArray(new GribRecordGDS[0]);
    }

    /**
     * @return the level types (GRIB1 table 3) of the records of this type on this grid
     */
    public int[] getZunitsForTypeGrid(int type, GribRecordGDS gds) {
        Set<Integer> res = new LinkedHashSet<>();
        for (GribRecord record : records) {
            if (record.getPDS().getParameterNumber() == type && record.getGDS() == gds) res.add(record.getPDS().getPDSLevel().getIndex());
        }
        int[] array = new int[res.size()];
        int i = 0;
        for (Integer levelType : res) array[i++] = levelType;
        return array;
    }

    public GribPDSLevel[] getLevelsForTypeGridUnit(int type, GribRecordGDS gds, int levelType) {
        Set<GribPDSLevel> res = new LinkedHashSet<>();
        for (GribRecord record : records) {
            GribPDSLevel level = record.getPDS().getPDSLevel();
            if (record.getPDS().getParameterNumber() == type && record.getGDS() == gds && level.getIndex() == levelType) res.add(level);
        }
        return res.toArray(new GribPDSLevel[0]);
    }

    /**
     * @return the valid times, sorted, of the records of this type, grid and level, any ensemble member
     */
    public Date[] getDatesForTypeGridLevel(String type, GribRecordGDS gds, GribPDSLevel level) {
        Set<Date> res = new TreeSet<>();
        for (GribRecord record : records) {
            if (record.getType().equals(type) && record.getGDS() == gds && record.getPDS().getPDSLevel().equals(level)) res.add(record.getPDS().getLocalForecastTime().getTime());
        }
        return res.toArray(new Date[0]);
    }

    /**
     * @return the valid times, sorted, of the records of this type, grid, level and ensemble member
     */
    public Date[] getDatesForTypeGridLevel(int type, GribRecordGDS gds, GribPDSLevel level, int ensembleNumber) {
        Set<Date> res = new TreeSet<>();
        for (GribRecord record : records) {
            GribRecordPDS pds = record.getPDS();
            if (pds.getParameterNumber() == type && record.getGDS() == gds && pds.getPDSLevel().equals(level) && pds.getEnsembleNumber() == ensembleNumber) res.add(pds.getLocalForecastTime().getTime());
        }
        return res.toArray(new Date[0]);
    }

    /**
     * @return the first record of this type and grid at this level value and valid time, any ensemble member
     */
    public GribRecord getRecord(String type, GribRecordGDS gds, float level, Date date) throws NoValidGribException {
        for (GribRecord record : records) {
            GribRecordPDS pds = record.getPDS();
            if (record.getType().equals(type) && record.getGDS() == gds && pds.getPDSLevel().getLevel() == level && pds.getLocalForecastTime().getTime().equals(date)) return record;
        }
        throw new NoValidGribException("No GRIB record for type " + type + " at level " + level + " and time " + date);
    }

    public GribRecord getRecord(int type, GribRecordGDS gds, float level, Date date, int ensembleNumber) throws NoValidGribException {
        for (GribRecord record : records) {
            GribRecordPDS pds = record.getPDS();
            if (pds.getParameterNumber() == type && record.getGDS() == gds && pds.getPDSLevel().getLevel() == level
                    && pds.getLocalForecastTime().getTime().equals(date) && pds.getEnsembleNumber() == ensembleNumber) return record;
        }
        throw new NoValidGribException("No GRIB record for type " + type + " at level " + level + ", time " + date + " and ensemble member " + ensembleNumber);
    }
}
