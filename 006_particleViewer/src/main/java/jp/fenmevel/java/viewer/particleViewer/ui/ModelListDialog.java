/*
 * Shows a non-modal dialog listing model files by name, keeping their absolute paths in a parallel
 * list at the same indices. Selecting a row sends that file's path to the ImportFilesListener with
 * no progress dialog and with the view point memorized. A particle path-line file can go with it,
 * chosen in a panel that init shows only in dynamic mode. init must be called to fill the list and
 * set the mode. The path-line file comes from an open dialog or from the compute dialog via
 * setParticlePathLineFile, and either route refreshes the shown model.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.fenmevel.java.viewer.particleViewer.control.ImportFilesListener;
import jp.fenmevel.java.viewer.particleViewer.control.SetParticlePathLineFileListener;
import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Model list dialog
 * 
 */
public class ModelListDialog extends JDialog implements ActionListener, ListSelectionListener, SetParticlePathLineFileListener {

    private static final String LABEL_PRE = "dialog.modelList.";

    private Logger _logger = Logger.getLogger(this.getClass().getName());

    private ResourceManager _rm;

    private JFrame _parent;

    private View2DEventListener _eventListener;

    private ImportFilesListener _importListener;

    /**
     * Set only by init; false until then, so buildUI sees the non-dynamic value.
     */
    private boolean _isDynamicModeEnabled;

    private JList<String> _lsFiles;

    private DefaultListModel<String> _fileListModel;

    private JCheckBox _cbShowParticlePathLine;

    private JLabel _lbFilePathOfParticlePathLine;

    private JTextField _tfFilePathOfParticlePathLine;

    private JButton _btSelectParticlePathLineFile;

    private JButton _btComputeParticlePathLine;

    private JPanel _plShowParticlePathLine;

    private JPanel _plShowParticlePathLineSpacer;

    private JButton _btClose;

    /**
     * Absolute paths, index-aligned with the names in _fileListModel; the paths, not the names,
     * are what get imported.
     */
    private ArrayList<String> _listFilePath;

    /**
     * Passing false to super makes the dialog non-modal, so the owner frame stays usable while it
     * is open. Closing the window frame only hides it, and the list is kept for the next showing.
     */
    public ModelListDialog(JFrame parent, View2DEventListener eventListener, ImportFilesListener importListener) {
        super(parent, false);

        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        _rm = ResourceManager.getInstance();

        // Set fields
        _parent = parent;
        _eventListener = eventListener;
        _importListener = importListener;
        _listFilePath = new ArrayList<String>();

        _isDynamicModeEnabled = false;

        // Dialog setting
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        // Build UI
        buildUI();
    }

    /**
     * Converts the files to paths and delegates to the String[] overload.
     */
    public void init(File[] files, boolean isDynamicModeEnabled) {
        String[] filePaths = Common.toFilePathArray(files);
        init(filePaths, isDynamicModeEnabled);
    }

    /**
     * Re-running init rebuilds the contents: the path-line panel is removed, then re-added only in
     * dynamic mode. The list is cleared and refilled from filePaths, and a null array leaves it
     * empty. Then pack resizes the dialog.
     */
    public void init(String[] filePaths, boolean isDynamicModeEnabled) {
        _isDynamicModeEnabled = isDynamicModeEnabled;
        // buildUI runs in the constructor before any mode is known, so the title follows the mode here.
        setTitle(_rm.getString(LABEL_PRE + (_isDynamicModeEnabled ? "title.dynamicAnalysis" : "title")));

        _plShowParticlePathLineSpacer.removeAll();
        if (_isDynamicModeEnabled) {
            _plShowParticlePathLineSpacer.add(_plShowParticlePathLine);
        }

        // initialize
        clearFileList();
        if (filePaths != null) {
            for (int i = 0; i < filePaths.length; i++) {
                addFileToList(filePaths[i]);
            }
        }

        pack();
    }

    /**
     * Builds every component once; the path-line panel is created here but placed into the spacer
     * only by init. The checkbox starts cleared, so the label, text field and both buttons begin
     * disabled.
     */
    private void buildUI() {
        String title = _rm.getString(LABEL_PRE + "title");
        if (_isDynamicModeEnabled) {
            title = _rm.getString(LABEL_PRE + "title.dynamicAnalysis");
        }

        setTitle(title);

        _fileListModel = new DefaultListModel<String>();
        _lsFiles = new JList<String>(_fileListModel);
        _btClose = new JButton(_rm.getString("button.close"));

        // initialize components about plot-particle-path-lines
        _cbShowParticlePathLine = new JCheckBox(_rm.getString(LABEL_PRE + "showParticlePathLine"));
        _lbFilePathOfParticlePathLine = new JLabel(_rm.getString(LABEL_PRE + "showParticlePathLine.particlePathFile"));
        _tfFilePathOfParticlePathLine = new JTextField();
        _tfFilePathOfParticlePathLine.setEditable(false);
        _btSelectParticlePathLineFile = new JButton(_rm.getString(LABEL_PRE + "showParticlePathLine.button.selectFile"));
        _btComputeParticlePathLine = new JButton(_rm.getString(LABEL_PRE + "showParticlePathLine.button.compute"));

        _plShowParticlePathLine = new JPanel();
        _plShowParticlePathLine.setLayout(new MigLayout("wrap 2", "fill,grow"));
        _plShowParticlePathLine.add(_cbShowParticlePathLine, "span 2");
        _plShowParticlePathLine.add(_lbFilePathOfParticlePathLine, "span 2");
        _plShowParticlePathLine.add(_tfFilePathOfParticlePathLine, "span 2");
        _plShowParticlePathLine.add(_btSelectParticlePathLineFile);
        _plShowParticlePathLine.add(_btComputeParticlePathLine);

        _plShowParticlePathLineSpacer = new JPanel();
        _plShowParticlePathLineSpacer.setLayout(new MigLayout("wrap 1", "fill,grow"));

        _cbShowParticlePathLine.setSelected(false);
        setParticlePathLinePanelEnabled(_cbShowParticlePathLine.isSelected());

        // Done before the selection listener is attached, so it cannot trigger an import from
        // buildUI.
        _lsFiles.setSelectedIndex(0);

        _lsFiles.addListSelectionListener(this);
        _btClose.addActionListener(this);
        _cbShowParticlePathLine.addActionListener(this);
        _btSelectParticlePathLineFile.addActionListener(this);
        _btComputeParticlePathLine.addActionListener(this);

        JScrollPane scrollPane = new JScrollPane(_lsFiles, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        JPanel plCenter = new JPanel();
        plCenter.setLayout(new MigLayout("wrap 1", "fill,grow", "[fill,grow][]"));
        plCenter.add(scrollPane);
        plCenter.add(_plShowParticlePathLineSpacer);

        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(plCenter, BorderLayout.CENTER);
        cp.add(_btClose, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Appends to both the path list and the name model so their indices stay aligned;
     * clearFileList empties both together.
     */
    public void addFileToList(File file) {
        _listFilePath.add(file.getAbsolutePath());
        _fileListModel.addElement(file.getName());
    }

    public void clearFileList() {
        _listFilePath.clear();
        _fileListModel.clear();
    }

    public void addFileToList(String filePath) {
        addFileToList(new File(filePath));
    }

    /**
     * Returns null rather than an empty array when no files are listed; otherwise a new array of
     * the paths in list order.
     */
    public String[] getFilePaths() {
        String[] filePaths = null;
        if (_listFilePath.size() > 0) {
            filePaths = new String[_listFilePath.size()];

            for (int i = 0; i < _listFilePath.size(); i++) {
                filePaths[i] = _listFilePath.get(i);
            }
        }

        return filePaths;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // The close button asks for confirmation and then only hides the dialog, while the
        // window's own close hides it directly.
        if (source == _btClose) {
            String message = _rm.getString(LABEL_PRE + "closeDialog.message");
            String title = _rm.getString(LABEL_PRE + "closeDialog.title");

            boolean toClose = _eventListener.showConfirmationDialog(message, title);

            if (toClose) {
                setVisible(false);
            }

        } else if (source == _btSelectParticlePathLineFile) {
            selectParticlePathLineFile();

        } else if (source == _btComputeParticlePathLine) {
            // show dialog for computing path-line

            _eventListener.showComputeParticlePathLineDialog(getFilePaths(), this);

        } else if (source == _cbShowParticlePathLine) {
            // The checkbox itself stays enabled while the other path-line controls are toggled, so
            // the user can turn them back on.
            if (_cbShowParticlePathLine.isSelected()) {
                setParticlePathLinePanelEnabled(true);
            } else {
                setParticlePathLinePanelEnabled(false);
            }
        }
    }

    private void setParticlePathLinePanelEnabled(boolean isEnabled) {
        _lbFilePathOfParticlePathLine.setEnabled(isEnabled);
        _tfFilePathOfParticlePathLine.setEnabled(isEnabled);
        _btSelectParticlePathLineFile.setEnabled(isEnabled);
        _btComputeParticlePathLine.setEnabled(isEnabled);
    }

    /**
     * Callback of SetParticlePathLineFileListener, also used by selectParticlePathLineFile. A
     * non-null file replaces the text of the read-only field and immediately re-imports the
     * selected model together with the path-line file; null is ignored.
     */
    @Override
    public void setParticlePathLineFile(File file) {
        if (file != null) {
            _tfFilePathOfParticlePathLine.setText(file.getAbsolutePath());
            showSelectedFile();
        }
    }

    private void selectParticlePathLineFile() {
        // use the directory of the first file in the list
        File dir = null;
        // The open dialog starts in the first listed file's parent directory, or with a null
        // directory when the list is empty.
        if (_listFilePath.size() > 0) {
            File tmpFile = new File(_listFilePath.get(0));
            dir = tmpFile.getParentFile();
        }

        String extension = _rm.getString("extension.lst.name");
        String description = _rm.getString("extension.lst.description");

        // set filters
        ExtensionFileFilter[] filters = new ExtensionFileFilter[1];
        // A single filter, restricted to the extension and description read from the resources.
        filters[0] = new ExtensionFileFilter(true);
        filters[0].setExtensions(extension, true);

        filters[0].setDescription(description);

        File selectedFile = _eventListener.showOpenSingleFileDialog(dir, filters);
        if (selectedFile != null) {
            setParticlePathLineFile(selectedFile);
        }
    }

    /**
     * Process the selected 1 model file is changed
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        showSelectedFile();
    }

    private void showSelectedFile() {
        // Clamps the selection into range: no selection (-1) becomes row 0, and an index past the
        // end becomes the last row. With an empty list the clamp yields -1, the range check fails
        // and nothing is imported.
        int indexSelection = _lsFiles.getSelectedIndex();

        // amend index for safely
        if (indexSelection < 0) {
            indexSelection = 0;
        }
        if (indexSelection >= _listFilePath.size()) {
            indexSelection = _listFilePath.size() - 1;
        }

        // show selected files
        if (indexSelection >= 0 && indexSelection < _listFilePath.size()) {
            String[] filePaths = {
                _listFilePath.get(indexSelection)
            };

            // add particle path-line file if needed
            if (_cbShowParticlePathLine.isSelected()) {
                // The path-line file is added only when the checkbox is ticked and the field holds
                // text, so the model and its path line are imported in one call.
                String tmpPath = _tfFilePathOfParticlePathLine.getText();
                if (tmpPath != null && tmpPath.length() > 0) {
                    filePaths = Common.joinStringArray(filePaths, new String[] {
                        tmpPath
                    });
                }
            }

            if (filePaths != null) {
                // Flags passed to the import listener: no progress dialog, and the view point is
                // to be memorized.
                boolean toShowProgressDialog = false;
                boolean toMemorizeViewPoint = true;
                _importListener.importFiles(filePaths, toShowProgressDialog, toMemorizeViewPoint);

                // Focus returns to the list after the import, so keyboard navigation through the
                // rows can continue.
                _lsFiles.requestFocus();
            }
        }
    }
}
