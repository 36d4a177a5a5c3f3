/*
 * Non-modal dialog for editing the x, y, z coordinates of one point in a volume; the volume and
 * point IDs are fixed at construction. The text fields start with the initial coordinates. OK,
 * Apply, Enter in any field and Reset all go through apply(), which parses the three fields. If
 * every field parses, apply() sends the values to the ModelControlListener; otherwise it asks the
 * listener to show an error. Reset restores the initial values kept by the constructor and applies
 * them at once.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import jp.fenmevel.java.viewer.particleViewer.control.ModelControlListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import net.miginfocom.swing.MigLayout;

/**
 * Class for "Edit Coordinates" Dialog.
 */
public class EditCoordinatesDialog extends JDialog implements ActionListener, KeyListener {
	/**
	 * Prefix for this dialog's resource keys; for example, LABEL_PRE + "coordx" reads
	 * "dialog.editCoords.coordx".
	 */
	public static final String LABEL_PRE = "dialog.editCoords.";
	private Logger _logger = Logger.getLogger(this.getClass().getName());

	private ResourceManager _rm;
	private ModelControlListener _modelControlListener;

	private JTextField _tfCoordX;
	private JTextField _tfCoordY;
	private JTextField _tfCoordZ;
	private JButton _btOK;
	private JButton _btApply;
	private JButton _btReset;
	private JButton _btClose;

	/**
	 * Both IDs are passed unchanged to setPointCoordinates; only the point ID is shown in the
	 * dialog.
	 */
	private int _volumeID;
	private int _pointID;
	/**
	 * Values given to the constructor. Reset writes them back and reapplies them, and later edits
	 * never update them.
	 */
	private float _initialCoordX;
	private float _initialCoordY;
	private float _initialCoordZ;

	/**
	 * Constructor.
	 * @param parent parent frame
	 * @param modelControlListener listener for coordinates edits
	 * @param volumeID volume ID
	 * @param pointID point ID
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param z z coordinate
	 */
	public EditCoordinatesDialog(JFrame parent,
							ModelControlListener modelControlListener,
							int volumeID,
							int pointID,
							float x,
							float y,
							float z) {
		super(parent, false);

		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_rm = ResourceManager.getInstance();
		_modelControlListener = modelControlListener;

		_volumeID = volumeID;
		_pointID = pointID;
		_initialCoordX = x;
		_initialCoordY = y;
		_initialCoordZ = z;

		// The dialog cannot be resized, and pack() runs after buildUI so its fixed size fits the
		// finished layout.
		setResizable(false);
		buildUI();
		pack();
	}

	private void buildUI() {
		// set title
		setTitle(_rm.getString(LABEL_PRE + "title"));

		// Closing through the window frame disposes the dialog, while the Close button only hides
		// it.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		_tfCoordX = new JTextField("" + _initialCoordX);
		_tfCoordY = new JTextField("" + _initialCoordY);
		_tfCoordZ = new JTextField("" + _initialCoordZ);
		_tfCoordX.setPreferredSize(new Dimension(100, 20));
		_tfCoordY.setPreferredSize(new Dimension(100, 20));
		_tfCoordZ.setPreferredSize(new Dimension(100, 20));
		_tfCoordX.setHorizontalAlignment(JTextField.RIGHT);
		_tfCoordY.setHorizontalAlignment(JTextField.RIGHT);
		_tfCoordZ.setHorizontalAlignment(JTextField.RIGHT);
		_tfCoordX.addKeyListener(this);
		_tfCoordY.addKeyListener(this);
		_tfCoordZ.addKeyListener(this);

		_btOK = new JButton(_rm.getString("button.ok"));
		_btApply = new JButton(_rm.getString("button.apply"));
		_btReset = new JButton(_rm.getString("button.reset"));
		_btClose = new JButton(_rm.getString("button.close"));
		_btOK.addActionListener(this);
		_btApply.addActionListener(this);
		_btReset.addActionListener(this);
		_btClose.addActionListener(this);

		// build input panel
		JPanel plInput = new JPanel();
		// The label column grows and the field column has a 100-pixel minimum and preferred width.
		// "wrap 2" puts each label and field pair on one row, starting with the read-only ID row.
		plInput.setLayout(new MigLayout("wrap 2",
				"[left,fill,grow][fill,100:100:]"));
		plInput.add(new JLabel("ID"));
		plInput.add(new JLabel(Integer.toString(_pointID)));
		plInput.add(new JLabel(_rm.getString(LABEL_PRE + "coordx")));
		plInput.add(_tfCoordX);
		plInput.add(new JLabel(_rm.getString(LABEL_PRE + "coordy")));
		plInput.add(_tfCoordY);
		plInput.add(new JLabel(_rm.getString(LABEL_PRE + "coordz")));
		plInput.add(_tfCoordZ);

		// build button panel
		JPanel plButton = new JPanel();
		plButton.setLayout(new GridLayout(1, 4));
		plButton.add(_btOK);
		plButton.add(_btApply);
		plButton.add(_btReset);
		plButton.add(_btClose);

		// build main panel
		Container cp = getContentPane();
		cp.setLayout(new MigLayout("wrap 1",
				"[fill,grow]"));
		cp.add(plInput);
		cp.add(plButton);
	}

	/**
	 * OK hides the dialog only when apply() succeeds, so bad input keeps it open; Apply and Reset
	 * leave it visible.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == _btClose) {
			setVisible(false);
		}
		else if (source == _btOK) {
			if (apply())
				setVisible(false);
		}
		else if (source == _btApply) {
			apply();
		}
		else if (source == _btReset) {
			reset();
		}
	}

	/**
	 * Enter in any of the three coordinate fields applies all three values, like the Apply button,
	 * but does not close the dialog.
	 */
	public void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();

		if (key == KeyEvent.VK_ENTER) {
			apply();
		}
	}

	/**
	 * Only key presses are used; this and keyTyped are empty because KeyListener requires them.
	 */
	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	private void reset() {
		_tfCoordX.setText(Float.toString(_initialCoordX));
		_tfCoordY.setText(Float.toString(_initialCoordY));
		_tfCoordZ.setText(Float.toString(_initialCoordZ));

		apply();
	}

	/**
	 * All three fields are trimmed and parsed before anything is decided. If any one fails,
	 * nothing is sent, so the point is never moved on only some axes. For example, x "1.5", y ""
	 * and z "2" fail on y and show the error dialog.
	 */
	private boolean apply() {
		boolean isSuccess = false;

		float x = 0.0f;
		float y = 0.0f;
		float z = 0.0f;

		boolean isSuccessX = false;
		boolean isSuccessY = false;
		boolean isSuccessZ = false;
		try {
			x = Float.parseFloat(_tfCoordX.getText().trim());
			isSuccessX = true;
		} catch (Exception e) {
			isSuccessX = false;
		}
		try {
			y = Float.parseFloat(_tfCoordY.getText().trim());
			isSuccessY = true;
		} catch (Exception e) {
			isSuccessY = false;
		}
		try {
			z = Float.parseFloat(_tfCoordZ.getText().trim());
			isSuccessZ = true;
		} catch (Exception e) {
			isSuccessZ = false;
		}
		isSuccess = (isSuccessX && isSuccessY && isSuccessZ);

		if (isSuccess) {
			// coords parsed successfully
			// try edit coords
			_modelControlListener.setPointCoordinates(_volumeID, _pointID, x, y, z);
		} else {
			// some coords failed
			String message = _rm.getString(LABEL_PRE + "error.message");
			String title = _rm.getString(LABEL_PRE + "error.title");
			_modelControlListener.showErrorMessageDialog(message, title);
		}

		return isSuccess;
	}
}
