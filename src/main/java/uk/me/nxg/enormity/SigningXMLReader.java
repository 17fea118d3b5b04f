/*
 * A SAX filter that copies each event it forwards into an EsisHandler writing a temporary ESIS
 * file, and counts element depth as it goes. When the root element closes, it completes and closes
 * that file, then either verifies a signature taken earlier from a signature processing
 * instruction or signs the file with the supplied credentials. The result is inserted downstream
 * as a new signature instruction before the root's end tag and endDocument. The factory methods
 * build instances, and getGPGInformation reads the result after parsing. The temporary stream is
 * opened in the constructor and closed after parse, so each instance serves a single parse.
 */
package uk.me.nxg.enormity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

import uk.me.nxg.enormity.esis.EsisHandler;
import uk.me.nxg.enormity.gpg.GPGInformation;
import uk.me.nxg.enormity.gpg.GPGSigner;
import uk.me.nxg.enormity.gpg.GPGVerifier;
import uk.me.nxg.enormity.util.FileMaker;

/**
 * XML event reader which computes a GPG signature over the document
 * contents as the document is parsed.  It may also validate an
 * existing signature present in a processing instruction, and indeed
 * remove that signature from the output event stream.
 * <p>
 * The signature is added to the event stream as a single processing
 * instruction, just before the end of the root element.  Any
 * signature present in the document is also present as a processing
 * instruction somewhere in the document.  Any such instruction is
 * removed from the event stream passed on to successors.
 */
public class SigningXMLReader extends XMLFilterImpl {

    /**
     * The factory is created lazily by the first getXMLReader call; concurrent first calls may
     * each build one, and every one is configured the same, as namespace-aware.
     */
    private static volatile SAXParserFactory parserFactory = null;
    /**
     * The file maker is shared by all instances and set by the first constructor call.
     */
    private static FileMaker fileMaker = null;

    /** Event handler for writing ESIS events */
    private final EsisHandler esisHandler;

    /** Nesting depth in document tree */
    private int nestingDepth;

    /** File handle for ESIS temporary file */
    private final File esisFileName;
    
    /** Stream onto {@link #esisFileName} */
    private final OutputStream pipeStream;
    
    /** Location of GPG directory; may be null */
    private final File gpgHome;

    /** GPG key identity for signing */
    private final String identity;

    /** GPG key passphrase for signing */
    private final String passphrase;

    /** GPG information */
    private GPGInformation gpgResult = null;

    /** Original document signature */
    private String existingSignature = null;
   
    /**
     * The temporary file is opened as soon as the reader is built, even if parsing never happens.
     * FileNotFoundException is caught before IOException because it is the narrower type, and both
     * become SAXException.
     */
    private SigningXMLReader(XMLReader reader, File gpgHome, String identity, String passphrase) throws SAXException {
        super(reader);
        try {
            this.nestingDepth = 0;
            if (fileMaker == null) {
                fileMaker = FileMaker.getInstance();
            }
            this.esisFileName = fileMaker.tempFileName();
            this.pipeStream = new BufferedOutputStream(new FileOutputStream(this.esisFileName));
            this.esisHandler = new EsisHandler(pipeStream, true);
            this.gpgHome = gpgHome;
            this.identity = identity;
            this.passphrase = passphrase;
        } catch (FileNotFoundException e) {
            throw new SAXException("Couldn't find handler stream file: " + e);
        } catch (IOException e) {
            throw new SAXException("Error creating signing stream: " + e);
        }
    }

    /**
     * This returns null for any other reader. For this class it is also null until the root
     * element has ended and either a signature was found or both credentials were set.
     */
    public static GPGInformation getGPGInformation(XMLReader reader) {
        if (reader instanceof SigningXMLReader) {
            return ((SigningXMLReader) reader).gpgResult;
        } else {
            return null;
        }
    }

    /**
     * With null credentials, this reader verifies a signature if the document has one, and
     * otherwise adds no signature instruction.
     */
    public static XMLReader getXMLReader(File gpgHome) throws SAXException {
        return getXMLReader(gpgHome, null, null);
    }

    public static XMLReader getXMLReader(File gpgHome, String identity, String passphrase) throws SAXException {
        try {
            if (parserFactory == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parserFactory = factory;
            }
            return getXMLReader(gpgHome, identity, passphrase, 
                                parserFactory.newSAXParser().getXMLReader());
        } catch (ParserConfigurationException e) {
            throw new SAXException("Can't configure parsers", e);
        }
    }

    /**
     * Any XMLReader can be the parent, for example an ESIS parser, so signing works for every
     * input format that delivers SAX events.
     */
    public static XMLFilter getXMLReader(File gpgHome, String identity, String passphrase, XMLReader xmlReader) throws SAXException {
        return new SigningXMLReader(xmlReader, gpgHome, identity, passphrase);
    }

    /**
     * Content goes to the ESIS file before being forwarded, so the signed data is exactly what is
     * passed downstream, except for signature instructions.
     */
    public void characters(char ch[],
                           int start, int length) throws SAXException {
        esisHandler.characters(ch, start, length);
        super.characters(ch, start, length);
    }
    
    public void ignorableWhitespace(char ch[],
                                    int start,
                                    int length) throws SAXException {
        esisHandler.ignorableWhitespace(ch, start, length);
        super.ignorableWhitespace(ch, start, length);
    }
    
    /**
     * Signature instructions are neither written to ESIS nor forwarded, so a signature never
     * covers itself. The pattern reads name="value" pairs. For data ` status="good" armor="XYZ"`,
     * the first match is skipped and XYZ is kept; if several signature instructions carry armor,
     * the last one wins.
     */
    public void processingInstruction(String target, String data) throws SAXException {
        if (target.equals("signature")) {
            Pattern oneAtt = Pattern.compile(" *([a-zA-Z]+)=\"([^\"]+)\"");
            Matcher matcher = oneAtt.matcher(data);
            while (matcher.find()) {
                if (matcher.group(1).equals("armor")) {
                    this.existingSignature = matcher.group(2);
                    break;
                }
            }
        }
        else {
            esisHandler.processingInstruction(target, data);
            super.processingInstruction(target, data);
        }
    }

    public void setDocumentLocator(Locator locator) {
        esisHandler.setDocumentLocator(locator);
        super.setDocumentLocator(locator);
    }
    
    public void skippedEntity(String name) throws SAXException {
        esisHandler.skippedEntity(name);
        super.skippedEntity(name);
    }
    
    public void startDocument() throws SAXException {
        esisHandler.startDocument();
        super.startDocument();
    }

    /**
     * Neither the ESIS handler nor downstream receives endDocument from here; both get it from
     * endElement when the root closes, after the signature instruction.
     */
    public void endDocument() throws SAXException {
        assert(this.nestingDepth == 0);
    }
    
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        esisHandler.startElement(uri, localName, qName, atts);
        super.startElement(uri, localName, qName, atts);
        // Depth is raised after forwarding, so the root's start takes it from 0 to 1 and its
        // matching end brings it back to 0.
        ++this.nestingDepth;
    }
    
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // ESIS receives the end tag before the depth check, so the root's end is part of the
        // signed data.
        this.esisHandler.endElement(uri, localName, qName);
        --this.nestingDepth;
        assert (nestingDepth >= 0);     
        // Depth 0 means the root just closed. The ESIS file must be finished and closed here,
        // before GPG reads it.
        if (this.nestingDepth == 0) {
            this.esisHandler.endDocument();
            try {
                this.pipeStream.close();
            } catch (IOException e) {
                throw new SAXException("Unable to close esisFile: " + e);
            }

            // An existing signature takes precedence: it is verified, and any supplied credentials
            // are ignored. The instructions added through super bypass this class's
            // processingInstruction, so they are not stripped.
            if (this.existingSignature != null) {
                GPGVerifier verifier = new GPGVerifier(this.gpgHome);
                this.gpgResult = verifier.verifyDetails(this.esisFileName, existingSignature);
                if (verifier.completedOK()) {
                    super.processingInstruction("signature",
                                                "status=\"" + this.gpgResult.getSignatureStatus() + 
                                                "\" validity=\"" + this.gpgResult.getValidity() + 
                                                "\" armor=\"" + this.existingSignature + "\"");
                } else {
                    super.processingInstruction("signature",
                                                "error=\"FAILED: " + this.gpgResult.getStderr() +
                                                "\" armor=\"" + this.existingSignature + "\"");
                }
            }
            else if (this.identity != null && this.passphrase != null) {
                this.gpgResult = new GPGSigner(this.gpgHome).
                    sign(this.esisFileName, this.identity, this.passphrase);
                String sig = this.gpgResult.getSignature();
                if (sig != null) {
                    super.processingInstruction("signature", "armor=\"" + sig + "\"");
                } else {
                    super.processingInstruction("signature", "FAILED");
                    if (this.gpgResult.getStderr() != null) {
                        System.err.println(this.gpgResult.getStderr());
                    }
                }
            }

            // The new signature instruction therefore reaches downstream inside the root, just
            // before its end tag, and is followed by endDocument.
            super.endElement(uri, localName, qName);
            super.endDocument();
        } else {
            super.endElement(uri, localName, qName);
        }
    }
    
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        esisHandler.startPrefixMapping(prefix, uri);
        super.startPrefixMapping(prefix, uri);
    }
    
    public void endPrefixMapping(String prefix) throws SAXException {
        esisHandler.endPrefixMapping(prefix);
        super.endPrefixMapping(prefix);
    }
    
    public void parse(InputSource source) 
        throws SAXException, IOException {
        // The stream is closed at the root's end; this also closes it when parsing fails before.
        try {
            // XMLFilterImpl.parse installs this filter as the parent's content handler, so every
            // parent event passes through the overrides above; parse errors still propagate after
            // the finally block.
            super.parse(source);
        } finally {
            this.pipeStream.close();
        }
    }
}
