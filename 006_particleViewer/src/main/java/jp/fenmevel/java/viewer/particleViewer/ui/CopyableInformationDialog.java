/*
 * Shows a message in a non-editable text area inside a scroll pane, with a close button below.
 * Callers set the text and title through setMessage; the close button and the window's close
 * control both dispose the dialog.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Shows a message as read-only text that can be selected and copied, with a close button.
 */
public class CopyableInformationDialog extends JDialog implements ActionListener {
	private Logger _logger;
	private ResourceManager _rm;

	private JTextArea _taMessage;
	private JButton _btClose;

	public CopyableInformationDialog(JFrame parent, boolean isModal) {
		super(parent, isModal);

		_logger = Logger.getLogger(this.getClass().getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_rm = ResourceManager.getInstance();

		// Closing by the window control also disposes the dialog, so it matches the close button.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		buildUI();
	}

	private void buildUI() {
		_taMessage = new JTextArea();
		// Not editable, but the text can still be selected and copied.
		_taMessage.setEditable(false);
		JScrollPane spMessage = new JScrollPane(_taMessage);
		// The size is set on the scroll pane, so a long message scrolls inside 500 by 300.
		spMessage.setPreferredSize(new Dimension(500, 300));

		// Label from the bundle key; a missing key shows the key text.
		_btClose = new JButton(_rm.getString("button.close"));
		_btClose.addActionListener(this);
		JPanel plButton = new JPanel(new FlowLayout(FlowLayout.CENTER));
		plButton.add(_btClose);

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(spMessage, BorderLayout.CENTER);
		cp.add(plButton, BorderLayout.SOUTH);
		// Enter presses the close button.
		getRootPane().setDefaultButton(_btClose);
	}

	public void setMessage(String message, String title) {
		setTitle(title);
		_taMessage.setText(message);
		// Moves the caret to the start so a long message shows from its top.
		_taMessage.setCaretPosition(0);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == _btClose) {
			dispose();
		}
	}
}
