// Stand-in for the host's castor class of one import entry of an ImportRun.
package nl.ixvodex.fews.castor;

import java.util.ArrayList;
import java.util.List;

public class ImportRunComplexType {
    private String folder = null;
    private String failedFolder = null;
    private String backupFolder = null;
    private String dataFeedId = null;
    private final List<TimeSeriesSetComplexType> timeSeriesSets = new ArrayList<>();
    private String idMapId = null;
    private String unitConversionsId = null;
    private String flagConversionsId = null;
    private final List<TimeStampToleranceComplexType> tolerances = new ArrayList<>();
    private final List<StartTimeShiftComplexType> startTimeShifts = new ArrayList<>();
    private String importTimeZone = null;
    private Boolean validate = null;
    private final List<Float> missingValues = new ArrayList<>();

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFailedFolder() {
        return failedFolder;
    }

    public void setFailedFolder(String failedFolder) {
        this.failedFolder = failedFolder;
    }

    public String getBackupFolder() {
        return backupFolder;
    }

    public void setBackupFolder(String backupFolder) {
        this.backupFolder = backupFolder;
    }

    public String getDataFeedId() {
        return dataFeedId;
    }

    public void setDataFeedId(String dataFeedId) {
        this.dataFeedId = dataFeedId;
    }

    public TimeSeriesSetComplexType[] getTimeSeriesSet() {
        return timeSeriesSets.toArray(new TimeSeriesSetComplexType[0]);
    }

    public void addTimeSeriesSet(TimeSeriesSetComplexType timeSeriesSet) {
        timeSeriesSets.add(timeSeriesSet);
    }

    public String getIdMapId() {
        return idMapId;
    }

    public void setIdMapId(String idMapId) {
        this.idMapId = idMapId;
    }

    public String getUnitConversionsId() {
        return unitConversionsId;
    }

    public void setUnitConversionsId(String unitConversionsId) {
        this.unitConversionsId = unitConversionsId;
    }

    public String getFlagConversionsId() {
        return flagConversionsId;
    }

    public void setFlagConversionsId(String flagConversionsId) {
        this.flagConversionsId = flagConversionsId;
    }

    public TimeStampToleranceComplexType[] getTolerance() {
        return tolerances.toArray(new TimeStampToleranceComplexType[0]);
    }

    public void addTolerance(TimeStampToleranceComplexType tolerance) {
        tolerances.add(tolerance);
    }

    public StartTimeShiftComplexType[] getStartTimeShift() {
        return startTimeShifts.toArray(new StartTimeShiftComplexType[0]);
    }

    public void addStartTimeShift(StartTimeShiftComplexType startTimeShift) {
        startTimeShifts.add(startTimeShift);
    }

    /**
     * The time zone as an offset text, e.g. "GMT+01:00".
     */
    public String getImportTimeZone() {
        return importTimeZone;
    }

    public void setImportTimeZone(String importTimeZone) {
        this.importTimeZone = importTimeZone;
    }

    public boolean hasValidate() {
        return validate != null;
    }

    public boolean getValidate() {
        return validate != null && validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public int getMissingValueCount() {
        return missingValues.size();
    }

    public float getMissingValue(int index) {
        return missingValues.get(index);
    }

    public void addMissingValue(float missingValue) {
        missingValues.add(missingValue);
    }
}
