/*
 * Non-modal dialog that picks the point size and shape for one drawing target and previews each
 * change live. Every spinner change or radio click calls applyPointStyle, which reads the widgets
 * and forwards them through setPointStyle to the event listener. OK keeps what was last applied
 * and hides the dialog. Cancel sends the initial style and size again to undo the previews.
 * setPointStyle forwards only a non-null style with a size from 1 to 100.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class PointStyleChooserDialog extends JDialog implements ActionListener, ChangeListener {

	private static final String LABEL_PRE = "dialog.pointStyleChooser.";
	/**
	 * Used as the target value: it is also a resource key, because the constructor looks up
	 * _target to build the title.
	 */
	public static final String LABEL_TARGET_REGULAR = LABEL_PRE + "target.regular";
	public static final String LABEL_TARGET_SPECIAL = LABEL_PRE + "target.special";

	private static final int DEFAULT_POINT_SIZE = 10;
	private static final int MIN_POINT_SIZE = 1;
	private static final int MAX_POINT_SIZE = 100;

	private Logger _logger = Logger.getLogger(this.getClass().getName());

	private ResourceManager _rm;
	private View2DEventListener _eventListener;

	private SpinnerNumberModel _spPointSize;
	private JRadioButton _rbSquare;
	private JRadioButton _rbCircle;
	private JButton _btOK;
	private JButton _btCancel;

	private String _target;
	private String _initialPointStyle;
	/**
	 * Kept so Cancel can send the starting state back to the listener.
	 */
	private int _initialPointSize;

	public PointStyleChooserDialog(
			JFrame parent,
			View2DEventListener eventListener,
			String target,
			String initialStyle, int initialSize) {
		// Non-modal, so the main window stays usable and shows each preview while the dialog is
		// open.
		super(parent, false);
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_rm = ResourceManager.getInstance();
		_eventListener = eventListener;

		_target = target;
		_initialPointStyle = initialStyle;
		_initialPointSize = initialSize;

		String title = _rm.getString(LABEL_PRE + "title") + _rm.getString(_target);
		this.setTitle(title);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		this.buildUI();
	}

	private void buildUI() {

		Container cp = this.getContentPane();
		cp.setLayout(new FlowLayout());

		int stepSize = 1;
		int size = DEFAULT_POINT_SIZE;
		// An out-of-range start size falls back to the default, e.g. 0 or 150 gives 10, because
		// SpinnerNumberModel needs a value within its bounds.
		if ((_initialPointSize >= MIN_POINT_SIZE) && (_initialPointSize <= MAX_POINT_SIZE)) {
			size = _initialPointSize;
		}
		_spPointSize = new SpinnerNumberModel(size, MIN_POINT_SIZE, MAX_POINT_SIZE, stepSize);
		_spPointSize.addChangeListener(this);
		JSpinner sizeSpinner = new JSpinner(_spPointSize);
		cp.add(sizeSpinner);

		_rbSquare = new JRadioButton(_rm.getString(LABEL_PRE + "type.square"));
		_rbCircle = new JRadioButton(_rm.getString(LABEL_PRE + "type.circle"));
		// With a null style neither button is selected, so applyPointStyle produces a null style
		// and nothing is forwarded until a shape is clicked. An unknown name selects square.
		if (_initialPointStyle != null) {
			if (_initialPointStyle.equalsIgnoreCase("square")) {
				_rbSquare.setSelected(true);
				_rbCircle.setSelected(false);
			}
			else if (_initialPointStyle.equalsIgnoreCase("circle")) {
				_rbSquare.setSelected(false);
				_rbCircle.setSelected(true);
			}
			else {
				// default
				_rbSquare.setSelected(true);
				_rbCircle.setSelected(false);
			}
		}
		_rbSquare.addActionListener(this);
		_rbCircle.addActionListener(this);

		// The group keeps the two shapes exclusive, so at most one is selected at a time.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(_rbSquare);
		buttonGroup.add(_rbCircle);
		cp.add(_rbSquare);
		cp.add(_rbCircle);

		_btOK = new JButton(_rm.getString("button.ok"));
		_btOK.addActionListener(this);
		cp.add(_btOK);
		_btCancel = new JButton(_rm.getString("button.cancel"));
		_btCancel.addActionListener(this);
		cp.add(_btCancel);

		this.pack();

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();

		if (source == _btOK) {
			this.applyPointStyle();
			this.setVisible(false);
		}
		else if (source == _btCancel) {
			// If the initial style was null or the size was outside 1 to 100, setPointStyle's
			// guard skips this restore.
			this.setPointStyle(_initialPointStyle, _initialPointSize);
			this.setVisible(false);
		}
		else if (source == _rbSquare) {
			this.applyPointStyle();
		}
		else if (source == _rbCircle) {
			this.applyPointStyle();
		}

	}

	@Override
	public void stateChanged(ChangeEvent e) {

		Object source = e.getSource();

		if (source == _spPointSize) {
			this.applyPointStyle();
		}

	}

	/**
	 * Public, so it can also be called from outside the dialog to push the current widget state.
	 */
	public void applyPointStyle() {
		int size = _spPointSize.getNumber().intValue();
		String style = null;
		if (_rbSquare.isSelected() == true) {
			style = "square";
		}
		else if (_rbCircle.isSelected() == true) {
			style = "circle";
		}
		this.setPointStyle(style, size);
	}

	private void setPointStyle(String style, int size) {
		// Guards every call to the listener, so a null style or an out-of-range size is dropped
		// silently.
		if ((style != null) && (size >= MIN_POINT_SIZE) && (size <= MAX_POINT_SIZE)) {
			_eventListener.setPointStyle(_target, style, size);
		}
	}

}
