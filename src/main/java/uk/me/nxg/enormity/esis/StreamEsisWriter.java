package uk.me.nxg.enormity.esis;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Builds each line in memory, then encodes it as UTF-8 and ends it with CR LF.
 */
public class StreamEsisWriter implements EsisWriter {

  private static final byte[] crlf = new byte[] { '\r', '\n' };
  private static final Charset utf8;

  // Any failure to look up the charset during class initialisation
  // is rethrown as an AssertionError.
  static {
    try {
      utf8 = Charset.forName("UTF-8");
    }
    catch (Exception e) {
      throw new AssertionError("Unable to get UTF-8 charset: "+e);
    }
  }

  private final OutputStream stream;

  /** 
   * During operation, |line| will be non-null if some
   * part of a line has been output already; just |null| otherwise.
   */
  private StringBuilder line;

  public StreamEsisWriter(OutputStream stream) {
    /* Optimisation: buffer the byte output */
    this.stream = new BufferedOutputStream(stream);
    this.line = null;
  }

  @Override
  public EsisWriter print(String s) 
      throws IOException
  {
    if (line == null)
      line = new StringBuilder();
    // Text is held until println so the whole line is encoded at once. A surrogate pair split
    // across two print calls still encodes correctly.
    line.append(s);
    return this;
  }

  @Override
  public EsisWriter print(char c)
      throws IOException
  {
    if (line == null)
      line = new StringBuilder();
    line.append(c);
    return this;
  }

  @Override
  public EsisWriter println()
      throws IOException
  {
    if (line != null) {
      stream.write(line.toString().getBytes(utf8));
      // Null marks that no partial line is pending.
      line = null;
    }
    stream.write(crlf);

    assert(line == null);
    return this;
  }

  @Override
  public EsisWriter println(String s) 
      throws IOException
  {
    this.print(s);
    return this.println();
  }

  @Override
  public EsisWriter println(char c)
      throws IOException
  {
    this.print(c);
    return this.println();
  }

  @Override
  public void close()
      throws IOException
  {
    // A partly built line is ended before the stream is closed.
    if (line != null)
      this.println();
    stream.flush();
    // Closing the buffered wrapper also closes the stream passed to the constructor.
    stream.close();
  }

}
