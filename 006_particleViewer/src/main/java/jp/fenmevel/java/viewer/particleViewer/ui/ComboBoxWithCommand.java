package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;

/**
 * JComboBox with action commands.
 */
public class ComboBoxWithCommand extends JComboBox<String> implements ActionListener {
	private ResourceManager _rm;
	private View2DEventListener _eventListener;
	private String[] _actionCommands;
	private boolean _isActive = true;

	/**
	 * Constructor.
	 * @param actionCommands action commands
	 * @param labels optional labels for display in the combobox
	 * @param eventListener listener receiving the selected command
	 */
	public ComboBoxWithCommand(String[] actionCommands, String[] labels, View2DEventListener eventListener) {
		super();

		_rm = ResourceManager.getInstance();
		_eventListener = eventListener;

		init(actionCommands, labels);
		addActionListener(this);
	}

	/**
	 * Initialize with new actions.
	 * @param actionCommands action commands
	 * @param labels optional labels for display in the combobox
	 */
	public void init(String[] actionCommands, String[] labels) {
		_actionCommands = actionCommands;

		_isActive = false;

		removeAllItems();
		if (_actionCommands != null && _actionCommands.length > 0) {
			setEnabled(true);
			for (int i = 0; i < _actionCommands.length; i ++) {
				String label = null;
				if (labels == null || labels.length < _actionCommands.length) {
					// use action command as label
					label = _rm.getString(_actionCommands[i]);
				}
				else {
					label = labels[i];
				}
				addItem(label);
			}
		}
		else {
			setEnabled(false);
		}

		_isActive = true;
	}

	/**
	 * Clean up combobox.
	 */
	public void clear() {
		_actionCommands = null;

		removeAllItems();
	}

	/**
	 * Action of combobox.
	 */
	public void actionPerformed(ActionEvent e) {
		if (_isActive) {
			// execute submitted code and return focus to this
			int selectedItemIndex = getSelectedIndex();

			if (_actionCommands != null && _actionCommands.length > 0 && selectedItemIndex >= 0 && _actionCommands.length > selectedItemIndex) {
				// execute command sent from selected item
				String command = _actionCommands[selectedItemIndex];
				_eventListener.action(command);

				requestFocusInWindow();
			}
		}
	}

	/**
	 * Select combobox item with action command.
	 * @param command action command
	 */
	public void select(String command) {
		if (command != null) {
			_isActive = false;
			for (int i = 0; i < _actionCommands.length; i++) {
				if (command.equalsIgnoreCase(_actionCommands[i])) {
					setSelectedIndex(i);
				}
			}
			_isActive = true;
		}
	}
}
