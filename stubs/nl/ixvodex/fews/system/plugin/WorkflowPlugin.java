// Stand-in for the host's interface of a workflow plug-in: a module the host runs within a workflow.
package nl.ixvodex.fews.system.plugin;

import nl.ixvodex.fews.system.data.DataStore;
import nl.ixvodex.fews.system.data.config.files.ConfigFile;
import nl.ixvodex.fews.system.data.config.region.ModuleInstanceDescriptor;
import nl.ixvodex.fews.system.data.runs.Ensemble;
import nl.ixvodex.fews.system.data.runs.TaskRunDescriptor;

public interface WorkflowPlugin {
    void run(DataStore dataStore, TaskRunDescriptor taskRunDescriptor, ModuleInstanceDescriptor moduleInstanceDescriptor, Ensemble ensemble,
             ConfigFile moduleConfigFile) throws Exception;
}
