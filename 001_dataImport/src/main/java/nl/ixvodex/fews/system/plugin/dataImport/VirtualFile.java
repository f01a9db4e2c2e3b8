/*
 * Wraps one import source, which can be a URL, a VFS file object or an already open JDBC
 * connection. It gives parsers byte-stream, line, XML, local-file or database access to that
 * source. Non-local files are copied into a private temp directory when a local file is first
 * needed, and mdb or fdb files are opened as databases through that copy. The object keeps every
 * stream, connection, data source and temp file it creates and releases them in close(). A new
 * stream request closes the previous stream.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.fews.system.data.jdbc.firebird.FirebirdExtendedDataSource;
import nl.ixvodex.fews.system.data.jdbc.msaccess.MsAccessExtendedDataSource;
import nl.ixvodex.libx.vfs.VFSUtils;
import nl.ixvodex.util.AutoCharsetStreamReader;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.UnsyncBufferedInputStream;
import nl.ixvodex.util.sql.ExtendedDataSource;
import nl.ixvodex.util.sql.UncloseableConnection;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.provider.local.LocalFile;
import org.apache.log4j.Logger;

public class VirtualFile implements Closeable {

	private static final Logger log = Logger.getLogger(VirtualFile.class);

	/**
	 * Used as the display name in logs and readers; for local files it is the canonical path.
	 */
	private final String virtualFileName;
	private final FileObject fileObject;
	private Connection connection;
	private ExtendedDataSource dataSource;
	private URL serverUrl;

	private URL[] backupServerUrls = new URL[0];
	/**
	 * Default of 2000 ms; this class only stores it.
	 */
	private int connectionTimeOutMillis = 2000;

	private File tempDir = null;
	private File tempFile = null;
	private BufferedInputStream inputStream = null;
	private LineReader reader = null;

	public VirtualFile(final URL serverUrl) {
		virtualFileName = serverUrl.toString();
		fileObject = null;
		connection = null;
		dataSource = null;
		this.serverUrl = serverUrl;
	}

	public VirtualFile(final FileObject fileObject) throws IOException {
		// For local files the "file:" prefix is stripped and the path canonicalised, so
		// getLocalFile can rebuild the File from this name.
		if (fileObject instanceof LocalFile)
			virtualFileName = new File(fileObject.getName().getURI().substring("file:".length())).getCanonicalPath();
		else
			virtualFileName = fileObject.getName().getURI();
		this.fileObject = fileObject;
		connection = null;
		dataSource = null;
		serverUrl = null;
	}

	/**
	 * A connection supplied here is handed out wrapped by getConnection, and close() closes it.
	 */
	public VirtualFile(final Connection connection, final String name) {
		virtualFileName = name;
		fileObject = null;
		this.connection = connection;
		dataSource = null;
		serverUrl = null;
	}

	public String getVirtualFileName() {
		return virtualFileName;
	}

	public int getConnectionTimeOutMillis() {
		return connectionTimeOutMillis;
	}

	public URL[] getBackupServerUrls() {
		return backupServerUrls;
	}

	public void setBackupServerUrls(URL[] backupServerUrls) {
		this.backupServerUrls = backupServerUrls;
	}

	public void setConnectionTimeOutMillis(int connectionTimeOutMillis) {
		this.connectionTimeOutMillis = connectionTimeOutMillis;
	}

	/**
	 * Local files are returned without copying. Other files are copied once under their base name,
	 * and the cached copy is returned on later calls.
	 */
	public File getLocalFile() throws IOException {
		if (fileObject instanceof LocalFile)
			return new File(virtualFileName);
		if (tempFile != null)
			return tempFile;

		tempFile = new File(getTempDir(), fileObject.getName().getBaseName());
		try (BufferedInputStream in = getInputStream(); OutputStream out = FileUtils.newOutputStream(tempFile)) {
			IOUtils.copy(in, out, new byte[1024]);
		}
		return tempFile;
	}

	public FileObject getFileObject() {
		return fileObject;
	}

	private File getTempDir() throws IOException {
		if (tempDir != null)
			return tempDir;

		// createTempFile reserves a unique name. Deleting that file and creating a directory in
		// its place yields a unique empty directory, and either step failing raises IOException.
		tempDir = File.createTempFile("FewsImportTemp", null);
		boolean successful = tempDir.delete();
		if (!successful)
			throw new IOException("Can not create temp dir");

		successful = tempDir.mkdir();
		if (!successful)
			throw new IOException("Can not create temp dir");
		return tempDir;
	}

	public LineReader getLineReader(final Charset defaultCharset) throws IOException {
		// Stored so getLineNumber can report progress. Opening it calls getInputStream, which
		// closes any earlier stream.
		reader = new LineReader(new AutoCharsetStreamReader(getInputStream(), defaultCharset), virtualFileName);
		return reader;
	}

	public XMLStreamReader getXmlStreamReader() throws IOException, XMLStreamException {
        return XmlUtils.createStreamReader(getInputStream(), virtualFileName);
	}

	/**
	 * Stays -1 until a line reader has been requested.
	 */
	public int getLineNumber() {
		if (reader == null)
			return -1;
		return reader.getLineNumber();
	}

	public BufferedInputStream getInputStream() throws IOException {
		// Only one stream is open at a time, so an earlier stream is closed here even if a line or
		// XML reader still uses it.
		if (inputStream != null)
			inputStream.close();

		// The sizes feed the monitoring wrapper; when the compressed size is -1, the content size
		// is not queried and is also -1.
		final long compressedSize = VFSUtils.getCompressedSize(fileObject);
		final long size = compressedSize == -1L ? -1L : fileObject.getContent().getSize();
		inputStream = new UnsyncBufferedInputStream(FileUtils.createInputStreamMonitor(fileObject, System.nanoTime(), fileObject.getContent().getInputStream(), compressedSize, size));
		return inputStream;
	}

	/**
	 * Decides by extension alone, ignoring case, so "MDB" and "fdb" both count.
	 */
	public boolean isConnectionSupported() {
		if (connection != null)
			return true;

		if (fileObject == null)
			return false;

		final String ext = fileObject.getName().getExtension();

		if ("mdb".equalsIgnoreCase(ext))
			return true;

		if ("fdb".equalsIgnoreCase(ext))
			return true;

		return false;
	}

	/**
	 * The connection is opened on the local copy. This object keeps the connection and data source
	 * and releases them in close(); callers get a wrapper that leaves the connection open.
	 */
	public Connection getConnection() throws IOException {
		// The stored connection, whether supplied or opened earlier, is reused. Otherwise the
		// local copy is opened with the Access or Firebird data source chosen by its extension.
		if (connection != null)
			return new UncloseableConnection(connection);

		final File file = getLocalFile();
		final String ext = FileUtils.getFileExt(file);
		try {
			if ("mdb".equalsIgnoreCase(ext)) {
				dataSource = new MsAccessExtendedDataSource.Builder().setMdb(file).create();
				connection = dataSource.getConnection();
			} else if ("fdb".equalsIgnoreCase(ext)) {
				dataSource = new FirebirdExtendedDataSource.Builder().setFdb(file).create();
				connection = dataSource.getConnection();
			} else
				throw new IOException("Only mdb and fdb database file are supported " + fileObject);

			return new UncloseableConnection(connection);
		} catch (Exception e) {
			throw new IOException("Can not make the connection to database:" + file, e);
		}
	}

	public URL getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(URL serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Override
	public void close() {
		// Each resource is released in its own try block and its field reset to null, so one
		// failure does not stop the later cleanup. The temp file is deleted before the temp
		// directory, so the directory is empty by then.
		if (inputStream != null)
			try {
				inputStream.close();
			} catch (IOException e) {
				log.error("Can not close input stream " + virtualFileName, e);
			}
		inputStream = null;

		if (connection != null)
			try {
				connection.close();
			} catch (SQLException e) {
				log.error("Can not close connection " + virtualFileName, e);
			}
		connection = null;

		if (dataSource != null)
			try {
				dataSource.close();
			} catch (SQLException e) {
				log.error("Can not close data source " + virtualFileName, e);
			}
		dataSource = null;

		boolean deleteTempFileFailed = false;
		if (tempFile != null) {
			try {
				FileUtils.deleteIfExists(tempFile);
			} catch (IOException e) {
				log.error("Can not delete temp file " + tempFile + " for \n" + virtualFileName, e);
				// When deletion fails, removal is retried at JVM exit.
				tempFile.deleteOnExit();
			}
		}
		tempFile = null;
		if (tempDir != null) {
			try {
				FileUtils.deleteIfExists(tempDir);
			} catch (IOException e) {
				log.error("Can not delete temp dir " + tempDir + " for \n" + virtualFileName);
				tempDir.deleteOnExit();
			}
		}
		tempDir = null;
	}

	@Override
	public String toString() {
		return virtualFileName;
	}

}
