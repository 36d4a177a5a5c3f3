/*
 * Runs MainControl.renderMovieImpl with the given MovieControl on a thread started by the
 * constructor. Callers poll isAlive to learn when rendering has ended; no result is stored.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.control.MovieControl;

public class MovieRenderingExecuter implements Runnable
{
    private MainControl  _mainControl;

    private MovieControl _movieControl;

    private Thread       _thread;

    public MovieRenderingExecuter(
        final MainControl mainControl,
        final MovieControl movieControl)
    {
        _mainControl = mainControl;
        _movieControl = movieControl;

        // Both fields are set before start so that run sees them.
        _thread = new Thread(this);
        _thread.start();
    }

    public void run()
    {
        _mainControl.renderMovieImpl(_movieControl);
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
}
