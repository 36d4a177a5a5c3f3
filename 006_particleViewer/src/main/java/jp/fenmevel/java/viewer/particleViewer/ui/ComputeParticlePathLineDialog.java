/*
 * A non-modal Swing dialog that builds tube-shaped path lines for chosen particles across a series
 * of particle files, one file per time step, and writes them as an LST index file, one MSH mesh
 * file and one DAT file per variable. The user picks input files, types particle IDs, a radius
 * ratio, a smoothness and an output path; actionPerformed routes the Compute button to
 * computeParticlePathLine, which parses and checks the inputs. computeParticlePathLineImpl loads
 * each file, collects each chosen particle's position and variables, and calls addElementsAndNodes
 * per particle and time step to append node rings, hexahedral-like elements and per-node values to
 * shared buffers. On a full save the output path is passed to the SetParticlePathLineFileListener.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicBorders;

import jp.fenmevel.java.viewer.particleViewer.control.SetParticlePathLineFileListener;
import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.io.FileImporter;
import jp.fenmevel.java.viewer.particleViewer.model.Model;
import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;

import net.miginfocom.swing.MigLayout;

/**
 * This class is a dialog for a process of compute particle path lines.
 * 
 */
public class ComputeParticlePathLineDialog
    extends JDialog
    implements ActionListener
{
    /**
     * Prefix joined to every dialog-specific resource key looked up through _rm, such as the
     * title, button labels and error messages.
     */
    public static final String                         LABEL_PRE                          = "dialog.computeParticlePathLine.";

    private Logger                                     _logger;

    private ResourceManager                            _rm;

    private View2DEventListener                        _eventListener;

    private SetParticlePathLineFileListener            _setParticlePathLineFileListener;

    /**
     * Lists the input files; their selected order is taken as the time-step order, so file index
     * iF becomes the TimeStep value written for each particle.
     */
    private ImportMultiFilesPanel                      _plFileList;
    private JTextArea                                  _taParticleID;
    private JTextField                                 _tfRatioOfPathLine;
    private JTextField                                 _tfSmoothnessOfPathLine;
    private JTextField                                 _tfParticlePathLineFile;

    private JButton                                    _btSaveParticlePathLineFile;
    private JButton                                    _btCompute;
    private JButton                                    _btClose;

    /**
     * Scratch vectors for addElementsAndNodes; being static they are shared by every instance, so
     * that method must not run on two threads at once.
     */
    private static float[]                             _bufferFloat1                      = new float[3];
    private static float[]                             _bufferFloat2                      = new float[3];
    private static float[]                             _bufferFloat3                      = new float[3];

    /**
     * The constructor.
     * 
     * @param parent the parent frame.
     * @param eventListener to add an event listener to override an implementation of
     *        EventManager.
     * @param filePaths the paths of preselected files.
     * @param setParticlePathLineFileListener to add an event listener to override an
     *        implementation of SetParticlePathLineFileListener.
     */
    public ComputeParticlePathLineDialog(JFrame parent, View2DEventListener eventListener,
                                         String[] filePaths,
                                         SetParticlePathLineFileListener setParticlePathLineFileListener) {

        // Passing false makes the dialog non-modal, so the parent frame stays usable while it is
        // open.
        super(parent, false);

        _logger = Logger.getLogger(getClass().getName());
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

        _rm = ResourceManager.getInstance();

        _eventListener = eventListener;

        _setParticlePathLineFileListener = setParticlePathLineFileListener;

        // All widgets are created here, after the listener fields are set, because the file panel
        // and buttons take _eventListener and this dialog as listener.
        buildUI(filePaths);

    }

    // ------------------
    // private functions
    // ------------------

    /**
     * buildUI().
     */
    private void buildUI(String[] filePaths) {

        // set the title
        String title = _rm.getString(LABEL_PRE + "title");
        setTitle(title);

        // initialize variables
        String extension = _rm.getString("extension.acceptable.name");
        // The input file list only offers files matching the acceptable extension read from the
        // resources.
        String description = _rm.getString("extension.acceptable.description");
        ExtensionFileFilter[] filters = new ExtensionFileFilter[1];
        filters[0] = new ExtensionFileFilter(true);
        filters[0].setExtensions(extension, true);
        filters[0].setDescription(description);
        String message = " ";
        _plFileList = new ImportMultiFilesPanel(
                                                _eventListener,
                                                null,
                                                filters,
                                                message);
        // Preloads the panel with the paths handed to the constructor so they can be used without
        // picking them again.
        _plFileList.importFiles(filePaths);

        _taParticleID = new JTextArea(2, 1);
        _taParticleID.setBorder(BasicBorders.getTextFieldBorder());
        JScrollPane scrollPane = new JScrollPane(
                                                 _taParticleID,
                                                 JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Default ratio 0.005 and smoothness 3 give a tube radius of 0.5% of the model's largest
        // extent with 8 nodes per ring.
        _tfRatioOfPathLine = new JTextField("0.005");
        _tfSmoothnessOfPathLine = new JTextField("3");
        _tfParticlePathLineFile = new JTextField();

        _btSaveParticlePathLineFile = new JButton(_rm.getString(LABEL_PRE + "button.saveFile"));
        _btCompute = new JButton(_rm.getString(LABEL_PRE + "button.compute"));
        _btClose = new JButton(_rm.getString("button.close"));

        // add action listeners
        _btSaveParticlePathLineFile.addActionListener(this);
        _btCompute.addActionListener(this);
        _btClose.addActionListener(this);

        // build the top panel
        JPanel plCenter = new JPanel();
        // Four columns, where the two middle ones grow; the label and ID area span all four and
        // the second row (the ID area) grows vertically.
        plCenter.setLayout(new MigLayout(
                                         "wrap 4",
                                         "[][fill,grow][fill,grow][]",
                                         "[][grow,fill][][]"));
        plCenter.add(new JLabel(_rm.getString(LABEL_PRE + "particleIDToComputePath")),
                     "span 4,grow");
        plCenter.add(scrollPane, "span 4,grow");
        plCenter.add(new JLabel(_rm.getString(LABEL_PRE + "ratioOfPathLine")),
                     "span 2");
        plCenter.add(_tfRatioOfPathLine, "span 2");
        plCenter.add(new JLabel(_rm.getString(LABEL_PRE + "smoothnessOfPathLine")),
                     "span 2");
        plCenter.add(_tfSmoothnessOfPathLine, "span 2");
        plCenter.add(new JLabel(_rm.getString(LABEL_PRE + "particlePathLineFilePath")));
        plCenter.add(_tfParticlePathLineFile, "span 2");
        plCenter.add(_btSaveParticlePathLineFile);

        // build the bottom panel
        JPanel plButton = new JPanel();
        plButton.setLayout(new GridLayout(1, 2));
        plButton.add(_btCompute);
        plButton.add(_btClose);

        // add devices
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(_plFileList, BorderLayout.NORTH);
        cp.add(plCenter, BorderLayout.CENTER);
        cp.add(plButton, BorderLayout.SOUTH);

        // pack
        pack();

    }

    // ------------------------------------
    // implementations of ActionListener
    // ------------------------------------

    @Override
    public void actionPerformed(ActionEvent e) {

        // Buttons are told apart by reference because this dialog is the single listener for all
        // three.
        Object source = e.getSource();

        // Close only hides the dialog, so the entered values remain if it is shown again.
        if (source == _btClose) {
            // [close] button
            setVisible(false);
        } else if (source == _btSaveParticlePathLineFile) {
            // [save LST file] button
            selectSaveParticlePathLineFile();
        } else if (source == _btCompute) {
            // [compute] button
            computeParticlePathLine();
        }

    }

    // ------------------
    // private functions
    // ------------------

    /**
     * selectSaveParticlePathLineFile().
     */
    private void selectSaveParticlePathLineFile() {

        // The save dialog starts in the folder of the first selected input file, or with a null
        // folder when none is selected.
        File dir = null;

        String[] filePaths = _plFileList.getSelectedFilePaths();
        if (filePaths != null && filePaths.length > 0) {
            File tmpFile = new File(filePaths[0]);
            dir = tmpFile.getParentFile();
        }

        String extension = _rm.getString("extension.lst.name");
        String description = _rm.getString("extension.lst.description");
        ExtensionFileFilter[] filters = new ExtensionFileFilter[1];
        filters[0] = new ExtensionFileFilter(true);
        filters[0].setExtensions(extension, true);
        filters[0].setDescription(description);

        // Only LST files are offered; cancelling returns null and leaves the text field as it was.
        File selectedFile = _eventListener.showSaveFileDialog(
                                                              dir,
                                                              filters);
        if (selectedFile != null) {
            _tfParticlePathLineFile.setText(selectedFile.getAbsolutePath());
        }

    }

    /**
     * computeParticlePathLine().
     */
    private void computeParticlePathLine() {

        // Reads every input as raw text, then converts; conversion failures show up as null or
        // zero values that the checks below reject.
        String[] filePaths = _plFileList.getSelectedFilePaths();
        String strParticleID = _taParticleID.getText();
        String strRatioOfPathLine = _tfRatioOfPathLine.getText();
        String strSmoothnessOfPathLine = _tfSmoothnessOfPathLine.getText(); // range
                                                                            // should be
                                                                            // >= 1
        String filePathToSave = _tfParticlePathLineFile.getText();

        // For example "3, 10 42" gives {3, 10, 42}; an empty field or any negative or non-numeric
        // entry gives null.
        int[] paritlceIDs = toParticleID(strParticleID);
        float ratioOfPathLine = toRatioOfPathLine(strRatioOfPathLine);
        int smoothnessOfPathLine = toSmoothnessOfPathLine(strSmoothnessOfPathLine);

        // Each check is kept separately so the error dialog can list every failing input at once
        // rather than only the first.
        boolean isOKInputFilePaths = (filePaths != null) && (filePaths.length > 0);
        boolean isOKSaveFilePaths = (filePathToSave != null) && (filePathToSave.length() > 0);
        boolean isOKParticleID = (paritlceIDs != null);
        boolean isOKRatioOfPathLine = (ratioOfPathLine > 0.0f);
        boolean isOKSmoothnessOfPathLine = (smoothnessOfPathLine >= 1);

        // The compute step runs only when all five checks pass; otherwise nothing is read or
        // written.
        if (isOKInputFilePaths && isOKSaveFilePaths && isOKParticleID && isOKRatioOfPathLine
            && isOKSmoothnessOfPathLine) {

            // Runs on the calling thread, so the dialog does not respond until loading and writing
            // finish.
            boolean isSaved = computeParticlePathLineImpl(
                filePaths,
                filePathToSave,
                paritlceIDs,
                ratioOfPathLine,
                smoothnessOfPathLine);

            // This runs only when all files were written by computeParticlePathLineImpl.
            if (isSaved) {
                // The listener receives the LST path, which is the entry file naming the MSH and
                // DAT files written beside it.
                _setParticlePathLineFileListener.setParticlePathLineFile(new File(
                                                                                  filePathToSave));
            }

        } else {

            // Messages are joined with Common.EOL, with a separator added only before the second
            // and later entries.
            String message = "";
            String title = _rm.getString(LABEL_PRE + "error.title");

            if (!isOKInputFilePaths) {
                if (message.length() > 0) {
                    message += Common.EOL;
                }
                message += _rm.getString(LABEL_PRE + "error.inputFile");
            }

            if (!isOKSaveFilePaths) {
                if (message.length() > 0) {
                    message += Common.EOL;
                }
                message += _rm.getString(LABEL_PRE + "error.saveFile");
            }

            if (!isOKParticleID) {
                if (message.length() > 0) {
                    message += Common.EOL;
                }
                message += _rm.getString(LABEL_PRE + "error.particleID");
            }
            if (!isOKRatioOfPathLine) {
                if (message.length() > 0) {
                    message += Common.EOL;
                }
                message += _rm.getString(LABEL_PRE + "error.ratioOfPathLine");
            }
            if (!isOKSmoothnessOfPathLine) {
                if (message.length() > 0) {
                    message += Common.EOL;
                }
                message += _rm.getString(LABEL_PRE + "error.smoothnessOfPathLine");
            }
            // Falls back to the generic error text when the collected message is empty.
            if (message.length() == 0) {
                message = _rm.getString(LABEL_PRE + "error.other");
            }

            _eventListener.showErrorMessageDialog(
                                                  message,
                                                  title);

        }

    }

    /**
     * toParticleID().
     * 
     * @param str the string of particle IDs.
     * @return an array of particle IDs.
     * 
     *         if the string is inavlid, return null.
     */
    private static int[] toParticleID(String str) {

        int[] ids = null;

        boolean isOK = false;
        try {
            // Splits on any run of whitespace or commas after trimming, so "1,2  3" and "1 , 2, 3"
            // both give three tokens; an empty string yields one empty token that fails parsing.
            String[] split = str.trim().split("[\\p{Space},]+");
            // isOK is set before the loop and cleared by any negative ID; the loop still parses
            // the remaining tokens.
            if (split != null && split.length > 0) {
                ids = new int[split.length];
                isOK = true;
                for (int i = 0; i < split.length; i++) {
                    ids[i] = Integer.parseInt(split[i].trim());
                    if (ids[i] < 0) {
                        isOK = false;
                    }
                }
            }
        } catch (Exception e) {
            // Catches number format errors and also a null input string, so every invalid input
            // ends as null.
            isOK = false;
        }

        if (!isOK) {
            ids = null;
        }

        return ids;

    }

    /**
     * toRatioOfPathLine().
     * 
     * @param str the string of ratio.
     * @return a ratio of path line.
     */
    private static float toRatioOfPathLine(String str) {

        float ratio = 0.0f;
        try {
            // A parse failure leaves 0, which the caller's ratio > 0 check rejects.
            ratio = Float.parseFloat(str.trim());
        } catch (Exception e) {
            ratio = 0.0f;
        }

        return ratio;

    }

    /**
     * toSmoothnessOfPathLine().
     * 
     * @param str the string of smoothness.
     * @return a smoothness of path line.
     */
    private static int toSmoothnessOfPathLine(String str) {

        int smoothness = 0;
        try {
            // A parse failure leaves 0, which the caller's smoothness >= 1 check rejects.
            smoothness = Integer.parseInt(str.trim());
        } catch (Exception e) {
            smoothness = 0;
        }

        return smoothness;

    }

    /**
     * computeParticlePathLineImpl().
     * 
     * @param filePaths the file paths of object files.
     * @param filePathToSave the file path to save.
     * @param paritlceIDs the array of IDs of particles.
     * @param ratioOfPathLine the ratio to compute the radius of path line.
     * @param smoothnessOfPathLine the number of rectangles around the path line.
     * @return true when the LST, MSH and DAT files were all written.
     */
    private boolean computeParticlePathLineImpl(
                                             String[] filePaths,
                                             String filePathToSave,
                                             int[] paritlceIDs,
                                             float ratioOfPathLine,
                                             int smoothnessOfPathLine) {

        // set variables
        int nParticlesToSave = paritlceIDs.length;
        // Arrays below are indexed [file][particle]; entries for a file that is not a particle
        // model stay null and are skipped later.
        int nFiles = filePaths.length;

        String labelSelectedParticleID = "SelectedParticleID";
        String labelTimeStep = "TimeStep";
        // Two integer variables are put before each file's own integer variables: the particle's
        // ID and the index of its file.
        String[] particleLabelsInt_Preset = { labelSelectedParticleID, labelTimeStep };
        int nPresetLabels = particleLabelsInt_Preset.length;

        // Holds each particle's xyz at each time step, or null where the ID is out of range for
        // that file.
        float[][][] particlePathLine = new float[nFiles][nParticlesToSave][];

        int[][][] particleValuesInt = new int[nFiles][nParticlesToSave][];
        float[][][] particleValuesFloat = new float[nFiles][nParticlesToSave][];
        String[][] particleLabelsInt = new String[nFiles][];
        String[][] particleLabelsFloat = new String[nFiles][];
        // Union of all variable labels in first-seen order across files; each label becomes one
        // DAT file and one column of node values.
        ArrayList<String> listVariableLabels = new ArrayList<String>();

        boolean toShowProgressDialog = false;
        boolean toMemorizeViewPoint = true;
        boolean isFirst = true;
        float minX = 0.0f, minY = 0.0f, minZ = 0.0f;
        float maxX = 0.0f, maxY = 0.0f, maxZ = 0.0f;

        // import files and get the path line (nodes)
        for (int iF = 0; iF < nFiles; iF++) {

            // Files are imported one at a time so each model can be read and released before the
            // next time step.
            File[] tmpFiles = new File[1];
            tmpFiles[0] = new File(filePaths[iF]);

            FileImporter fileImporter = new FileImporter(tmpFiles, null);
            // The loop spins until the import thread ends, so the model drawers are read only
            // after loading has finished.
            Thread thread = fileImporter.importFiles();
            while (thread.isAlive()) {
                // wait for finishing load of file(s)
            }

            ModelDrawer[] modelDrawers = fileImporter.getModelDrawers();
            if (modelDrawers != null) {
                // Only the first drawer is used, since exactly one file was passed to the
                // importer.
                Model model = modelDrawers[0].getModel();
                if (model instanceof ParticleModel) {

                    ParticleModel particleModel = (ParticleModel)model;

                    int tmpNumParticles = particleModel.getNumParticles();
                    float[] tmpCoords = particleModel.getCoords();
                    int[][] tmpVariablesInt = particleModel.getValuesInt();
                    float[][] tmpVariablesFloat = particleModel.getValuesFloat();
                    String[] tmpLabelsInt = particleModel.getLabelsInt();
                    String[] tmpLabelsFloat = particleModel.getLabelsFloat();

                    // When the model has integer variables, values past the two preset columns
                    // come from tmpVariablesInt[iV - 2], so the joined label array is expected to
                    // hold the presets first.
                    if (tmpLabelsInt != null && tmpLabelsInt.length > 0) {

                        // strSelectedParticleID, strTimeStep, particle values (Int)

                        int tmpNumVariables = tmpLabelsInt.length + nPresetLabels;
                        particleLabelsInt[iF] = Common.joinStringArray(
                                                                       particleLabelsInt_Preset,
                                                                       tmpLabelsInt);
                        // Adds this file's integer labels to the global list, skipping any already
                        // present.
                        for (int iV = 0; iV < tmpNumVariables; iV++) {
                            if (!listVariableLabels.contains(particleLabelsInt[iF][iV])) {
                                listVariableLabels.add(particleLabelsInt[iF][iV]);
                            }
                        }
                        for (int iP = 0; iP < nParticlesToSave; iP++) {
                            particleValuesInt[iF][iP] = new int[tmpNumVariables];
                            for (int iV = 0; iV < tmpNumVariables; iV++) {
                                int tmpParticleID = paritlceIDs[iP];
                                // IDs outside this file's particle count get 0 for every integer
                                // variable rather than an error.
                                if (tmpParticleID >= 0 && tmpParticleID < tmpNumParticles) {
                                    if (iV < nPresetLabels) {
                                        int tmpValue = 0;
                                        if (particleLabelsInt[iF][iV].equals(labelSelectedParticleID)) {
                                            tmpValue = tmpParticleID;
                                        } else if (particleLabelsInt[iF][iV].equals(labelTimeStep)) {
                                            // For example particle 7 in the third file with model
                                            // label "type" gets the values {7, 2, type[7]}.
                                            tmpValue = iF;
                                        }
                                        particleValuesInt[iF][iP][iV] = tmpValue;
                                    } else {
                                        particleValuesInt[iF][iP][iV] = tmpVariablesInt[iV
                                                                                        - nPresetLabels][tmpParticleID];
                                    }
                                } else {
                                    // An out-of-range ID still gets a full-length zeroed row so
                                    // later lookups by label index stay in bounds.
                                    particleValuesInt[iF][iP][iV] = 0;
                                }
                            }
                        }

                    } else {

                        // strSelectedParticleID, strTimeStep

                        int tmpNumVariables = nPresetLabels;
                        // Without model integer variables, only the two preset columns are written
                        // for each particle.
                        particleLabelsInt[iF] = particleLabelsInt_Preset;
                        for (int iV = 0; iV < tmpNumVariables; iV++) {
                            if (!listVariableLabels.contains(particleLabelsInt[iF][iV])) {
                                listVariableLabels.add(particleLabelsInt[iF][iV]);
                            }
                        }
                        for (int iP = 0; iP < nParticlesToSave; iP++) {
                            particleValuesInt[iF][iP] = new int[tmpNumVariables];
                            for (int iV = 0; iV < tmpNumVariables; iV++) {
                                int tmpParticleID = paritlceIDs[iP];
                                if (tmpParticleID >= 0 && tmpParticleID < tmpNumParticles) {
                                    if (iV < nPresetLabels) {
                                        int tmpValue = 0;
                                        if (particleLabelsInt[iF][iV].equals(labelSelectedParticleID)) {
                                            tmpValue = tmpParticleID;
                                        } else if (particleLabelsInt[iF][iV].equals(labelTimeStep)) {
                                            tmpValue = iF;
                                        }
                                        particleValuesInt[iF][iP][iV] = tmpValue;
                                    }
                                } else {
                                    particleValuesInt[iF][iP][iV] = 0;
                                }
                            }
                        }

                    }

                    // Float variables are copied per chosen particle in the model's own label
                    // order, with 0 for out-of-range IDs.
                    if (tmpLabelsFloat != null && tmpLabelsFloat.length > 0) {
                        int tmpNumVariables = tmpLabelsFloat.length;
                        particleLabelsFloat[iF] = tmpLabelsFloat;
                        for (int iV = 0; iV < tmpNumVariables; iV++) {
                            if (!listVariableLabels.contains(particleLabelsFloat[iF][iV])) {
                                listVariableLabels.add(particleLabelsFloat[iF][iV]);
                            }
                        }
                        for (int iP = 0; iP < nParticlesToSave; iP++) {
                            particleValuesFloat[iF][iP] = new float[tmpNumVariables];
                            for (int iV = 0; iV < tmpNumVariables; iV++) {
                                int tmpParticleID = paritlceIDs[iP];
                                if (tmpParticleID >= 0 && tmpParticleID < tmpNumParticles) {
                                    particleValuesFloat[iF][iP][iV] = tmpVariablesFloat[iV][tmpParticleID];
                                } else {
                                    particleValuesFloat[iF][iP][iV] = 0.0f;
                                }
                            }
                        }
                    } else {
                        // Null labels and values make addElementsAndNodes skip float lookups for
                        // this file.
                        particleLabelsFloat[iF] = null;
                        for (int iP = 0; iP < nParticlesToSave; iP++) {
                            particleValuesFloat[iF][iP] = null;
                        }
                    }

                    // Coordinates are packed xyz per particle, so particle n starts at index 3n;
                    // for ID 4 that is indices 12, 13 and 14.
                    for (int iP = 0; iP < nParticlesToSave; iP++) {
                        int tmpParticleID = paritlceIDs[iP];
                        int tmpParticleIDx3 = tmpParticleID * 3;
                        if (tmpParticleID >= 0 && tmpParticleID < tmpNumParticles) {
                            float tmpX = tmpCoords[tmpParticleIDx3 + 0];
                            float tmpY = tmpCoords[tmpParticleIDx3 + 1];
                            float tmpZ = tmpCoords[tmpParticleIDx3 + 2];
                            particlePathLine[iF][iP] = new float[] { tmpX, tmpY, tmpZ };
                        } else {
                            particlePathLine[iF][iP] = null;
                        }
                    }

                    float tmpMinX = particleModel.getMinX();
                    float tmpMinY = particleModel.getMinY();
                    float tmpMinZ = particleModel.getMinZ();
                    float tmpMaxX = particleModel.getMaxX();
                    float tmpMaxY = particleModel.getMaxY();
                    float tmpMaxZ = particleModel.getMaxZ();
                    // Merges each file's bounds into one box over all time steps; the first
                    // particle file seeds the box.
                    if (isFirst) {
                        minX = tmpMinX;
                        minY = tmpMinY;
                        minZ = tmpMinZ;
                        maxX = tmpMaxX;
                        maxY = tmpMaxY;
                        maxZ = tmpMaxZ;
                        isFirst = false;
                    } else {
                        if (minX > tmpMinX) {
                            minX = tmpMinX;
                        }
                        if (minY > tmpMinY) {
                            minY = tmpMinY;
                        }
                        if (minZ > tmpMinZ) {
                            minZ = tmpMinZ;
                        }
                        if (maxX < tmpMaxX) {
                            maxX = tmpMaxX;
                        }
                        if (maxY < tmpMaxY) {
                            maxY = tmpMaxY;
                        }
                        if (maxZ < tmpMaxZ) {
                            maxZ = tmpMaxZ;
                        }
                    }

                }
            }

        } // loop: iF

        // set variables to build a mesh file for particle path line
        int nVariableLabels = listVariableLabels.size();
        // Each label gets its own buffer of "index: value" lines, filled ring by ring in
        // addElementsAndNodes.
        String[] variableLabels = new String[nVariableLabels];
        StringBuffer[] sbVariables = new StringBuffer[nVariableLabels];
        for (int i = 0; i < nVariableLabels; i++) {
            variableLabels[i] = listVariableLabels.get(i);
            sbVariables[i] = new StringBuffer();
        }

        float lengthX = maxX - minX;
        float lengthY = maxY - minY;
        float lengthZ = maxZ - minZ;
        // The tube radius scales with the largest side of the merged box; extents 10, 4 and 2 with
        // ratio 0.005 give a radius of 0.05.
        float lengthModel = lengthX;
        if (lengthModel < lengthY) {
            lengthModel = lengthY;
        }
        if (lengthModel < lengthZ) {
            lengthModel = lengthZ;
        }
        float sizeOfPathLine = lengthModel * ratioOfPathLine; // sizeOfPathLine =
        // (1/2) x (diameter of
        // path line)

        int[] count = { 0, 0 };
        // count[0] is the running node count and count[1] the running element count, shared across
        // all particles so indices stay unique in one mesh.
        float[] p0 = null;
        float[] p1 = null;
        float[] p0Prev = null;
        float[] p1Next = null;

        StringBuffer sbElements = new StringBuffer();
        StringBuffer sbNodes = new StringBuffer();

        for (int iP = 0; iP < nParticlesToSave; iP++) {

            // The window is cleared for each particle, so its first ring gets no elements linking
            // it to the previous particle's last ring.
            p0 = null;
            p1 = null;
            p0Prev = null;
            p1Next = null;

            for (int iF = 0; iF < nFiles; iF++) {

                // update points
                p0Prev = p0;
                // Slides the window one step: the old current point becomes the previous one, and
                // the next file's point (if any) becomes p1Next.
                p0 = p1;
                p1 = particlePathLine[iF][iP];
                p1Next = null;
                if (iF <= nFiles - 2) {
                    p1Next = particlePathLine[iF + 1][iP];
                }

                // A missing point writes nothing, and because p0 becomes null on the next step,
                // the path breaks there instead of bridging the gap.
                if (p1 != null) {
                    int stepCurrent = iF;
                    int particleID = paritlceIDs[iP];
                    // Labels and values come from file iF, so each ring carries the variable
                    // values of that time step.
                    addElementsAndNodes(
                        p0Prev,
                        p0,
                        p1,
                        p1Next,
                        count,
                        sizeOfPathLine,
                        smoothnessOfPathLine,
                        particleLabelsInt[iF],
                        particleValuesInt[iF][iP],
                        particleLabelsFloat[iF],
                        particleValuesFloat[iF][iP],
                        sbElements,
                        sbNodes,
                        variableLabels,
                        sbVariables);
                }

            }

        }

        // save
        File fileLST = new File(filePathToSave);
        // The MSH and DAT files go into the LST file's folder; a null parent makes them relative
        // to the working folder, like the LST path itself.
        File dir = fileLST.getParentFile();
        String filenameLST = fileLST.getName();
        // The mesh file name is the full LST name plus ".msh", for example "out.lst" gives
        // "out.lst.msh".
        String filenameMSH = filenameLST + ".msh";
        boolean isSaved = false;
        BufferedWriter bw = null;
        try {

            // LST
            bw = new BufferedWriter(new FileWriter(fileLST));
            // LST layout: mesh file name, an empty line, the number of variables, then one DAT
            // file name per line.
            bw.write(filenameMSH + Common.EOL);
            bw.write(Common.EOL);
            bw.write(nVariableLabels + Common.EOL);
            for (int i = 0; i < nVariableLabels; i++) {
                String fileNameDAT = filenameLST + "_" + variableLabels[i] + ".dat";
                // Whitespace runs become underscores, so label "velocity x" with "out.lst" gives
                // "out.lst_velocity_x.dat"; the DAT loop below must build names the same way to
                // match these entries.
                fileNameDAT = fileNameDAT.replaceAll("[\\s]+", "_");
                bw.write(fileNameDAT + Common.EOL);
            }
            bw.close();

            // MSH
            File fileMSH = new File(dir, filenameMSH);
            // MSH layout: element count, element lines, node count, node lines, taken from the
            // counters after all particles were added.
            bw = new BufferedWriter(new FileWriter(fileMSH));
            bw.write(count[1] + Common.EOL);
            bw.write(sbElements.toString());
            bw.write(count[0] + Common.EOL);
            bw.write(sbNodes.toString());
            bw.close();

            // DATs
            for (int i = 0; i < nVariableLabels; i++) {

                String fileNameDAT = filenameLST + "_" + variableLabels[i] + ".dat";
                fileNameDAT = fileNameDAT.replaceAll("[\\s]+", "_");
                // Each DAT file holds one variable, with one value line per mesh node in
                // node-index order.
                File fileDAT = new File(dir, fileNameDAT);
                bw = new BufferedWriter(new FileWriter(fileDAT));
                bw.write("label=" + variableLabels[i] + Common.EOL);
                bw.write("num_items=" + count[0] + Common.EOL);
                bw.write(Common.EOL);
                bw.write(sbVariables[i].toString());
                bw.close();

            }
            // Set only after the last DAT file is closed, so any exception leaves the result false
            // even if some files were already written.
            isSaved = true;

        } catch (Exception e) {
            // Errors are logged and shown here, so the caller only needs the returned flag.
            _logger.warning(e.toString());
            _eventListener.showErrorMessageDialog(
                                                  _rm.getString(LABEL_PRE + "error.other"),
                                                  _rm.getString(LABEL_PRE + "error.title"));
        } finally {
            // Closes whichever writer was open when an exception was thrown; after normal
            // completion it closes the last one a second time.
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {
                    _logger.warning(e.toString());
                }
            }
        }
        return isSaved;

    }

    /**
     * addElementsAndNodes().
     * 
     * @param p0Prev the point two time steps before.
     * @param p0 the point of previous time step.
     * @param p1 the point of current time step.
     * @param p1Next the point of next time step.
     * @param count array of current counts (node, element).
     * @param sizeOfPathLine the radius of path line.
     * @param smoothnessOfPathLine the number of rectangles around the path line.
     * @param particleLabelsInt the array of labels of variables (integer).
     * @param particleValuesInt the array of particle value (integer).
     * @param particleLabelsFloat the array of labels of variables (float).
     * @param particleValuesFloat the array of particle value (float).
     * @param sbElements the buffer to save element section.
     * @param sbNodes the buffer to save node section.
     * @param variableLabels the array of labels of variables.
     * @param sbVariables the buffer to save a section of a variable.
     */
    private static void addElementsAndNodes(
                                            float[] p0Prev,
                                            float[] p0,
                                            float[] p1,
                                            float[] p1Next,
                                            int[] count,
                                            float sizeOfPathLine,
                                            int smoothnessOfPathLine,
                                            String[] particleLabelsInt,
                                            int[] particleValuesInt,
                                            String[] particleLabelsFloat,
                                            float[] particleValuesFloat,
                                            StringBuffer sbElements,
                                            StringBuffer sbNodes,
                                            String[] variableLabels,
                                            StringBuffer[] sbVariables) {

        // No current point means no ring to build for this time step.
        if (p1 == null) {
            return;
        }

        // Clearing both vectors makes a missing neighbour contribute zero to the summed tangent
        // below.
        resetVector(_bufferFloat1); // direction vector of (p0 -> p1)
        resetVector(_bufferFloat2); // direction vector of (p1 -> p1Next)

        // nVariableLabels is the global label count; the current counts cover only this file's
        // labels and are 0 when its label arrays are null.
        int nVariableLabels = variableLabels.length;
        int nVariableLabelsCurrentInt = 0;
        if (particleLabelsInt != null && particleLabelsInt.length > 0) {
            nVariableLabelsCurrentInt = particleLabelsInt.length;
        }
        int nVariableLabelsCurrentFloat = 0;
        if (particleLabelsFloat != null && particleLabelsFloat.length > 0) {
            nVariableLabelsCurrentFloat = particleLabelsFloat.length;
        }

        // compute tangent vector at p1 (a direction vector of a path line).
        boolean flgDirection = false;
        // Incoming direction from the previous step, normalized so both neighbours weigh the same
        // regardless of step length.
        if (p1 != null && p0 != null) {
            flgDirection = true;
            _bufferFloat1[0] = p1[0] - p0[0];
            _bufferFloat1[1] = p1[1] - p0[1];
            _bufferFloat1[2] = p1[2] - p0[2];
            normalizeVector(_bufferFloat1);
        }
        // Outgoing direction to the next step; at either end of a path only one of the two
        // directions is set.
        if (p1 != null && p1Next != null) {
            flgDirection = true;
            _bufferFloat2[0] = p1Next[0] - p1[0];
            _bufferFloat2[1] = p1Next[1] - p1[1];
            _bufferFloat2[2] = p1Next[2] - p1[2];
            normalizeVector(_bufferFloat2);
        }
        // An isolated point adds no nodes; its successor is also null, so no later ring tries to
        // link back to it.
        if (!flgDirection) {
            // no direction => no way to compute nodes
            return;
        }
        // The tangent at p1 is the normalized sum of the unit incoming and outgoing directions,
        // bisecting the turn at a bend.
        addVector(_bufferFloat3, _bufferFloat1, _bufferFloat2);
        normalizeVector(_bufferFloat3);

        // compute nodes on a circle around p1, perpendicular to the tangent
        int nRect = smoothnessOfPathLine;
        // Each ring has 2 * nRect + 2 nodes, so smoothness 3 gives 8 nodes spaced 45 degrees
        // apart.
        int nDiv = nRect * 2 + 2;
        float vx = _bufferFloat3[0];
        float vy = _bufferFloat3[1];
        float vz = _bufferFloat3[2];
        float v1x = 0.0f, v1y = 0.0f, v1z = 0.0f;
        // First ring axis: perpendicular to the tangent within the xy-plane, or the x axis when
        // the tangent points along z.
        if (vx == 0.0f && vy == 0.0f) {
            v1x = 1.0f;
            v1y = 0.0f;
            v1z = 0.0f;
        } else {
            v1x = -vy;
            v1y = vx;
            v1z = 0;
        }
        // Second ring axis is the cross product of tangent and first axis, perpendicular to both.
        float v2x = vy * v1z - vz * v1y;
        float v2y = vz * v1x - vx * v1z;
        float v2z = vx * v1y - vy * v1x;
        float length1 = (float)Math.sqrt(v1x * v1x + v1y * v1y + v1z * v1z);
        float length2 = (float)Math.sqrt(v2x * v2x + v2y * v2y + v2z * v2z);
        // Both axes are normalized so that scaling by sizeOfPathLine places every node at the tube
        // radius from p1.
        if (length1 > 0.0f) {
            v1x /= length1;
            v1y /= length1;
            v1z /= length1;
        }
        if (length2 > 0.0f) {
            v2x /= length2;
            v2y /= length2;
            v2z /= length2;
        }
        // Node i sits at p1 + radius * (cos a * v1 + sin a * v2) with a = 2 * pi * i / nDiv.
        for (int i = 0; i < nDiv; i++) {
            double angle = Math.PI * 2.0 * i / nDiv;
            float v3x = (float)(v1x * Math.cos(angle) + v2x * Math.sin(angle))
                        * sizeOfPathLine;
            float v3y = (float)(v1y * Math.cos(angle) + v2y * Math.sin(angle))
                        * sizeOfPathLine;
            float v3z = (float)(v1z * Math.cos(angle) + v2z * Math.sin(angle))
                        * sizeOfPathLine;
            // write
            sbNodes.append(p1[0] + v3x).append(" ");
            sbNodes.append(p1[1] + v3y).append(" ");
            sbNodes.append(p1[2] + v3z).append(Common.EOL);
            // compute variables
            for (int iV = 0; iV < nVariableLabels; iV++) {

                // For each global label, the node's value comes from this file's integer or float
                // variables by matching label.
                String tmpLabel = variableLabels[iV];
                String strValue = null;
                for (int iVInt = 0; iVInt < nVariableLabelsCurrentInt; iVInt++) {
                    if (tmpLabel.equals(particleLabelsInt[iVInt])) {
                        strValue = Integer.toString(particleValuesInt[iVInt]);
                    }
                }
                // The float loop runs after the integer loop, so a label found in both takes the
                // float value.
                for (int iVFloat = 0; iVFloat < nVariableLabelsCurrentFloat; iVFloat++) {
                    if (tmpLabel.equals(particleLabelsFloat[iVFloat])) {
                        strValue = Float.toString(particleValuesFloat[iVFloat]);
                    }
                }
                // Labels this file lacks are written as "0" so every DAT file has one line per
                // node.
                if (strValue == null) {
                    strValue = "0";
                }

                // The index count[0] + i equals the node's index in the MSH node section, keeping
                // DAT lines aligned with nodes.
                sbVariables[iV].append(count[0] + i).append(": "); // index
                sbVariables[iV].append(strValue).append(Common.EOL);

            }
        }

        // compute elements connecting the previous ring of nodes with the current one
        if (p1 != null && p0 != null) {
            for (int i = 0; i < nRect; i++) {
                // Each element has eight node indices: four from the previous ring starting at
                // count[0] - nDiv, then the same four positions on the current ring. With nDiv 8
                // and count[0] 8, element 0 is "0 1 2 3 8 9 10 11" and element 2 is "0 5 6 7 8 13
                // 14 15". The previous ring always belongs to the same particle, because a
                // non-null p0 had a non-null successor and so wrote its ring.
                sbElements.append(count[0] - nDiv).append(" ");
                sbElements.append((count[0] - nDiv) + (i * 2 + 1)).append(" ");
                sbElements.append((count[0] - nDiv) + (i * 2 + 2)).append(" ");
                sbElements.append((count[0] - nDiv) + (i * 2 + 3)).append(" ");
                sbElements.append(count[0]).append(" ");
                sbElements.append(count[0] + (i * 2 + 1)).append(" ");
                sbElements.append(count[0] + (i * 2 + 2)).append(" ");
                sbElements.append(count[0] + (i * 2 + 3)).append(Common.EOL);
            }
        }

        // update counts
        count[0] += nDiv; // for nodes
        // Nodes are counted for every ring, elements only when the ring was linked to a previous
        // one.
        if (p1 != null && p0 != null) {
            count[1] += nRect; // for elements
        }

    }

    /**
     * Zeros every entry in place; a null array is left alone.
     */
    private static void resetVector(float[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = 0.0f;
            }
        }
    }

    /**
     * Divides by the Euclidean length in place; a zero vector stays zero instead of dividing by
     * zero.
     */
    private static void normalizeVector(float[] array) {
        if (array != null) {
            double lengthSQ = 0.0;
            for (int i = 0; i < array.length; i++) {
                lengthSQ += array[i] * array[i];
            }
            float length = (float)Math.sqrt(lengthSQ);
            if (length > 0.0f) {
                for (int i = 0; i < array.length; i++) {
                    array[i] /= length;
                }
            }
        }
    }

    /**
     * Element-wise sum into aOut; when any array is null or the lengths differ, aOut keeps its old
     * contents.
     */
    private static void addVector(float[] aOut, float[] aIn1, float[] aIn2) {

        if (aOut != null && aIn1 != null && aIn2 != null && aOut.length == aIn1.length
            && aOut.length == aIn2.length) {

            for (int i = 0; i < aOut.length; i++) {
                aOut[i] = aIn1[i] + aIn2[i];
            }

        }

    }

}
