/*
 * Tests conversion between XML and ESIS text through EsisHandler, XMLOutputHandler and Util's
 * parsers. DOC covers a default and a prefixed namespace, an empty attribute, a tab and a newline
 * in text, a nested namespace declaration, an empty element and a PI. The expected ESIS lines end
 * in CRLF, including the last one. The tests check the full and normalised forms, their round
 * trips and identity, and that malformed ESIS is refused.
 */
package uk.me.nxg.enormity.esis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.SAXException;

import uk.me.nxg.enormity.util.Util;
import uk.me.nxg.enormity.util.XMLOutputHandler;

/**
 * XML to ESIS and back, through the handlers and parsers as Main joins them.
 */
public class EsisTest {

  private static final String DOC =
      "<?xml version=\"1.0\"?>\n"
      + "<r xmlns=\"urn:d\" xmlns:a=\"urn:a\" z=\"2\" title=\"hello world\" e=\"\" a:k=\"v\">\n"
      + "  <a:p>x\ty\nz</a:p>\n"
      + "  <b:s xmlns:b=\"urn:b\"><a:t/><?pi some data?></b:s>\n"
      + "</r>";

  private static String toEsis(String xml, boolean normalize) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Util.parseXML(new StringReader(xml), new EsisHandler(out, normalize));
    return out.toString(StandardCharsets.UTF_8);
  }

  private static String esisToXml(String esis) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Util.parseESIS(new StringReader(esis), new XMLOutputHandler(out));
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  public void xmlToEsis() throws Exception {
    // The source gives z first, yet the unprefixed attributes come out as e, title, z, with a:k
    // last as a B line carrying its namespace URI; the tab becomes \011, the newline \n, and the
    // empty value leaves a trailing space after CDATA.
    assertEquals(String.join("\r\n",
        "M- urn:d", "Ma urn:a",
        "Ae CDATA ", "Atitle CDATA hello world", "Az CDATA 2", "Burn:a k CDATA v",
        "[urn:d r", "-\\n  ",
        "[urn:a p", "-x\\011y\\nz", "]urn:a p", "-\\n  ",
        "Mb urn:b", "[urn:b s", "[urn:a t", "]urn:a t", "?pi some data", "]urn:b s", "mb", "-\\n",
        "]urn:d r", "m-", "ma", ""),
        toEsis(DOC, false));
  }

  @Test
  public void normalisedEsis() throws Exception {
    // Normalising drops the namespace M and m lines and the whitespace-only text between elements,
    // but keeps text that has other characters in it.
    assertEquals(String.join("\r\n",
        "Ae CDATA ", "Atitle CDATA hello world", "Az CDATA 2", "Burn:a k CDATA v",
        "[urn:d r", "[urn:a p", "-x\\011y\\nz", "]urn:a p",
        "[urn:b s", "[urn:a t", "]urn:a t", "?pi some data", "]urn:b s", "]urn:d r", ""),
        toEsis(DOC, true));
  }

  @Test
  public void esisBackToXml() throws Exception {
    // Both forms come back as XML with the same names, namespaces, values, text and PIs
    String normalised = toEsis(DOC, true);
    // Unnormalised ESIS turned back into XML and normalised again must equal the direct normalised
    // form.
    assertEquals(normalised, toEsis(esisToXml(toEsis(DOC, false)), true));
    assertEquals(normalised, toEsis(esisToXml(normalised), true));
  }

  @Test
  public void esisToEsis() throws Exception {
    String normalised = toEsis(DOC, true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Normalised ESIS read and written out normalised must come back byte for byte unchanged.
    Util.parseESIS(new StringReader(normalised), new EsisHandler(out, true));
    assertEquals(normalised, out.toString(StandardCharsets.UTF_8));

    out.reset();
    // Escapes in attribute values and PI data are read and written back as in text
    String escaped = String.join("\r\n", "Aa CDATA x\\ny\\\\z", "(r", "?pi one\\ntwo", ")r", "");
    Util.parseESIS(new StringReader(escaped), new EsisHandler(out, true));
    assertEquals(escaped, out.toString(StandardCharsets.UTF_8));

    out.reset();
    // Empty input gives empty output rather than an error.
    Util.parseESIS(new StringReader(""), new EsisHandler(out, false));
    assertEquals("", out.toString(StandardCharsets.UTF_8));
  }

  @Test
  public void malformedEsisIsRefused() throws Exception {
    // Each pair holds bad ESIS and a part of the message it must fail with; a line starting with
    // the unknown letter Q is reported by its line number, 2.
    String[][] cases = {
        { "(r\nQx\n)r\n", "line 2" },
        { "(r\n-a\\q12\n)r\n", "malformed octal escape" },
        { "(r\n-a\\u12\n)r\n", "too few characters after \\u" },
        { "(r\n-a\\\n)r\n", "backslash at end of line" },
    };
    for (String[] c : cases) {
      try {
        esisToXml(c[0]);
        fail("accepted " + c[0]);
      }
      catch (SAXException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
      }
    }
  }
}
