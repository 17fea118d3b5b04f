/*
 * Checks that FileMaker hands out a real named pipe, a different one while the first is held, and
 * the first one again once it is released.
 */
package uk.me.nxg.enormity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class FileMakerTest {

    @Test
    public void releasedNamedPipeIsHandedOutAgain() throws Exception {
	FileMaker fileMaker = FileMaker.getInstance();
	File pipe = fileMaker.getNamedPipe();
	// test -p exits 0 only when the path is a named pipe.
	assertEquals(0, new ProcessBuilder("test", "-p", pipe.getPath()).start().waitFor());
	File other = fileMaker.getNamedPipe();
	assertTrue(!other.equals(pipe));
	fileMaker.releaseNamedPipe(pipe);
	assertEquals(pipe, fileMaker.getNamedPipe());
    }
}
