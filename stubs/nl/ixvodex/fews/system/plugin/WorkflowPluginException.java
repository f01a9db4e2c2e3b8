// Stand-in for the host's exception of a workflow plug-in.
package nl.ixvodex.fews.system.plugin;

public class WorkflowPluginException extends Exception {
    public WorkflowPluginException(String message) {
        super(message);
    }

    public WorkflowPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
