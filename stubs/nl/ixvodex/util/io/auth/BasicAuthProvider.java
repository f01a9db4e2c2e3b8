// Stand-in for the host library's BasicAuthProvider: HTTP basic authentication of a user and password.
package nl.ixvodex.util.io.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicAuthProvider implements AuthProvider {
    private final String user;
    private final String password;

    public BasicAuthProvider(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public String getAuthorizationKey() {
        return "Authorization";
    }

    @Override
    public String getAuthorizationValue() {
        return "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
    }
}
