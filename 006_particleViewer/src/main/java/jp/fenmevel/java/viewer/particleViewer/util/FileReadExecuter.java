/*
 * Runs an AcceptableFileReader's read on a thread started by the constructor. cancel and
 * getProgress forward to the same reader, so a caller can poll or stop it while isAlive is true.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;

public class FileReadExecuter implements Runnable
{
    private AcceptableFileReader _reader;
    private Thread _thread;

    public FileReadExecuter(AcceptableFileReader reader)
    {
        _reader = reader;
        _thread = new Thread(this);
        _thread.start();
    }

    public void run()
    {
        _reader.read();
    }

    public boolean isAlive()
    {
        if (_thread != null) {
            return _thread.isAlive();
        }
        else {
            return false;
        }
    }

    public void cancel()
    {
        _reader.cancel();
    }

    public float getProgress()
    {
        return _reader.getProgress();
    }
}
