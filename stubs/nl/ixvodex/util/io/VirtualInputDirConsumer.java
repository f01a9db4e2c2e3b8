// Stand-in for the host library's consumer of the folder the imported file lies in.
package nl.ixvodex.util.io;

public interface VirtualInputDirConsumer {
    void setVirtualInputDir(VirtualInputDir virtualInputDir);
}
