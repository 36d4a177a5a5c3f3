/*
 * A reusable, non-modal dialog that edits one parameter at a time. init sets which command is
 * edited, how its text is validated and the initial text, and looks up the title and message by
 * command key. Apply, or Enter in the field, runs apply, which parses the text by type and either
 * passes the value to View2DEventListener.setParameter with the command name or shows that
 * command's error dialog. The dialog stays open until Close hides it.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog to set parameters.
 */
public class SetParameterDialog extends JDialog implements ActionListener, KeyListener {

	/**
	 * Resource keys are this prefix plus the command and a suffix, for example
	 * "dialog.setParameter.stepNumber.title".
	 */
	public static final String LABEL_PRE = "dialog.setParameter.";
	
	public static final String COMMAND_MODULUS_FOR_DISPLACEMENT = "modulusForDisplacement";	
	public static final String COMMAND_PARTICLE_DISTANCE = "particleDistance";	
	public static final String COMMAND_SELECT_BUFFER_SIZE = "selectBufferSize";
	public static final String COMMAND_PICK_BY_PARTICLE_ID = "pickByParticleID";
	public static final String COMMAND_PICK_BY_NODE_ID = "pickByNodeID";
	public static final String COMMAND_SET_CHART_HEIGHT = "setChartHeight"; // アニメーション表示時のグラフ高さ.
	public static final String COMMAND_SET_WINDOW_SIZE = "setWindowSize"; // main window の size
	public static final String COMMAND_STEP_NUMBER = "stepNumber";
	
	/**
	 * Type codes are only compared for equality; the _POSITIVE variants also require a value above
	 * zero.
	 */
	public static final int PARAMETER_TYPE_INT = 100;
	public static final int PARAMETER_TYPE_INT_POSITIVE = 110;
	public static final int PARAMETER_TYPE_FLOAT = 200;
	public static final int PARAMETER_TYPE_FLOAT_POSITIVE = 210;
	public static final int PARAMETER_TYPE_STRING = 500;
		
	private Logger _logger = Logger.getLogger(getClass().getName());
	
	// resource manager
	private ResourceManager _rm;
	
	// event handler
	private View2DEventListener _eventListener;

	private String _command;
	private String _initialText;	
	
	// UI objects
	private JLabel _lbMessage;
	private JButton _btClose;
	private JTextField _tfParameter;
	private JButton _btApply;
	
	
	private int _type;
	
	public SetParameterDialog(JFrame parent, View2DEventListener eventListener) {
		// false makes the dialog non-modal, so the main window stays usable while it is open.
		super(parent, false);
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		_rm = ResourceManager.getInstance();
		_eventListener = eventListener;
	
		setResizable(false);
		
		// buildUI leaves the title, message and field empty, so init must run before the dialog is
		// shown.
		buildUI();
	}	
	
	public void init(String command, int type, String initialText) {
		_command = command;
		_type = type;
		_initialText = initialText;
		
		setTitle(_rm.getString(LABEL_PRE + _command + ".title"));
		
		// With no initial text, numeric types start at "1" or "1.0"; a string-type field receives
		// null, which a JTextField treats as empty text.
		String initialTextForTextField = _initialText;
		if (initialTextForTextField == null) {
			if (_type == PARAMETER_TYPE_INT || _type == PARAMETER_TYPE_INT_POSITIVE) {
				initialTextForTextField = "1";
			} else if (_type == PARAMETER_TYPE_FLOAT || _type == PARAMETER_TYPE_FLOAT_POSITIVE) {
				initialTextForTextField = "1.0";
			}
		}
		_tfParameter.setText(initialTextForTextField);
		
		// set message.
		if (_command.equals(COMMAND_SET_CHART_HEIGHT)) {
			String  msg = _rm.getString(LABEL_PRE + _command + ".message");
			// Only the chart-height message is a format string, filled with 600 in place of its
			// placeholder.
			_lbMessage.setText(String.format(msg, Integer.valueOf(600)));
		} else {
			_lbMessage.setText(_rm.getString(LABEL_PRE + _command + ".message"));
		}
	
		// Packing after the message is set lets the window width fit the new text.
		pack();
	}
	
	private void buildUI() {
		setTitle("");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		_lbMessage = new JLabel("", JLabel.CENTER);
		
		_btClose = new JButton(_rm.getString("button.close"));
		_btClose.addActionListener(this);
		
		_tfParameter = new JTextField("");
		_tfParameter.setPreferredSize(new Dimension(100, 20));
		_tfParameter.setHorizontalAlignment(JTextField.RIGHT);
		_tfParameter.addKeyListener(this);
		
		_btApply = new JButton(_rm.getString("button.apply"));
		_btApply.addActionListener(this);

		Container cp = getContentPane();
		cp.setLayout(new MigLayout("wrap 2", "[grow,fill][]"));
		cp.add(_lbMessage, "span 2");
		cp.add(_tfParameter);
		cp.add(_btApply);
		cp.add(_btClose, "span 2");
	}	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if (source == _btClose) {
			// Close only hides the dialog; nothing is applied.
			setVisible(false);
		} else if (source == _btApply) {
			apply();
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();
		// Enter in the field applies without closing, the same as the Apply button.
		if (key == KeyEvent.VK_ENTER) {
			apply();
		}
	}
	@Override
	public void keyReleased(KeyEvent e) {
		// nop
	}
	@Override
	public void keyTyped(KeyEvent e) {
		// nop
	}

	
	/**
	 * Parse failures are caught and leave isSuccess false, so bad text leads to the error dialog
	 * instead of an exception. Example for PARAMETER_TYPE_INT_POSITIVE: "5" sends 5, while "0" and
	 * "-3" parse but fail the positive test and "abc" fails parsing, so those three all show the
	 * error.
	 */
	private void apply() {
		boolean isSuccess = false;
		int valueInt = 0;
		float valueFloat = 0.0f;
		
		String strParameter = _tfParameter.getText();
		if (_type == PARAMETER_TYPE_INT || _type == PARAMETER_TYPE_INT_POSITIVE) {
			try {
				valueInt = Integer.parseInt(strParameter);
				if (_type == PARAMETER_TYPE_INT) {
					isSuccess = true;
				} else if (_type == PARAMETER_TYPE_INT_POSITIVE && valueInt > 0) {
					isSuccess = true;
				}
			} catch (Exception e) {}
		} else if (_type == PARAMETER_TYPE_FLOAT || _type == PARAMETER_TYPE_FLOAT_POSITIVE) {
			// Example for PARAMETER_TYPE_FLOAT_POSITIVE: "0.5" passes, "0.0" parses but fails the
			// test.
			try {
				valueFloat = Float.parseFloat(strParameter);
				if (_type == PARAMETER_TYPE_FLOAT) {
					isSuccess = true;
				} else if (_type == PARAMETER_TYPE_FLOAT_POSITIVE && valueFloat > 0.0f) {
					isSuccess = true;
				}
			} catch (Exception e) {}
		} else if (_type == PARAMETER_TYPE_STRING) {
			// A string parameter only needs to be non-empty; it is sent untrimmed.
			if (strParameter != null && strParameter.length() > 0) {
				isSuccess = true;
			}
		}
		// Each type selects the matching setParameter overload: int, float or String.
		if (isSuccess) {
			if (_type == PARAMETER_TYPE_INT || _type == PARAMETER_TYPE_INT_POSITIVE) {
				_eventListener.setParameter(_command, valueInt);
			} else if (_type == PARAMETER_TYPE_FLOAT || _type == PARAMETER_TYPE_FLOAT_POSITIVE) {
				_eventListener.setParameter(_command, valueFloat);
			} else if (_type == PARAMETER_TYPE_STRING) {
				_eventListener.setParameter(_command, strParameter);
			}
		} else {
			// An unrecognised type also ends here, since isSuccess stays false.
			String message = _rm.getString(LABEL_PRE + _command + ".error.message");
			String title = _rm.getString(LABEL_PRE + _command + ".error.title");
			_eventListener.showErrorMessageDialog(message, title);
		}
	}	
	
}
