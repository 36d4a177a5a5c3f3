/*
 * Keeps a user-built list of files in two row-aligned Swing list models, one holding absolute
 * paths and one holding bare file names, and shows one of them at a time through a CardLayout
 * switched by two radio buttons. Files arrive through the add button's open dialog, through the
 * drag-and-drop handler installed on each list, or through the ImportFilesListener methods. They
 * are appended to both models only when the absolute path is not yet listed. Remove, move and sort
 * read the selection or text of the list currently shown, then apply the same change to every
 * model so rows stay paired. After imports, removals and moves the optional FileListUpdateListener
 * is notified, and getSelectedFilePaths returns the ordered absolute paths.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import jp.fenmevel.java.viewer.particleViewer.control.FileListUpdateListener;
import jp.fenmevel.java.viewer.particleViewer.control.ImportFilesListener;
import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;
import jp.fenmevel.java.viewer.particleViewer.util.FileNameComparator;

import net.miginfocom.swing.MigLayout;

/**
 * File-Import Panel class embedded into a dialog
 * 
 */
public class ImportMultiFilesPanel extends JPanel implements ActionListener, ImportFilesListener {

    /**
     * Prefix joined to each label key before lookup in the ResourceManager, e.g. LABEL_PRE + "add"
     * for the add button; the two mode names below serve both as key suffixes and as card names.
     */
    private static final String LABEL_PRE = "dialog.component.importFilesPanel.";

    private static final String LABEL_FULL_PATH = "FullPath";

    private static final String LABEL_FILE_NAME_ONLY = "FileNameOnly";

    /**
     * The order here fixes each list's index in _listFiles and _fileListModel and the card name
     * its scroll pane is registered under, so index 0 is the full-path list and index 1 the
     * name-only list.
     */
    private static final String[] PANEL_NAMES = {
            LABEL_FULL_PATH, LABEL_FILE_NAME_ONLY
    };

    private Logger _logger = Logger.getLogger(this.getClass().getName());

    private ResourceManager _rm;

    private View2DEventListener _eventListener;

    private FileListUpdateListener _fileListUpdateListener;

    /**
     * Parallel to _fileListModel and PANEL_NAMES; entry i displays model i.
     */
    private ArrayList<JList<String>> _listFiles;

    /**
     * Row j of every model describes the same file, which is why every edit below touches all
     * models at the same index.
     */
    private ArrayList<DefaultListModel<String>> _fileListModel;

    private ExtensionFileFilter[] _fileFilters;

    /**
     * Text of the label placed before the radio buttons in the north panel.
     */
    private String _message;

    // Buttons
    private JButton _btAddFiles;

    private JButton _btRemoveFiles;

    private JButton _btUp;

    private JButton _btDown;

    private JButton _btSort;

    // RadioButtons
    private JRadioButton _rbFullPath;

    private JRadioButton _rbFileNameOnly;

    /**
     * Name of the card now visible; getSelectedIndices and getShowingItems use it to pick the list
     * the user is acting on.
     */
    private String _currentPanelName;

    private CardLayout _cardLayout;

    private JPanel _plList;

    /**
     * Fields are assigned before buildUI because buildUI reads _rm for every label and _message
     * for the north label; the listeners and filters are only stored here and used when buttons
     * are pressed.
     */
    public ImportMultiFilesPanel(View2DEventListener eventListener,
            FileListUpdateListener fileListUpdateListener, ExtensionFileFilter[] filters,
            String message) {
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        _rm = ResourceManager.getInstance();

        // Set fields
        _eventListener = eventListener;
        _fileListUpdateListener = fileListUpdateListener;
        _fileFilters = filters;
        _message = message;

        // Build UI
        buildUI();
    }

    /**
     * Creates one list, model and always-scrolling pane per entry of PANEL_NAMES and registers
     * each pane as a card. It then puts the message and radio buttons on the north side, the
     * button column on the east and the cards in the centre. Every button and radio button reports
     * to actionPerformed.
     */
    private void buildUI() {
        // Buttons
        _btAddFiles = new JButton(_rm.getString(LABEL_PRE + "add"));
        _btRemoveFiles = new JButton(_rm.getString(LABEL_PRE + "remove"));
        _btUp = new JButton(_rm.getString(LABEL_PRE + "up"));
        _btDown = new JButton(_rm.getString(LABEL_PRE + "down"));
        _btSort = new JButton(_rm.getString(LABEL_PRE + "sort"));

        // Add ActionListener to Buttons
        _btAddFiles.addActionListener(this);
        _btRemoveFiles.addActionListener(this);
        _btUp.addActionListener(this);
        _btDown.addActionListener(this);
        _btSort.addActionListener(this);

        // RadioButtons
        _rbFullPath = new JRadioButton(_rm.getString(LABEL_PRE + LABEL_FULL_PATH));
        _rbFileNameOnly = new JRadioButton(_rm.getString(LABEL_PRE + LABEL_FILE_NAME_ONLY));

        // Add ActionListener to Radio Buttons
        _rbFullPath.addActionListener(this);
        _rbFileNameOnly.addActionListener(this);

        // Grouping makes the two radio buttons mutually exclusive, so exactly one card mode is
        // selected at a time.
        ButtonGroup bg = new ButtonGroup();
        bg.add(_rbFullPath);
        bg.add(_rbFileNameOnly);

        // select default
        _rbFullPath.setSelected(true);

        _plList = new JPanel();

        _cardLayout = new CardLayout(0, 0);
        _plList.setLayout(_cardLayout);

        // initialize list model
        _fileListModel = new ArrayList<DefaultListModel<String>>();
        _listFiles = new ArrayList<JList<String>>();

        // initialize list UIs
        for (int i = 0; i < PANEL_NAMES.length; i++) {
            DefaultListModel<String> listModel = new DefaultListModel<String>();
            JList<String> list = new JList<String>(listModel);

            // Install Drag and Drop function
            DnDTransferHandler dndTransferHandler = new DnDTransferHandler(this);
            list.setTransferHandler(dndTransferHandler);

            _fileListModel.add(listModel);
            _listFiles.add(list);

            JScrollPane scrollPane = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            _plList.add(scrollPane, PANEL_NAMES[i]);
        }

        // show the default panel
        _currentPanelName = LABEL_FULL_PATH;
        _cardLayout.show(_plList, _currentPanelName);

        // Panel for RadioButtons
        JPanel plNorth = new JPanel();
        plNorth.setLayout(new MigLayout("wrap 3", "", ""));
        plNorth.add(new JLabel(_message));
        plNorth.add(_rbFullPath);
        plNorth.add(_rbFileNameOnly);

        // Panel for regular Buttons
        JPanel plEast = new JPanel();
        plEast.setLayout(new MigLayout("wrap 1", "[fill,grow]", ""));
        plEast.add(_btAddFiles, "wrap");
        plEast.add(_btRemoveFiles, "wrap");
        plEast.add(_btUp, "wrap");
        plEast.add(_btDown, "wrap");
        plEast.add(_btSort, "wrap");

        // Layout
        this.setLayout(new BorderLayout());
        this.add(_plList, BorderLayout.CENTER);
        this.add(plNorth, BorderLayout.NORTH);
        this.add(plEast, BorderLayout.EAST);
    }

    /**
     * Process invoked events
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the identity of the component that fired; the radio buttons only switch
        // the visible card and record its name, leaving both models untouched.
        Object source = e.getSource();

        if (source == _btAddFiles) {
            addFilesToList();

        } else if (source == _btRemoveFiles) {
            removeFilesFromList();

        } else if (source == _btUp) {
            moveFileInList(true);

        } else if (source == _btDown) {
            moveFileInList(false);

        } else if (source == _btSort) {
            sortFiles();

        } else if (source == _rbFullPath) {
            _currentPanelName = LABEL_FULL_PATH;
            _cardLayout.show(_plList, _currentPanelName);

        } else if (source == _rbFileNameOnly) {
            _currentPanelName = LABEL_FILE_NAME_ONLY;
            _cardLayout.show(_plList, _currentPanelName);
        }
    }

    /**
     * Get the full paths of all files in the list
     * 
     * @return file path array
     */
    public String[] getSelectedFilePaths() {
        // Scans for the full-path model whichever card is shown; since PANEL_NAMES contains
        // LABEL_FULL_PATH the result is never null, but it is an empty array when nothing is
        // listed.
        String[] paths = null;

        for (int indexPanel = 0; indexPanel < PANEL_NAMES.length; indexPanel++) {
            if (PANEL_NAMES[indexPanel].equals(LABEL_FULL_PATH)) {
                DefaultListModel<String> listModel = _fileListModel.get(indexPanel);

                paths = new String[listModel.size()];
                for (int i = 0; i < listModel.size(); i++) {
                    paths[i] = listModel.get(i);
                }
            }
        }

        return paths;
    }

    /**
     * Import files from passed "files" array into the list
     */
    @Override
    public void importFiles(File[] files) {
        // Convenience overload: defaults to showing progress and not memorizing the view point.
        boolean toShowProgressDialog = true;
        boolean toMemorizeViewPoint = false;
        importFiles(files, toShowProgressDialog, toMemorizeViewPoint);
    }

    @Override
    public void importFiles(File[] files, boolean toShowProgressDialog, boolean toMemorizeViewPoint) {
        // Null arrays and null entries are skipped, yet listChanged still runs at the end.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    String strFilePath = files[i].getAbsolutePath();
                    String strFileName = files[i].getName();

                    // Duplicate detection uses only the absolute path in the full-path model, so
                    // two different files sharing a name are both listed. Each file is added
                    // before the next one is checked, so a path repeated inside the same array is
                    // added once; for example, [a/x, a/x] yields one row.
                    boolean toAdd = false;
                    for (int indexPanel = 0; indexPanel < PANEL_NAMES.length; indexPanel++) {
                        if (PANEL_NAMES[indexPanel].equals(LABEL_FULL_PATH)) {
                            DefaultListModel<String> listModel = _fileListModel.get(indexPanel);

                            if (!listModel.contains(strFilePath)) {
                                toAdd = true;
                            }
                        }
                    }

                    // add file to list
                    if (toAdd) {
                        // Appends the path to the full-path model and the name to the name-only
                        // model in the same pass, keeping row j aligned across models.
                        for (int indexPanel = 0; indexPanel < PANEL_NAMES.length; indexPanel++) {
                            String stringToAdd = null;

                            if (PANEL_NAMES[indexPanel].equals(LABEL_FULL_PATH)) {
                                stringToAdd = strFilePath;
                            } else if (PANEL_NAMES[indexPanel].equals(LABEL_FILE_NAME_ONLY)) {
                                stringToAdd = strFileName;
                            }

                            if (stringToAdd != null) {
                                DefaultListModel<String> listModel = _fileListModel.get(indexPanel);
                                listModel.addElement(stringToAdd);
                            }
                        }
                    }
                }
            }
        }

        listChanged();
    }

    /**
     * Import passed filePaths into the list
     */
    @Override
    public void importFiles(String[] filePaths) {
        boolean toShowProgressDialog = true;
        boolean toMemorizeViewPoint = false;
        importFiles(filePaths, toShowProgressDialog, toMemorizeViewPoint);
    }

    @Override
    public void importFiles(String[] filePaths, boolean toShowProgressDialog, boolean toMemorizeViewPoint) {
        if (filePaths != null) {
            // Converts each string to a File and routes it through the File[] overload, where the
            // duplicate check and notification happen; a null array does nothing and sends no
            // notification.
            File[] files = new File[filePaths.length];
            for (int i = 0; i < filePaths.length; i++) {
                files[i] = new File(filePaths[i]);
            }

            importFiles(files);
        }
    }

    /**
     * Add files to list, show dialog for user to select
     */
    private void addFilesToList() {
        // Passes a null start directory; whatever the dialog returns, including null, goes
        // straight to importFiles, which skips a null array.
        File[] selectedFiles = _eventListener.showOpenMultiFilesDialog(null, _fileFilters);

        // add files to list
        importFiles(selectedFiles);
    }

    /**
     * Remove selected files from list
     */
    private void removeFilesFromList() {
        // Indices come from the list currently shown but are applied to every model, which works
        // because rows are aligned.
        int[] indices = getSelectedIndices();

        if (indices != null) {
            for (int indexPanel = 0; indexPanel < PANEL_NAMES.length; indexPanel++) {
                DefaultListModel<String> listModel = _fileListModel.get(indexPanel);
                JList<String> list = _listFiles.get(indexPanel);

                // Removal runs from the highest index down because JList returns selected indices
                // in ascending order. For a selection of {1, 3}, removing 3 first leaves index 1
                // pointing at the same row, whereas removing 1 first would shift the old row 3 to
                // 2.
                for (int i = indices.length - 1; i >= 0; i--) {
                    listModel.remove(indices[i]);
                }

                list.repaint();
            }
        }

        // Called even when nothing was selected.
        listChanged();
    }

    /**
     * Move selected file in list to Up/Down
     * 
     * @param isUp true: Up, false: Down
     */
    private void moveFileInList(boolean isUp) {
        // get list size
        DefaultListModel<String> firstListModel = _fileListModel.get(0);
        int nFiles = firstListModel.getSize();

        // get selected file index in list
        int[] indices = getSelectedIndices();

        // Only a single selected row is moved; with no selection or several rows the method skips
        // to listChanged without changing anything.
        if (indices != null && indices.length == 1) {
            int index = indices[0];

            if (isUp) {
                // At either edge the method returns early and, unlike the skipped case, sends no
                // notification.
                if (index == 0) {
                    // index is already minimum of list
                    return;
                }
            } else if (!isUp) {
                if (index == nFiles - 1) {
                    // index is already maximum of list
                    return;
                }
            }

            int otherIndex = -1;

            // determine index to exchange
            if (isUp) {
                // Up
                otherIndex = index - 1;
            } else {
                // Down
                otherIndex = index + 1;
            }

            // Swaps the two rows in every model and moves each list's selection to the new
            // position, so repeated presses keep moving the same file; e.g. moving index 2 up
            // swaps rows 2 and 1 and selects row 1.
            for (int indexPanel = 0; indexPanel < PANEL_NAMES.length; indexPanel++) {
                DefaultListModel<String> listModel = _fileListModel.get(indexPanel);
                JList<String> list = _listFiles.get(indexPanel);

                // temporary save items
                String item1 = listModel.elementAt(index);
                String item2 = listModel.elementAt(otherIndex);

                // exchange
                listModel.set(index, item2);
                listModel.set(otherIndex, item1);
                list.setSelectedIndex(otherIndex);
            }
        }

        listChanged();
    }

    /**
     * Reorders every model by the text of the list currently shown. While names are displayed this
     * orders by file name; while paths are displayed it orders by full path.
     */
    private void sortFiles() {
        String[] showingItems = getShowingItems();

        if (showingItems != null) {

            // get list size
            int nItems = showingItems.length;

            // create index array and initial setting
            int[] sortedIndices = new int[nItems];
            for (int i = 0; i < nItems; i++) {
                sortedIndices[i] = i;
            }

            // Exchange sort: after pass i, position i holds the smallest remaining item by
            // FileNameComparator, and sortedIndices is swapped alongside so it ends up listing
            // original row numbers in sorted order. If the comparator ranks a < b < c, showing [b,
            // c, a] gives sortedIndices [2, 0, 1].
            for (int i = 0; i < nItems; i++) {
                for (int j = i + 1; j < nItems; j++) {

                    int indexA = sortedIndices[i];
                    int indexB = sortedIndices[j];

                    String fileNameA = showingItems[i];
                    String fileNameB = showingItems[j];

                    // Pairs containing a null are left in place.
                    if (fileNameA != null && fileNameB != null) {
                        if (FileNameComparator.compareFileName(fileNameA, fileNameB) > 0) {
                            sortedIndices[i] = indexB;
                            sortedIndices[j] = indexA;

                            showingItems[i] = fileNameB;
                            showingItems[j] = fileNameA;
                        }
                    }
                }
            }

            // save items
            String[][] items = new String[PANEL_NAMES.length][nItems];
            for (int i = 0; i < PANEL_NAMES.length; i++) {
                DefaultListModel<String> listModel = _fileListModel.get(i);

                for (int j = 0; j < nItems; j++) {
                    // save elements
                    items[i][j] = listModel.getElementAt(j);
                }

                // clear all elements
                listModel.clear();
            }

            // re-add elements
            for (int i = 0; i < PANEL_NAMES.length; i++) {
                DefaultListModel<String> listModel = _fileListModel.get(i);

                // Row j of each model receives the item that originally sat at row
                // sortedIndices[j], so all models get the same permutation.
                for (int j = 0; j < nItems; j++) {
                    // re-add elements in sorted order
                    listModel.addElement(items[i][sortedIndices[j]]);
                }
            }
        }
    }

    /**
     * Get selected indices
     */
    private int[] getSelectedIndices() {
        // Returns the selection of the visible list only; an empty selection gives an empty array,
        // and null comes back only if _currentPanelName matches no entry of PANEL_NAMES.
        int[] indices = null;

        for (int indexPanel = 0; indexPanel < PANEL_NAMES.length; indexPanel++) {
            if (PANEL_NAMES[indexPanel].equals(_currentPanelName)) {
                JList<String> list = _listFiles.get(indexPanel);

                // Get selected file index in list
                indices = list.getSelectedIndices();
            }
        }

        return indices;
    }

    /**
     * Get showing items
     */
    private String[] getShowingItems() {
        // Copies the strings of the visible model in display order; sortFiles reorders this copy,
        // not the model.
        String[] items = null;

        for (int indexPanel = 0; indexPanel < PANEL_NAMES.length; indexPanel++) {
            if (PANEL_NAMES[indexPanel].equals(_currentPanelName)) {
                DefaultListModel<String> listModel = _fileListModel.get(indexPanel);

                // Get list size
                int nFiles = listModel.size();
                items = new String[nFiles];

                for (int i = 0; i < nFiles; i++) {
                    items[i] = listModel.getElementAt(i);
                }

            }
        }

        return items;
    }

    /**
     * Called if the file list is changed
     */
    private void listChanged() {
        // The update listener is optional; a null one is tolerated.
        if (_fileListUpdateListener != null) {
            _fileListUpdateListener.listChanged();
        }
    }
}
