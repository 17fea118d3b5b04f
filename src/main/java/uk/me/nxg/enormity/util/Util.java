package uk.me.nxg.enormity.util;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import uk.me.nxg.enormity.esis.EsisParser;

public class Util {

    static volatile SAXParserFactory parserFactory;

    /**
     * Parse the given input source using the given content
     * handler and error handler.  Note that this call blocks
     * until parsing has finished.  
     * @param inputSource a SAX InputSource
     * @param handler a ContentHandler for the XML parsing process
     * @param errorHandler an ErrorHandler for the XML parsing process
     */
    public static void parseXML(InputSource inputSource, ContentHandler handler, ErrorHandler errorHandler)
	throws SAXException, IOException
    {
	try {
	    // create namespace-aware parser, and share it only once it is so
	    if (parserFactory == null) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		parserFactory = factory;
	    }
	    // Each call gets a new XMLReader, so one call's handlers are never left on the reader used
	    // by another call.
	    XMLReader saxParser = parserFactory.newSAXParser().getXMLReader();
	    // These features stop the parser from reading external general entities, external
	    // parameter entities and an external DTD. A parser that does not recognise the Apache
	    // feature name throws here, and that exception reaches the caller as a SAXException.
	    saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    saxParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    saxParser.setContentHandler(handler);
	    // With a null errorHandler, the parser's default error handling stays in place.
	    if (errorHandler != null) {
		saxParser.setErrorHandler(errorHandler);
	    }
	    saxParser.parse(inputSource);
	} catch (ParserConfigurationException e) {
	    // Configuration failures are wrapped, so callers only have to handle SAXException and
	    // IOException.
	    throw new SAXException("Can't configure parsers",e);
	}
    }

    /**
     * Parse the given input source with the parser's default
     * error handler.
     */
    public static void parseXML(Reader input, ContentHandler handler)
	throws SAXException, IOException
    {
	parseXML(new InputSource(input), handler, null);
    }

    /**
     * Parse the given input source with the parser's default
     * error handler.
     */
    public static void parseXML(InputSource input, ContentHandler handler)
	throws SAXException, IOException
    {
	parseXML(input, handler, null);
    }


    /**
     * Parse the given ESIS input source using the given ESIS handler and error handler.
     * @param input an input Reader.
     * @param handler a ContentHandler for the ESIS parsing process.
     * @param errorHandler an ErrorHandler for the ESIS parsing process.
     */
    public static void parseESIS(Reader input, ContentHandler handler, ErrorHandler errorHandler)
	throws SAXException, IOException
    {
	// A new EsisParser is made on every call. Handlers are attached the same way as in parseXML.
	EsisParser parser = new EsisParser();
	parser.setContentHandler(handler);
	if (errorHandler != null)
	    parser.setErrorHandler(errorHandler);
	parser.parse(new InputSource(input));
    }

    /**
     * Parse the given ESIS input source using the given ESIS handler and the
     * parser's default error handler.
     */
    public static void parseESIS(Reader input, ContentHandler handler)
	throws SAXException, IOException
    {
	parseESIS(input, handler, null);
    }



}
