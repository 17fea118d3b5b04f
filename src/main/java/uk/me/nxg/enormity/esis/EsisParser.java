package uk.me.nxg.enormity.esis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XMLReader that reads ESIS lines and replays them as SAX events. The first character of each line
 * selects the event.
 */
public class EsisParser implements XMLReader {

  private ContentHandler contentHandler = null;
  private ErrorHandler errorHandler = null;
  private DTDHandler dtdHandler = null;
  private EntityResolver entityResolver = null;

  /**
   * The namespace prefix autonumbering counter, shared by every scope of the document so that
   * a generated prefix is never bound to two URIs.
   */
  private int nsCounter = 0;

  /**
   * Prefixes generated so far, by URI.
   */
  private final Map<String, String> allPrefixes = new HashMap<String, String>();

  /**
   * Because prefixes are scoped to elements, we must record prefixes
   * on entry to elements.  However, they are all to be closed at the
   * end.
   *
   * Each start-elem pushes a map containing the uri->prefix
   * mappings that have come since the last start-elem.  Each
   * end-elem pops one, closing all its prefixes.
   */
  private Stack<PrefixMapping> mappingStack = null;

  public EsisParser()
  {
    mappingStack = new Stack<PrefixMapping>();
  }

  /**
   * Parses ESIS from |input|.  
   * 
   * A ContentHandler must have been specified in order to handle the
   * content.  The other handlers - DTD, entity resolver and error
   * handler - are never called.
   * 
   * If the ESIS input is malformed then errors are reported as
   * exceptions here.
   */
  @Override
  public void parse(InputSource input)
      throws IOException, SAXException
  {
    if (contentHandler == null)
      throw new SAXException("EsisParser.parse called with no ContentHandler");

    // Only the character stream of the InputSource is read.
    LineNumberReader reader =
      new LineNumberReader(new BufferedReader(input.getCharacterStream()));
    
    contentHandler.startDocument();

    String line;
    AttributesImpl currentAtts = new AttributesImpl();
    PrefixMapping currentMapping = null;
    while ((line = reader.readLine()) != null) {
      switch(line.charAt(0)) {
      case 'A':
        {
          // An "Aname CDATA value" line is unescaped, then splits into [name, CDATA, value].
          String[] fields = splitLine(new String(charsFromString(line)), 3);
          // Attributes without a namespace get the empty namespace URI
          currentAtts.addAttribute("", 
              fields[0], 
              fields[0], 
              "CDATA", 
              fields[2]);
        }
      	break;
      case 'B':
      {
        // A "Bns name CDATA value" line is unescaped, then splits into [ns, name, CDATA, value].
        String[] fields = splitLine(new String(charsFromString(line)), 4);

        String ns = fields[0];
        String localName = fields[1];
        String value = fields[3];
        
        if (currentMapping == null)
          currentMapping = new PrefixMapping();

        // Reuses a prefix from an enclosing scope, unless it is a default namespace's "-", which
        // can't name an attribute. Otherwise a prefix is generated in the pending mapping, and the
        // next start element declares it.
        String prefix = findPrefixInStack(ns, mappingStack);
        if (prefix == null || prefix.equals("-")) {
          currentMapping.put(ns);
          prefix = currentMapping.get(ns);
        }

        // Perhaps against the spirit of XML
        // Namespaces, but I think it's OK to not mind if the
        // ESIS input treats a URI used as an element
        // namespace differently to as an attribute namespace:
        // this seems like a reasonable strictness
        assert prefix != null;
        assert ! prefix.equals("-");
        
        currentAtts.addAttribute(ns, 
            localName, 
                  prefix+":"+localName,
            "CDATA", 
            value);
      }
      break;
      case '(':
      {
        String localName = line.substring(1);
        // A mapping is pushed for every start element, even an empty one, so each end element's
        // pop matches its own start.
        if (currentMapping == null)
          currentMapping = new PrefixMapping();
        assert (currentMapping != null);
        // Prefix mappings are started before startElement, as SAX orders them.
        for (String uri : currentMapping.keySet()) {
          contentHandler.startPrefixMapping(saxForm(currentMapping.get(uri)), saxForm(uri));
        }
        mappingStack.push(currentMapping);
        currentMapping = null;
        contentHandler.startElement("",
            localName,
            localName,  
            currentAtts);
        // The same AttributesImpl is reused for every element. It is cleared only after the
        // handler has been given it.
        currentAtts.clear();
      }
      break;
      case ')':
      {
        String localName = line.substring(1);
        contentHandler.endElement("", 
               localName, 
               localName);
        // Prefix mappings end after endElement, the reverse of the start order.
        PrefixMapping pm = mappingStack.pop();
        for (String uri : pm.keySet()) {
          String prefix = pm.get(uri);
          assert (prefix != null);
          contentHandler.endPrefixMapping(saxForm(prefix));
        }
      }
      break;
      case '[':
      {
        String [] fields = splitLine(line, 2);
        String ns = fields[0];
        String localName = fields[1];
        
        if (currentMapping == null)
          currentMapping = new PrefixMapping();

        String prefix = findPrefixInStack(ns, mappingStack);
        if (prefix == null) {
          currentMapping.put(ns);
          prefix = currentMapping.get(ns);
        }

        /* start all of the currentMapping prefixes 
         * in this scope */
        for (String uri : currentMapping.keySet()) {
          contentHandler.startPrefixMapping(saxForm(currentMapping.get(uri)), saxForm(uri));
        }
        mappingStack.push(currentMapping);
        
        assert prefix != null;
        // A "-" prefix comes from an 'M' line with an empty prefix (a default namespace), so the
        // qName has no prefix.
        if (prefix.equals("-")) 
          contentHandler.startElement(ns, 
              localName,
              localName, 
              currentAtts);
        else {
          assert ! prefix.equals("");
          contentHandler.startElement(ns, 
              localName,
              prefix+":"+localName,
              currentAtts);
        }
        currentMapping = null;
        currentAtts.clear();
      }
      break;
      case ']':
      {
        String [] fields = splitLine(line, 2);
        String ns = fields[0];
        String localName = fields[1];
        
        // The lookup happens before the pop, so the element's own scope is still searched.
        String prefix = findPrefixInStack(ns, mappingStack);

        assert (prefix != null);
        assert (!prefix.isEmpty());
        
        contentHandler.endElement(ns, 
               localName, 
               (prefix.equals("-") ? localName : prefix+":"+localName));
        PrefixMapping pm = mappingStack.pop();
        for (String uri : pm.keySet()) {
          prefix = pm.get(uri);
          assert (prefix != null);
          contentHandler.endPrefixMapping(saxForm(prefix));
        }

      }
      break;
      case '-':
        {
          char[] chars = charsFromString(line);
          // Index 0 holds the '-' code, which charsFromString leaves unescaped, so the text starts
          // at offset 1.
          contentHandler.characters(chars, 1, chars.length-1);
        }
      break;
      case '?':
      {
        String [] fields = splitLine(new String(charsFromString(line)), 2);
        // SAX: A processing instruction, once recognized, is passed
        // on to the application using this event.
        contentHandler.processingInstruction(fields[0], fields[1]);
      }
      break;
      case 'm':
      {
        // ignore
      }
      break;
      case 'M':
      {
        String [] fields = splitLine(line, 2);
        if (currentMapping == null)
          currentMapping = new PrefixMapping();
        // An "Mprefix uri" line. It is stored as uri to prefix, in the scope of the next start
        // element.
        currentMapping.put(fields[1], fields[0]);
      }
      break;
      case '=':
        {
          char[] chars = charsFromString(line);
          
          contentHandler.ignorableWhitespace(chars, 1, chars.length-1);
        }
        break;
      case 'X':
        contentHandler.skippedEntity(line.substring(1));
        break;
      default:
        throw new SAXException("Unexpected ESIS code (line "+
                               reader.getLineNumber()+"): "+line);
      }
    }

    contentHandler.endDocument();
  }

  @Override
  public void parse(String systemId)
  {
    // Only parse(InputSource) is supported.
    throw new Error("EsisParser: parse(String) not implemented");
  }

  @Override
  public ContentHandler getContentHandler() {
    return contentHandler;
  }

  @Override
  public DTDHandler getDTDHandler() {
    return dtdHandler;
  }

  @Override
  public EntityResolver getEntityResolver() {
    return entityResolver;
  }

  @Override
  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  @Override
  public boolean getFeature(String name) {
    // Reports namespaces on and namespace-prefixes off. Any other feature is reported as false.
    if (name.equals("http://xml.org/sax/features/namespaces")) {
      return true;	
    } else if (name.equals("http://xml.org/sax/features/namespace-prefixes")) {
      return false;
    }
    return false;
  }

  @Override
  public Object getProperty(String name)
      throws SAXNotRecognizedException {
    throw new SAXNotRecognizedException("Don't recognise property "+name);
  }

  @Override
  public void setContentHandler(ContentHandler handler) {
    contentHandler = handler;
  }

  @Override
  public void setDTDHandler(DTDHandler handler) {
    dtdHandler = handler;
  }

  @Override
  public void setEntityResolver(EntityResolver resolver) {
    entityResolver = resolver;
  }

  @Override
  public void setErrorHandler(ErrorHandler handler) {
    errorHandler = handler;
  }

  @Override
  public void setFeature(String name, boolean value)
      throws SAXNotRecognizedException {
    throw new SAXNotRecognizedException("Don't recognise feature "+name);
  }

  @Override
  public void setProperty(String name, Object value)
      throws SAXNotRecognizedException {
    throw new SAXNotRecognizedException("Don't recognise property "+name);
  }

  private static String[] splitLine(String line, int fieldCount) {
    // Drops the code character and splits at single blanks into at most fieldCount fields. The
    // last field takes the rest of the line, blanks included, and may be empty. For example,
    // "Atitle CDATA a b" with three fields gives [title, CDATA, a b].
    return line.substring(1).split(" ", fieldCount);
  }

  /**
   * Returns the SAX form of a prefix or URI: the "-" that stands for an empty one in ESIS is
   * the empty string in SAX.
   */
  private static String saxForm(String s) {
    return s.equals("-") ? "" : s;
  }

  /**
   * Returns a char[] from the string |line|, turning backslash
   * escaped characters into their Unicode equivalents where
   * necessary.
   * 
   * @throws SAXException 
   */
  private static char[] charsFromString(String line) throws SAXException {
    char[] chars;
    // When there is no backslash, no unescaping is needed.
    if (line.indexOf('\\') < 0) 
      chars = line.toCharArray();
    else {
      StringBuilder sb = new StringBuilder();

      // The code character is copied as is, so callers can always start at offset 1.
      sb.append(line.charAt(0));

      for (int i=1; i < line.length(); ) {
        char c = line.charAt(i);
        if (c == '\\') {
          int increment = 2;
          // A backslash needs at least one character after it.
          if (i+2 > line.length())
            throw new SAXException("Malformed ESIS input: backslash at end of line:"+line); 
          switch (line.charAt(i+1)) {
          case '\\':
            sb.append('\\');
            break;
          case 'n':
            sb.append('\n');
            break;
          case 'u':
            try {
              if (i+6 > line.length())
                throw new SAXException("Malformed ESIS input: too few characters after \\u:"+line);
              int codepoint = Integer.parseInt(line.substring(i+2, i+6), 16);
              sb.appendCodePoint(codepoint);
              increment = 6;
            }
            catch (NumberFormatException e) {
              throw new SAXException("Malformed ESIS input: malformed \\u escape in line:"+line);
            }
            break;
          default:
            // Any other character after the backslash starts three octal digits. For example, \015
            // gives 13, and four characters are consumed.
            try { 
              if (i+4 > line.length())
                throw new SAXException("Malformed ESIS input: too few characters for octal escape:"+line);
              int codepoint = Integer.parseInt(line.substring(i+1, i+4), 8);
              sb.appendCodePoint(codepoint);
              increment = 4;
            }
            catch (NumberFormatException e) {
              throw new SAXException("Malformed ESIS input: malformed octal escape in line:"+line);
            }
            break;
          }
          i += increment;
        }
        else {
          sb.append(c);
          i++;
        }
      }
      chars = sb.toString().toCharArray();
    }
    return chars;	
  }

  /**
   * Returns the prefix being used for the namespace |uri|, searching
   * from the innermost scope outwards, or null if there is none.
   * 
   * @param uri
   * @param stack
   */
  private static String findPrefixInStack(String uri, Stack<PrefixMapping> stack)
  {
    // Searches from the innermost scope outwards, so an inner declaration shadows an outer one.
    for (int i=stack.size()-1; i>=0; i--) {
      PrefixMapping pm = stack.get(i);
      String prefix = pm.get(uri);
      if (prefix != null)
        return prefix;
    }
    return null;
  }

  /**
   * A map from URIs to prefixes that is ordered
   * consistently, so that no matter in what order
   * prefixes are input, the output ends up in URI-sorted
   * order.  
   */
  @SuppressWarnings("serial")
  private class PrefixMapping extends TreeMap<String, String> {

    PrefixMapping() {
      super();
    }

    /**
     * Reuses the prefix this instance already holds, or the one the document has generated for
     * uri. Otherwise it creates ns0, ns1 and so on, numbered through the whole document.
     */
    public String put(String uri) {
      String prefix = this.get(uri);
      if (prefix == null)
        prefix = allPrefixes.get(uri);

      if (prefix == null) {
        String newPrefix = "ns"+Integer.toString(nsCounter);
        nsCounter++;
        allPrefixes.put(uri, newPrefix);
        prefix = newPrefix;
      }
      assert prefix != null;
      return put(uri, prefix);
    }

    @Override
    public String put(String uri, String prefix)
    {
      // An empty URI or prefix is stored as "-", the same form the handler writes. get() does no
      // such mapping.
      return super.put(uri.isEmpty() ? "-" : uri,
          prefix.isEmpty() ? "-" : prefix);
    }

    public String get(String uri)
    {
      return super.get(uri);
    }
  }
}
