// Stand-in for the host's descriptor of the system activity (task run) that created a blob.
package nl.ixvodex.fews.system.data.runs;

public class SystemActivityDescriptor {
    private final String id;

    public SystemActivityDescriptor(String id, int partitionCount, SystemActivityType type, boolean temporary) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
