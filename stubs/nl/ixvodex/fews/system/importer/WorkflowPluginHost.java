// Stand-in for the host's workflow engine where it runs a workflow plug-in: it reads the host's configuration
// (locations, location sets, parameters, id maps, unit and flag conversions) from the plug-in's config file, builds
// the data store, task run, module instance and ensemble the host hands in and calls run. The data store's
// TimeSeriesView hands each series written to the runner's content handler; import statuses are printed.
// Host lines of the config file (format: ConfigFile):
//   location id=.. [z=height]
//   locationSet id=.. locationIds=a,b
//   parameter id=.. unit=..
//   idMap id=.. externalLocation=.. externalParameter=.. location=.. parameter=..
//   unitConversion id=.. inputUnit=.. outputUnit=.. [multiplier=1] [increment=0] [convertDatum=false]
//   flagConversion id=.. inputFlag=.. outputFlag=..
package nl.ixvodex.fews.system.importer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.fews.system.data.DataStore;
import nl.ixvodex.fews.system.data.config.files.ConfigFile;
import nl.ixvodex.fews.system.data.config.flagConversions.FlagConversions;
import nl.ixvodex.fews.system.data.config.idmap.IdMap;
import nl.ixvodex.fews.system.data.config.region.Location;
import nl.ixvodex.fews.system.data.config.region.LocationSet;
import nl.ixvodex.fews.system.data.config.region.ModuleInstanceDescriptor;
import nl.ixvodex.fews.system.data.config.region.Parameter;
import nl.ixvodex.fews.system.data.config.region.RegionConfig;
import nl.ixvodex.fews.system.data.config.unitConversions.UnitConversion;
import nl.ixvodex.fews.system.data.config.unitConversions.UnitConversions;
import nl.ixvodex.fews.system.data.runs.Ensemble;
import nl.ixvodex.fews.system.data.runs.ImportStatusStorage;
import nl.ixvodex.fews.system.data.runs.TaskRunDescriptor;
import nl.ixvodex.fews.system.data.runs.TaskRunTime;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesView;
import nl.ixvodex.fews.system.plugin.WorkflowPlugin;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

final class WorkflowPluginHost {
    /** The stand-in's default expiry of stored series: 10 days. */
    static final long DEFAULT_EXPIRY_TIME_SPAN_MILLIS = 10 * 86400000L;

    private WorkflowPluginHost() {
    }

    static void run(WorkflowPlugin plugin, File file, TimeSeriesContentHandler contentHandler, long time0) throws Exception {
        ConfigFile configFile = new ConfigFile(file);
        RegionConfig regionConfig = new RegionConfig();
        Map<String, IdMap> idMaps = new HashMap<>();
        Map<String, UnitConversions> unitConversions = new HashMap<>();
        Map<String, FlagConversions> flagConversions = new HashMap<>();
        for (ConfigFile.Element e : configFile.getElements()) {
            switch (e.getName()) {
                case "location":
                    String z = e.getAttribute("z");
                    Location location = new Location(e.getRequiredAttribute("id"), GeoDatum.WGS_1984.createXYZ(0, 0, z == null ? Double.NaN : Double.parseDouble(z)));
                    regionConfig.getLocations().put(location.getId(), location);
                    break;
                case "locationSet":
                    String[] ids = e.getRequiredAttribute("locationIds").split(",");
                    Location[] locations = new Location[ids.length];
                    for (int i = 0; i < ids.length; i++) locations[i] = get(regionConfig.getLocations(), ids[i], "location");
                    regionConfig.getLocationSets().put(e.getRequiredAttribute("id"), new LocationSet(locations));
                    break;
                case "parameter":
                    regionConfig.getParameters().put(e.getRequiredAttribute("id"), new Parameter(e.getRequiredAttribute("id"), new Parameter.Group(e.getRequiredAttribute("unit"))));
                    break;
                case "idMap":
                    idMaps.computeIfAbsent(e.getRequiredAttribute("id"), id -> new IdMap()).add(e.getRequiredAttribute("externalLocation"), e.getRequiredAttribute("externalParameter"),
                            get(regionConfig.getLocations(), e.getRequiredAttribute("location"), "location"),
                            get(regionConfig.getParameters(), e.getRequiredAttribute("parameter"), "parameter"));
                    break;
                case "unitConversion":
                    String multiplier = e.getAttribute("multiplier");
                    String increment = e.getAttribute("increment");
                    unitConversions.computeIfAbsent(e.getRequiredAttribute("id"), id -> new UnitConversions()).add(new UnitConversion(e.getRequiredAttribute("inputUnit"),
                            e.getRequiredAttribute("outputUnit"), multiplier == null ? 1f : Float.parseFloat(multiplier), increment == null ? 0f : Float.parseFloat(increment),
                            Boolean.parseBoolean(e.getAttribute("convertDatum"))));
                    break;
                case "flagConversion":
                    flagConversions.computeIfAbsent(e.getRequiredAttribute("id"), id -> new FlagConversions()).add(Integer.parseInt(e.getRequiredAttribute("inputFlag")),
                            Integer.parseInt(e.getRequiredAttribute("outputFlag")));
                    break;
                default:
                    // a line of the plug-in's own configuration
            }
        }
        TaskRunTime runTime = new TaskRunTime(contentHandler.getDefaultTimeZone(), regionConfig, idMaps, unitConversions, flagConversions);
        TaskRunDescriptor taskRunDescriptor = new TaskRunDescriptor("local", "local", time0, runTime);
        DataStore dataStore = new DataStore(new TimeSeriesView(contentHandler), DEFAULT_EXPIRY_TIME_SPAN_MILLIS, new ImportStatusStorage(System.out));
        plugin.run(dataStore, taskRunDescriptor, new ModuleInstanceDescriptor(plugin.getClass().getSimpleName()), Ensemble.MAIN, configFile);
    }

    private static <T> T get(Map<String, T> map, String id, String what) {
        T res = map.get(id);
        if (res == null) throw new IllegalArgumentException("Unknown " + what + " " + id + " (define it on an earlier line)");
        return res;
    }
}
