// Stand-in for the host library's consumer interface through which the import hands a server parser an
// AuthProvider.
package nl.ixvodex.util.io.auth;

public interface AuthProviderConsumer {
    void setAuthTokenProvider(AuthProvider authProvider);
}
