/*
 * Declares the output operations the handler uses: chainable print and println calls, each
 * returning the writer, plus close to finish output.
 */
package uk.me.nxg.enormity.esis;

import java.io.IOException;

public interface EsisWriter {

    public EsisWriter print(String s) throws IOException;
    public EsisWriter print(char c) throws IOException;

    public EsisWriter println() throws IOException;
    public EsisWriter println(String s) throws IOException;
    public EsisWriter println(char c) throws IOException;

    public void close() throws IOException;
}
