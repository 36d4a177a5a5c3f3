/*
 * Modal dialog that shows key/value tables, one tab per volume, from a three-level array. The
 * first index picks the volume, the second picks the column (0 key, 1 value) and the third picks
 * the row. The OK button hides and disposes the dialog.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Show properties for each volume, one tab per volume.
 */
public class PropertiesDialog extends JDialog implements ActionListener {

	private static final String LABEL_PRE = "dialog.properties.";

	private Logger _logger = Logger.getLogger(this.getClass().getName());

	private ResourceManager _rm;

	private JButton _btOK;

	/**
	 * Indexed [volume][column][row]; a null array produces a dialog with no tabs.
	 */
	private String[][][] _properties;

	public PropertiesDialog(JFrame parent, String[][][] properties) {
		super(parent, true);
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_rm = ResourceManager.getInstance();
		_properties = properties;

		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		this.buildUI();
		// Runs after buildUI, so it replaces the 500 by 200 size set there with the packed
		// preferred size.
		this.pack();
	}

	private void buildUI() {

		this.setTitle(_rm.getString(LABEL_PRE + "title"));

		String[] title = {_rm.getString(LABEL_PRE + "table.title.key"), _rm.getString(LABEL_PRE + "table.title.value")};
		JTabbedPane tpMain = new JTabbedPane();
		if (_properties != null) {
			for (int i=0; i<_properties.length; i++) {
				// The row count comes from the key column, so each volume needs at least one
				// column, and no column may hold more entries than the key column or more than the
				// two table columns.
				DefaultTableModel tableModel = new DefaultTableModel(title, _properties[i][0].length);
				for (int j=0; j<_properties[i].length; j++) {
					for (int k=0; k<_properties[i][j].length; k++) {
						// The indices are swapped here: j is the column and k the row. For
						// example, {{"a","b"},{"1","2"}} gives rows a=1 and b=2.
						tableModel.setValueAt(_properties[i][j][k], k, j);
					}
				}
				JTable table = new JTable(tableModel);
				// Column 1 holds the values, which get a minimum width so long values stay
				// readable.
				TableColumn col = table.getColumnModel().getColumn(1);
				col.setMinWidth(250);

				String title2 = _rm.getString(LABEL_PRE + "volume") + " " + Common.getIDForDisplay(i);
				JScrollPane sp = new JScrollPane(table);
				tpMain.add(title2, sp);
			}
		}

		_btOK = new JButton(_rm.getString("button.ok"));
		_btOK.addActionListener(this);

		JPanel plButton = new JPanel();
		plButton.setLayout(new GridLayout(1, 3));
		plButton.add(new JLabel(" "));
		plButton.add(_btOK);
		plButton.add(new JLabel(" "));

		Container cp = this.getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(tpMain, BorderLayout.CENTER);
		cp.add(plButton, BorderLayout.SOUTH);

		this.setSize(500, 200);
		this.setLocationRelativeTo(null);

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();

		if (source == _btOK) {
			this.setVisible(false);
			// Disposed as well as hidden, because this dialog is built per call and is not reused.
			this.dispose();
		}

	}

}
