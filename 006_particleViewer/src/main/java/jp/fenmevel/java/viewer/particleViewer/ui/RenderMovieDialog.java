/*
 * Collects the inputs for rendering either a movie (mode 1) or a history chart (mode 2): a save
 * file path, an input file, an optional image directory shown only in mode 1, and a list of result
 * files from an ImportMultiFilesPanel. The dialog is modal, so a caller shows it, waits until OK
 * or Cancel hides it, then reads isCanceled and the path getters. File choosers open through the
 * View2DEventListener. Each change to a text field, a chooser result or the result-file list runs
 * activateOKButton, which enables OK only when checkValues accepts the fields the current mode
 * requires.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jp.fenmevel.java.viewer.particleViewer.control.FileListUpdateListener;
import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;

import net.miginfocom.swing.MigLayout;

public class RenderMovieDialog extends JDialog implements ActionListener, FileListUpdateListener {
	
	// LABEL
	private static final String LABEL_PRE = "dialog.renderMovie.";
	
	// logger
	private Logger _logger;
	
	// resource manager
	private ResourceManager _rm;
	
	// event handler
	private View2DEventListener _eventListener;

	// UI objects
	private JTextField _tfSaveFile;			//  動画保存先のフルパス. wmv
	private JTextField _tfInputFile;			//  基準座標値(値データがない最初の部分). dis
	private JTextField _tfSaveDirForImage;	//  画像保存先用ディレクトリー
	private ImportMultiFilesPanel _plResultFiles;

	private JButton _btSelectSaveFile;
	private JButton _btSelectInputFile;
	private JButton _btSelectSaveDirForImage;
	private JButton _btOK;
	private JButton _btCancel;
	
	/**
	 * Starts true so closing the window without pressing OK or Cancel reads as canceled; only a
	 * successful OK sets it false.
	 */
	private boolean _canceled = true;

	// 1: movie, 2: history chart
	private int _mode;
	

	/**
	 * Passing true to the JDialog constructor makes the dialog modal, so setVisible(true) blocks
	 * the caller until the dialog is hidden.
	 */
	public RenderMovieDialog(JFrame parent, View2DEventListener eventListener, int mode) {
		super(parent, true);
		_logger = Logger.getLogger(getClass().getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		setResizable(false);
		_rm = ResourceManager.getInstance();
		_eventListener = eventListener;

	    _mode = mode;

		// _mode must be set before this call, because buildUI reads it for the title, the labels
		// and which rows to add.
		buildUI();
		
	}

	private void buildUI() {
		String title = "";
		// Any mode other than 1 or 2 leaves the title empty.
		if(_mode == 1){
			title = _rm.getString(LABEL_PRE + "title.movie");
		} else if(_mode == 2) {
			title = _rm.getString(LABEL_PRE + "title.history");
		}
		
		setTitle(title);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		_btSelectSaveFile = new JButton(_rm.getString(LABEL_PRE + "selectSaveFile"));
		_btSelectInputFile = new JButton(_rm.getString(LABEL_PRE + "selectInputFile"));
		_btSelectSaveDirForImage = new JButton(_rm.getString(LABEL_PRE + "selectSaveDirForImage"));

		
		String extension = _rm.getString("extension.result.name");
		String description = _rm.getString("extension.result.description");	
		
		
		// The result-file filter matches the configured result extension ignoring case and still
		// lists directories so the user can navigate into them.
		ExtensionFileFilter[] filters = new ExtensionFileFilter[1];
		boolean toAllowDirs = true;
		boolean toIgnoreCase = true;
		filters[0] = new ExtensionFileFilter(toAllowDirs);
		filters[0].setExtensions(extension, toIgnoreCase);
		filters[0].setDescription(description);
		
		String message = _rm.getString(LABEL_PRE + "label.selectResultFile");
		// The dialog passes itself to the panel, and list changes come back through listChanged to
		// re-evaluate the OK button.
		_plResultFiles = new ImportMultiFilesPanel(_eventListener, this, filters, message);
		
		_tfSaveFile = new JTextField();
		_tfInputFile = new JTextField();
		_tfSaveDirForImage = new JTextField();
		
		_btOK = new JButton(_rm.getString("button.ok"));
		_btCancel = new JButton(_rm.getString("button.cancel"));
		
		_btSelectSaveFile.addActionListener(this);
		_btSelectInputFile.addActionListener(this);
		_btSelectSaveDirForImage.addActionListener(this);
		_btOK.addActionListener(this);
		_btCancel.addActionListener(this);
		
		// Only the save and input fields are watched, because the image-directory field is not
		// among the values checkValues requires in either mode.
		DocumentListener fieldListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { activateOKButton(); }
			public void removeUpdate(DocumentEvent e) { activateOKButton(); }
			public void changedUpdate(DocumentEvent e) { activateOKButton(); }
		};
		_tfSaveFile.getDocument().addDocumentListener(fieldListener);
		_tfInputFile.getDocument().addDocumentListener(fieldListener);
		
		// Empty labels in the first and last of four equal grid cells keep OK and Cancel in the
		// middle two cells.
		JPanel plButtons = new JPanel();
		plButtons.setLayout(new GridLayout(1, 4));
		plButtons.add(new JLabel());
		plButtons.add(_btOK);
		plButtons.add(_btCancel);
		plButtons.add(new JLabel());
		
		String strSaveFile = _rm.getString(LABEL_PRE + "label.selectSaveFile");
		String strInputFile = _rm.getString(LABEL_PRE + "label.selectInputFile");
		String strSaveDirForImage = _rm.getString(LABEL_PRE + "label.selectSaveDirForImage");
		// In mode 1 the input file is optional, so its label gets the "not necessary" suffix; the
		// image-directory label always gets it, though its row is added only in mode 1.
		if(_mode == 1){
			strInputFile += _rm.getString(LABEL_PRE + "label.notNecessary");
		}
		strSaveDirForImage += _rm.getString(LABEL_PRE + "label.notNecessary");

		String rowConstrain = "[][][][][][fill,grow][]";
		
		JPanel plMain = new JPanel();
		// The first column fills and grows to hold labels and text fields, the second holds the
		// select buttons with a preferred width of 60; "wrap 2" starts a new row after every
		// second component.
		plMain.setLayout(new MigLayout("wrap 2", "[fill,grow][fill,:60:]", rowConstrain));
		
		// Each label is paired with a blank label so the following text field and its select
		// button start on a fresh row.
		plMain.add(new JLabel(strSaveFile));
		plMain.add(new JLabel(" "));
		plMain.add(_tfSaveFile);
		plMain.add(_btSelectSaveFile);
		
		plMain.add(new JLabel(strInputFile));
		plMain.add(new JLabel(" "));
		plMain.add(_tfInputFile);
		plMain.add(_btSelectInputFile);
		
		if(_mode == 1){
			plMain.add(new JLabel(strSaveDirForImage));
			plMain.add(new JLabel(" "));
			plMain.add(_tfSaveDirForImage);
			plMain.add(_btSelectSaveDirForImage);
		}

		// The result-file panel and the button bar each span both columns.
		plMain.add(_plResultFiles, "span 2");	// 2列分使用.
		
		plMain.add(plButtons, "span 2"); // 2列分使用.
		
		Container contentPane = getContentPane();
		contentPane.add(plMain);	

	}	

	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if (source == _btSelectSaveFile) {
			selectSaveFile();
		} else if (source == _btSelectInputFile) {
			selectInputFile();
		} else if(source == _btSelectSaveDirForImage){
			selectSaveDirForImage();
		} else if (source == _btOK) {
			// checkValues is rechecked here rather than trusting the button's enabled state, so
			// incomplete values never close the dialog as accepted.
			if (checkValues()) {
				_canceled = false;
				setVisible(false);
			}
		} else if (source == _btCancel) {
			_canceled = true;
			setVisible(false);
		}
		
	}

	/**
	 * リストの内容が変更された.
	 */
	@Override
	public void listChanged() {
		// Called when the result-file list changes, since the OK state depends on that list.
		activateOKButton();
	}
	/**
	 * _tfSaveFile.
	 */
	public String getSaveFilePath() {
		return _tfSaveFile.getText();
	}
	/**
	 *  _tfInputFile.
	 */
	public String getInputFilePath() {
		return _tfInputFile.getText();
	}
	/**
	 * _tfSaveDirForImage.
	 */
	public String getSaveDirPathForImage(){
		return _tfSaveDirForImage.getText();
	}
	
	/**
	 * 	_plResultFiles.
	 */
	public String[] getResultFilePaths() {
		return _plResultFiles.getSelectedFilePaths();
	}
	
	
	public boolean isCanceled() {
		return _canceled;
	}
	
	/**
	 * Refreshes the OK state and packs before each showing, so values set before showing are
	 * reflected and the window fits its current contents.
	 */
	@Override
	public void setVisible(boolean isVisible) {
		if (isVisible) {
			activateOKButton();
			
			pack();
		}
		super.setVisible(isVisible);
	}
	
	/**
	 * Opens a single-file chooser limited to the configured input extension; a null return leaves
	 * the field unchanged.
	 */
	private void selectInputFile(){
		// 動画変換時に, 必要なinputデータを選択する.
		boolean toAllowDirs = true;
		boolean toIgnoreCase = true;
		ExtensionFileFilter[] filters = null;
		
		String title = _rm.getString(LABEL_PRE + "title.selectInputFiles");
		
		String extension = _rm.getString("extension.input.name");
		String description = _rm.getString("extension.input.description");	
			
		filters = new ExtensionFileFilter[1];	
		filters[0] = new ExtensionFileFilter(toAllowDirs);
		filters[0].setExtensions(extension, toIgnoreCase);
		filters[0].setDescription(description);
		
		File file = _eventListener.showOpenSingleFileDialog(null, filters);
		if (file != null) {
			_tfInputFile.setText(file.getAbsolutePath());
		}		
		activateOKButton();
		
	}	
	
	/**
	 * Opens a directory chooser and writes its absolute path; this field has no document listener,
	 * so OK is refreshed here explicitly.
	 */
	private void selectSaveDirForImage(){
		// 画像保存先のディレクトリーを選択する.
		
		boolean toAllowDirs = true;
		boolean toIgnoreCase = true;
		ExtensionFileFilter[] filters = null;
		
		String title = _rm.getString(LABEL_PRE + "title.selectSaveDirForImage");
		
		String extension = _rm.getString("extension.input.name");
		String description = _rm.getString("extension.input.description");	
			
		filters = new ExtensionFileFilter[1];	
		filters[0] = new ExtensionFileFilter(toAllowDirs);
		filters[0].setExtensions(extension, toIgnoreCase);
		filters[0].setDescription(description);
		
		File file = _eventListener.showOpenSingleDirectoryDialog(null);
		if (file != null) {
			_tfSaveDirForImage.setText(file.getAbsolutePath());
		}		
		activateOKButton();
	}
	
	private void selectSaveFile() {
		// save ファイル名を選択する.
		
		boolean toAllowDirs = true;
		boolean toIgnoreCase = true;
		ExtensionFileFilter[] filters = null;
		
		String title = "";
		if(_mode == 1){
			title = _rm.getString(LABEL_PRE + "title.selectMovieFile");
		}else if(_mode == 2){
			title = _rm.getString(LABEL_PRE + "title.selectCSVFile");
		}
		
		// Mode 1 saves to the movie extension and mode 2 to the CSV extension; with any other mode
		// the filter array stays null.
		if(_mode == 1){
			String extension = _rm.getString("extension.wmv.name");
			String description = _rm.getString("extension.wmv.description");
			
			filters = new ExtensionFileFilter[1];	
			filters[0] = new ExtensionFileFilter(toAllowDirs);
			filters[0].setExtensions(extension, toIgnoreCase);
			filters[0].setDescription(description);
		} else if (_mode == 2) {
			String extension = _rm.getString("extension.csv.name");
			String description = _rm.getString("extension.csv.description");
			
			filters = new ExtensionFileFilter[1];	
			filters[0] = new ExtensionFileFilter(toAllowDirs);
			filters[0].setExtensions(extension, toIgnoreCase);
			filters[0].setDescription(description);
		}

		File file = _eventListener.showSaveFileDialog(null, filters);
		
		if (file != null) {
			// The chosen absolute path is stored as returned; no extension is appended here.
			_tfSaveFile.setText(file.getAbsolutePath());
		}
		activateOKButton();		
	}	

	  
	
	
	private void activateOKButton() {
		String[] paths = _plResultFiles.getSelectedFilePaths();
		String saveFilePath = _tfSaveFile.getText();
		String inputFilePath = _tfInputFile.getText();
		
		// OK is enabled exactly when checkValues returns true for the current mode.
		_btOK.setEnabled(checkValues());
		
	}

	
	private boolean checkValues() {
		
		// すべてのfieldsに値が入っているかを確認する.
		
		String saveFilePath = _tfSaveFile.getText();
		String inputFilePath = _tfInputFile.getText();
		String saveDirPathForImage = _tfSaveDirForImage.getText();	// wmvのみ使用される.
		String[] resultFilePaths = _plResultFiles.getSelectedFilePaths();
		
		
		// Empty strings count as missing; a field holding only spaces has a length above zero and
		// is accepted.
		boolean flgSaveFile = saveFilePath.length() > 0;
		boolean flgInputFile = inputFilePath.length() > 0;
		boolean flgSaveDirForImage = saveDirPathForImage.length() > 0;
		// A null path array from the panel counts the same as an empty list.
		boolean flgResultFiles = resultFilePaths != null && resultFilePaths.length > 0;
		
		boolean isOK = false;
		
		// Example: in mode 1, a save path plus two result files gives true even with no input
		// file; in mode 2 the same values give false until an input file is entered. Any other
		// mode always yields false.
		if(_mode == 1){
			// 必須なのはsaveFileとresultFilePathsのみ
			// flgInputFileはなくてよく、値は参照されない.
			
			if(flgSaveFile && flgResultFiles){
				isOK = true;
			}
		}else if(_mode == 2){
			// すべてのフィールドが必要.
			if(flgSaveFile && flgInputFile && flgResultFiles){
				isOK = true;
			}
		}

		return isOK;
	}
	

	
}
