// Stand-in for the SIP connection library's non-secured connection factory (plain TCP, as the secured stand-in).
package nl.ixvodex.lib.sipconnect;

public class SllSipNonSecuredClient extends SslSipWrapper {
    public static final SllSipNonSecuredClient INSTANCE = new SllSipNonSecuredClient();

    private SllSipNonSecuredClient() {
    }
}
