/*
 * Hands out named pipes (FIFOs) made by running the external mkfifo command in a temporary
 * directory that is created on first need, and gives out plain temporary file names. getNamedPipe
 * reuses a pipe from the queue when one is waiting and otherwise creates a new one.
 * releaseNamedPipe puts a pipe back so a later getNamedPipe call can reuse it.
 */
package uk.me.nxg.enormity.util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public enum FileMaker {
    INSTANCE;

    private int counter;
    private File tempDir = null;
    // also serves as the lock for pipe creation and release
    private final Queue<File> pipeQueue = new LinkedList<File>();

    private File makeWorkDirectory() {
	try {
	    // The temporary file only reserves a unique name: it is deleted and a directory is made
	    // under the same name.
	    File td = File.createTempFile("enormity-tempdir", ".d");
	    td.delete();
	    td.mkdir();
	    System.err.println("FileMaker: temp directory: "+td);
	    assert td != null;
	    counter = 0;
	    return td;
	} catch (IOException e) {
	    throw new AssertionError("Can't create FileMaker directory: "+e);
	}
    }

    public static final FileMaker getInstance() {
	return INSTANCE;
    }

    private synchronized int getCount() {
	// Synchronized on the instance, which is a separate lock from pipeQueue. The first call
	// returns 1, so the first pipe is p1.
	counter++;
	return counter;
    }

    public File tempFileName()
	throws IOException
    {
	return File.createTempFile("enormity-", ".tmp");
    }

    /** Either return an existing named pipe, or create one. 
     */
    public File getNamedPipe() {
	File retval;
	synchronized(pipeQueue) {
	    if (pipeQueue.isEmpty()) {
		try {
		    // The directory is made lazily while the pipeQueue lock is held, so concurrent callers
		    // share one directory.
		    if (tempDir == null) {
			tempDir = makeWorkDirectory();
		    }
		    int idx = getCount();
		    File fifoName = new File(tempDir, "p"+Integer.toString(idx));
		    System.err.println("Creating pipe: "+fifoName);
		    // Waiting for mkfifo means the path exists on disk before it is returned.
		    new ProcessBuilder("mkfifo", fifoName.getAbsolutePath()).start().waitFor();
		    retval = fifoName;
		} catch (IOException e) {
		    throw new AssertionError("Failed to create FIFO (IO): "+e);
		} catch (InterruptedException e) {
		    throw new AssertionError("Failed to create FIFO (interrupted): "+e);
		}
	    } else {
		retval = pipeQueue.remove();
	    }
	}
	System.err.println("Returning pipe: "+retval);
	return retval;
    }

    public void releaseNamedPipe(File fifo) {
	System.err.println("Releasing "+fifo+" to queue");
	synchronized(pipeQueue) {
	    pipeQueue.add(fifo);
	}
    }

}
