/*
 * Calls MainControl.start on a new thread launched from the constructor. No thread reference is
 * kept, so callers cannot poll or wait on it.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;

public class MainControlStarter implements Runnable
{
    private MainControl _main;

    public MainControlStarter(MainControl main)
    {
        _main = main;
        Thread thread = new Thread(this);
        thread.start();
    }

    public void run()
    {
        _main.start();
    }
}
