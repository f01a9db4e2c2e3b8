/*
 * Fetches JSON from a URL with an HTTP GET carrying a Basic authorization header and passes the
 * response stream to BMAImportJsonParser with header caching on. The same timeout value, 10000 ms
 * unless setConnectionTimeout changes it first, is used as both the connect and the read timeout.
 * Unknown hosts and malformed JSON become IOExceptions that name the URL, while any other
 * IOException is only logged, so parse then returns normally.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Base64;

import nl.ixvodex.util.ConnectionInformation;
import nl.ixvodex.util.ServerParserUtil;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BMALatestImportServerParser implements ServerParser<TimeSeriesContentHandler>, BackupServerUrlConsumer {

    private static final Logger log = LogManager.getLogger();
    private int timeout = 10000;

    @Override
    public void parse(URL url, String userName, String password, final TimeSeriesContentHandler contentHandler) throws Exception {
        ConnectionInformation connectionInformation = getConnectionInformation(userName, password, url);
        try (InputStream inputStream = ServerParserUtil.getInputStream(ServerParserUtil.RequestMethod.GET, getConnectionInformation(userName, password, url))) {
            handleResponse(inputStream, contentHandler);
        } catch (UnknownHostException e) {
            throw new IOException(String.format("Unable to connect to host at URL %s: %s", url, e.getMessage()));
        } catch (JsonParseException e) {
            throw new IOException(String.format("Invalid json found at URL %s: %s", url, e.getMessage()));
        } catch (IOException e) {
            log.warn("Failed to import data for URL {}, message {}", url, e.getMessage());
        }
    }

    /**
     * Builds "user:password", encodes its bytes with the platform default charset and then as
     * Base64: user "u" and password "p" give "u:p" and the header "Basic dTpw".
     */
    private ConnectionInformation getConnectionInformation(String userName, String password, URL url) {
        byte[] userNameAndPassword = (userName + ":" + password).getBytes();
        return ConnectionInformation.builder().url(url).connectionTimeOut(timeout).readTimeOut(timeout)
                .requestHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(userNameAndPassword)).build();
    }

    /**
     * A new JSON parser is made on each call, so its header cache lasts only for this one
     * response.
     */
    private static void handleResponse(InputStream inputStream, TimeSeriesContentHandler contentHandler) throws IOException {
        new BMAImportJsonParser(true).parse(new JsonFactory(), inputStream, contentHandler);
    }

    public void setBackupServerUrls(URL[] urls) {

    }

    public void setConnectionTimeout(int timeoutInMs) {
        this.timeout = timeoutInMs;
    }
}
