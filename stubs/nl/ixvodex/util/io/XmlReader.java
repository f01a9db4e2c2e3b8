// Stand-in for the host library's XmlReader: parses an XML file or stream with a namespace-aware SAX parser into the
// content handler set.
package nl.ixvodex.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlReader {
    private File file = null;
    private InputStream inputStream = null;
    private XMLReader xmlReader = null;
    private ContentHandler contentHandler = null;

    public void setFile(File file) throws IOException, SAXException, ParserConfigurationException {
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        this.file = file;
        this.inputStream = null;
        xmlReader = createXmlReader();
    }

    public void setInputStream(InputStream inputStream) throws SAXException, ParserConfigurationException {
        this.inputStream = inputStream;
        this.file = null;
        xmlReader = createXmlReader();
    }

    private static XMLReader createXmlReader() throws SAXException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newSAXParser().getXMLReader();
    }

    public File getFile() {
        return file;
    }

    public void setContentHandler(ContentHandler contentHandler) {
        this.contentHandler = contentHandler;
    }

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    public void parse() throws IOException, SAXException {
        if (xmlReader == null) throw new IOException("No file or stream set");
        xmlReader.setContentHandler(contentHandler);
        InputSource source = file != null ? new InputSource(file.toURI().toString()) : new InputSource(inputStream);
        xmlReader.parse(source);
    }
}
