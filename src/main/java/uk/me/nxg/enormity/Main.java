/*
 * Converts a document between XML and ESIS, and can optionally sign or verify it with GPG.
 * Command-line options from Getopt choose the input format, output format, normalisation, signing
 * credentials, verification and a detached-signature file. It builds a ContentHandler that writes
 * the chosen output format to System.out. It then picks an XMLReader, wrapped in SigningXMLReader
 * whenever signing or verification is asked for, and parses the single input file through it.
 * After parsing, the reader's GPG result can be written out as a detached signature, and the exit
 * status is 0 only if no XMLStreamException, SAXException or IOException was caught.
 */
package uk.me.nxg.enormity;

import gnu.getopt.Getopt;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import uk.me.nxg.enormity.esis.EsisHandler;
import uk.me.nxg.enormity.esis.EsisParser;
import uk.me.nxg.enormity.gpg.GPGInformation;
import uk.me.nxg.enormity.util.XMLOutputHandler;

public class Main {
    /**
     * Command-line format names, compared exactly and case-sensitively, so "-iesis" selects ESIS
     * while "-iXML" matches nothing and ends the program through the usage message.
     */
    enum Format {
        XML("xml"), ESIS("esis");

        private final String name;
        Format(String name) { this.name = name;}
        boolean matches(String s) { return name.equals(s);}
    }

    public static void main(String[] args) {     
        File inputFile = null;
        Format inputFormat = Format.XML;
        Format outputFormat = Format.ESIS;
        boolean normalizeOutput = false;
        String signingIdentity = null;
        String signingPassphrase = null;
        boolean validateSignatures = false;
        File detachedSignature = null;

        // Options i, o, s and d take an argument, while n, h and v are flags; getopt returns -1
        // once the options run out, which ends the loop.
        Getopt options = new Getopt("Enormity", args, "i:o:ns:hvd:");
        int option;
        while ((option = options.getopt()) > 0) {
            switch(option) {
            case 'd':
                detachedSignature = new File(options.getOptarg());
                break;
            case 'h':
                // Usage exits with status 0 here, so any options after -h are never looked at.
                Usage(false);
                break;
            case 'i': 
                {
                    String optarg = options.getOptarg();
                    // An option declared with a colon but given no argument reaches the default
                    // branch instead of this one, so optarg is present here.
                    assert (optarg != null);
                    Format foundFormat = null;
                    for (Format f : Format.values()) {
                        if (f.matches(optarg)) {
                            foundFormat = f;
                            break;
                        }
                    }
                    // Usage never returns, because it calls System.exit, so an unknown format name
                    // ends the program with status 1.
                    if (foundFormat == null) {
                        Usage(true);
                    } else {
                        inputFormat = foundFormat;
                    }
                }
                break;
            case 'n':
                normalizeOutput = true;
                break;
            case 'o':
                {
                    String optarg = options.getOptarg();
                    assert (optarg != null);
                    Format foundFormat = null;
                    for (Format f : Format.values()) {
                        if (f.matches(optarg)) {
                            foundFormat = f;
                            break;
                        }
                    }
                    if (foundFormat == null) {
                        Usage(true);
                    } else {
                        outputFormat = foundFormat;
                    }
                }
                break;
            case 's':
                {
                    String keyspec = options.getOptarg();
                    // Signing switches the output to XML, but option order matters: "-s key:pw
                    // -oesis" still ends with ESIS output, while "-oesis -s key:pw" ends with XML.
                    outputFormat = Format.XML;
                    int colon = keyspec.indexOf(':');
                    // Splitting happens at the first colon, and a colon index below 1 rejects both
                    // a missing colon (-1) and an empty identity (0). For example, "key:pw" gives
                    // colon 3, identity "key" and passphrase "pw", and "key:a:b" gives the
                    // passphrase "a:b".
                    if (colon < 1) {
                        Usage(true);
                    }
                    signingIdentity = keyspec.substring(0, colon);
                    signingPassphrase = keyspec.substring(colon + 1);
                }
                break;
            case 'v': 
                validateSignatures = true;
                break;
            default:
                Usage(true);
            }
        }
          
        // Exactly one non-option argument is accepted as the input file; a second one fails
        // through Usage.
        for(int i = options.getOptind(); i < args.length; i++) {
            if (inputFile == null) {
                inputFile = new File(args[i]);
            } else {
                Usage(true);
            }
        }
        
        if (inputFile == null) {
            Usage(true);
        }
        
        // Status becomes 0 only after parsing and any detached-signature handling finish, so every
        // caught exception leaves it at 1.
        int status = 1; // waiting to be convinced
        try {
            ContentHandler handler = null;
            // A missing input file raises FileNotFoundException here, which the IOException branch
            // below reports.
            Reader input = new FileReader(inputFile);
            switch(outputFormat) {
            case XML:
                handler = new XMLOutputHandler(System.out);
                break;
            case ESIS:
                handler = new EsisHandler(System.out, normalizeOutput);
                break;
            default: 
                throw new AssertionError("Unexpected outputFormat: " + outputFormat);
            }
            assert (handler != null);

            XMLReader reader;
            // The plain parsers are used only when there is neither a signing identity nor -v.
            // With -v alone, the wrapping reader gets null credentials, so it can verify an
            // existing signature but never creates one.
            if ((signingIdentity == null) && (! validateSignatures)) {
                switch (inputFormat) {
                case XML:
                    try {
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        reader = factory.newSAXParser().getXMLReader();
                    } catch (ParserConfigurationException e) {
                        throw new SAXException("Can't configure parsers", e);
                    }
                    break;
                case ESIS:
                    reader = new EsisParser();
                    break;
                default:
                    throw new AssertionError("Unexpected inputFormat: " + inputFormat);
                }
            } else { // signing
                switch (inputFormat) {
                case XML:
                    // A null gpgHome is passed on in both branches, so GPG's directory is left for
                    // the GPG classes to settle.
                    reader = SigningXMLReader.getXMLReader(null, signingIdentity, signingPassphrase);
                    break;
                case ESIS:
                    // For ESIS input, the ESIS parser becomes the parent of the signing filter, so
                    // both input formats produce the same signed ESIS stream.
                    reader = SigningXMLReader.getXMLReader(null, signingIdentity, signingPassphrase, new EsisParser());
                    break;
                default:
                    throw new AssertionError("Unexpected inputFormat: " + inputFormat);
                }
            }

            reader.setContentHandler(handler);
            reader.parse(new InputSource(input));

            // SigningXMLReader.getGPGInformation returns null for the plain readers, so -d without
            // -s or -v always ends in the failure message below.
            if (detachedSignature != null) {
                GPGInformation info = SigningXMLReader.getGPGInformation(reader);
                String sig = null;
                // no information when the reader neither signed nor verified
                if (info != null) {
                    System.err.println("Detached: info=" + info +
                                       " action=" + info.getAction() +
                                       " sig=" + info.getSignature());
                    sig = info.getSignature();
                }
                if (sig != null) {
                    try {
                        FileWriter fw = new FileWriter(detachedSignature);
                        fw.write(sig);
                        fw.close();
                    } catch (IOException e) {
                        System.err.println("Can't write signature to file: " + e);
                    }
                } else {
                    System.err.println("Ooops: can't get detached signature!");
                }
            }
            // This is reached even when the detached signature could not be obtained or written,
            // because those cases only print to stderr.
            status = 0; // yay!
        } catch (XMLStreamException e) {
            System.err.println("Error serialising XML: " + e);
        } catch (SAXException e) {
            System.err.println("Exception parsing input: " + e);
        } catch (IOException e) {
            System.err.println("IO exception!: " + e);
        }
        System.exit(status);
    }
        
    /**
     * The usage text is printed to stderr and the JVM always exits: status 1 when exitWithFailure
     * is true, otherwise 0. Callers depend on this method never returning.
     */
    private static void Usage(boolean exitWithFailure) {
        String[] lines = {
            "Usage: Enormity [-iformat] [-oformat] [-nv] [-dfile] [-sident:passphrase] file",
            "",
            "Options:",
            "  -i and -o   Provide the input and output formats",
            "              Formats: xml (default input), esis (default output)",
            "  -sident:passphrase",
            "              Give the identity to use for the signature,",
            "              and its passphrase (this is indeed insecure;",
            "              this is mostly a demo at present).",
            "  -n          Normalise output (when writing ESIS output)",
            "  -v          Verify an existing signature (-s implies -v)",
            "  -d          Write the detached signature to the given file",
            "",
            "The GPG command is either 'gpg' or else the value of",
            "the 'gpg.binary' system property.  The program respects the value",
            "of the GNUPGHOME environment variable, for locating the keychain."
        };
        for (String l: lines) {
            System.err.println(l);
        }
        System.exit(exitWithFailure ? 1 : 0);
    }       
}
