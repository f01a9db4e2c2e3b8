// Stand-in for the host's kinds of system activity that create data.
package nl.ixvodex.fews.system.data.runs;

public enum SystemActivityType {
    SO, FO, MC
}
