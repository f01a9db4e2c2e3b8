// Stand-in for the host library's consumer of backup server URLs and the connection time-out.
package nl.ixvodex.util.io;

import java.net.URL;

public interface BackupServerUrlConsumer {
    void setBackupServerUrls(URL[] backupServerUrls);

    void setConnectionTimeout(int timeoutMillis);
}
