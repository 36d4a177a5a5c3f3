/*
 * Builds a non-modal Swing dialog that edits a PartialViewConfiguration and pushes it to a
 * PartialViewConfigurationListener after each relevant change. The constructor stores the particle
 * bounding box, slice width and optional integer variables, then buildUI assembles up to three
 * tabs: clipping, transparent view (only when integer variables were given) and threshold view
 * (only when advanced functions are on). Every listener callback sets flags and funnels into
 * applyPartialViewConfiguration. That method validates through checkValues, resets the shared
 * _configuration with init(), rewrites it from the current widget states and hands it to the
 * listener. The _coeffcient fields carry the parsed plane values from the check step to the apply
 * step, so the check must run first.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.control.PartialViewConfigurationListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.ui.render.PartialViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ThresholdViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Partial view dialog class.
 */
public class PartialViewDialog extends JDialog implements ActionListener, ChangeListener, ItemListener, TableModelListener {

    /**
     * Prefix of every resource key this dialog looks up, e.g. LABEL_PRE + "title".
     */
    private static final String LABEL_PRE = "dialog.partialView.";

    /**
     * Action command given to every integer-variable check box, so actionPerformed can recognise
     * any of them without comparing against each box.
     */
    private static final String COMMAND_FOR_INT_VARIABLE_CHECKBOXES = "intVariableCheckBoxes";

    /**
     * Transparency sliders run from 0 to 100 and map to 0.0 to 1.0 by dividing by
     * MAX_TRANSPARENCY.
     */
    private static final int MIN_TRANSPARENCY = 0;
    private static final int MAX_TRANSPARENCY = 100;

    private Logger _logger;
    private ResourceManager _rm;
    /**
     * Receives each rebuilt configuration and also displays the validation error dialogs.
     */
    private PartialViewConfigurationListener _partialViewConfigurationListener;
    /**
     * One configuration object, reset and refilled on each apply and then passed to the listener
     * again.
     */
    private PartialViewConfiguration _configuration;

    private JRadioButton _rbSurfaceModeWhole;
    private JRadioButton _rbSurfaceModeSurfaceOnly;
    private JRadioButton _rbSurfaceModeSurfaceOnlyOnDragging;

    private JRadioButton _rbSliceModeWhole;
    private JRadioButton _rbSliceModeSliceOnly;
    private JRadioButton _rbSliceModeWithFore;
    private JRadioButton _rbSliceModeWithBack;

    private JRadioButton _rbSliceDirectionX;
    private JRadioButton _rbSliceDirectionY;
    private JRadioButton _rbSliceDirectionZ;
    private JRadioButton _rbSliceDirectionArbitrary;

    private JCheckBox _cbRenderClippedParticlesAsTransparent;

    private JSlider _slSlicePositionX;
    private JSlider _slSlicePositionY;
    private JSlider _slSlicePositionZ;

    private JSlider _slTransparencyForClippedParticles;

    private JLabel _lbSliceRangeX;
    private JLabel _lbSliceRangeY;
    private JLabel _lbSliceRangeZ;

    private JButton _btSlicePositionXDecrease;
    private JButton _btSlicePositionXIncrease;

    private JButton _btSlicePositionYDecrease;
    private JButton _btSlicePositionYIncrease;

    private JButton _btSlicePositionZDecrease;
    private JButton _btSlicePositionZIncrease;

    private JSlider _slSlicePositionArbitraryDirection;
    private JLabel _lbSlicePositionArbitraryDirection;

    private JButton _btSlicePositionArbitraryDirectionDecrease;
    private JButton _btSlicePositionArbitraryDirectionIncrease;

    private JTextField _tfCoefficientAOfPlane;
    private JTextField _tfCoefficientBOfPlane;
    private JTextField _tfCoefficientCOfPlane;
    private JTextField _tfCoefficientDMinOfPlane;
    private JTextField _tfCoefficientDMaxOfPlane;

    /**
     * Width of one slice in world units; one step of an X, Y or Z slider moves the slice by this
     * amount.
     */
    private float _distance;
    /**
     * Read at indices 0 to 5: indices 0, 1, 2 are the lower X, Y, Z bounds and 3, 4, 5 the upper
     * ones, as the slider sizing shows.
     */
    private float[] _boundingbox;

    /**
     * True only when both integer arrays were passed; every use of the transparent-view widgets is
     * guarded by it, since they are not built otherwise.
     */
    private boolean _toUseTransparentView;

    private JCheckBox _cbEnableTransparentView;
    /**
     * Raw integer variable names, parallel to _variablesInt: _variablesInt[i] holds the selectable
     * values of _labelsInt[i], and _cbVariablesInt[i][j] is the check box for _variablesInt[i][j].
     */
    private String[] _labelsInt;

    private int[][] _variablesInt;
    private JComboBox<String> _cbVariableNames;
    private JPanel _plVariablesInt;
    /**
     * One check-box panel per variable, shown one at a time as cards named by the raw label.
     */
    private JPanel[] _plVariablesIntCheckBoxes;
    private CardLayout _cardLayout;
    private JCheckBox[][] _cbVariablesInt;
    private JCheckBox _cbRenderAllOpaqueParticles;
    private JSlider _slTransparencyForTransparentView;

    /**
     * Set only in buildUI when advanced functions are enabled; the threshold table fields stay
     * null when it is false.
     */
    private boolean _toUseThresholdView;
    private JTable _tableThresholdView;
    private DefaultTableModel _tableModelThresholdView;

    private JButton _btClose;

    /**
     * Last plane coefficients parsed by checkCoefficientOfArbitraryPlane;
     * applyPartialViewConfiguration copies them into the configuration, so they must be parsed
     * before they are read.
     */
    private float _coeffcientA = 0f;
    private float _coeffcientB = 0f;
    private float _coeffcientC = 0f;
    private float _coeffcientD = 0f;
    /**
     * The arbitrary-plane slider has 1001 positions, 0 to 1000; its position picks d linearly
     * between the entered minimum and maximum.
     */
    private static final int SLIDER_MIN_FOR_ARBITRARY_PLANE = 0;
    private static final int SLIDER_MAX_FOR_ARBITRARY_PLANE = 1000;

    /**
     * Constructor.
     * @param parent Parent frame
     * @param partialViewConfigurationListener Partial view configuration listener
     * @param partialViewConfiguration Partial view configuration
     * @param distance Width of a slice
     * @param boundingbox Boundingbox of particles
     * @param labelsInt Integer variable names
     * @param variablesInt Integer variables
     */
    public PartialViewDialog(JFrame parent, PartialViewConfigurationListener partialViewConfigurationListener, PartialViewConfiguration partialViewConfiguration, float distance, float[] boundingbox,
            String[] labelsInt, int[][] variablesInt) {
        // A null configuration is replaced with a new one, so the rest of the dialog can
        // dereference _configuration without checks. The bounding box must have six entries,
        // because buildUI reads up to index 5.
        super(parent);

        _logger = Logger.getLogger(this.getClass().getName());
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

        _rm = ResourceManager.getInstance();
        _partialViewConfigurationListener = partialViewConfigurationListener;
        _configuration = partialViewConfiguration;
        if (_configuration == null) {
            _configuration = new PartialViewConfiguration();
        }

        _distance = distance;
        _boundingbox = boundingbox;

        _labelsInt = labelsInt;
        _variablesInt = variablesInt;

        // The transparent-view tab is built only when both label and value arrays are present.
        _toUseTransparentView = false;
        if (_labelsInt != null && _variablesInt != null) {
            _toUseTransparentView = true;
        }

        // Building runs last because the builders read _boundingbox, _distance, _labelsInt and
        // _variablesInt set above.
        buildUI();
    }

    /**
     * Build user interface.
     */
    private void buildUI() {

        // Set title
        this.setTitle(_rm.getString(LABEL_PRE + "title"));

        // Control of close button
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Create components
        _btClose = new JButton(_rm.getString("button.close"));
        // The close button only hides the dialog through setVisible(false), so its state is kept
        // for the next showing.
        _btClose.addActionListener(this);

        // Create tabbed pane
        JTabbedPane tabbedPane = new JTabbedPane();
        // Tabs are added in a fixed order: clipping always, then transparent and threshold as
        // available.
        buildClippingViewPanel(tabbedPane);

        if (_toUseTransparentView) {
            buildTransparentViewPanel(tabbedPane);
        }

        // The threshold flag is set here together with the tab, because
        // applyPartialViewConfiguration uses it to decide whether the table model exists.
        if (MainControl.getEnabledAdvanceFunctions()) {
            _toUseThresholdView = true;
            buildThresholdViewPanel(tabbedPane);
        }

        // Layout components
        Container cp = this.getContentPane();
        cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));

        JPanel plButton = new JPanel();
        plButton.setLayout(new FlowLayout());
        plButton.add(_btClose);

        // The tabs sit in a scroll pane so they stay reachable when the dialog is smaller than its
        // packed size.
        JScrollPane scrollPane = new JScrollPane(tabbedPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        cp.add(scrollPane);
        cp.add(plButton);

        // Pack dialog
        this.pack();
    }

    /**
     * Build clipping view panel.
     * @param tabbedPane Tabbed pane
     */
    private void buildClippingViewPanel(JTabbedPane tabbedPane) {

        // Prefix of label
        String tmpPre = LABEL_PRE + "clippingView.";

        // Create components
        _rbSurfaceModeWhole = new JRadioButton(_rm.getString(tmpPre + "surfaceMode.whole"));
        // Creates all clipping-tab widgets, restores their states from _configuration, and only
        // then attaches listeners and lays them out.
        _rbSurfaceModeSurfaceOnly = new JRadioButton(_rm.getString(tmpPre + "surfaceMode.surfaceOnly"));
        _rbSurfaceModeSurfaceOnlyOnDragging = new JRadioButton(_rm.getString(tmpPre + "surfaceMode.surfaceOnlyOnDragging"));

        _rbSliceModeWhole = new JRadioButton(_rm.getString(tmpPre + "sliceMode.whole"));
        _rbSliceModeSliceOnly = new JRadioButton(_rm.getString(tmpPre + "sliceMode.sliceOnly"));
        _rbSliceModeWithFore = new JRadioButton(_rm.getString(tmpPre + "sliceMode.withFore"));
        _rbSliceModeWithBack = new JRadioButton(_rm.getString(tmpPre + "sliceMode.withBack"));

        _rbSliceDirectionX = new JRadioButton("X");
        _rbSliceDirectionY = new JRadioButton("Y");
        _rbSliceDirectionZ = new JRadioButton("Z");
        _rbSliceDirectionArbitrary = new JRadioButton("Arbitrary");

        _cbRenderClippedParticlesAsTransparent = new JCheckBox(_rm.getString(tmpPre + "renderClippedParticlesAsTransparent.label"));

        // Group radio buttons
        ButtonGroup bgSurfaceMode = new ButtonGroup();
        bgSurfaceMode.add(_rbSurfaceModeWhole);
        bgSurfaceMode.add(_rbSurfaceModeSurfaceOnly);
        bgSurfaceMode.add(_rbSurfaceModeSurfaceOnlyOnDragging);

        ButtonGroup bgSliceMode = new ButtonGroup();
        bgSliceMode.add(_rbSliceModeWhole);
        bgSliceMode.add(_rbSliceModeSliceOnly);
        bgSliceMode.add(_rbSliceModeWithFore);
        bgSliceMode.add(_rbSliceModeWithBack);

        ButtonGroup bgSliceDirection = new ButtonGroup();
        bgSliceDirection.add(_rbSliceDirectionX);
        bgSliceDirection.add(_rbSliceDirectionY);
        bgSliceDirection.add(_rbSliceDirectionZ);
        bgSliceDirection.add(_rbSliceDirectionArbitrary);

        // Set default value
        _rbSurfaceModeWhole.setSelected(true);
        // These defaults stand unless the stored configuration selects another button below; each
        // ButtonGroup keeps exactly one selected.
        _rbSliceModeWhole.setSelected(true);
        _rbSliceDirectionX.setSelected(true);

        // Define slider values
        int sliderMin = MIN_TRANSPARENCY;

        // Each slider counts whole slices across its axis plus one. Example: X bounds 0 to 10 with
        // _distance 2.5 gives (int)(10 / 2.5) + 1 = 5, so the slider runs 0 to 5.
        int slicerMaxX = (int) ((_boundingbox[3] - _boundingbox[0]) / _distance) + 1;
        int slicerMaxY = (int) ((_boundingbox[4] - _boundingbox[1]) / _distance) + 1;
        int slicerMaxZ = (int) ((_boundingbox[5] - _boundingbox[2]) / _distance) + 1;

        // MIN_TRANSPARENCY is 0, so every position slider starts at its first slice.
        int sliderInitialPosition = MIN_TRANSPARENCY;

        _slSlicePositionX = new JSlider(sliderMin, slicerMaxX, sliderInitialPosition);
        _slSlicePositionY = new JSlider(sliderMin, slicerMaxY, sliderInitialPosition);
        _slSlicePositionZ = new JSlider(sliderMin, slicerMaxZ, sliderInitialPosition);

        _lbSliceRangeX = new JLabel();
        _lbSliceRangeY = new JLabel();
        _lbSliceRangeZ = new JLabel();

        // Fixed preferred sizes keep each direction row the same width whatever range text the
        // label shows.
        _lbSliceRangeX.setPreferredSize(new Dimension(150, 10));
        _lbSliceRangeY.setPreferredSize(new Dimension(150, 10));
        _lbSliceRangeZ.setPreferredSize(new Dimension(150, 10));

        _lbSlicePositionArbitraryDirection = new JLabel();

        _lbSlicePositionArbitraryDirection.setPreferredSize(new Dimension(50, 10));

        // This slider gets its listener here rather than with the others below; its value is not
        // restored from the configuration.
        _slSlicePositionArbitraryDirection = new JSlider(SLIDER_MIN_FOR_ARBITRARY_PLANE, SLIDER_MAX_FOR_ARBITRARY_PLANE, 0);
        _slSlicePositionArbitraryDirection.addChangeListener(this);

        _tfCoefficientAOfPlane = new JTextField(8);
        _tfCoefficientBOfPlane = new JTextField(8);
        _tfCoefficientCOfPlane = new JTextField(8);

        _tfCoefficientDMinOfPlane = new JTextField(8);
        _tfCoefficientDMaxOfPlane = new JTextField(8);

        // Default plane x + y + z = d with d ranging from 0 to 10;
        // checkCoefficientOfArbitraryPlane parses these texts during construction, so they must be
        // valid numbers.
        _tfCoefficientAOfPlane.setText("1");
        _tfCoefficientBOfPlane.setText("1");
        _tfCoefficientCOfPlane.setText("1");

        _tfCoefficientDMinOfPlane.setText("0");
        _tfCoefficientDMaxOfPlane.setText("10");

        _slTransparencyForClippedParticles = new JSlider(MIN_TRANSPARENCY, MAX_TRANSPARENCY, 0);

        _btSlicePositionXDecrease = new JButton("<");
        _btSlicePositionXIncrease = new JButton(">");

        _btSlicePositionYDecrease = new JButton("<");
        _btSlicePositionYIncrease = new JButton(">");

        _btSlicePositionZDecrease = new JButton("<");
        _btSlicePositionZIncrease = new JButton(">");

        _btSlicePositionArbitraryDirectionDecrease = new JButton("<");
        _btSlicePositionArbitraryDirectionIncrease = new JButton(">");

        // Set current configuration
        int surfaceMode = _configuration.getSurfaceMode();
        // Surface codes 21 and 22 are the same values applyPartialViewConfiguration writes for the
        // first two surface radios; any other code leaves the default selection.
        if (surfaceMode == 21) {
            _rbSurfaceModeWhole.setSelected(true);
        } else if (surfaceMode == 22) {
            _rbSurfaceModeSurfaceOnly.setSelected(true);
        }

        // Slice codes 1 to 4 map to whole, slice only, with fore and with back; codes 2 to 4 mean
        // slicing is on, and only then is the direction restored.
        int sliceMode = _configuration.getSliceMode();
        boolean isSliceEnebled = false;
        if (sliceMode == 1) {
            _rbSliceModeWhole.setSelected(true);
        } else if (sliceMode == 2) {
            _rbSliceModeSliceOnly.setSelected(true);
            isSliceEnebled = true;
        } else if (sliceMode == 4) {
            _rbSliceModeWithBack.setSelected(true);
            isSliceEnebled = true;
        } else if (sliceMode == 3) {
            _rbSliceModeWithFore.setSelected(true);
            isSliceEnebled = true;
        }

        if (isSliceEnebled) {
            int sliceDirection = _configuration.getSliceDirection();
            if (sliceDirection == 11) {
                _rbSliceDirectionX.setSelected(true);

                float slicePosition = _configuration.getSlicePosition();
                if (slicePosition >= _boundingbox[0] && slicePosition <= _boundingbox[3]) {

                    // The position is turned back into a slider index by truncation. Example: X
                    // minimum 0, _distance 2.5, stored position 6.0 gives (int)(6.0 / 2.5) = 2, so
                    // the restored slice starts at 5.0, not 6.0.
                    int sliderPosition = (int) ((slicePosition - _boundingbox[0]) / _distance);

                    // Any exception from setting the value is logged as a warning, and the slider
                    // keeps its initial position.
                    try {
                        _slSlicePositionX.setValue(sliderPosition);
                    } catch (Exception e) {
                        _logger.warning("Slice position is out of range : position=" + slicePosition + " : min=" + _boundingbox[0] + " : max=" + _boundingbox[3]);
                    }
                }

            } else if (sliceDirection == 12) {
                _rbSliceDirectionY.setSelected(true);

                float slicePosition = _configuration.getSlicePosition();
                if (slicePosition >= _boundingbox[1] && slicePosition <= _boundingbox[4]) {

                    int sliderPosition = (int) ((slicePosition - _boundingbox[1]) / _distance);

                    try {
                        _slSlicePositionY.setValue(sliderPosition);
                    } catch (Exception e) {
                        _logger.warning("Slice position is out of range : position=" + slicePosition + " : min=" + _boundingbox[1] + " : max=" + _boundingbox[4]);
                    }
                }

            } else if (sliceDirection == 13) {
                _rbSliceDirectionZ.setSelected(true);

                float slicePosition = _configuration.getSlicePosition();
                if (slicePosition >= _boundingbox[2] && slicePosition <= _boundingbox[5]) {

                    int sliderPosition = (int) ((slicePosition - _boundingbox[2]) / _distance);

                    try {
                        _slSlicePositionZ.setValue(sliderPosition);
                    } catch (Exception e) {
                        _logger.warning("Slice position is out of range : position=" + slicePosition + " : min=" + _boundingbox[2] + " : max=" + _boundingbox[5]);
                    }
                }

            } else if (sliceDirection == 15) {
                _rbSliceDirectionArbitrary.setSelected(true);

                // For an arbitrary plane only the a, b and c texts are restored; the d range
                // fields keep their defaults.
                float coefficientA = _configuration.getPlaneCoefficientA();
                float coefficientB = _configuration.getPlaneCoefficientB();
                float coefficientC = _configuration.getPlaneCoefficientC();
                _configuration.getPlaneCoefficientD();

                _tfCoefficientAOfPlane.setText(Float.toString(coefficientA));
                _tfCoefficientBOfPlane.setText(Float.toString(coefficientB));
                _tfCoefficientCOfPlane.setText(Float.toString(coefficientC));
            }
        }

        // Stored transparency in 0.0 to 1.0 is scaled back to the 0 to 100 slider. Example: 0.35
        // becomes position 35.
        boolean toRenderClippedParticlesAsTransparent = _configuration.toRenderClippedParticles();
        if (toRenderClippedParticlesAsTransparent) {
            _cbRenderClippedParticlesAsTransparent.setSelected(true);

            float transparencyForClippedParticles = _configuration.getTransparencyForClippedParticles();
            int sliderPosition = (int) (MIN_TRANSPARENCY + transparencyForClippedParticles * MAX_TRANSPARENCY);

            try {
                _slTransparencyForClippedParticles.setValue(sliderPosition);
            } catch (Exception e) {
            }
        }

        // Labels are filled once here from the restored slider values; afterwards the event
        // handlers refresh them.
        setTextOfRangeX();
        setTextOfRangeY();
        setTextOfRangeZ();

        setTextOfPositionOfArbitraryPlane();

        // Add listener
        _rbSurfaceModeWhole.addActionListener(this);
        _rbSurfaceModeSurfaceOnly.addActionListener(this);
        _rbSurfaceModeSurfaceOnlyOnDragging.addActionListener(this);

        _rbSliceModeWhole.addActionListener(this);
        _rbSliceModeSliceOnly.addActionListener(this);
        _rbSliceModeWithFore.addActionListener(this);
        _rbSliceModeWithBack.addActionListener(this);

        _rbSliceDirectionX.addActionListener(this);
        _rbSliceDirectionY.addActionListener(this);
        _rbSliceDirectionZ.addActionListener(this);
        _rbSliceDirectionArbitrary.addActionListener(this);

        _cbRenderClippedParticlesAsTransparent.addActionListener(this);

        // Slider listeners are attached only after the restored values were set above, so
        // restoring does not trigger applyPartialViewConfiguration during construction.
        _slSlicePositionX.addChangeListener(this);
        _slSlicePositionY.addChangeListener(this);
        _slSlicePositionZ.addChangeListener(this);

        // Text fields fire an ActionEvent when Enter is pressed, which is when typed coefficients
        // take effect.
        _tfCoefficientAOfPlane.addActionListener(this);
        _tfCoefficientBOfPlane.addActionListener(this);
        _tfCoefficientCOfPlane.addActionListener(this);

        _tfCoefficientDMinOfPlane.addActionListener(this);
        _tfCoefficientDMaxOfPlane.addActionListener(this);

        _slTransparencyForClippedParticles.addChangeListener(this);

        _btSlicePositionXDecrease.addActionListener(this);
        _btSlicePositionXIncrease.addActionListener(this);

        _btSlicePositionYDecrease.addActionListener(this);
        _btSlicePositionYIncrease.addActionListener(this);

        _btSlicePositionZDecrease.addActionListener(this);
        _btSlicePositionZIncrease.addActionListener(this);

        _btSlicePositionArbitraryDirectionDecrease.addActionListener(this);
        _btSlicePositionArbitraryDirectionIncrease.addActionListener(this);

        // Define panel
        JPanel plSurfaceMode = new JPanel();
        plSurfaceMode.setBorder(new TitledBorder(new EtchedBorder(), _rm.getString(tmpPre + "surfaceMode")));
        plSurfaceMode.add(_rbSurfaceModeWhole);
        plSurfaceMode.add(_rbSurfaceModeSurfaceOnly);
        plSurfaceMode.add(_rbSurfaceModeSurfaceOnlyOnDragging);

        JPanel plSliceMode = new JPanel();
        plSliceMode.setBorder(new TitledBorder(new EtchedBorder(), _rm.getString(tmpPre + "sliceMode")));
        plSliceMode.add(_rbSliceModeWhole);
        plSliceMode.add(_rbSliceModeSliceOnly);
        plSliceMode.add(_rbSliceModeWithFore);
        plSliceMode.add(_rbSliceModeWithBack);

        JPanel plSliceDirection = new JPanel();
        plSliceDirection.setBorder(new TitledBorder(new EtchedBorder(), _rm.getString(tmpPre + "sliceDirection")));
        // Five rows: X, Y, Z, then the plane equation row and the d-range row.
        plSliceDirection.setLayout(new GridLayout(5, 1));

        JPanel plSliceDirectionX = new JPanel();
        plSliceDirectionX.setLayout(new FlowLayout());
        plSliceDirectionX.add(_rbSliceDirectionX);
        plSliceDirectionX.add(_btSlicePositionXDecrease);
        plSliceDirectionX.add(_slSlicePositionX);
        plSliceDirectionX.add(_btSlicePositionXIncrease);
        plSliceDirectionX.add(_lbSliceRangeX);

        JPanel plSliceDirectionY = new JPanel();
        plSliceDirectionY.setLayout(new FlowLayout());
        plSliceDirectionY.add(_rbSliceDirectionY);
        plSliceDirectionY.add(_btSlicePositionYDecrease);
        plSliceDirectionY.add(_slSlicePositionY);
        plSliceDirectionY.add(_btSlicePositionYIncrease);
        plSliceDirectionY.add(_lbSliceRangeY);

        JPanel plSliceDirectionZ = new JPanel();
        plSliceDirectionZ.setLayout(new FlowLayout());
        plSliceDirectionZ.add(_rbSliceDirectionZ);
        plSliceDirectionZ.add(_btSlicePositionZDecrease);
        plSliceDirectionZ.add(_slSlicePositionZ);
        plSliceDirectionZ.add(_btSlicePositionZIncrease);
        plSliceDirectionZ.add(_lbSliceRangeZ);

        // Reads as "[a] x + [b] y + [c] z = d", with the three fields supplying a, b and c.
        JPanel plArbitraryDirection1 = new JPanel();
        plArbitraryDirection1.setLayout(new FlowLayout());
        plArbitraryDirection1.add(_rbSliceDirectionArbitrary);
        plArbitraryDirection1.add(_tfCoefficientAOfPlane);
        plArbitraryDirection1.add(new JLabel("x + "));
        plArbitraryDirection1.add(_tfCoefficientBOfPlane);
        plArbitraryDirection1.add(new JLabel("y + "));
        plArbitraryDirection1.add(_tfCoefficientCOfPlane);
        plArbitraryDirection1.add(new JLabel("z = d"));

        // The d row shows the current d, then the minimum field, the stepper and slider, and the
        // maximum field.
        JPanel plArbitraryDirection2 = new JPanel();
        plArbitraryDirection2.setLayout(new FlowLayout());
        plArbitraryDirection2.add(new JLabel("d="));
        plArbitraryDirection2.add(_lbSlicePositionArbitraryDirection);
        plArbitraryDirection2.add(_tfCoefficientDMinOfPlane);
        plArbitraryDirection2.add(_btSlicePositionArbitraryDirectionDecrease);
        plArbitraryDirection2.add(_slSlicePositionArbitraryDirection);
        plArbitraryDirection2.add(_btSlicePositionArbitraryDirectionIncrease);
        plArbitraryDirection2.add(_tfCoefficientDMaxOfPlane);

        plSliceDirection.add(plSliceDirectionX);
        plSliceDirection.add(plSliceDirectionY);
        plSliceDirection.add(plSliceDirectionZ);

        plSliceDirection.add(plArbitraryDirection1);
        plSliceDirection.add(plArbitraryDirection2);

        JPanel plTransparentForClippingView = new JPanel();
        plTransparentForClippingView.setBorder(new TitledBorder(new EtchedBorder(), _rm.getString(tmpPre + "renderClippedParticlesAsTransparent")));
        plTransparentForClippingView.setLayout(new BoxLayout(plTransparentForClippingView, BoxLayout.X_AXIS));
        plTransparentForClippingView.add(_cbRenderClippedParticlesAsTransparent);
        plTransparentForClippingView.add(_slTransparencyForClippedParticles);

        JPanel plClipping = new JPanel();
        plClipping.setLayout(new BoxLayout(plClipping, BoxLayout.Y_AXIS));
        plClipping.add(plSurfaceMode);
        plClipping.add(plSliceMode);
        plClipping.add(plSliceDirection);
        plClipping.add(plTransparentForClippingView);

        String name = _rm.getString(tmpPre + "title");
        // The clipping tab is added first, so it is the one selected when the dialog opens.
        tabbedPane.add(name, plClipping);
    }

    /**
     * Build transparent view panel.
     * @param tabbedPane Tabbed pane
     */
    private void buildTransparentViewPanel(JTabbedPane tabbedPane) {

        // Prefix of label
        String tmpPre = LABEL_PRE + "transparent.";

        // Integer variable names
        String[] tmpLabels = new String[_labelsInt.length];
        // Display names use the "variable.<name>" resource when the lookup returns something other
        // than null or the key itself; otherwise the raw name is shown.
        for (int i = 0; i < _labelsInt.length; i++) {

            String tmpKey = "variable." + _labelsInt[i];
            String tmpValue = _rm.getString(tmpKey);

            if (tmpValue != null && !tmpValue.equals(tmpKey)) {
                tmpLabels[i] = _rm.getString("variable." + _labelsInt[i]);
            } else {
                tmpLabels[i] = _labelsInt[i];
            }
        }

        // Combo entries are in the same order as _labelsInt, which lets itemStateChanged and
        // applyPartialViewConfiguration map the selected index straight back to a raw name.
        _cbVariableNames = new JComboBox<String>(tmpLabels);
        _cbVariableNames.addItemListener(this);

        _plVariablesInt = new JPanel();
        _cardLayout = new CardLayout();
        // CardLayout shows one variable's check boxes at a time; the first card added is visible
        // initially, matching the combo box's first entry.
        _plVariablesInt.setLayout(_cardLayout);
        _plVariablesInt.setBorder(new EtchedBorder());

        // Check box of integer variables
        _plVariablesIntCheckBoxes = new JPanel[_labelsInt.length];
        _cbVariablesInt = new JCheckBox[_labelsInt.length][];

        for (int i = 0; i < _labelsInt.length; i++) {

            // Main panel
            _plVariablesIntCheckBoxes[i] = new JPanel();
            // A fixed three rows; GridLayout adds columns when a variable has more than three
            // values.
            _plVariablesIntCheckBoxes[i].setLayout(new GridLayout(3, 1));

            // Component label and check boxes
            _cbVariablesInt[i] = new JCheckBox[_variablesInt[i].length];
            for (int j = 0; j < _variablesInt[i].length; j++) {

                // Value-specific key, e.g. label "type" and value 3 give "variable.type.3".
                String tmpKey = "variable." + _labelsInt[i] + "." + _variablesInt[i][j];
                String tmpValue = _rm.getString(tmpKey);

                // No resource for this value: use the variable label followed by the value
                if (tmpKey.equalsIgnoreCase(tmpValue)) {
                    tmpKey = "variable." + _labelsInt[i];
                    tmpValue = "" + _rm.getString(tmpKey) + "." + _variablesInt[i][j];
                }

                _cbVariablesInt[i][j] = new JCheckBox(tmpValue);
                // The shared action command routes every one of these boxes to the same branch in
                // actionPerformed.
                _cbVariablesInt[i][j].setActionCommand(COMMAND_FOR_INT_VARIABLE_CHECKBOXES);
                _cbVariablesInt[i][j].addActionListener(this);
                // Every value starts checked, so enabling transparent view initially includes all
                // values of the chosen variable.
                _cbVariablesInt[i][j].setSelected(true);

                _plVariablesIntCheckBoxes[i].add(_cbVariablesInt[i][j]);
            }

            // Cards are keyed by the raw label, not the localized one.
            _plVariablesInt.add(_labelsInt[i], _plVariablesIntCheckBoxes[i]);
        }

        JLabel lbMessage = new JLabel(_rm.getString(tmpPre + "message"));

        // Create checkbox
        _cbEnableTransparentView = new JCheckBox(_rm.getString(tmpPre + "enableTransparentView"));
        // The enable check box starts unselected; setVisible disables the other transparent
        // widgets to match it.
        _cbEnableTransparentView.addActionListener(this);

        // Apply all opaque particles to render
        _cbRenderAllOpaqueParticles = new JCheckBox(_rm.getString(tmpPre + "renderAllOpaqueParticles"));
        _cbRenderAllOpaqueParticles.addActionListener(this);

        // Create slider
        _slTransparencyForTransparentView = new JSlider(MIN_TRANSPARENCY, MAX_TRANSPARENCY, 0);
        _slTransparencyForTransparentView.addChangeListener(this);

        JPanel plCenter = new JPanel();
        plCenter.setLayout(new BorderLayout());
        plCenter.setBorder(new EtchedBorder());

        JPanel plCenterSub = new JPanel();
        plCenterSub.setLayout(new BoxLayout(plCenterSub, BoxLayout.Y_AXIS));
        plCenterSub.add(_cbVariableNames);
        plCenterSub.add(_plVariablesInt);

        JPanel plSouthSub = new JPanel();
        plSouthSub.setLayout(new GridLayout(1, 1));
        plSouthSub.add(_cbRenderAllOpaqueParticles);

        plCenter.add(lbMessage, BorderLayout.NORTH);
        plCenter.add(plCenterSub, BorderLayout.CENTER);
        plCenter.add(plSouthSub, BorderLayout.SOUTH);

        JPanel plTransparent = new JPanel();
        plTransparent.setLayout(new BorderLayout());

        JPanel plNorth = new JPanel();
        plNorth.setLayout(new BoxLayout(plNorth, BoxLayout.X_AXIS));
        plNorth.add(_cbEnableTransparentView);
        plNorth.add(_slTransparencyForTransparentView);

        plTransparent.add(plNorth, BorderLayout.NORTH);
        plTransparent.add(plCenter, BorderLayout.CENTER);

        String name = _rm.getString(tmpPre + "title");
        tabbedPane.add(name, plTransparent);

    }

    /**
     * Build threshold view panel.
     * @param tabbedPane Tabbed pane
     */
    private void buildThresholdViewPanel(JTabbedPane tabbedPane) {

        // Prefix of label
        String tmpPre = LABEL_PRE + "thresholdView.";

        // The table always has ten rows; applyThresholdViewConfiguration reads them from the top
        // until the first empty or unparsable row.
        int nRows = 10;

        String[] columneNames = {
            _rm.getString(tmpPre + "column.variableName"), _rm.getString(tmpPre + "column.thresholdMin"), _rm.getString(tmpPre + "column.thresholdMax")
        };

        // DefaultTableModel cells start empty and, after editing in the JTable, hold the typed
        // strings.
        _tableModelThresholdView = new DefaultTableModel(columneNames, nRows);
        _tableThresholdView = new JTable(_tableModelThresholdView);

        // Every cell edit fires tableChanged, which reapplies the whole configuration.
        _tableModelThresholdView.addTableModelListener(this);

        JPanel plTable = new JPanel();
        plTable.setLayout(new BorderLayout());
        // The table is not in a scroll pane, so its header is placed by hand above it.
        plTable.add(_tableThresholdView, BorderLayout.CENTER);
        plTable.add(_tableThresholdView.getTableHeader(), BorderLayout.NORTH);

        JPanel plMain = new JPanel();
        plMain.setLayout(new BorderLayout());
        plMain.add(plTable, BorderLayout.CENTER);

        String message1 = _rm.getString(tmpPre + "message1");
        String message2 = "";
        // Codes 10 and 20 select the "and" or "or" wording; any other mode appends nothing to the
        // message.
        if (ThresholdViewConfiguration.getLogicalOperationMode() == 10) {
            message2 = _rm.getString(tmpPre + "message2.and");
        } else if (ThresholdViewConfiguration.getLogicalOperationMode() == 20) {
            message2 = _rm.getString(tmpPre + "message2.or");
        }
        plMain.add(new JLabel(message1 + message2), BorderLayout.NORTH);

        String name = _rm.getString(tmpPre + "title");
        tabbedPane.add(name, plMain);
    }

    /**
     * Action listener.
     * @param e Action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // Set event source
        Object source = e.getSource();
        // Each branch identifies its source by identity and only sets flags. Afterwards the
        // enabled states are refreshed before the configuration is applied, so the final apply
        // reads settled widget states.
        String actionCommand = e.getActionCommand();

        // Set flag
        boolean flgSetSliderEnabled = false;
        boolean flgApplyPartialViewConfiguration = false;

        // Hide this dialog
        if (source == _btClose) {

            // Hides rather than disposes, so the widgets and their values survive until shown
            // again.
            setVisible(false);

        } else if (source == _rbSurfaceModeWhole) {

            // Mode and direction radios can change which controls are meaningful, so they refresh
            // enabled states as well as applying.
            flgSetSliderEnabled = true;
            flgApplyPartialViewConfiguration = true;

        } else if (source == _rbSurfaceModeSurfaceOnly) {

            flgSetSliderEnabled = true;
            flgApplyPartialViewConfiguration = true;

        } else if (source == _rbSurfaceModeSurfaceOnlyOnDragging) {

            flgSetSliderEnabled = true;
            flgApplyPartialViewConfiguration = true;

        } else if (source == _rbSliceModeWhole) {

            flgSetSliderEnabled = true;
            flgApplyPartialViewConfiguration = true;

        } else if (source == _rbSliceModeSliceOnly) {

            flgSetSliderEnabled = true;
            flgApplyPartialViewConfiguration = true;

        } else if (source == _rbSliceModeWithFore) {

            flgSetSliderEnabled = true;
            flgApplyPartialViewConfiguration = true;

        } else if (source == _rbSliceModeWithBack) {

            flgSetSliderEnabled = true;
            flgApplyPartialViewConfiguration = true;

        } else if (source == _cbRenderClippedParticlesAsTransparent) {

            // The clipped-transparency slider follows the check box immediately, independent of
            // setSliderEnabled.
            _slTransparencyForClippedParticles.setEnabled(_cbRenderClippedParticlesAsTransparent.isSelected());
            flgApplyPartialViewConfiguration = true;

        } else if (source == _rbSliceDirectionX) {

            flgSetSliderEnabled = true;
            flgApplyPartialViewConfiguration = true;

        } else if (source == _rbSliceDirectionY) {

            flgSetSliderEnabled = true;
            flgApplyPartialViewConfiguration = true;

        } else if (source == _rbSliceDirectionZ) {

            flgSetSliderEnabled = true;
            flgApplyPartialViewConfiguration = true;

        } else if (source == _rbSliceDirectionArbitrary) {

            flgSetSliderEnabled = true;
            flgApplyPartialViewConfiguration = true;

        } else if (source == _btSlicePositionXDecrease) {

            // Stepper buttons move one slider step, update the label themselves and apply, because
            // changeSliderValue keeps the slider's own change event from firing.
            changeSliderValue(_slSlicePositionX, -1);
            setTextOfRangeX();
            flgApplyPartialViewConfiguration = true;

        } else if (e.getSource() == _btSlicePositionXIncrease) {

            changeSliderValue(_slSlicePositionX, 1);
            setTextOfRangeX();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _btSlicePositionYDecrease) {

            changeSliderValue(_slSlicePositionY, -1);
            setTextOfRangeY();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _btSlicePositionYIncrease) {

            changeSliderValue(_slSlicePositionY, 1);
            setTextOfRangeY();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _btSlicePositionZDecrease) {

            changeSliderValue(_slSlicePositionZ, -1);
            setTextOfRangeZ();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _btSlicePositionZIncrease) {

            changeSliderValue(_slSlicePositionZ, 1);
            setTextOfRangeZ();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _btSlicePositionArbitraryDirectionDecrease) {

            changeSliderValue(_slSlicePositionArbitraryDirection, -1);
            setTextOfPositionOfArbitraryPlane();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _btSlicePositionArbitraryDirectionIncrease) {

            changeSliderValue(_slSlicePositionArbitraryDirection, 1);
            setTextOfPositionOfArbitraryPlane();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _tfCoefficientAOfPlane) {

            // Editing any coefficient recomputes the shown d, which also validates the fields and
            // shows an error dialog if they do not parse.
            setTextOfPositionOfArbitraryPlane();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _tfCoefficientBOfPlane) {

            setTextOfPositionOfArbitraryPlane();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _tfCoefficientCOfPlane) {

            setTextOfPositionOfArbitraryPlane();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _tfCoefficientDMinOfPlane) {

            setTextOfPositionOfArbitraryPlane();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _tfCoefficientDMaxOfPlane) {

            setTextOfPositionOfArbitraryPlane();
            flgApplyPartialViewConfiguration = true;

        } else if (source == _cbEnableTransparentView) {

            // Turning transparent view on only enables its widgets; the configuration is applied
            // only when it is turned off.
            setTransparentViewComponentsEnabled(_cbEnableTransparentView.isSelected());

            if (!_cbEnableTransparentView.isSelected()) {
                flgApplyPartialViewConfiguration = true;
            }

        } else if (source == _cbRenderAllOpaqueParticles) {
            flgApplyPartialViewConfiguration = true;
        } else if (actionCommand != null && actionCommand.equalsIgnoreCase(COMMAND_FOR_INT_VARIABLE_CHECKBOXES)) {
            flgApplyPartialViewConfiguration = true;
        }

        // Set enabled state of sliders
        if (flgSetSliderEnabled) {
            // Runs before the apply so the enabled states match the selection the configuration is
            // built from.
            setSliderEnabled();
        }

        if (flgApplyPartialViewConfiguration) {
            applyPartialViewConfiguration();
        }
    }

    /**
     * State changed event listener.
     */
    @Override
    public void stateChanged(ChangeEvent e) {

        // Set event source
        Object source = e.getSource();

        // Set flag
        boolean flgApplyPartialViewConfiguration = false;

        // Changes are acted on only once getValueIsAdjusting is false, so a drag applies once, on
        // release, rather than at each intermediate value.
        if (source == _slSlicePositionX) {

            if (!_slSlicePositionX.getValueIsAdjusting()) {

                setTextOfRangeX();
                flgApplyPartialViewConfiguration = true;
            }

        } else if (source == _slSlicePositionY) {

            if (!_slSlicePositionY.getValueIsAdjusting()) {

                setTextOfRangeY();
                flgApplyPartialViewConfiguration = true;
            }

        } else if (source == _slSlicePositionZ) {

            if (!_slSlicePositionZ.getValueIsAdjusting()) {

                setTextOfRangeZ();
                flgApplyPartialViewConfiguration = true;
            }

        } else if (source == _slSlicePositionArbitraryDirection) {

            if (!_slSlicePositionArbitraryDirection.getValueIsAdjusting()) {

                setTextOfPositionOfArbitraryPlane();
                flgApplyPartialViewConfiguration = true;
            }

        } else if (source == _slTransparencyForClippedParticles) {

            if (!_slTransparencyForClippedParticles.getValueIsAdjusting()) {

                flgApplyPartialViewConfiguration = true;
            }

        } else if (source == _slTransparencyForTransparentView) {

            if (!_slTransparencyForTransparentView.getValueIsAdjusting()) {

                flgApplyPartialViewConfiguration = true;
            }
        }

        if (flgApplyPartialViewConfiguration) {
            applyPartialViewConfiguration();
        }
    }

    /**
     * Switches the visible card when another variable is picked; it does not apply the
     * configuration.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {

        Object source = e.getSource();

        if (source == _cbVariableNames) {

            // The combo index picks the raw label, which is the card's name. Example: index 1
            // shows the card named _labelsInt[1].
            _cardLayout.show(_plVariablesInt, _labelsInt[_cbVariableNames.getSelectedIndex()]);
        }
    }

    /**
     * Any table edit rebuilds and reapplies everything, including the clipping and transparent
     * settings.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        applyPartialViewConfiguration();
    }

    /**
     * Enables slice controls only when a slicing mode other than whole is selected, and within
     * that, only the controls of the selected direction.
     */
    private void setSliderEnabled() {

        boolean flgSlice = false;
        if (_rbSliceModeSliceOnly.isSelected() || _rbSliceModeWithFore.isSelected() || _rbSliceModeWithBack.isSelected()) {
            flgSlice = true;
        }

        if (flgSlice) {

            _rbSliceDirectionX.setEnabled(true);
            _rbSliceDirectionY.setEnabled(true);
            _rbSliceDirectionZ.setEnabled(true);
            _rbSliceDirectionArbitrary.setEnabled(true);

            // Enable only the controls of the selected direction
            boolean flgX = _rbSliceDirectionX.isSelected();
            boolean flgY = _rbSliceDirectionY.isSelected();
            boolean flgZ = _rbSliceDirectionZ.isSelected();
            boolean flgArbitrary = _rbSliceDirectionArbitrary.isSelected();

            setEnabledDirectionX(flgX);
            setEnabledDirectionY(flgY);
            setEnabledDirectionZ(flgZ);
            setEnabledDirectionArbitrary(flgArbitrary);

            _cbRenderClippedParticlesAsTransparent.setEnabled(true);
            // The clipped-transparency slider is enabled only when its check box is also ticked.
            _slTransparencyForClippedParticles.setEnabled(_cbRenderClippedParticlesAsTransparent.isSelected());

        } else {

            // With no slicing, direction choices and clipped-particle options are all disabled,
            // though their values are kept.
            _rbSliceDirectionX.setEnabled(false);
            _rbSliceDirectionY.setEnabled(false);
            _rbSliceDirectionZ.setEnabled(false);
            _rbSliceDirectionArbitrary.setEnabled(false);

            setEnabledDirectionX(false);
            setEnabledDirectionY(false);
            setEnabledDirectionZ(false);
            setEnabledDirectionArbitrary(false);

            _cbRenderClippedParticlesAsTransparent.setEnabled(false);
            _slTransparencyForClippedParticles.setEnabled(false);
        }
    }

    /**
     * Toggles the X slider and its two stepper buttons together.
     */
    private void setEnabledDirectionX(boolean isEnabled) {
        _slSlicePositionX.setEnabled(isEnabled);
        _btSlicePositionXDecrease.setEnabled(isEnabled);
        _btSlicePositionXIncrease.setEnabled(isEnabled);
    }

    private void setEnabledDirectionY(boolean isEnabled) {
        _slSlicePositionY.setEnabled(isEnabled);
        _btSlicePositionYDecrease.setEnabled(isEnabled);
        _btSlicePositionYIncrease.setEnabled(isEnabled);
    }

    private void setEnabledDirectionZ(boolean isEnabled) {
        _slSlicePositionZ.setEnabled(isEnabled);
        _btSlicePositionZDecrease.setEnabled(isEnabled);
        _btSlicePositionZIncrease.setEnabled(isEnabled);
    }

    /**
     * The arbitrary direction also toggles the five coefficient fields.
     */
    private void setEnabledDirectionArbitrary(boolean isEnabled) {
        _slSlicePositionArbitraryDirection.setEnabled(isEnabled);
        _btSlicePositionArbitraryDirectionDecrease.setEnabled(isEnabled);
        _btSlicePositionArbitraryDirectionIncrease.setEnabled(isEnabled);

        _tfCoefficientAOfPlane.setEnabled(isEnabled);
        _tfCoefficientBOfPlane.setEnabled(isEnabled);
        _tfCoefficientCOfPlane.setEnabled(isEnabled);

        _tfCoefficientDMinOfPlane.setEnabled(isEnabled);
        _tfCoefficientDMaxOfPlane.setEnabled(isEnabled);
    }

    /**
     * Enables or disables all transparent-view inputs except the enable check box itself, which
     * stays usable so the view can be switched back on.
     */
    private void setTransparentViewComponentsEnabled(boolean isEnabled) {
        _cbVariableNames.setEnabled(isEnabled);
        _cbRenderAllOpaqueParticles.setEnabled(isEnabled);
        _slTransparencyForTransparentView.setEnabled(isEnabled);

        // Null checks let this run even if the check-box arrays were not built.
        if (_cbVariablesInt != null) {
            for (int i = 0; i < _cbVariablesInt.length; i++) {
                if (_cbVariablesInt[i] != null) {
                    for (int j = 0; j < _cbVariablesInt[i].length; j++) {
                        _cbVariablesInt[i][j].setEnabled(isEnabled);
                    }
                }
            }
        }
    }

    /**
     * Set text of slicing range X.
     */
    private void setTextOfRangeX() {
        // Shows the slice as lower and upper bound. Example: X minimum 0, _distance 2.5, slider 2
        // gives 5.0 <-> 7.5.
        float sliceLow = _boundingbox[0] + _slSlicePositionX.getValue() * _distance;
        float sliceHigh = sliceLow + _distance;
        _lbSliceRangeX.setText(formatDecimal(sliceLow) + " <-> " + formatDecimal(sliceHigh));
    }

    /**
     * Set text of slicing range Y.
     */
    private void setTextOfRangeY() {
        float sliceLow = _boundingbox[1] + _slSlicePositionY.getValue() * _distance;
        float sliceHigh = sliceLow + _distance;
        _lbSliceRangeY.setText(formatDecimal(sliceLow) + " <-> " + formatDecimal(sliceHigh));
    }

    /**
     * Set text of slicing range Z.
     */
    private void setTextOfRangeZ() {
        float sliceLow = _boundingbox[2] + _slSlicePositionZ.getValue() * _distance;
        float sliceHigh = sliceLow + _distance;
        _lbSliceRangeZ.setText(formatDecimal(sliceLow) + " <-> " + formatDecimal(sliceHigh));
    }

    /**
     * Updates the d label only when the plane fields are valid; on invalid input the old text
     * stays and an error dialog is shown by the check.
     */
    private void setTextOfPositionOfArbitraryPlane() {

        if (checkCoefficientOfArbitraryPlane()) {
            _lbSlicePositionArbitraryDirection.setText(formatDecimal(_coeffcientD));
        }

    }

    /**
     * Sets the visibility of this dialog.
     * @param isVisible Visible flag
     */
    @Override
    public void setVisible(boolean isVisible) {

        // Enabled states are recomputed on every showing so they match the check boxes and radio
        // buttons chosen before the dialog was hidden.
        if (isVisible) {

            if (_toUseTransparentView) {
                setTransparentViewComponentsEnabled(_cbEnableTransparentView.isSelected());
            }

            // Set enabled components
            setSliderEnabled();
        }
        // The superclass call must run to actually show or hide the dialog.
        super.setVisible(isVisible);
    }

    /**
     * Change slider value.
     * @param slider Slider
     * @param value Amount of change
     */
    private void changeSliderValue(JSlider slider, int value) {

        // Adds the step to the current value and clamps it into the slider's range, so stepping
        // past either end leaves the slider at that end.
        int current = slider.getValue();
        int changedValue = current + value;

        if (changedValue > slider.getMaximum()) {
            changedValue = slider.getMaximum();
        }

        if (changedValue < slider.getMinimum()) {
            changedValue = slider.getMinimum();
        }

        // The listener is removed around setValue so stateChanged does not apply as well; the
        // calling button branch applies once itself.
        slider.removeChangeListener(this);
        slider.setValue(changedValue);
        slider.addChangeListener(this);
    }

    /**
     * Format decimal.
     * @param decimalValue Value
     * @return Formatted value
     */
    private static String formatDecimal(float decimalValue) {

        // Keeps at most three digits after the decimal point by cutting, not rounding, and leaves
        // any exponent intact.
        int decimalLength = 4;

        String strDecimal = Float.toString(decimalValue).toUpperCase();

        String strOrder = "";
        // Float.toString writes large or small values with an exponent; the exponent is split off
        // so only the mantissa is cut.
        int index = strDecimal.indexOf("E");

        if (index >= 0) {
            strOrder = strDecimal.substring(index);
            strDecimal = strDecimal.substring(0, index);
        }

        index = strDecimal.indexOf(".");

        if (index >= 0) {
            // Example: "12.34567" has its point at index 2 and is cut to 6 characters, "12.345";
            // "1.2345678E-5" becomes "1.234E-5".
            if (strDecimal.length() > index + decimalLength) {
                strDecimal = strDecimal.substring(0, index + decimalLength);
            }
        }

        return strDecimal + strOrder;
    }

    /**
     * Only an arbitrary plane under an active slice mode is validated; every other combination
     * passes.
     */
    private boolean checkValues() {

        boolean isOK = true;

        if (_rbSliceModeSliceOnly.isSelected() || _rbSliceModeWithFore.isSelected() || _rbSliceModeWithBack.isSelected()) {
            // Check arbitrary plane
            if (_rbSliceDirectionArbitrary.isSelected()) {
                if (!checkCoefficientOfArbitraryPlane()) {
                    isOK = false;
                }
            }
        }

        return isOK;
    }

    /**
     * Parses the five plane fields, stores a, b and c, and derives d from the slider; any parse
     * failure or a minimum above the maximum makes the result false and shows an error dialog.
     */
    private boolean checkCoefficientOfArbitraryPlane() {

        boolean isOK = true;

        try {

            // A, B and C are assigned one by one, so fields parsed before a later failure already
            // hold their new values.
            _coeffcientA = Float.parseFloat(_tfCoefficientAOfPlane.getText().trim());
            _coeffcientB = Float.parseFloat(_tfCoefficientBOfPlane.getText().trim());
            _coeffcientC = Float.parseFloat(_tfCoefficientCOfPlane.getText().trim());

            float coeffcientDMin = Float.parseFloat(_tfCoefficientDMinOfPlane.getText().trim());
            float coeffcientDMax = Float.parseFloat(_tfCoefficientDMaxOfPlane.getText().trim());

            int valueSlider = _slSlicePositionArbitraryDirection.getValue();
            int rangeSlider = SLIDER_MAX_FOR_ARBITRARY_PLANE;
            // Because the slider minimum is 0, the ratio ratioSlider / rangeSlider runs from 0.0
            // to 1.0.
            int ratioSlider = valueSlider - SLIDER_MIN_FOR_ARBITRARY_PLANE;

            if (coeffcientDMin <= coeffcientDMax) {
                // Linear interpolation across the d range. Example: minimum 0, maximum 10, slider
                // 250 gives 0 + 10 * 250 / 1000 = 2.5. Equal minimum and maximum are allowed and
                // give a fixed d.
                _coeffcientD = coeffcientDMin + (coeffcientDMax - coeffcientDMin) * ratioSlider / rangeSlider;
            } else {
                isOK = false;
            }

        } catch (Exception e) {
            isOK = false;
        }

        // The error dialog is shown here for every failed check, whichever caller made it.
        if (!isOK) {

            String message = _rm.getString(LABEL_PRE + "error.message");
            String title = _rm.getString(LABEL_PRE + "error.title");

            _partialViewConfigurationListener.showErrorMessageDialog(message, title);
        }

        return isOK;
    }

    /**
     * Apply partial view configuration.
     */
    private void applyPartialViewConfiguration() {

        // Check values
        if (!checkValues()) {

            String message = _rm.getString(LABEL_PRE + "error.message");
            String title = _rm.getString(LABEL_PRE + "error.title");

            _partialViewConfigurationListener.showErrorMessageDialog(message, title);

        } else {

            // Apply configuration
            _logger.info("Apply partial view configuration");

            // Resetting first means only settings written below survive, which lets the int-value
            // list be rebuilt from scratch through addIntValueForTransparentView.
            _configuration.init();

            // Surface mode
            if (_rbSurfaceModeWhole.isSelected()) {
                // Only the first two surface radios write a surface code here.
                _configuration.setSurfaceMode(21);
            }
            if (_rbSurfaceModeSurfaceOnly.isSelected()) {
                _configuration.setSurfaceMode(22);
            }

            // Slice mode
            if (_rbSliceModeWhole.isSelected()) {
                // One slice code is written per selected radio; the ButtonGroup ensures only one
                // is selected.
                _configuration.setSliceMode(1);
            }
            if (_rbSliceModeSliceOnly.isSelected()) {
                _configuration.setSliceMode(2);
            }
            if (_rbSliceModeWithFore.isSelected()) {
                _configuration.setSliceMode(3);
            }
            if (_rbSliceModeWithBack.isSelected()) {
                _configuration.setSliceMode(4);
            }

            // Slice direction
            if (_rbSliceDirectionX.isSelected()) {
                _configuration.setSliceDirection(11);
                // The slider index becomes a world position. Example: X minimum 0, _distance 2.5,
                // slider 2 gives 5.0.
                _configuration.setSlicePosition(_boundingbox[0] + _distance * _slSlicePositionX.getValue());
            }
            if (_rbSliceDirectionY.isSelected()) {
                _configuration.setSliceDirection(12);
                _configuration.setSlicePosition(_boundingbox[1] + _distance * _slSlicePositionY.getValue());
            }
            if (_rbSliceDirectionZ.isSelected()) {
                _configuration.setSliceDirection(13);
                _configuration.setSlicePosition(_boundingbox[2] + _distance * _slSlicePositionZ.getValue());
            }
            if (_rbSliceDirectionArbitrary.isSelected()) {
                _configuration.setSliceDirection(15);

                _configuration.setPlaneCoefficientA(_coeffcientA);
                _configuration.setPlaneCoefficientB(_coeffcientB);
                _configuration.setPlaneCoefficientC(_coeffcientC);

                // d is stored negated, which corresponds to moving it to the left side of a x + b
                // y + c z = d. The coefficients come from the checkValues call at the top of this
                // method.
                _configuration.setPlaneCoefficientD(-_coeffcientD);

            }

            // Clipped particles
            boolean toRenderClippedParticlesAsTransparent = _cbRenderClippedParticlesAsTransparent.isSelected();
            _configuration.setToRenderClippedParticles(toRenderClippedParticlesAsTransparent);

            if (toRenderClippedParticlesAsTransparent) {
                // Slider 0 to 100 becomes 0.0 to 1.0. Example: 35 gives 0.35.
                float transparenty = 1f * (_slTransparencyForClippedParticles.getValue() - MIN_TRANSPARENCY) / (MAX_TRANSPARENCY);
                _configuration.setTransparencyForClippedParticles(transparenty);
            } else {
                _configuration.setTransparencyForClippedParticles(0f);
            }

            // Transparent view
            if (_toUseTransparentView) {

                // Reached only when the transparent tab exists, so these widgets are not null
                // here.
                boolean isTransparentViewEnabled = _cbEnableTransparentView.isSelected();
                _configuration.setTransparentViewEnabled(isTransparentViewEnabled);

                if (isTransparentViewEnabled) {

                    boolean toRenderAllOpaqueParticles = _cbRenderAllOpaqueParticles.isSelected();
                    _configuration.setToRenderAllOpaqueParticles(toRenderAllOpaqueParticles);

                    float transparenty = 1f * (_slTransparencyForTransparentView.getValue() - MIN_TRANSPARENCY) / (MAX_TRANSPARENCY);
                    _configuration.setTransparencyForTransparentView(transparenty);

                    // Only the variable currently chosen in the combo box is used; the check-box
                    // states of the other variables are ignored.
                    int selectedItemID = _cbVariableNames.getSelectedIndex();
                    _configuration.setVariableNameForTransparentView(_labelsInt[selectedItemID]);

                    // Each ticked box adds the matching value, since _cbVariablesInt and
                    // _variablesInt have the same shape.
                    for (int i = 0; i < _cbVariablesInt[selectedItemID].length; i++) {
                        if (_cbVariablesInt[selectedItemID][i].isSelected()) {
                            _configuration.addIntValueForTransparentView(_variablesInt[selectedItemID][i]);
                        }
                    }
                } else {
                    _configuration.setTransparencyForTransparentView(0f);
                }
            }

            // The threshold table model exists only when this flag is true.
            if (_toUseThresholdView) {
                applyThresholdViewConfiguration();
            }

            // The same object is handed over on every apply, after being refilled.
            _partialViewConfigurationListener.setPartialViewConfiguration(_configuration);
        }
    }

    /**
     * Refills the threshold part of the configuration from the table rows in order.
     */
    private void applyThresholdViewConfiguration() {

        ThresholdViewConfiguration thresholdViewConfiguration = _configuration.getThresholdViewConfiguration();
        // Always 10, from buildThresholdViewPanel.
        int nRows = _tableModelThresholdView.getRowCount();

        // The threshold configuration is cleared before rows are added, so removed rows do not
        // linger.
        thresholdViewConfiguration.init();

        // Read rows until the first one that is empty or invalid
        for (int i = 0; i < nRows; i++) {

            Object objVariableName = _tableModelThresholdView.getValueAt(i, 0);
            Object objThresholdMin = _tableModelThresholdView.getValueAt(i, 1);
            Object objThresholdMax = _tableModelThresholdView.getValueAt(i, 2);

            try {
                // Values are cast to String as the table editor stores them; an empty min or max
                // cell is null and makes parseFloat throw.
                String variableName = (String) objVariableName;
                float thresholdMin = Float.parseFloat((String) objThresholdMin);
                float thresholdMax = Float.parseFloat((String) objThresholdMax);
                thresholdViewConfiguration.add(variableName, thresholdMin, thresholdMax);

            } catch (Exception e) {
                // The first failing row ends the scan, so rows after a blank or invalid one are
                // ignored even if they are filled in.
                break;
            }
        }
    }
}
