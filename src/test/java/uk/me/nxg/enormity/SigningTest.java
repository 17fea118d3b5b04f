/*
 * Tests signing and verifying against a throwaway ed25519 key made in a temporary GPG home,
 * through SigningXMLReader, Signer and Main run as a child java process, by checking for the
 * signature processing instructions in the XML written out. makeKey must run before any test,
 * because every test uses the static gpgHome, and the gpg-agent that gpg starts for that home is
 * stopped once all tests are done. Each direct gpg call and each child process goes through run,
 * which points GNUPGHOME at the test key ring.
 */
package uk.me.nxg.enormity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import uk.me.nxg.enormity.esis.EsisHandler;
import uk.me.nxg.enormity.util.Util;
import uk.me.nxg.enormity.util.XMLOutputHandler;

/**
 * Signing and verifying, on a throwaway key in a temporary GNUPGHOME.
 */
public class SigningTest {
    private static final String IDENTITY = "test@enormity.example";
    private static final String PASSPHRASE = "open sesame";
    private static final String DOC
        = "<r xmlns:a=\"urn:a\" title=\"hello world\"><a:p>Some text</a:p></r>";

    private static File gpgHome;

    @BeforeClass
    public static void makeKey() throws Exception {
        gpgHome = Files.createTempDirectory("enormity-gpg").toFile();
        // The loopback pinentry mode lets the passphrase be given on the command line, so no
        // prompt is needed in batch mode; the key can only sign and never expires, and every later
        // test fails if this does not exit 0.
        assertEquals(0, run(null, "gpg", "--batch", "--homedir", gpgHome.getPath(),
                            "--pinentry-mode", "loopback", "--passphrase", PASSPHRASE,
                            "--quick-gen-key", "Enormity Test <" + IDENTITY + ">",
                            "ed25519", "sign", "never"));
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        // The exit status is ignored, since nothing depends on the agent stopping cleanly.
        run(null, "gpgconf", "--homedir", gpgHome.getPath(), "--kill", "gpg-agent");
    }

    /** Runs a command with GNUPGHOME set to the test's key ring; returns its exit status */
    private static int run(File output, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        // Setting GNUPGHOME, and not only --homedir, makes the bare gpg --verify calls and the
        // child Main process find the test key ring too.
        pb.environment().put("GNUPGHOME", gpgHome.getPath());
        // A null file discards standard output; otherwise it goes to that file, as main uses it to
        // capture Main's output.
        pb.redirectOutput(output == null ? ProcessBuilder.Redirect.DISCARD
                          : ProcessBuilder.Redirect.to(output));
        return pb.start().waitFor();
    }

    /** Parses |xml| through a SigningXMLReader, as Main joins them, and returns the XML out */
    private static String throughReader(String xml, String identity, String passphrase)
        throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLReader reader = SigningXMLReader.getXMLReader(gpgHome, identity, passphrase);
        reader.setContentHandler(new XMLOutputHandler(out));
        reader.parse(new InputSource(new StringReader(xml)));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void signedDocumentVerifiesUntilChanged() throws Exception {
        String signed = throughReader(DOC, IDENTITY, PASSPHRASE);
        assertTrue(signed, signed.contains("<a:p>Some text</a:p><?signature armor=\"-----BEGIN PGP SIGNATURE-----"));

        // Null identity and passphrase put the reader into verifying, so the signed output is
        // checked rather than signed again.
        String verified = throughReader(signed, null, null);
        assertTrue(verified, verified.contains("<?signature status=\"GOODSIG\" validity=\"ULTIMATE\" armor=\"-----BEGIN"));

        // Changing only an attribute value must break the signature, which shows that attribute
        // values are covered by what is signed.
        String changed = throughReader(signed.replace("hello world", "hello there"), null, null);
        assertTrue(changed, changed.contains("<?signature error=\"FAILED: gpg: "));
        assertTrue(changed, changed.contains("BAD signature"));
    }

    @Test
    public void unknownIdentityGivesFailedInstruction() throws Exception {
        // A key that is not in the ring does not throw; the output carries a FAILED instruction
        // after the last element instead.
        String signed = throughReader(DOC, "nobody@enormity.example", PASSPHRASE);
        assertTrue(signed, signed.contains("</a:p><?signature FAILED?></r>"));
    }

    @Test
    public void signerSignsNormalisedEsis() throws Exception {
        String signature = new Signer(gpgHome, IDENTITY, PASSPHRASE)
            .getSignature(new InputSource(new StringReader(DOC)));
        // The normalised ESIS of the same document is written out so that gpg can check the
        // detached signature against it, which shows that this byte stream is what Signer signs.
        File esis = File.createTempFile("enormity-test", ".esis");
        File asc = File.createTempFile("enormity-test", ".asc");
        Util.parseXML(new StringReader(DOC), new EsisHandler(new FileOutputStream(esis), true));
        // ASCII is enough here, because an armoured signature is plain ASCII text.
        Files.write(asc.toPath(), signature.getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, run(null, "gpg", "--batch", "--verify", asc.getPath(), esis.getPath()));
    }

    /** Runs Main in a child java process; returns its exit status */
    private static int main(File output, String... args) throws Exception {
        // The child uses the running JVM's java binary and class path, so it runs the same Main
        // that is under test.
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        return run(output, command.toArray(new String[0]));
    }

    @Test
    public void mainSignsDetachedAndVerifies() throws Exception {
        File dir = Files.createTempDirectory("enormity-main").toFile();
        File doc = new File(dir, "doc.xml");
        File signed = new File(dir, "signed.xml");
        File asc = new File(dir, "doc.asc");
        File esis = new File(dir, "doc.esis");
        File verified = new File(dir, "verified.xml");
        Files.write(doc.toPath(), DOC.getBytes(StandardCharsets.UTF_8));

        // The signed XML and a detached signature in doc.asc are made in one run, and the -n run
        // then gives the ESIS that doc.asc must verify against.
        assertEquals(0, main(signed, "-s", IDENTITY + ":" + PASSPHRASE, "-d", asc.getPath(), doc.getPath()));
        assertEquals(0, main(esis, "-n", doc.getPath()));
        assertEquals(0, run(null, "gpg", "--batch", "--verify", asc.getPath(), esis.getPath()));
        assertEquals(0, main(verified, "-v", "-o", "xml", signed.getPath()));
        assertTrue(new String(Files.readAllBytes(verified.toPath()), StandardCharsets.UTF_8)
                   .contains("status=\"GOODSIG\""));

        // Help exits 0, while an unknown option, an unknown output format, no arguments, -s
        // without a colon and a missing input each exit 1.
        assertEquals(0, main(null, "-h"));
        assertEquals(1, main(null, "-x", doc.getPath()));
        assertEquals(1, main(null, "-o", "html", doc.getPath()));
        assertEquals(1, main(null));
        assertEquals(1, main(null, "-s", "nocolon", doc.getPath()));
        assertEquals(1, main(null, new File(dir, "missing.xml").getPath()));
    }
}
