/*
 * Non-modal progress window for a background task split into blocks. A sub bar shows progress
 * within the current block and a main bar shows progress over all blocks. The task calls
 * init(title, nBlocks), then setProgress during each block and nextBlock between blocks, and polls
 * isCanceled. The Cancel button only sets a flag and does not stop the task itself; init() without
 * arguments clears that flag for a new run.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import net.miginfocom.swing.MigLayout;

/**
 * Monitor dialog with two progress bars for background tasks.
 */
public class DoubleBarMonitorDialog extends JDialog implements ActionListener, MonitorDialog {
	private static final int PROGRESSBAR_MIN = 0;
	private static final int PROGRESSBAR_MAX = 100;
	private static final float PROGRESS_MIN = 0.0f;
	private static final float PROGRESS_MAX = 1.0f;

	private Logger _logger;
	private ResourceManager _rm;

	private int _nBlocks;
	private int _currentBlock;
	/**
	 * volatile because the Cancel button sets this flag on the event thread while the task reads
	 * it from its own thread.
	 */
	private volatile boolean _isCanceled = false;

	private JProgressBar _progressMain;
	private JProgressBar _progressSub;
	private JButton _btCancel;
	private JLabel _lbMessage1;
	private JLabel _lbMessage2;

	/**
	 * Constructor.
	 * @param parent parent frame
	 */
	public DoubleBarMonitorDialog(JFrame parent) {
		super(parent, false);

		_logger = Logger.getLogger(this.getClass().getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		// get resource manager
		_rm = ResourceManager.getInstance();

		// ignore the window close button
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		buildUI();
	}

	private void buildUI() {
		// A single space, not an empty string, keeps the label's height in the packed layout;
		// setMessage1 and setMessage2 fall back to it for null or empty text.
		_lbMessage1 = new JLabel(" "); // set space to initialize layout
		_progressSub = new JProgressBar(PROGRESSBAR_MIN, PROGRESSBAR_MAX);
		_progressSub.setStringPainted(true);
		_lbMessage2 = new JLabel(" "); // set space to initialize layout
		_progressMain = new JProgressBar(PROGRESSBAR_MIN, PROGRESSBAR_MAX);
		_progressMain.setStringPainted(true);
		_btCancel = new JButton(_rm.getString("button.cancel"));
		_btCancel.addActionListener(this);

		// build main panel
		Container cp = getContentPane();
		cp.setLayout(new MigLayout("wrap 1",
				"200:200:,fill,grow", // minimum and preferred width 200
				""));
		cp.add(_lbMessage1, "left");
		cp.add(_progressSub, "left");
		cp.add(_lbMessage2, "left");
		cp.add(_progressMain, "left");
		cp.add(_btCancel, "center");

		pack();
	}

	public void init() {
		_isCanceled = false;
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == _btCancel) {
			_isCanceled = true;
		}
	}

	public void setCancelButtonLabel(String label) {
		_btCancel.setText(label);
	}

	public boolean isCanceled() {
		return _isCanceled;
	}

	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
	}

	/**
	 * Resets the block count and position but not the cancel flag, which only init() without
	 * arguments clears.
	 */
	public void init(String title, int nBlocks) {
		setTitle(title);
		_nBlocks = nBlocks;
		_currentBlock = 0;
	}

	public void setMessage1(String message) {
		if (message != null && !message.equals(""))
			_lbMessage1.setText(message);
		else
			_lbMessage1.setText(" ");
	}

	public void setMessage2(String message) {
		if (message != null && !message.equals(""))
			_lbMessage2.setText(message);
		else
			_lbMessage2.setText(" ");
	}

	public void nextBlock() {
		_currentBlock ++;
	}

	/**
	 * Example with nBlocks 4 after one nextBlock. Progress 0.5 puts the sub bar at 50% and the
	 * main bar at (0.5 + 1) / 4 = 0.375, which the int cast truncates to 37%. Progress 1.5 is
	 * clamped to a full sub bar (100%), but the main bar stays at 1 / 4 = 25%, because only
	 * in-range values add the partial block.
	 */
	public void setProgress(double progress) {
		double tmpRatio1 = 0.0;
		// Float division of finished blocks by total blocks; this stays the main ratio when
		// progress falls outside 0 to 1.
		double tmpRatio2 = 1.0f * _currentBlock / _nBlocks;

		if (progress < PROGRESS_MIN) {
			tmpRatio1 = 0.0;
		}
		else if (progress > PROGRESS_MAX) {
			tmpRatio1 = 1.0;
		}
		else {
			tmpRatio1 = (progress - PROGRESS_MIN) / (PROGRESS_MAX - PROGRESS_MIN);
			tmpRatio2 = (tmpRatio1 + _currentBlock) / _nBlocks;
		}

		int tmpProgress1 = (int)(PROGRESSBAR_MIN + tmpRatio1 * (PROGRESSBAR_MAX - PROGRESSBAR_MIN));
		int tmpProgress2 = (int)(PROGRESSBAR_MIN + tmpRatio2 * (PROGRESSBAR_MAX - PROGRESSBAR_MIN));

		_progressSub.setValue(tmpProgress1);
		_progressSub.setString(tmpProgress1 + "%");
		_progressMain.setValue(tmpProgress2);
		_progressMain.setString(tmpProgress2 + "%");
	}
}
