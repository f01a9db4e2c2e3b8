// Stand-in for the host's configuration at the time of a task run: the workflow's time zone, the region
// configuration and the id maps, unit conversions and flag conversions by id (null for a null or unknown id).
package nl.ixvodex.fews.system.data.runs;

import java.util.Map;
import java.util.TimeZone;

import nl.ixvodex.fews.system.data.config.flagConversions.FlagConversions;
import nl.ixvodex.fews.system.data.config.idmap.IdMap;
import nl.ixvodex.fews.system.data.config.region.RegionConfig;
import nl.ixvodex.fews.system.data.config.unitConversions.UnitConversions;

public class TaskRunTime {
    /** Stand-in for the host's descriptor of the workflow that runs: its time zone. */
    public static final class WorkflowDescriptor {
        private final TimeZone timeZone;

        WorkflowDescriptor(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        public TimeZone getTimeZone() {
            return timeZone;
        }
    }

    private final WorkflowDescriptor workflowDescriptor;
    private final RegionConfig regionConfig;
    private final Map<String, IdMap> idMaps;
    private final Map<String, UnitConversions> unitConversions;
    private final Map<String, FlagConversions> flagConversions;

    public TaskRunTime(TimeZone timeZone, RegionConfig regionConfig, Map<String, IdMap> idMaps, Map<String, UnitConversions> unitConversions,
                       Map<String, FlagConversions> flagConversions) {
        this.workflowDescriptor = new WorkflowDescriptor(timeZone);
        this.regionConfig = regionConfig;
        this.idMaps = idMaps;
        this.unitConversions = unitConversions;
        this.flagConversions = flagConversions;
    }

    public WorkflowDescriptor getWorkflowDescriptor() {
        return workflowDescriptor;
    }

    public RegionConfig getRegionConfig() {
        return regionConfig;
    }

    public IdMap getIdMap(String id) {
        return id == null ? null : idMaps.get(id);
    }

    public UnitConversions getUnitConversions(String id) {
        return id == null ? null : unitConversions.get(id);
    }

    public FlagConversions getFlagConversions(String id) {
        return id == null ? null : flagConversions.get(id);
    }
}
