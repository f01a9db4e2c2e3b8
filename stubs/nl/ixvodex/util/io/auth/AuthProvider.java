// Stand-in for the host library's AuthProvider: gives the HTTP request header (name and value) that authorizes a
// server request.
package nl.ixvodex.util.io.auth;

public interface AuthProvider {
    String getAuthorizationKey();

    String getAuthorizationValue();
}
