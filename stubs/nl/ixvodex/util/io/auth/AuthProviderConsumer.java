// Stand-in for the host library's consumer of the configured AuthProvider.
package nl.ixvodex.util.io.auth;

public interface AuthProviderConsumer {
    void setAuthTokenProvider(AuthProvider authProvider);
}
