// Stand-in for the host's descriptor of a task run; NONE for data that no task run of this system created.
package nl.ixvodex.fews.system.data.runs;

public class TaskRunDescriptor {
    public static final TaskRunDescriptor NONE = new TaskRunDescriptor();
}
