/*
 * Turns each SAX event into the matching StAX event and writes it through an XMLEventWriter, so a
 * SAX event stream can be written out as XML. Prefix mappings reported before an element are
 * gathered and attached as namespace declarations to the next start element, then cleared. The
 * output and event factories are static and shared, and are made by the first constructor call.
 * Output is flushed in endDocument, so a caller must send the events through to endDocument for
 * the writer to be flushed.
 */
package uk.me.nxg.enormity.util;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/*
 * An XML output handler: writes the SAX events it receives to a Writer
 * or OutputStream as XML.
 *
 * We have to implement all the methods in the ContentHandler interface.
 */
public class XMLOutputHandler implements ContentHandler {

    /**
     * Shared by every instance and set together with eventFactory on first construction.
     */
    private static XMLOutputFactory outputFactory = null;

    private static XMLEventFactory eventFactory = null;
    private final XMLEventWriter eventWriter;

    private Locator saxLocator = null;

    /**
     * Namespaces declared since the last startElement, or null when none are pending.
     */
    List<Namespace> currentNamespaces;

    public XMLOutputHandler(Writer writer)
 	throws SAXException, XMLStreamException
    {
	// Only outputFactory is tested because both factories are assigned in the same block.
	if (outputFactory == null) {
	    try {
		outputFactory = XMLOutputFactory.newFactory();
		eventFactory = XMLEventFactory.newFactory();
	    } catch (FactoryConfigurationError e) {
		throw new SAXException("Can't create output factory: "+e);
	    }
	}
	assert outputFactory != null;
	assert eventFactory != null;
	eventWriter = outputFactory.createXMLEventWriter(writer);
	assert eventWriter != null;
    }

    public XMLOutputHandler(OutputStream stream)
	throws SAXException, XMLStreamException
    {
	// Encodes as UTF-8, which matches the encoding that startDocument declares. Because the writer
	// is buffered, text can stay unwritten until endDocument flushes.
	this(new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8)));
    }

    public void startDocument() throws SAXException {
	try {
	    eventWriter.add(eventFactory.createStartDocument("UTF-8"));
	} catch (XMLStreamException e) {
	    throw new SAXException("Can't create startDocument event: "+e);
	}
    }

    public void endDocument() throws SAXException {
	try {
	    eventWriter.add(eventFactory.createEndDocument());
	    // Flushing pushes buffered events through to the underlying writer.
	    eventWriter.flush();
	} catch (XMLStreamException e) {
	    throw new SAXException("Can't create endDocument event: "+e);
	}
    }

    /**
     * Splits an optional prefix off a qualified name. For example, ns "urn:x" with "a:b" gives
     * local name "b" and prefix "a", while "b" gives no prefix. A null ns becomes "".
     */
    private static QName qNameFromString(String ns, String qName) {
	int idx = qName.indexOf(':');
	String namespace = (ns == null ? "" : ns);
	if (idx < 0)
	    return new QName(namespace, qName);
	else
	    return new QName(namespace, qName.substring(idx+1), qName.substring(0,idx));
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) 
	throws SAXException
    {
	try {
	    QName elementName = qNameFromString(uri, qName);
	    List<Attribute> attributes = new ArrayList<Attribute>();
	    for (int i = 0; i < atts.getLength(); i++) {
		QName attributeName = qNameFromString(atts.getURI(i), atts.getQName(i));
		attributes.add(eventFactory.createAttribute(attributeName, atts.getValue(i)));
	    }
	    eventWriter.add(eventFactory.createStartElement(elementName, 
							    attributes.iterator(), 
							    (currentNamespaces == null ? null : currentNamespaces.iterator())));
	    // Clearing the list keeps the declarations from being repeated on the following element.
	    currentNamespaces = null;
	} catch (XMLStreamException e) {
	    throw new SAXException("Can't create startElement event: "+e);
	}
    }

    public void endElement(String uri, String localName, String qName)
	throws SAXException
    {
	try {
	    // Built from uri and localName with no prefix, unlike startElement, which uses qName.
	    QName elementName = new QName(uri, localName);
	    eventWriter.add(eventFactory.createEndElement(elementName, null));
	} catch (XMLStreamException e) {
	    throw new SAXException("Can't create endElement event: "+e);
	}
    }


    public void startPrefixMapping(String prefix, String uri)
	throws SAXException
    {
	if (currentNamespaces == null) {
	    currentNamespaces = new ArrayList<Namespace>();
	}
	currentNamespaces.add(eventFactory.createNamespace(prefix, uri));
    }

    /**
     * No event is needed here because each declaration was already attached to its start element.
     */
    public void endPrefixMapping(String prefix)
	throws SAXException
    {

    }

    public void characters(char[] ch, int start, int length)
	throws SAXException
    {
	try {
	    eventWriter.add(eventFactory.createCharacters(new String(ch, start, length)));
	} catch (XMLStreamException e) {
	    throw new SAXException("Can't create characters event: "+e);
	}
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
	throws SAXException
    {
	try {
	    eventWriter.add(eventFactory.createIgnorableSpace(new String(ch, start, length)));
	} catch (XMLStreamException e) {
	    throw new SAXException("Can't create ignorableWhitespace event: "+e);
	}
    }

    public void processingInstruction(String target, String data)
	throws SAXException
    {
	try {
	    eventWriter.add(eventFactory.createProcessingInstruction(target, data));
	} catch (XMLStreamException e) {
	    throw new SAXException("Can't create processingInstruction event: "+e);
	}
    }

    public void setDocumentLocator(Locator locator) {
	saxLocator = locator;
    }

    public void skippedEntity(String name) {
	/* skipped entities are ignored */
    }
}
