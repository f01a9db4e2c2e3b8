// Stand-in for the host's base class of the old workflow plug-ins: keeps what the host hands to run.
package nl.ixvodex.fews.system.plugin;

import nl.ixvodex.fews.system.data.DataStore;
import nl.ixvodex.fews.system.data.config.files.ConfigFile;
import nl.ixvodex.fews.system.data.config.region.ModuleInstanceDescriptor;
import nl.ixvodex.fews.system.data.config.region.RegionConfig;
import nl.ixvodex.fews.system.data.runs.Ensemble;
import nl.ixvodex.fews.system.data.runs.TaskRunDescriptor;

/**
 * Stores what init receives, except the ensemble, for the getters; getRegionConfig reads it from
 * the task run, so it needs init first.
 */
public abstract class DeprecatedAbstractWorkflowPlugin {
    private DataStore dataStore = null;
    private TaskRunDescriptor taskRunDescriptor = null;
    private ModuleInstanceDescriptor moduleInstanceDescriptor = null;
    private ConfigFile configFile = null;

    protected void init(DataStore dataStore, TaskRunDescriptor taskRunDescriptor, ModuleInstanceDescriptor moduleInstanceDescriptor, Ensemble ensemble,
                        ConfigFile configFile) {
        this.dataStore = dataStore;
        this.taskRunDescriptor = taskRunDescriptor;
        this.moduleInstanceDescriptor = moduleInstanceDescriptor;
        this.configFile = configFile;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public TaskRunDescriptor getTaskRunDescriptor() {
        return taskRunDescriptor;
    }

    public ModuleInstanceDescriptor getModuleInstanceDescriptor() {
        return moduleInstanceDescriptor;
    }

    public ConfigFile getConfigFile() {
        return configFile;
    }

    public RegionConfig getRegionConfig() {
        return taskRunDescriptor.getRunTime().getRegionConfig();
    }
}
