/*
 * Modal dialog that shows a message and one radio button per option, then records which option was
 * chosen. The caller constructs it, calls setVisible(true), which blocks until OK or Cancel hides
 * it, and then reads getSelectedIndex: the zero-based option index after OK, or INDEX_CANCEL after
 * Cancel or closing the window.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import net.miginfocom.swing.MigLayout;

public class SimpleSelectOptionDialog extends JDialog implements ActionListener {

	/**
	 * Returned by getSelectedIndex when no option was confirmed; -1 is never a valid option index.
	 */
	public static final int INDEX_CANCEL = -1;
	
	private Logger _logger = Logger.getLogger(getClass().getName());
	
	// resource manager
	private ResourceManager _rm;
	
	// event handler
	private View2DEventListener _eventListener;	
	
	private JButton _btOK;
	private JButton _btCancel;
	private JRadioButton[] _rbOptions;
	
	private int _selectedIndex;
	
	public SimpleSelectOptionDialog(JFrame parent, View2DEventListener eventListener, String message, String title, String[] options) {
		super(parent, true);
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		_rm = ResourceManager.getInstance();
		_eventListener = eventListener;
	
		// Starting at INDEX_CANCEL means closing the window without pressing a button reports a
		// cancel.
		_selectedIndex = INDEX_CANCEL;
		
		buildUI(message, title, options);		
	
		// Runs after buildUI has packed, because placing the dialog relative to the parent needs
		// its final size.
		setLocationRelativeTo(parent);
	}	
	
	private void buildUI(String message, String title, String[] options){
		setTitle(title);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JLabel lbMessage = new JLabel(message);
		_btOK = new JButton(_rm.getString("button.ok"));
		_btCancel = new JButton(_rm.getString("button.cancel"));
		
		_btOK.addActionListener(this);
		_btCancel.addActionListener(this);
		
		// create option buttons.
		int nOptions = options.length;
		// options must hold at least one entry, since the first button is preselected below.
		_rbOptions = new JRadioButton[nOptions];
		// The ButtonGroup lets only one button be selected at a time.
		ButtonGroup buttonGroup = new ButtonGroup();
		for (int i = 0; i < nOptions; i++) {
			_rbOptions[i] = new JRadioButton(options[i]);
			buttonGroup.add(_rbOptions[i]);
		}
		_rbOptions[0].setSelected(true);
		
		// set options buttons in a panel.
		JPanel plOptions = new JPanel();
		// A single column with 10-pixel margins on both sides holds the option buttons.
		plOptions.setLayout(new MigLayout("wrap 1", "10[fill,grow]10", "10[]10[]10"));
		for (int i = 0; i < nOptions; i++) {
			plOptions.add(_rbOptions[i]);
		}
		
		JPanel plButton = new JPanel();
		plButton.setLayout(new GridLayout(1, 4));
		plButton.add(new JLabel());
		plButton.add(_btOK);
		plButton.add(_btCancel);
		plButton.add(new JLabel());
		
		
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(lbMessage, BorderLayout.NORTH);
		cp.add(plOptions, BorderLayout.CENTER);
		cp.add(plButton, BorderLayout.SOUTH);

		pack();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if (source == _btCancel) {
			_selectedIndex = INDEX_CANCEL;
			setVisible(false);
		} else if (source == _btOK) {
			// Resetting first means OK reports a cancel if no button is selected, rather than an
			// older index. Example: options {"A","B","C"} with "B" selected gives 1.
			_selectedIndex = INDEX_CANCEL;
			for (int i = 0; i < _rbOptions.length; i++) {
				if (_rbOptions[i].isSelected()) {
					_selectedIndex = i;
					break;
				}
			}
			setVisible(false);
		}
	}
	
	public int getSelectedIndex() {
		return _selectedIndex;
	}
	
}
