/*
 * Non-modal dialog where the user picks either an automatic color range or a manual min/max range,
 * with an option to fix the range, and passes the choice to a View2DEventListener. The constructor
 * builds the widgets once. The radio buttons switch whether the min/max fields can be edited. OK
 * and Apply both go through apply(), which reads the widget state at the moment of the click. OK
 * hides the dialog only when apply() succeeds, so invalid manual input keeps it open for
 * correction.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for setting the color range.
 */
public class ColorRangeDialog extends JDialog implements ActionListener {
	/**
	 * Prefix for this dialog's resource keys; for example, LABEL_PRE + "min" looks up
	 * "dialog.colorRange.min" in the ResourceManager.
	 */
	private static final String LABEL_PRE = "dialog.colorRange.";
	private Logger _logger = Logger.getLogger(this.getClass().getName());

	private ResourceManager _rm;
	private View2DEventListener _eventListener;

	private JTextField _tfRangeMin;
	private JTextField _tfRangeMax;
	private JLabel _lbRangeMin;
	private JLabel _lbRangeMax;
	private JRadioButton _rbAutoColorRange;
	private JRadioButton _rbManualColorRange;
	private JCheckBox _cbFixMinMax;
	private JButton _btOK;
	private JButton _btApply;
	private JButton _btClose;

	/**
	 * Constructor.
	 * @param parent parent frame
	 * @param eventListener listener
	 */
	public ColorRangeDialog(JFrame parent,
							View2DEventListener eventListener) {
		// The false argument makes the dialog non-modal, so the parent frame stays usable while
		// the dialog is shown.
		super(parent, false);

		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_rm = ResourceManager.getInstance();
		_eventListener = eventListener;

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		buildUI();
	}

	private void buildUI() {
		setTitle(_rm.getString(LABEL_PRE + "title"));

		_tfRangeMin = new JTextField();
		_tfRangeMax = new JTextField();
		_lbRangeMin = new JLabel(_rm.getString(LABEL_PRE + "min"));
		_lbRangeMax = new JLabel(_rm.getString(LABEL_PRE + "max"));
		_rbAutoColorRange = new JRadioButton(_rm.getString(LABEL_PRE + "auto"));
		_rbManualColorRange = new JRadioButton(_rm.getString(LABEL_PRE + "manual"));

		ButtonGroup bgColorRange = new ButtonGroup();
		bgColorRange.add(_rbAutoColorRange);
		bgColorRange.add(_rbManualColorRange);
		// Auto is the initial choice, so one button of the group is selected from the start and
		// the min/max fields begin disabled.
		_rbAutoColorRange.setSelected(true);

		// This must run after both radio buttons and all four min/max widgets exist, because it
		// reads the manual button and enables or disables those widgets.
		setMinMaxFieldEnabled();

		_rbAutoColorRange.addActionListener(this);
		_rbManualColorRange.addActionListener(this);

		_cbFixMinMax = new JCheckBox(_rm.getString(LABEL_PRE + "fix"));

		_btOK = new JButton(_rm.getString("button.ok"));
		_btApply = new JButton(_rm.getString("button.apply"));
		_btClose = new JButton(_rm.getString("button.close"));
		_btOK.addActionListener(this);
		_btApply.addActionListener(this);
		_btClose.addActionListener(this);

		JPanel plButton = new JPanel();
		plButton.setLayout(new GridLayout(1, 3));
		plButton.add(_btOK);
		plButton.add(_btApply);
		plButton.add(_btClose);

		// build main panel
		Container cp = getContentPane();
		// Two columns, with labels on the left and text fields growing on the right; "span 2" rows
		// take the full width. Max is placed above min.
		cp.setLayout(new MigLayout("wrap 2",
				"[left][right]"));
		cp.add(_rbAutoColorRange, "span 2");
		cp.add(_rbManualColorRange, "span 2");
		cp.add(_lbRangeMax);
		cp.add(_tfRangeMax, "growx");
		cp.add(_lbRangeMin);
		cp.add(_tfRangeMin, "growx");
		cp.add(_cbFixMinMax, "span 2");
		cp.add(plButton, "span 2");

		pack();
	}

	/**
	 * Dispatches by comparing the event source with each widget. The radio buttons only refresh
	 * which fields are enabled; apply() runs only from OK or Apply.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == _btOK) {
			boolean isSuccess = apply();
			if (isSuccess) setVisible(false);
		}
		else if (source == _btApply) {
			apply();
		}
		else if (source == _btClose) {
			setVisible(false);
		}
		else if (source == _rbAutoColorRange) {
			setMinMaxFieldEnabled();
		}
		else if (source == _rbManualColorRange) {
			setMinMaxFieldEnabled();
		}
	}

	/**
	 * The fields and labels are enabled only while manual is selected. Text typed earlier stays in
	 * the fields and is used again when manual is chosen later.
	 */
	private void setMinMaxFieldEnabled() {
		boolean enableMinMaxField = _rbManualColorRange.isSelected();

		_tfRangeMin.setEnabled(enableMinMaxField);
		_tfRangeMax.setEnabled(enableMinMaxField);
		_lbRangeMin.setEnabled(enableMinMaxField);
		_lbRangeMax.setEnabled(enableMinMaxField);
	}

	/**
	 * Returns false only when manual mode is selected and the range text is invalid. Auto mode
	 * succeeds and ignores the text fields.
	 */
	private boolean apply() {
		boolean isSuccess = true;

		// get fix range
		boolean fixRange = _cbFixMinMax.isSelected();

		// apply
		if (_rbAutoColorRange.isSelected()) {
			_eventListener.setColorRangeAuto(fixRange);
		} else if (_rbManualColorRange.isSelected()) {
			// Both fields are parsed even if the first one fails; flg becomes false on any parse
			// error, such as an empty field or "abc".
			float tmpmin = 0.0f;
			float tmpmax = 0.0f;
			boolean flg = true;
			try {
				tmpmin = Float.parseFloat(_tfRangeMin.getText());
			} catch (Exception excp) {
				flg = false;
			}
			try {
				tmpmax = Float.parseFloat(_tfRangeMax.getText());
			} catch (Exception excp) {
				flg = false;
			}

			// Equal bounds are accepted. For example, min "2" and max "1" both parse but fail
			// tmpmin <= tmpmax, so the listener shows an error dialog and OK leaves the dialog
			// open.
			if (flg && tmpmin <= tmpmax) {
				_eventListener.setColorRange(tmpmin, tmpmax, fixRange);
			} else {
				isSuccess = false;
				String message = _rm.getString(LABEL_PRE + "error.message");
				String title = _rm.getString(LABEL_PRE + "error.title");
				_eventListener.showErrorMessageDialog(message, title);
			}
		}

		return isSuccess;
	}
}
