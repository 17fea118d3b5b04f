/*
 * Turns SAX events into ESIS lines and sends them to an EsisWriter. Text from characters calls is
 * buffered and written as a single '-' line only when another event or the document end arrives,
 * so each handler method flushes it first to keep the output in event order.
 * writeStringWithEscapes escapes characters such as newlines so they cannot break a line. With
 * normalize set, text is trimmed and no prefix-mapping or ignorable-whitespace lines are written.
 */
package uk.me.nxg.enormity.esis;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class EsisHandler implements ContentHandler {

  private final EsisWriter writer;
  private final boolean normalize;

  /**
   * Text gathered since the last non-text event; null means nothing is pending, which is how
   * outputText knows there is nothing to write.
   */
  private StringBuilder characterOutput = null;

  public EsisHandler(EsisWriter writer, boolean normalize)
      throws IOException
  {
    this.writer = writer;
    this.normalize = normalize;
  }

  public EsisHandler(OutputStream out, boolean normalize)
      throws IOException
  {
    // Wraps the raw stream in a StreamEsisWriter, which encodes lines as UTF-8 with CRLF line
    // ends.
    this(new StreamEsisWriter(out), normalize);
  }

  /**
   * Writes part of |s| between |start| (inclusive) and |start+length|
   * (exclusive) to |writer|, replacing any characters that aren't
   * representable in ESIS-dialect.
   * @throws IOException 
   */
  private void writeStringWithEscapes(CharSequence s, int start, int length)
    throws IOException
  {
    for (int ci=start; ci < start + length; ci++) {
      char c = s.charAt(ci);

      switch (c) {
      case '\\':
        writer.print("\\\\");
        break;
      case '\n':
        writer.print("\\n");
        break;
      case '\r':
        writer.print("\\015");
        break;
      case '\t':
        writer.print("\\011");
        break;
      // A plain space is the only whitespace character written unescaped.
      case ' ':
        writer.print(' ');
        break;
      default:
        if (Character.isWhitespace(c)) {
          writer.print("\\u");
          String u = Integer.toHexString(c);
          for (int n=4; n>u.length(); n--) 
            writer.print('0');
          writer.print(u);
        }
        else {
          writer.print(c);
        }
      }

    }
  }

  /**
   * Output characters that have accumulated since the last transition
   * between events.
   * 
   * @throws IOException
   */
  private void outputText() throws IOException
  {
    if (characterOutput != null) {
      // For example, "  hi \n" is written as the line "-hi", and text that is all whitespace
      // writes nothing.
      if (normalize) {
        /* Discard leading and trailing whitespace */
        int start = 0;
        while (start < characterOutput.length() &&
            Character.isWhitespace(characterOutput.charAt(start)))
          start++;

        if (start < characterOutput.length()) {

          int end = characterOutput.length()-1;
          while (end >= start &&
              Character.isWhitespace(characterOutput.charAt(end)))
            end--;

          // start stopped on a non-whitespace character, so end stops at or after it and the
          // length is at least one.
          int stringLength = end-start+1;
          assert stringLength > 0;

          writer.print('-');
          writeStringWithEscapes(characterOutput, start, stringLength);
          writer.println();
        }
      }
      else {
        writer.print('-');
        writeStringWithEscapes(characterOutput, 0, characterOutput.length());
        writer.println();
      }
      characterOutput = null;
    }
    assert (characterOutput == null);
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    // ESIS does not need one
  }

  @Override
  public void startDocument() throws SAXException { }

  @Override
  public void endDocument() throws SAXException { 
    try {
      // Without this, text at the very end would never be written, and closing the writer is what
      // pushes its buffered bytes out.
      outputText();
      writer.close();
    }
    catch (IOException e) {
      // IOException is wrapped because the ContentHandler methods may only throw SAXException.
      throw new SAXException(e);
    }
  }

  @Override
  public void startPrefixMapping(String prefix, String uri)
      throws SAXException
  {
    // Written as "Mprefix uri", with an empty prefix or URI shown as "-" so the line still has two
    // fields.
    if (!normalize) {
      try {
        outputText();
        writer.print('M');
        writer.print(prefix.isEmpty() ? "-" : prefix);
        writer.print(' ');
        writer.println(uri.isEmpty() ? "-" : uri);
      }
      catch (IOException e) {
        throw new SAXException(e);
      }
    }
  }


  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    if (!normalize) {
      try {
        outputText();
        writer.print('m').println(prefix.isEmpty() ? "-" : prefix);
      }
      catch (IOException e) {
        throw new SAXException(e);
      }
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes atts) throws SAXException 
  {
    try {
      outputText();

      /* output attributes in TreeSet order; ensures that output
       * ends up consistent and can be run through diff programs.
       */
      Set<String> attributeLines = new TreeSet<String>();

      // Each attribute becomes "Aname CDATA value" without a namespace or "Bns name CDATA value"
      // with one; sorted as strings, every A line comes before every B line.
      for (int i=0; i < atts.getLength(); i++) {
        StringBuilder sb = new StringBuilder();

        String ns = atts.getURI(i);
        if (ns.equals(""))
          sb.append('A');
        else {
          sb.append('B').append(ns).append(' ');
        }
        sb.append(atts.getLocalName(i)).append(" CDATA ").
        append(atts.getValue(i));

        attributeLines.add(sb.toString());
      }

      // The value is escaped as text is, so a newline in it stays on the attribute's line.
      for (String attributeLine : attributeLines) {
        writeStringWithEscapes(attributeLine, 0, attributeLine.length());
        writer.println();
      }

      // Elements without a namespace open with "(name", the others with "[uri name"; endElement
      // closes them with ")" and "]" in the same way.
      if (uri.equals("")) {
        writer.print("(");
        writer.println(localName);
      }
      else {
        writer.print('[');
        writer.print(uri);
        writer.print(' ');
        writer.println(localName);
      }
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException
  {
    try {
      outputText();

      if (uri.equals(""))
        writer.print(')');
      else
        writer.print(']').print(uri).print(' ');
      writer.println(localName);
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length)
      throws SAXException
  {
    // SAX may split one text run over several calls; appending them here turns them into a single
    // '-' line.
    if (characterOutput == null)
      characterOutput = new StringBuilder(length);
    characterOutput.append(ch, start, length);
  }

  /**
   * ESIS output does not really need this, but it can be useful
   * for debugging, so it is only written when not normalizing.
   */
  @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException
  {
    if (! normalize) {
      try {
        outputText();
        writer.print('=');
        // Copying the range into a String lets the escaping loop index it from zero.
        writeStringWithEscapes(new String(ch, start, length), 0, length);
        writer.println();
      }
      catch (IOException e) {
        throw new SAXException(e);
      }
    }
  }

  @Override
  public void processingInstruction(String target, String data)
      throws SAXException
  {
    try {
      outputText();
      // Written as "?target data", with only the data escaped.
      writer.print('?');
      writer.print(target);
      writer.print(' ');
      writeStringWithEscapes(data, 0, data.length());
      writer.println();
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
    try {
      outputText();
      writer.print('X');
      writer.println(name);
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

}
