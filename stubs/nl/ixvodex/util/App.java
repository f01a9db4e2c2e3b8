// Stand-in for the host library's App: the host program's installation. The stand-in's bin folder is ./bin of the
// working folder.
package nl.ixvodex.util;

import java.io.File;

public final class App {
    private App() {
    }

    public static File getBinDir() {
        return new File(System.getProperty("user.dir"), "bin");
    }
}
