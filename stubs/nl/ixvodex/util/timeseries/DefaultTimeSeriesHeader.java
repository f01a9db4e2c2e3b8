// Stand-in for the host library's DefaultTimeSeriesHeader: the header a parser fills and hands to the content handler.
package nl.ixvodex.util.timeseries;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.LineReader;

public class DefaultTimeSeriesHeader implements TimeSeriesHeader {
    private static final String[] EMPTY = new String[0];

    private String locationId = null;
    private String locationName = null;
    private String parameterId = null;
    private String parameterName = null;
    private String[] qualifierIds = EMPTY;
    private long forecastTime = Long.MIN_VALUE;
    private long creationTime = Long.MIN_VALUE;
    private String unit = null;
    private String ensembleId = null;
    private int ensembleMemberIndex = -1;
    private String ensembleMemberId = null;
    private TimeStep timeStep = null;
    private Geometry geometry = null;
    private String standardName = null;
    private String[] domainParameterIds = EMPTY;
    private String[] domainUnits = EMPTY;

    public DefaultTimeSeriesHeader() {
    }

    public DefaultTimeSeriesHeader(String locationId, String parameterId) {
        this.locationId = locationId;
        this.parameterId = parameterId;
    }

    public DefaultTimeSeriesHeader(TimeSeriesHeader header) {
        locationId = header.getLocationId();
        locationName = header.getLocationName();
        parameterId = header.getParameterId();
        parameterName = header.getParameterName();
        qualifierIds = new String[header.getQualifierCount()];
        for (int i = 0; i < qualifierIds.length; i++) qualifierIds[i] = header.getQualifierId(i);
        forecastTime = header.getForecastTime();
        creationTime = header.getCreationTime();
        unit = header.getUnit();
        ensembleId = header.getEnsembleId();
        ensembleMemberIndex = header.getEnsembleMemberIndex();
        ensembleMemberId = header.getEnsembleMemberId();
        timeStep = header.getTimeStep();
        geometry = header.getGeometry();
        standardName = header.getStandardName();
        domainParameterIds = header.getDomainParameterIds().clone();
        domainUnits = header.getDomainUnits().clone();
    }

    @Override
    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    @Override
    public String getParameterId() {
        return parameterId;
    }

    public void setParameterId(String parameterId) {
        this.parameterId = parameterId;
    }

    @Override
    public String getParameterName() {
        return parameterName;
    }

    @Override
    public int getQualifierCount() {
        return qualifierIds.length;
    }

    @Override
    public String getQualifierId(int index) {
        return qualifierIds[index];
    }

    public void setQualifierIds(String... qualifierIds) {
        this.qualifierIds = qualifierIds == null ? EMPTY : qualifierIds.clone();
    }

    @Override
    public long getForecastTime() {
        return forecastTime;
    }

    public void setForecastTime(long forecastTime) {
        this.forecastTime = forecastTime;
    }

    /**
     * Parses the text with the pattern in the zone; text that does not parse leaves the forecast time as it is.
     */
    public void setForecastTime(TimeZone timeZone, String pattern, String text) {
        if (text == null) return;
        try {
            forecastTime = new FastDateFormat(pattern, timeZone, Locale.US).parseToMillis(text.trim());
        } catch (ParseException e) {
            // left as it was
        }
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String getEnsembleId() {
        return ensembleId;
    }

    public void setEnsembleId(String ensembleId) {
        this.ensembleId = ensembleId;
    }

    @Override
    public int getEnsembleMemberIndex() {
        return ensembleMemberIndex;
    }

    public void setEnsembleMemberIndex(int ensembleMemberIndex) {
        this.ensembleMemberIndex = ensembleMemberIndex;
    }

    @Override
    public String getEnsembleMemberId() {
        return ensembleMemberId;
    }

    public void setEnsembleMemberId(String ensembleMemberId) {
        this.ensembleMemberId = ensembleMemberId;
    }

    @Override
    public TimeStep getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(TimeStep timeStep) {
        this.timeStep = timeStep;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public String getStandardName() {
        return standardName;
    }

    public void setStandardName(String standardName) {
        this.standardName = standardName;
    }

    @Override
    public String[] getDomainParameterIds() {
        return domainParameterIds;
    }

    public void setDomainParameterIds(String... domainParameterIds) {
        this.domainParameterIds = domainParameterIds == null ? EMPTY : domainParameterIds.clone();
    }

    @Override
    public String[] getDomainUnits() {
        return domainUnits;
    }

    public void setDomainUnits(String... domainUnits) {
        this.domainUnits = domainUnits == null ? EMPTY : domainUnits.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DefaultTimeSeriesHeader)) return false;
        DefaultTimeSeriesHeader h = (DefaultTimeSeriesHeader) o;
        return Objects.equals(locationId, h.locationId) && Objects.equals(parameterId, h.parameterId)
                && Arrays.equals(qualifierIds, h.qualifierIds) && forecastTime == h.forecastTime
                && ensembleMemberIndex == h.ensembleMemberIndex && Objects.equals(ensembleMemberId, h.ensembleMemberId)
                && Objects.equals(unit, h.unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationId, parameterId, Arrays.hashCode(qualifierIds), forecastTime, ensembleMemberIndex);
    }

    @Override
    public String toString() {
        return locationId + '/' + parameterId + (qualifierIds.length == 0 ? "" : Arrays.toString(qualifierIds));
    }

    private nl.ixvodex.util.io.LineReader currentReader = null;

    /**
     * The reader the header was read from, for messages.
     */
    public void setCurrentReader(nl.ixvodex.util.io.LineReader currentReader) {
        this.currentReader = currentReader;
    }

    /**
     * The forecast time of the given calendar fields (months from 1) in the zone.
     */
    public void setForecastTime(TimeZone timeZone, int year, int month, int day, int hour, int minute, int second, int millis) {
        java.util.GregorianCalendar calendar = new java.util.GregorianCalendar(timeZone);
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(java.util.Calendar.MILLISECOND, millis);
        forecastTime = calendar.getTimeInMillis();
    }

    /**
     * A single point as the geometry.
     */
    public void setGeometry(nl.ixvodex.util.geodatum.GeoPoint point) {
        this.geometry = point == null ? null : new nl.ixvodex.util.coverage.PointGeometry(point);
    }

    public void setStandardName(StandardName standardName) {
        this.standardName = standardName == null ? null : standardName.getId();
    }

    public boolean parameterIdEquals(String parameterId) {
        return Objects.equals(this.parameterId, parameterId);
    }

    public boolean locationIdEquals(String locationId) {
        return Objects.equals(this.locationId, locationId);
    }
}
