/*
 * Produces a GPG signature for an XML document by parsing it into normalised ESIS in a new
 * temporary file and signing that file with GPGSigner. The constructor fixes the GPG directory and
 * credentials, and each getSignature call repeats the whole parse-and-sign sequence on fresh
 * temporary output.
 */
package uk.me.nxg.enormity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.me.nxg.enormity.esis.EsisHandler;
import uk.me.nxg.enormity.esis.StreamEsisWriter;
import uk.me.nxg.enormity.gpg.GPGInformation;
import uk.me.nxg.enormity.gpg.GPGSigner;
import uk.me.nxg.enormity.util.FileMaker;
import uk.me.nxg.enormity.util.Util;

public class Signer {
    private final String identity;
    private final String passphrase;
    private final File gpgHome;
    private final FileMaker fileMaker;

    public Signer(File gpgHome, String identity, String passphrase) {
        // Both credentials are required up front, so getSignature never reaches GPG with a missing
        // identity or passphrase.
        if ((identity != null) && (passphrase != null)) {
            this.gpgHome = gpgHome;
            this.identity = identity;
            this.passphrase = passphrase;
            this.fileMaker = FileMaker.getInstance();
        } else {
            throw new IllegalArgumentException("Signer: neither identity nor passphrase may be null");
        }
    }      

    public String getSignature(InputSource source) throws IOException, SAXException {
        File esisOutput = fileMaker.tempFileName();
        FileOutputStream esisStream = new FileOutputStream(esisOutput);
        // Closed here too, for a document that fails to parse before its end closes it.
        try {
            // The true flag matches the one SigningXMLReader passes to its own EsisHandler, so
            // both classes sign ESIS built the same way.
            Util.parseXML(source, new EsisHandler(new StreamEsisWriter(esisStream),
                                                  true));
        } finally {
            esisStream.close();
        }
        // The ESIS stream is closed before this point, so GPG reads the complete file.
        GPGInformation status = new GPGSigner(gpgHome).
            sign(esisOutput, identity, passphrase);
        return status.getSignature();            
    }
}
