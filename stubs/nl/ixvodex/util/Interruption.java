// Stand-in for the host library's Interruption: the unchecked exception thrown when the thread running an
// import is interrupted.
package nl.ixvodex.util;

public class Interruption extends RuntimeException {
    public Interruption() {
        super("Interrupted");
    }
}
