// Stand-in for the host's descriptor of a module instance (a configured run of a module, e.g. of a workflow plug-in).
package nl.ixvodex.fews.system.data.config.region;

public class ModuleInstanceDescriptor {
    private final String name;

    public ModuleInstanceDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
