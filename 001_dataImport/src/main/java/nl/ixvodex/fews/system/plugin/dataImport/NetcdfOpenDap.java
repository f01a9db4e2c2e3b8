/*
 * Turns one configured URL into a list of OPeNDAP dataset URLs and opens them one at a time, with
 * optional credentials and retries. A URL ending in ".xml" is read as a THREDDS catalog: its
 * datasets are walked recursively for OPeNDAP access URLs, which are trimmed, stripped of
 * catalog.nc entries and filtered by the optional wildcard pattern. Any other URL is used as a
 * single dataset. Callers step through the list with hasNext and next and pass each URL to
 * openDataSet. That method tries once plus connectionRetryCount extra times and sleeps between
 * attempts. The static getters read the retry settings from properties, and their results are
 * meant for the setters.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import nl.ixvodex.util.NetcdfUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.WildcardPattern;

import org.apache.log4j.Logger;

import thredds.catalog.InvAccess;
import thredds.catalog.InvCatalogFactory;
import thredds.catalog.InvCatalogImpl;
import thredds.catalog.InvDataset;
import thredds.catalog.ServiceType;

import ucar.nc2.dataset.NetcdfDataset;

public class NetcdfOpenDap
{
    private final static Logger log = Logger.getLogger(NetcdfOpenDap.class);

    /**
     * Zero retries means a single attempt per dataset.
     */
    public static final int DEFAULT_CONNECTION_RETRY_COUNT = 0;
    private static final String CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS_KEY = "connection_retry_interval_in_milliseconds";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final long DEFAULT_CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS = 0;
    private static final String CONNECTION_RETRY_COUNT_KEY = "connection_retry_count";
    private final String username;
    private final String password;
    private final URL[] urls;
    /**
     * Both retry settings start at zero: one attempt and no wait. Only the setters change them,
     * and the setters reject negative values.
     */
    private int connectionRetryCount = 0;
    private long connectionRetryIntervalInMilliseconds = 0;
    /**
     * Cursor into urls that only next advances. It is never reset, so the list can be walked once
     * per instance.
     */
    private int nextUrlIndex = 0;


    public NetcdfOpenDap(final URL url, final String username, final String password) throws Exception
    {
       this(url,username,password,null);
    }


    public NetcdfOpenDap(final URL url, final String username, final String password, final WildcardPattern pattern) throws IOException
    {
        this.username = username;
        this.password = password;
        // The catalog is read and the URLs are built in the constructor, so network access and
        // catalog validation errors happen at construction time.
        final String[] dataSetUrlStrings = NetcdfOpenDap.getDataSetUrlStrings(url, pattern);
        urls = NetcdfOpenDap.getDataSetUrls(dataSetUrlStrings);
    }


    /**
     * createUrl drops malformed strings after logging a warning, so the result can be shorter than
     * the input; empty input gives an empty array.
     */
    private static URL[] getDataSetUrls(final String[] dataSetUrlStrings)
    {
        if (dataSetUrlStrings.length < 1 )
            return new URL[0];
        else
        {
            final ArrayList<URL> res = new ArrayList<URL>(dataSetUrlStrings.length);
            for (int i = 0; i < dataSetUrlStrings.length; i++)
            {
                final URL url = NetcdfOpenDap.createUrl(dataSetUrlStrings[i]);
                if (url!=null) res.add(url);
            }
            return res.toArray( new URL[res.size()]);
        }
    }

    @SuppressWarnings({"unchecked"})
    private static String[] getDataSetUrlStrings(final URL url, final WildcardPattern pattern) throws IOException 
    {
        if ( url == null ) throw new IllegalArgumentException("url == null");
        final ArrayList<String> dataSetUrlStrings = new ArrayList<String>();
        final String configuredUrlString = url.toString().trim();
        // The check ignores case, so a configured path ending in "Catalog.XML" is also treated as
        // a catalog.
        if ( configuredUrlString.toLowerCase().endsWith(".xml"))
        {
            if(log.isInfoEnabled())
            {
                log.info("Configured url " + configuredUrlString + " identified as a catalog." + " Reading dataSet urls from catalog " + configuredUrlString);
            }

            final InvCatalogFactory catalogFactory = new InvCatalogFactory("catalogFactory", true);
            final InvCatalogImpl catalog = catalogFactory.readXML(configuredUrlString);
            final StringBuilder stringBuilder = new StringBuilder(0);
            // check writes its validation messages into the builder, and those messages go into
            // the exception text.
            if (!catalog.check(stringBuilder)) throw new IOException("Configured catalog '" + configuredUrlString + "' is not valid: " + stringBuilder);
            dataSetUrlStrings.addAll(getDataSetUrlStrings(catalog.getDatasets()));
            for (int n = 0; n < dataSetUrlStrings.size(); n++)
            {
                //remove potential whitespaces ie \n from urls
                dataSetUrlStrings.set(n, dataSetUrlStrings.get(n).trim());
            }
            // Entries are removed through the iterator so the list can shrink while it is being
            // walked. Entries ending in catalog.nc are always dropped, and the pattern, if given,
            // is applied to the trimmed string.
            for (Iterator<String> iterator = dataSetUrlStrings.iterator(); iterator.hasNext(); )
            {
                final String urlString = iterator.next();
                if (urlString.toLowerCase().endsWith("catalog.nc")) iterator.remove();
                else if ( pattern != null && !pattern.matches(urlString))
                    iterator.remove();
            }
            // An empty result is only logged; construction still succeeds and hasNext returns
            // false at once.
            if (dataSetUrlStrings.isEmpty())
            {
                log.warn("Catalog '" + configuredUrlString + "' contains no valid dataSets to import.");
            }
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("Configured url " + configuredUrlString + " identified as a single dataSet.");
            }
            // A single dataset URL is kept as configured, trimmed, and the pattern is not applied
            // to it.
            dataSetUrlStrings.add(configuredUrlString);
        }

        return dataSetUrlStrings.toArray( new String[dataSetUrlStrings.size()]);
    }


    private static URL createUrl(final String urlString)
    {
        try
        {
            return new URL(urlString);
        }
        catch (MalformedURLException e)
        {
            log.warn("Data set url " + urlString + " is not a valid url. This url will be skipped. Message was: " + e.getMessage(), e);
            return null;
        }
    }

    public void setConnectionRetryCount(final int connectionRetryCount)
    {
        if ( connectionRetryCount < 0 )
            throw new IllegalArgumentException( "connectionRetryCount < 0" );
        this.connectionRetryCount = connectionRetryCount;
    }

    public void setConnectionRetryIntervalInMilliseconds(final long connectionRetryIntervalInMilliseconds)
    {
        if ( connectionRetryIntervalInMilliseconds < 0L )
            throw new IllegalArgumentException( "connectionRetryIntervalInMilliseconds < 0" );
        this.connectionRetryIntervalInMilliseconds = connectionRetryIntervalInMilliseconds;
    }

    public URL next() throws Exception
    {
        // Throws NoSuchElementException once every URL has been returned, matching hasNext
        // returning false.
        if (nextUrlIndex<0 || nextUrlIndex >= urls.length)
            throw new NoSuchElementException();
        final URL res = urls[nextUrlIndex];
        nextUrlIndex++;
        return res;
    }

    public boolean hasNext()
    {
        return nextUrlIndex < urls.length;

    }

    public NetcdfDataset openDataSet(final URL url) throws Exception
    {
        // Open the dataSet
        if ( url == null ) throw new IllegalArgumentException("url is null.");
        final String urlString = url.toString();
        if (log.isDebugEnabled())
        {
            log.debug("Parsing data from dataSet url: " + urlString);
        }
        // Credentials are set globally only when both username and password are non-null. They are
        // reset only on the failure paths below, so they remain set after a successful open.
        if ((username != null) && (password != null)) NetcdfUtils.setGlobalCredentialsProvider(username, password);
        Exception lastException = null;
        // A retry count of 2 gives 3 attempts with at most 2 sleeps between them.
        final int maxNumberOfTries = connectionRetryCount + 1;
        int numberOfTry = 1;
        NetcdfDataset netcdfDataset = null;
        try
        {
            // Stops at the first successful open or after the last allowed attempt.
            while ((netcdfDataset == null) && (numberOfTry <= maxNumberOfTries))
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Opening NetCdf file (try " + numberOfTry + " out of " + maxNumberOfTries + ") from url: " + urlString);
                }
                try
                {
                    // Passes true to open the dataset in enhanced mode, and null for the cancel
                    // task.
                    netcdfDataset = NetcdfDataset.openDataset(urlString, true, null);
                }
                catch (final Exception io)
                {
                    // Each failed attempt is caught here and only the most recent exception is
                    // kept, to be reported if every attempt fails.
                    lastException = io;
                    if(log.isDebugEnabled())
                    {
                        log.debug("Failed to open NetCdf file from url: " + urlString + ". Message was: " + io.getMessage(), io);
                    }
                }
                numberOfTry++;
                // Sleeps only when another attempt follows, so there is no wait after the final
                // failure.
                if (( netcdfDataset == null) && ( numberOfTry <= maxNumberOfTries ) )
                {
                    if(log.isDebugEnabled())
                    {
                        log.debug("Waiting " + connectionRetryIntervalInMilliseconds + " milliseconds before trying again.");
                    }
                    ThreadUtils.sleep(connectionRetryIntervalInMilliseconds);
                }
            }
        }
        catch (final Exception e)
        {
            // Reached for exceptions raised outside the per-attempt catch, such as from the sleep.
            // numberOfTry - 1 is the number of attempts already started.
            NetcdfUtils.resetGlobalCredentialsProvider();
            throw new IOException("Problems while opening NetCdf file after " + (numberOfTry - 1) + " tries from url: " + urlString + ". Message was: " + e.getMessage(), e);
        }
        // Null here means every attempt failed. The last exception becomes the cause when there is
        // one.
        if(netcdfDataset == null )
        {
            NetcdfUtils.resetGlobalCredentialsProvider();
            if (lastException != null)
            {
                throw new IOException("Problems while opening" +
                        "NetCdf file after " + (numberOfTry - 1) + " tries from url: " + urlString + ". Message was: " + lastException.getMessage(), lastException);
            }
            throw  new IOException("Problems while opening NetCdf file after "+ (numberOfTry - 1) + " tries from url: " + urlString+'.');
        }
        else
        {
            if(log.isDebugEnabled())
            {
                log.debug("File opened for NetCdf import from url: " + urlString);
            }
            return netcdfDataset;
        }
    }


    /**
     * Walks the dataset tree recursively. A dataset with children contributes only its children's
     * URLs. A leaf is skipped with a warning when it has no OPeNDAP access or its standard URL
     * name is null.
     */
    private static ArrayList<String> getDataSetUrlStrings(final List<InvDataset> invDataSets)
    {
        final ArrayList<String> dataSetUrlStrings = new ArrayList<String>();
        for ( final InvDataset invDataset : invDataSets)
        {
            if (invDataset.hasNestedDatasets())
            {
                dataSetUrlStrings.addAll(getDataSetUrlStrings(invDataset.getDatasets()));
            }
            else
            {
                final InvAccess invAccess = invDataset.getAccess(ServiceType.OPENDAP);
                if (invAccess == null)
                {
                    final StringBuilder message = new StringBuilder("catalog.xml file ");
                    if (invDataset.getParentCatalog() != null)
                    {
                        message.append('\'').append(invDataset.getParentCatalog().getUriString()).append("' ");
                    }
                    message.append("contains no OpenDap service for dataSet ").append(invDataset.getFullName()).append(
                            ". This dataset will be skipped.");
                    log.warn(message);
                }
                else
                {
                    final String standardUrlName = invAccess.getStandardUrlName();
                    if (standardUrlName==null)
                    {
                        log.warn("Standard url name is null for dataSet '" + invDataset.getFullName() + "'. This dataSet will be skipped.");
                    }
                    else
                    {
                        if ( log.isInfoEnabled() )
                            log.info("Adding dataSet url from catalog to list with dataSets to parse: " + standardUrlName);
                        dataSetUrlStrings.add(standardUrlName);
                    }
                }
            }
        }
        return dataSetUrlStrings;
    }

    /**
     * Returns 0 when properties are null or the value is missing or negative, and caps the result
     * at 20, so 50 becomes 20.
     */
    public static int getConnectionRetryCount(final Properties properties)
    {
        if ( properties == null ) return DEFAULT_CONNECTION_RETRY_COUNT;
        final int connectionRetryCount = properties.getInt(CONNECTION_RETRY_COUNT_KEY, -1);
        if ( connectionRetryCount < 0 ) return DEFAULT_CONNECTION_RETRY_COUNT;
        return Math.min(20, connectionRetryCount);
    }


    /**
     * Read as an int and not capped; a missing or negative value gives the default of 0 ms.
     */
    public static long getConnectionRetryIntervalInMilliseconds(final Properties properties)
    {
        if ( properties == null ) return DEFAULT_CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS;
        final int connectionRetryIntervalInMilliseconds = properties.getInt(CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS_KEY, -1);
        if ( connectionRetryIntervalInMilliseconds < 0 ) return DEFAULT_CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS;
        return ( connectionRetryIntervalInMilliseconds );
    }
}
