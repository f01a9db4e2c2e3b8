// Stand-in for the host's descriptor of a task run; NONE for data that no task run of this system created.
package nl.ixvodex.fews.system.data.runs;

public class TaskRunDescriptor {
    public static final TaskRunDescriptor NONE = new TaskRunDescriptor();

    private String masterControllerId = null;
    private String forecastingShellId = null;
    private long time0 = Long.MIN_VALUE;
    private TaskRunTime runTime = null;

    public TaskRunDescriptor() {
    }

    public TaskRunDescriptor(String masterControllerId, String forecastingShellId, long time0, TaskRunTime runTime) {
        this.masterControllerId = masterControllerId;
        this.forecastingShellId = forecastingShellId;
        this.time0 = time0;
        this.runTime = runTime;
    }

    public String getMasterControllerId() {
        return masterControllerId;
    }

    public String getForecastingShellId() {
        return forecastingShellId;
    }

    public long getTime0() {
        return time0;
    }

    public TaskRunTime getRunTime() {
        return runTime;
    }
}
