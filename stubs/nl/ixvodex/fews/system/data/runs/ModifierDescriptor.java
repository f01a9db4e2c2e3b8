// Stand-in for the host's descriptor of a modifier; NONE for data without one.
package nl.ixvodex.fews.system.data.runs;

public final class ModifierDescriptor {
    public static final ModifierDescriptor NONE = new ModifierDescriptor();

    private ModifierDescriptor() {
    }
}
