/*
 * Modal dialog that loads the settings held by the UserControl singleton into five tabs of
 * widgets, lets the user edit them, and writes them back. The constructor builds and fills every
 * widget, and a single actionPerformed handles every button. OK first runs checkSettings, which
 * parses the numeric fields into the "checked parameters" fields. Only if every check passes does
 * setToUserControl copy those fields, plus the raw text and checkbox values, into UserControl and
 * save them. Otherwise all errors are shown together through the event listener. The select
 * buttons ask the listener for a file and put its absolute path into the matching field.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import jp.fenmevel.java.viewer.particleViewer.control.UserControl;
import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;

import net.miginfocom.swing.MigLayout;

public class OptionDialog extends JDialog implements ActionListener {

	/**
	 * Prefix shared by the dialog's resource keys, e.g. LABEL_PRE + "title" looks up
	 * "dialog.option.title".
	 */
	private static final String LABEL_PRE = "dialog.option.";

	private Logger _logger = Logger.getLogger(this.getClass().getName());

	private ResourceManager _rm;
	/**
	 * Used to show error messages and file contents and to open file choosers, so the dialog never
	 * builds those windows itself.
	 */
	private View2DEventListener _eventListener;

	private JButton _btOK;
	private JButton _btCancel;

	// View Point Tab
	private JCheckBox _cbSavePointStyle;
	private JCheckBox _cbSaveFont;
	private JTextField _tfDegreeForRotation;
	// Colorbar Tab
	private JCheckBox _cbComputeMinMaxByOpaqueParticles;
	// Set Properties File Tab
	private JTextField _tfDATPropertiesFile;
	private JButton _btSetDATPropertiesFile;
	private JButton _btShowDATPropertiesFile;
	private JTextField _tfDAUPropertiesFile;
	private JButton _btSetDAUPropertiesFile;
	private JButton _btShowDAUPropertiesFile;
	private JTextField _tfValueCalculationPropertiesFile;
	private JButton _btSetValueCalculationPropertiesFile;
	private JButton _btShowValueCalculationPropertiesFile;
	// Movie Tab
	private JTextField _tfMovieRenderingProgram;
	private JButton _btSetMovieRenderingProgram;
	private JTextField _tfMovieOptionInput;
	private JTextField _tfMovieOptionOutput;
	private JButton _btSetDefaultMovieOption;

	// Other Tab
	private JTextField _tfDefaultParticleDistance;

	// Checked Parameters
	private float _degree;
	/**
	 * Set only by checkSettings and read only by setToUserControl, so checkSettings must succeed
	 * before setToUserControl runs or stale values would be saved.
	 */
	private boolean _isDefaultParticleDistanceEnabled;
	private float _defaultDistance;

	public OptionDialog(JFrame parent, View2DEventListener eventListener) {
		// Modal, so setVisible(true) blocks the caller until OK or Cancel hides the dialog.
		super(parent, true);
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_rm = ResourceManager.getInstance();
		_eventListener = eventListener;

		// Closing with the window's close box disposes the dialog without calling
		// setToUserControl, so nothing is saved, just as with Cancel.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		this.buildUI();
		// Packed after buildUI so the window is sized to the finished tab pane and button row.
		this.pack();
	}

	private void buildUI() {

		// Every initial value below comes from this singleton, so reopening the dialog shows the
		// last saved settings.
		UserControl userControl = UserControl.getInstance();

		JTabbedPane tpMain = new JTabbedPane();

		//-----------------------------------------------------------------------------------
		// View Point
		_cbSavePointStyle = new JCheckBox(_rm.getString(LABEL_PRE + "doSavePointStyle"));
		_cbSaveFont = new JCheckBox(_rm.getString(LABEL_PRE + "doSaveFont"));
		_tfDegreeForRotation = new JTextField(10);
		_tfDegreeForRotation.setHorizontalAlignment(JTextField.RIGHT);

		// Colorbar
		_cbComputeMinMaxByOpaqueParticles = new JCheckBox(_rm.getString(LABEL_PRE + "computeMinMaxByOpaqueParticles"));

		//-----------------------------------------------------------------------------------
		// Initial Values
		_cbSavePointStyle.setSelected(userControl.getDoSavePointStyle());
		_cbSaveFont.setSelected(userControl.getDoSaveFont());
		// The float is shown in Java's default form, e.g. 15 degrees appears as "15.0", which
		// Float.parseFloat reads back unchanged.
		_tfDegreeForRotation.setText("" + userControl.getDegreeForRotation());
		_cbComputeMinMaxByOpaqueParticles.setSelected(userControl.getComputeMinMaxByOpaqueParticles());
		_tfDATPropertiesFile = new JTextField(userControl.getDATPropertiesFilePath());
		_tfDAUPropertiesFile = new JTextField(userControl.getDAUPropertiesFilePath());

		_btSetDATPropertiesFile = new JButton(_rm.getString("button.select"));
		_btSetDATPropertiesFile.addActionListener(this);
		_btSetDAUPropertiesFile = new JButton(_rm.getString("button.select"));
		_btSetDAUPropertiesFile.addActionListener(this);
		_btShowDATPropertiesFile = new JButton(_rm.getString("button.show"));
		_btShowDATPropertiesFile.addActionListener(this);
		_btShowDAUPropertiesFile = new JButton(_rm.getString("button.show"));
		_btShowDAUPropertiesFile.addActionListener(this);

		_tfValueCalculationPropertiesFile = new JTextField(userControl.getValueCalculationPropertiesFilePath());
		_btSetValueCalculationPropertiesFile = new JButton(_rm.getString("button.select"));
		_btSetValueCalculationPropertiesFile.addActionListener(this);
		_btShowValueCalculationPropertiesFile = new JButton(_rm.getString("button.show"));
		_btShowValueCalculationPropertiesFile.addActionListener(this);

		_tfMovieRenderingProgram = new JTextField(userControl.getPathForMovieRenderingProgram());
		_btSetMovieRenderingProgram = new JButton(_rm.getString("button.select"));
		_btSetMovieRenderingProgram.addActionListener(this);
		_tfMovieOptionInput = new JTextField(userControl.getMovieOptionInput());
		_tfMovieOptionOutput = new JTextField(userControl.getMovieOptionOutput());
		_btSetDefaultMovieOption = new JButton(_rm.getString(LABEL_PRE + "setDefaultMovieOption.button"));
		_btSetDefaultMovieOption.addActionListener(this);

		_tfDefaultParticleDistance = new JTextField(10);
		// Left empty when the feature is disabled; checkSettings reads empty text as "disabled",
		// so opening and confirming without edits keeps it disabled.
		if (userControl.isDefaultParticleDistanceEnabled()) {
			float defaultParticleDistance = userControl.getDefaultParticleDistance();
			_tfDefaultParticleDistance.setText(Float.toString(defaultParticleDistance));
		}

		//-----------------------------------------------------------------------------------
		_btOK = new JButton(_rm.getString("button.ok"));
		_btOK.addActionListener(this);
		_btCancel = new JButton(_rm.getString("button.cancel"));
		_btCancel.addActionListener(this);

		//-----------------------------------------------------------------------------------
		// View Point
		JPanel plViewPoint = new JPanel();
		// Two columns: the checkboxes span both, and the rotation label and field share a row.
		plViewPoint.setLayout(new MigLayout("wrap 2", "[left][right]"));
		plViewPoint.add(_cbSavePointStyle, "span 2");
		plViewPoint.add(_cbSaveFont, "span 2");
		plViewPoint.add(new JLabel(_rm.getString(LABEL_PRE + "degreeForRotation")), "growx");
		plViewPoint.add(_tfDegreeForRotation, "growx");

		// Colorbar
		JPanel plColorbar = new JPanel();
		plColorbar.setLayout(new MigLayout());
		plColorbar.add(_cbComputeMinMaxByOpaqueParticles);

		// Set Properties File
		JPanel plSetPropertiesFile = new JPanel();
		// Three columns per file row: the path field and its select and show buttons; each caption
		// label spans the whole row above them.
		plSetPropertiesFile.setLayout(new MigLayout("wrap 3", "[left][right][right]"));
		plSetPropertiesFile.add(new JLabel(_rm.getString(LABEL_PRE + "forDAT")), "span");
		plSetPropertiesFile.add(_tfDATPropertiesFile, "growx");
		plSetPropertiesFile.add(_btSetDATPropertiesFile);
		plSetPropertiesFile.add(_btShowDATPropertiesFile);

		// Empty full-width label that acts as vertical space between the file groups.
		plSetPropertiesFile.add(new JLabel(""), "span");

		plSetPropertiesFile.add(new JLabel(_rm.getString(LABEL_PRE + "forDAU")), "span");
		plSetPropertiesFile.add(_tfDAUPropertiesFile, "growx");
		plSetPropertiesFile.add(_btSetDAUPropertiesFile);
		plSetPropertiesFile.add(_btShowDAUPropertiesFile);

		plSetPropertiesFile.add(new JLabel(""), "span");

		plSetPropertiesFile.add(new JLabel(_rm.getString(LABEL_PRE + "forValueCalculation")), "span");
		plSetPropertiesFile.add(_tfValueCalculationPropertiesFile, "growx");
		plSetPropertiesFile.add(_btSetValueCalculationPropertiesFile);
		plSetPropertiesFile.add(_btShowValueCalculationPropertiesFile);

		// Movie
		JPanel plMovie = new JPanel();
		plMovie.setLayout(new MigLayout("wrap 3", ""));
		plMovie.add(new JLabel(_rm.getString(LABEL_PRE + "movieRenderingProgram")), "span");
		// The path field takes two of the three columns, so the select button lands in the third.
		plMovie.add(_tfMovieRenderingProgram, "growx,span 2");
		plMovie.add(_btSetMovieRenderingProgram, "wrap");
		plMovie.add(new JLabel(" "), "wrap");
		plMovie.add(new JLabel(_rm.getString(LABEL_PRE + "movieOptionInput")), "wrap");
		plMovie.add(_tfMovieOptionInput, "growx,wrap");
		plMovie.add(new JLabel(_rm.getString(LABEL_PRE + "movieOptionOutput")), "wrap");
		plMovie.add(_tfMovieOptionOutput, "growx,wrap");
		// The caption takes the first two columns and the reset button ends the row.
		plMovie.add(new JLabel(_rm.getString(LABEL_PRE + "setDefaultMovieOption.label")), "growx,span 2");
		plMovie.add(_btSetDefaultMovieOption, "wrap");

		// Other
		JPanel plOther = new JPanel();
		plOther.setLayout(new MigLayout("wrap 2", "[left][right]"));
		plOther.add(new JLabel(" "), "span 2");
		plOther.add(new JLabel(_rm.getString(LABEL_PRE + "defaultParticleDistance")), "growx");
		plOther.add(_tfDefaultParticleDistance, "growx");

		// Set to Tab Panel
		tpMain.add(_rm.getString(LABEL_PRE + "tab.viewPoint"), plViewPoint);
		tpMain.add(_rm.getString(LABEL_PRE + "tab.colorbar"), plColorbar);
		tpMain.add(_rm.getString(LABEL_PRE + "tab.setPropertiesFile"), plSetPropertiesFile);
		tpMain.add(_rm.getString(LABEL_PRE + "tab.movie"), plMovie);
		tpMain.add(_rm.getString(LABEL_PRE + "tab.other"), plOther);

		//-----------------------------------------------------------------------------------
		JPanel plButton = new JPanel();
		// One row with two equal cells, so OK and Cancel get the same width.
		plButton.setLayout(new GridLayout(1, 2));
		plButton.add(_btOK);
		plButton.add(_btCancel);

		Container cp = this.getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(tpMain, BorderLayout.CENTER);
		cp.add(plButton, BorderLayout.SOUTH);

		this.setTitle(_rm.getString(LABEL_PRE + "title"));

	}

	/**
	 * Check settings.
	 */
	private boolean checkSettings(StringBuffer sbError) {

		boolean isSuccess = true;
		String text = null;

		// Degree for Rotation Angle
		text = _tfDegreeForRotation.getText().trim();
		// Any float is accepted here, with no range check, e.g. "-30" gives -30.0. Non-numeric
		// text such as "abc" throws, and the error text is added.
		try {
			_degree = Float.parseFloat(text);
		} catch (Exception e) {
			isSuccess = false;
			// A line separator is added only before the second and later messages, so the joined
			// text has no leading blank line.
			if (sbError.length() > 0) { sbError.append(Common.EOL); }
			sbError.append(_rm.getString(LABEL_PRE + "degreeForRotation.error") + " : " + text);
		}

		// Default Particle Distance
		boolean isSuccessDistance = true;
		// Empty text disables the default distance and stores 0. A positive number enables it,
		// e.g. "0.5" gives enabled and 0.5. Zero, a negative value or a non-number is an error.
		text = _tfDefaultParticleDistance.getText().trim();
		try {
			if (text.length() > 0) {
				float distance = Float.parseFloat(text);
				if (distance > 0.f) {
					_isDefaultParticleDistanceEnabled = true;
					_defaultDistance = distance;
				}
				else {
					isSuccessDistance = false;
				}
			}
			else {
				_isDefaultParticleDistanceEnabled = false;
				_defaultDistance = 0.f;
			}
		} catch (Exception e) {
			isSuccessDistance = false;
		}
		// Both checks always run, so a failure in the rotation field does not hide a second error
		// in the distance field.
		if (isSuccessDistance == false) {
			isSuccess = false;
			if (sbError.length() > 0) { sbError.append(Common.EOL); }
			// The trimmed text is echoed so the user sees which value was rejected.
			sbError.append(_rm.getString(LABEL_PRE + "defaultParticleDistance.error") + " : " + text);
		}

		return isSuccess;

	}

	/**
	 * Set checked parameters to UserControl.
	 */
	private void setToUserControl() {

		UserControl userControl = UserControl.getInstance();
		// The numeric values come from the fields filled by checkSettings, not from the text
		// boxes, so this method depends on a successful check.
		userControl.setDegreeForRotation(_degree);
		userControl.setDefaultParticleDistance(_isDefaultParticleDistanceEnabled, _defaultDistance);

		userControl.setDoSavePointStyle(_cbSavePointStyle.isSelected());
		userControl.setDoSaveFont(_cbSaveFont.isSelected());

		// Path and option texts are stored as typed, without trimming or any check that the file
		// exists.
		userControl.setDATPropertiesFilePath(_tfDATPropertiesFile.getText());
		userControl.setDAUPropertiesFilePath(_tfDAUPropertiesFile.getText());
		userControl.setValueCalculationPropertiesFilePath(_tfValueCalculationPropertiesFile.getText());

		userControl.setPathForMovieRenderingProgram(_tfMovieRenderingProgram.getText());
		userControl.setMovieOptionInput(_tfMovieOptionInput.getText());
		userControl.setMovieOptionOutput(_tfMovieOptionOutput.getText());

		userControl.setComputeMinMaxByOpaqueParticles(_cbComputeMinMaxByOpaqueParticles.isSelected());

		// Called after every setter so that the saved state includes all of the values above.
		userControl.saveProperties();

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();

		// Buttons are matched by identity with the fields created in buildUI, so every button that
		// calls addActionListener(this) needs a branch here.
		if (source == _btOK) {
			StringBuffer sbError = new StringBuffer();
			boolean isSuccess = this.checkSettings(sbError);

			if (isSuccess == true) {
				this.setToUserControl();
				// The dialog is only hidden, not disposed; it stays open to fix errors when the
				// check fails.
				this.setVisible(false);
			}
			else {
				// The message is a header line followed by the collected error lines, each on its
				// own line.
				String message = _rm.getString(LABEL_PRE +"error.message");
				message += Common.EOL;
				message += sbError.toString();
				String title = _rm.getString(LABEL_PRE +"error.title");
				_eventListener.showErrorMessageDialog(message, title);
			}
		}
		else if (source == _btCancel) {
			this.setVisible(false);
		}
		else if (source == _btSetDATPropertiesFile) {
			this.setPropertiesFilePath(_tfDATPropertiesFile);
		}
		else if (source == _btSetDAUPropertiesFile) {
			this.setPropertiesFilePath(_tfDAUPropertiesFile);
		}
		else if (source == _btSetValueCalculationPropertiesFile) {
			this.setPropertiesFilePath(_tfValueCalculationPropertiesFile);
		}
		else if (source == _btShowDATPropertiesFile) {
			_eventListener.showFileContents(_tfDATPropertiesFile.getText());
		}
		else if (source == _btShowDAUPropertiesFile) {
			_eventListener.showFileContents(_tfDAUPropertiesFile.getText());
		}
		else if (source == _btShowValueCalculationPropertiesFile) {
			_eventListener.showFileContents(_tfValueCalculationPropertiesFile.getText());
		}
		else if (source == _btSetMovieRenderingProgram) {
			// Null start directory and null filters are passed to the listener. A null result
			// leaves the field unchanged.
			File file = _eventListener.showOpenSingleFileDialog(null, null);
			if (file != null) {
				String path = file.getAbsolutePath();
				_tfMovieRenderingProgram.setText(path);
			}
		}
		else if (source == _btSetDefaultMovieOption) {
			// Overwrites both option fields with fixed defaults. They reach UserControl only when
			// OK is pressed.
			_tfMovieOptionInput.setText("-r 1");
			_tfMovieOptionOutput.setText("-y -qscale 0");
		}

	}

	private void setPropertiesFilePath(JTextField textField) {

		// Start in the directory of the current file
		File tmpFile = new File(textField.getText());
		File tmpDir = tmpFile.getParentFile();
		File file = this.choosePropertiesFile(tmpDir);
		// A null result leaves the text field unchanged; a chosen file replaces it with its
		// absolute path.
		if (file != null) {
			String path = file.getAbsolutePath();
			textField.setText(path);
		}

	}

	private File choosePropertiesFile(File dir) {

		String extension = _rm.getString("extension.properties.name");
		String description = _rm.getString("extension.properties.description");
		// A single filter whose extension and description come from resources, so the chooser
		// offers only that file type.
		ExtensionFileFilter[] filters = new ExtensionFileFilter[1];
		filters[0] = new ExtensionFileFilter(true);
		filters[0].setExtensions(extension, true);
		filters[0].setDescription(description);
		File file = _eventListener.showOpenSingleFileDialog(dir, filters);
		return file;

	}

}
