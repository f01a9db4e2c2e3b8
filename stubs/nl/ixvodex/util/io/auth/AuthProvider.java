// Stand-in for the host library's AuthProvider: the request header that authorizes a request.
package nl.ixvodex.util.io.auth;

public interface AuthProvider {
    String getAuthorizationKey();

    String getAuthorizationValue();
}
