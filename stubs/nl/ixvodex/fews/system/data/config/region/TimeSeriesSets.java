// Stand-in for the host's list of time series sets, here those of an import configuration.
package nl.ixvodex.fews.system.data.config.region;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.TimeSeriesSetComplexType;
import nl.ixvodex.fews.system.data.config.files.ConfigFile;
import nl.ixvodex.util.timeseries.TimeStepUtils;

import org.exolab.castor.xml.ValidationException;

public class TimeSeriesSets {
    private final List<TimeSeriesSet> sets = new ArrayList<>();

    /**
     * The stand-in's time steps are counted in GMT, whatever the time zone.
     */
    public static TimeSeriesSets createForImportFromCastor(TimeSeriesSetComplexType[] castorSets, RegionConfig regionConfig, ConfigFile configFile,
                                                           TimeZone timeZone) throws ValidationException {
        TimeSeriesSets res = new TimeSeriesSets();
        for (TimeSeriesSetComplexType castorSet : castorSets) {
            Parameter parameter = regionConfig.getParameters().get(castorSet.getParameterId());
            if (parameter == null) throw new ValidationException(configFile.getName() + ": unknown parameter " + castorSet.getParameterId());
            LocationSet locations;
            if (castorSet.getLocationId() != null) {
                Location location = regionConfig.getLocations().get(castorSet.getLocationId());
                if (location == null) throw new ValidationException(configFile.getName() + ": unknown location " + castorSet.getLocationId());
                locations = new LocationSet(location);
            } else {
                locations = regionConfig.getLocationSets().get(castorSet.getLocationSetId());
                if (locations == null) throw new ValidationException(configFile.getName() + ": unknown location set " + castorSet.getLocationSetId());
            }
            res.sets.add(new TimeSeriesSet(parameter, locations, TimeStepUtils.getTimeStep(castorSet.getTimeStepId()), castorSet.getExpiryDays() * 86400000L));
        }
        return res;
    }

    public int size() {
        return sets.size();
    }

    public TimeSeriesSet get(int index) {
        return sets.get(index);
    }

    public long getLongestExpiryTimeSpan() {
        long res = 0;
        for (TimeSeriesSet set : sets) res = Math.max(res, set.getExpiryTimeSpan());
        return res;
    }
}
