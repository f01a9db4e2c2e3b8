// Stand-in for the host library's BasicAuthProvider: HTTP Basic authorization from a user name and password.
package nl.ixvodex.util.io.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicAuthProvider implements AuthProvider {
    private final String value;

    public BasicAuthProvider(String user, String password) {
        value = "Basic " + Base64.getEncoder().encodeToString((user + ':' + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getAuthorizationKey() {
        return "Authorization";
    }

    @Override
    public String getAuthorizationValue() {
        return value;
    }
}
