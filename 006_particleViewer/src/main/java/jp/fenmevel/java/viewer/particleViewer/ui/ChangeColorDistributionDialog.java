/*
 * Provides a modal Swing dialog for editing the color bar's color distribution in one of two
 * forms. The continuous form has up to ten delimiter positions, a color at each delimiter and
 * fixed end colors at 0 and 1. The discrete form has up to ten delimiters and one color for each
 * band they separate. Every button reports to actionPerformed, which sends the click to helpers
 * that fill, clear, randomize or evenly divide the fields of the selected tab. checkValues turns
 * the selected tab's fields into _type, _nDelimitColors, _delimitPositions and _delimitColors, and
 * Apply, OK and Save all run it first. Settings are read from and written to Java properties
 * files, and a default file in the working directory is loaded at construction when it exists.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ColorBarManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import net.miginfocom.swing.MigLayout;

/**
 * The dialog registers itself as the only listener on every button it creates, so actionPerformed
 * has to tell the buttons apart by source or by action command.
 */
public class ChangeColorDistributionDialog extends JDialog implements ActionListener {
	/**
	 * Prefix for every ResourceManager key of this dialog's labels, titles and messages.
	 */
	private static final String LABEL_PREFIX = "dialog.changeColorDistribution.";

	/**
	 * Prefixes of the action commands given to the color choose buttons, with the slot index
	 * appended. For example, "btContinuous11" is the continuous max slot. Neither prefix is a
	 * prefix of the other, so startsWith picks the right tab.
	 */
	private static final String COMMAND_CONTINUOUS = "btContinuous";
	private static final String COMMAND_DISCRETE = "btDiscrete";

	/**
	 * Property keys of the settings file. A continuous file holds Position i and Red/Green/Blue i
	 * for each delimiter, plus RedMin to BlueMax for the end colors. A discrete file holds
	 * Red/Green/Blue i for each of the n+1 bands, plus the positions.
	 */
	private static final String KEY_TYPE = "Type";
	private static final String KEY_NUM_DELIMITERS = "nDelimiters";
	private static final String KEY_POSITION = "Position";
	private static final String KEY_RED = "Red";
	private static final String KEY_GREEN = "Green";
	private static final String KEY_BLUE = "Blue";
	private static final String KEY_MIN = "Min";
	private static final String KEY_MAX = "Max";

	/**
	 * These indices must match the order in which buildUI adds the tabs, because setTitleAt and
	 * the isXSelected checks use them.
	 */
	private static final int PANEL_INDEX_EXPLAIN = 0;
	private static final int PANEL_INDEX_CONTINUOUS = 1;
	private static final int PANEL_INDEX_DISCRETE = 2;

	/**
	 * A relative name, so it is resolved against the process working directory.
	 */
	private static final String DEFAULT_SETTING_FILE_NAME = "defaultColorDistribution.properties";

	/**
	 * Number of delimiter rows built into each tab. It caps how many delimiters a file or the
	 * divide field can set.
	 */
	private static final int DEFAULT_NUMBER_OF_DELIMITERS = 10;

	private Logger _logger;

	private ResourceManager _rm;

	private View2DEventListener _eventListener;

	private JTabbedPane _tpCases;

	private JButton _btApply;
	private JButton _btClose;
	private JButton _btOK;

	private JButton _btOpen;
	private JButton _btSave;
	private JButton _btSaveAs;
	private JButton _btClear;

	private JButton _btDefaultContinuous;
	private JButton _btRandomContinuous;
	private JButton _btDefaultDiscrete;
	private JButton _btRandomDiscrete;
	private JButton _btDivideContinuous;
	private JButton _btDivideDiscrete;
	private JTextField _tfDivideContinuous;
	private JTextField _tfDivideDiscrete;
	private JLabel _lbDivideContinuous;
	private JLabel _lbDivideDiscrete;

	/**
	 * Capacity of the continuous tab. The max end color sits at slot this+1, so with 10 the color
	 * slots run from 0 (min) to 11 (max).
	 */
	private int _continuousNumDelimiters = DEFAULT_NUMBER_OF_DELIMITERS;

	private JTextField _continuousPositionMin;
	private JTextField _continuousPositionMax;

	private JTextField[] _continuousPositions;

	/**
	 * Color chosen for each continuous slot. Slot 0 is the min end, slot i pairs with
	 * _continuousPositions[i-1], and the last slot is the max end. null means not chosen yet, and
	 * checkValues rejects that for any slot in use.
	 */
	private Color[] _coninuousColors;

	private JLabel[] _continuousColorsRed;
	private JLabel[] _continuousColorsGreen;
	private JLabel[] _continuousColorsBlue;

	private JLabel[] _lbContinuousColor;

	private JButton[] _btContinuousChooseColor;

	/**
	 * Capacity of the discrete tab. n delimiters split the range into n+1 bands, so the color
	 * arrays have one more slot than the position fields.
	 */
	private int _discreteNumDelimiters = DEFAULT_NUMBER_OF_DELIMITERS;

	private JTextField[] _discretePositions;

	private Color[] _discreteColors;

	private JLabel[] _discreteColorsBlue;
	private JLabel[] _discreteColorsGreen;
	private JLabel[] _discreteColorsRed;

	private JLabel[] _lbDiscreteColor;

	private JButton[] _btDiscreteChooseColor;

	// 0: 連続型, 1: 離散型
	private int _type;
	/**
	 * Result of the last successful checkValues, which Apply hands to the listener and Save writes
	 * out. _type and _nDelimitColors are also overwritten when a file is loaded.
	 */
	private int _nDelimitColors;
	private float[][] _delimitColors;
	private float[] _delimitPositions;

	/**
	 * Path of the file last opened with Open; empty means none. Save writes here without asking.
	 * Save As, and a save path chosen in a dialog, do not update it.
	 */
	private String _currentFilePath = "";

	public ChangeColorDistributionDialog(JFrame parent, View2DEventListener eventListener) {
		// The second argument makes the dialog modal, so the parent frame is blocked while it is
		// shown.
		super(parent, true);

		_logger = Logger.getLogger(this.getClass().getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_rm = ResourceManager.getInstance();

		_eventListener = eventListener;

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// The components must exist before the default file is loaded, because loading writes
		// straight into the text fields and labels.
		buildUI();

		// デフォルト設定ファイルがあれば読み込み
		File defaultSettingFile = new File(DEFAULT_SETTING_FILE_NAME);
		// When the file is absent nothing is loaded and all fields start empty.
		if (defaultSettingFile.exists()) {
			loadColorDistributionSetting(DEFAULT_SETTING_FILE_NAME);
		}

	}

	private void buildUI() {
		String title = _rm.getString(LABEL_PREFIX + "title");
		this.setTitle(title);

		JPanel plButton = new JPanel();
		_btOK = new JButton(_rm.getString("button.ok"));
		_btApply = new JButton(_rm.getString("button.apply"));
		_btClose = new JButton(_rm.getString("button.close"));

		JPanel plFile = new JPanel();

		_btOpen = new JButton(_rm.getString(LABEL_PREFIX + "button.open"));
		_btSave = new JButton(_rm.getString(LABEL_PREFIX + "button.save"));
		_btSaveAs = new JButton(_rm.getString(LABEL_PREFIX + "button.saveas"));

		_btClear = new JButton(_rm.getString(LABEL_PREFIX + "button.clear"));

		_btDefaultContinuous = new JButton(_rm.getString(LABEL_PREFIX + "button.defaultContinuous"));
		_btRandomContinuous = new JButton(_rm.getString(LABEL_PREFIX + "button.randomContinuous"));
		_btDefaultDiscrete = new JButton(_rm.getString(LABEL_PREFIX + "button.defaultDiscrete"));
		_btRandomDiscrete = new JButton(_rm.getString(LABEL_PREFIX + "button.randomDiscrete"));


		_btDivideContinuous = new JButton(_rm.getString(LABEL_PREFIX + "button.divideContinuous"));
		_btDivideDiscrete = new JButton(_rm.getString(LABEL_PREFIX + "button.divideDiscrete"));

		_tfDivideContinuous = new JTextField();
		_tfDivideDiscrete = new JTextField();

		_lbDivideContinuous = new JLabel(_rm.getString(LABEL_PREFIX + "label.divideContinuous"));
		_lbDivideDiscrete = new JLabel(_rm.getString(LABEL_PREFIX + "label.divideDiscrete"));


		_tpCases = new JTabbedPane();

		JTextArea taExplain = new JTextArea(15, 30);
		taExplain.setText(_rm.getString(LABEL_PREFIX + "explain.message"));
		taExplain.setEditable(false);
		taExplain.setBackground(null);
		taExplain.setLineWrap(true);

		// 連続型
		_continuousPositions = new JTextField[_continuousNumDelimiters];
		// Twelve slots with the default capacity: min end, ten delimiter colors, max end. There
		// are only ten position fields, because the two ends have the fixed fields "0" and "1".
		_coninuousColors = new Color[_continuousNumDelimiters + 2];
		_continuousColorsRed = new JLabel[_continuousNumDelimiters + 2];
		_continuousColorsGreen = new JLabel[_continuousNumDelimiters + 2];
		_continuousColorsBlue = new JLabel[_continuousNumDelimiters + 2];
		_lbContinuousColor = new JLabel[_continuousNumDelimiters + 2];
		_btContinuousChooseColor = new JButton[_continuousNumDelimiters + 2];

		for (int i = 0; i < _continuousNumDelimiters + 2; i++) {
			if (i < _continuousNumDelimiters) {
				_continuousPositions[i] = new JTextField("");
				_continuousPositions[i].setHorizontalAlignment(SwingConstants.RIGHT);

			}
			_coninuousColors[i] = null;

			_continuousColorsRed[i] = new JLabel("");
			_continuousColorsGreen[i] = new JLabel("");
			_continuousColorsBlue[i] = new JLabel("");
			_lbContinuousColor[i] = new JLabel("    ");
			_lbContinuousColor[i].setBorder(new EtchedBorder());
			_lbContinuousColor[i].setOpaque(true);
			_btContinuousChooseColor[i] = new JButton(_rm.getString(LABEL_PREFIX + "button.chooseColor"));
			// The slot index rides in the action command, so one listener can find which row's
			// button was pressed.
			_btContinuousChooseColor[i].setActionCommand(COMMAND_CONTINUOUS + i);

			_continuousColorsRed[i].setHorizontalAlignment(SwingConstants.RIGHT);
			_continuousColorsGreen[i].setHorizontalAlignment(SwingConstants.RIGHT);
			_continuousColorsBlue[i].setHorizontalAlignment(SwingConstants.RIGHT);
			_lbContinuousColor[i].setHorizontalAlignment(SwingConstants.RIGHT);
		}

		// The end positions are fixed at 0 and 1 and are read-only. getNumDlimiterTextFields only
		// accepts interior positions strictly between them.
		_continuousPositionMin = new JTextField("0");
		_continuousPositionMax = new JTextField("1");

		_continuousPositionMin.setEditable(false);
		_continuousPositionMax.setEditable(false);

		_continuousPositionMin.setHorizontalAlignment(SwingConstants.RIGHT);
		_continuousPositionMax.setHorizontalAlignment(SwingConstants.RIGHT);

		// 離散型
		_discretePositions = new JTextField[_discreteNumDelimiters];
		_discreteColors = new Color[_continuousNumDelimiters + 1];
		_discreteColorsRed = new JLabel[_discreteNumDelimiters + 1];
		_discreteColorsGreen = new JLabel[_discreteNumDelimiters + 1];
		_discreteColorsBlue = new JLabel[_discreteNumDelimiters + 1];
		_lbDiscreteColor = new JLabel[_discreteNumDelimiters + 1];
		_btDiscreteChooseColor = new JButton[_discreteNumDelimiters + 1];

		for (int i = 0; i < _discreteNumDelimiters + 1; i++) {
			if (i < _discreteNumDelimiters) {
				_discretePositions[i] = new JTextField("");
				_discretePositions[i].setHorizontalAlignment(SwingConstants.RIGHT);
			}
			_discreteColors[i] = null;

			_discreteColorsRed[i] = new JLabel("");
			_discreteColorsGreen[i] = new JLabel("");
			_discreteColorsBlue[i] = new JLabel("");
			_lbDiscreteColor[i] = new JLabel("    ");
			_lbDiscreteColor[i].setBorder(new EtchedBorder());
			_lbDiscreteColor[i].setOpaque(true);
			_btDiscreteChooseColor[i] = new JButton(_rm.getString(LABEL_PREFIX + "button.chooseColor"));
			_btDiscreteChooseColor[i].setActionCommand(COMMAND_DISCRETE + i);

			_discreteColorsRed[i].setHorizontalAlignment(SwingConstants.RIGHT);
			_discreteColorsGreen[i].setHorizontalAlignment(SwingConstants.RIGHT);
			_discreteColorsBlue[i].setHorizontalAlignment(SwingConstants.RIGHT);
			_lbDiscreteColor[i].setHorizontalAlignment(SwingConstants.RIGHT);
		}

		_btOK.addActionListener(this);
		_btApply.addActionListener(this);
		_btClose.addActionListener(this);

		_btOpen.addActionListener(this);
		_btSave.addActionListener(this);
		_btSaveAs.addActionListener(this);

		_btClear.addActionListener(this);

		_btDefaultContinuous.addActionListener(this);
		_btRandomContinuous.addActionListener(this);
		_btDefaultDiscrete.addActionListener(this);
		_btRandomDiscrete.addActionListener(this);

		_btDivideContinuous.addActionListener(this);
		_btDivideDiscrete.addActionListener(this);

		for (int i = 0; i < _continuousNumDelimiters + 2; i++) {
			_btContinuousChooseColor[i].addActionListener(this);
		}
		for (int i = 0; i < _discreteNumDelimiters + 1; i++) {
			_btDiscreteChooseColor[i].addActionListener(this);
		}

		Container contentPane = this.getContentPane();

		this.getContentPane().setLayout(new MigLayout());

		String strLayoutButton = "width 100:100:100";
		String strLayoutTextField = "width 60:60:60";
		String strLayoutLabel = "width 60:60:60";
		String strLayoutColorComponent = "width 30:30:30";
		String strLayoutSpace = "width 20:20:20";

		// ファイル部の配置
		plFile.setLayout(new MigLayout());
		plFile.add(_btOpen, "cell 0 0," + strLayoutButton);
		plFile.add(_btSave, "cell 0 1," + strLayoutButton);
		plFile.add(_btSaveAs, "cell 0 2," + strLayoutButton);

		// ボタン部の配置
		plButton.setLayout(new MigLayout());
		plButton.add(_btOK, "cell 0 0," + strLayoutButton);
		plButton.add(_btApply, "cell 1 0," + strLayoutButton);
		plButton.add(_btClose, "cell 2 0," + strLayoutButton);
		plButton.add(_btClear, "cell 3 0," + strLayoutButton);

		JPanel plExplain = new JPanel();
		plExplain.add(taExplain);

		JPanel plContinuous = new JPanel();
		// Seven columns per row: spacer, position field, color swatch, choose button, then red,
		// green and blue labels.
		plContinuous.setLayout(new MigLayout("wrap 7"));
		plContinuous.add(_btDefaultContinuous, "span 3,gapleft 50," + strLayoutButton);
		plContinuous.add(_btRandomContinuous, "span 4,wrap," + strLayoutButton);

		// Rows are added from the max slot down to the min slot, so the highest position appears
		// at the top of the tab.
		for (int i = _continuousNumDelimiters + 1; i >= 0; i--) {
			plContinuous.add(new JLabel(""), strLayoutSpace);

			if (i == 0) {
				plContinuous.add(_continuousPositionMin, strLayoutTextField);
			} else if (i == _continuousNumDelimiters + 1) {
				plContinuous.add(_continuousPositionMax, strLayoutTextField);
			} else {
				plContinuous.add(_continuousPositions[i - 1], strLayoutTextField);
			}
			plContinuous.add(_lbContinuousColor[i], strLayoutLabel);
			plContinuous.add(_btContinuousChooseColor[i], strLayoutButton);
			plContinuous.add(_continuousColorsRed[i], strLayoutColorComponent);
			plContinuous.add(_continuousColorsGreen[i], strLayoutColorComponent);
			plContinuous.add(_continuousColorsBlue[i], strLayoutColorComponent + ",wrap");
		}
		plContinuous.add(new JLabel(""), "span,width 20:20:20,wrap");

		plContinuous.add(new JLabel(""), strLayoutSpace);
		plContinuous.add(_tfDivideContinuous, strLayoutTextField);
		plContinuous.add(_lbDivideContinuous, strLayoutLabel);
		plContinuous.add(_btDivideContinuous, strLayoutButton);


		// 離散型

		JPanel plDiscrete = new JPanel();

		String strHeight = "";
		// With 10 delimiters this makes 20 fixed rows of 8 px with 4 px gaps, so each component
		// spanning two rows is 8+4+8 = 20 px tall.
		for (int i = 0; i < _discreteNumDelimiters * 2; i++) {
			strHeight += "[8:8:8]4";
		}

		plDiscrete.setLayout(new MigLayout("wrap 7", "", strHeight));
		plDiscrete.add(_btDefaultDiscrete, "span 3 2,gapleft 50," + strLayoutButton);
		plDiscrete.add(_btRandomDiscrete, "span 4 2,wrap," + strLayoutButton);

		plDiscrete.add(new JPanel(), "span 7 1,wrap");

		// 仕切りの値の部分は2段
		plDiscrete.add(new JPanel(), strLayoutSpace);
		plDiscrete.add(new JPanel(), strLayoutTextField);

		for (int i = _discreteNumDelimiters; i >= 0; i--) {
			if (i < _discreteNumDelimiters) {
				plDiscrete.add(new JPanel(), "span 1 2,grow," + strLayoutSpace);
				plDiscrete.add(_discretePositions[i], "span 1 2,grow," + strLayoutTextField);
			}
			plDiscrete.add(_lbDiscreteColor[i], "span 1 2,grow," + strLayoutLabel);
			plDiscrete.add(_btDiscreteChooseColor[i], "span 1 2,grow," + strLayoutButton);

			// R,G,Bも2段
			plDiscrete.add(_discreteColorsRed[i], "span 1 2,grow," + strLayoutColorComponent);
			plDiscrete.add(_discreteColorsGreen[i], "span 1 2,grow," + strLayoutColorComponent);
			plDiscrete.add(_discreteColorsBlue[i], "span 1 2,grow,wrap," + strLayoutColorComponent);
		}

		// 平均化入力部も2段
		plDiscrete.add(new JPanel(), strLayoutSpace);

		plDiscrete.add(new JPanel(), strLayoutTextField);
		plDiscrete.add(new JPanel(), "span 7 2");


		plDiscrete.add(new JPanel(), strLayoutSpace);
		plDiscrete.add(_tfDivideDiscrete, "span 1 2,grow," + strLayoutTextField);
		plDiscrete.add(_lbDivideDiscrete, "span 1 2,grow," + strLayoutLabel);
		plDiscrete.add(_btDivideDiscrete, "span 1 2,grow," + strLayoutButton);

		// 各タブの配置

		JScrollPane scrollPane = new JScrollPane(plExplain, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		// Tabs are added in the order explain, continuous, discrete, which gives them indices 0, 1
		// and 2 to match the PANEL_INDEX constants.
		_tpCases.add(scrollPane);
		String titleExplain = _rm.getString(LABEL_PREFIX + "tab.explain");
		_tpCases.setTitleAt(PANEL_INDEX_EXPLAIN, titleExplain);

		JScrollPane scrollPane1 = new JScrollPane(plContinuous, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		_tpCases.add(scrollPane1);
		String titleContinuous = _rm.getString(LABEL_PREFIX + "tab.continuous");
		_tpCases.setTitleAt(PANEL_INDEX_CONTINUOUS, titleContinuous);

		JScrollPane scrollPane2 = new JScrollPane(plDiscrete, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		_tpCases.add(scrollPane2);
		String titleDiscrete = _rm.getString(LABEL_PREFIX + "tab.discrete");
		_tpCases.setTitleAt(PANEL_INDEX_DISCRETE, titleDiscrete);

		// The tabs fill column 1 over two rows, the file buttons sit to their left, and the
		// OK/Apply/Close/Clear row spans both columns at the bottom.
		contentPane.add(_tpCases, "cell 1 0 1 2");
		contentPane.add(plFile, "cell 0 1,aligny top");
		contentPane.add(plButton, "cell 0 2 2 1");

		pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		// OK hides the dialog only when the values pass the check; on failure the error message is
		// shown and the dialog stays open for correction.
		if (source == _btOK) {
			if (applyValuesToColorBar()) {
				this.setVisible(false);
			}
		} else if (source == _btApply) {
			applyValuesToColorBar();
		} else if (source == _btClose) {
			// Close only hides the dialog without applying, so field values and stored results
			// stay for the next time it is shown.
			this.setVisible(false);
		} else if (source == _btClear) {
			clear();
		} else if (source == _btDefaultContinuous) {
			setDefaultContinuous();
		} else if (source == _btRandomContinuous) {
			setRandomContinuous();
		} else if (source == _btDefaultDiscrete) {
			setDefaultDiscrete();
		} else if (source == _btRandomDiscrete) {
			setRandomDiscrete();
		} else if (source == _btDivideContinuous) {
			divideContinuous();
		} else if (source == _btDivideDiscrete) {
			divideDiscrete();
		} else if (source == _btOpen) {
			loadColorDistributionSetting();
		} else if (source == _btSave) {
			saveColorDistributionSetting(false);
		} else if (source == _btSaveAs) {
			saveColorDistributionSetting(true);
		} else if (e.getActionCommand().startsWith(COMMAND_CONTINUOUS) || e.getActionCommand().startsWith(COMMAND_DISCRETE)) {
			seleceColorButtonClicked(e.getActionCommand());
		}
	}

	/**
	 * Returns the result of checkValues. OK uses it to decide whether to close.
	 */
	private boolean applyValuesToColorBar() {
		if (checkValues()) {
			// With the explanation tab selected and nothing checked or opened yet there is nothing
			// to apply, and null arrays would reset the color bar to its default.
			if (getDelimitPositions() != null) {
				_eventListener.setColorDistribution(getColorBarType(), getNDelimitColors(), getDelimitPositions(), getDelimitColors());
			}
			return true;
		}

		return false;
	}

	/**
	 * Validates the selected tab and, on success, converts its fields into the arrays handed to
	 * the color bar. For continuous with positions "0.3","0.7": n=2, _delimitPositions=[0.3,0.7],
	 * and _delimitColors gets four RGBA rows from slots 0, 1, 2 and 11. For discrete with the same
	 * positions it gets three rows from slots 0 to 2. The alpha of each row is 1.
	 */
	private boolean checkValues() {
		boolean isOK = true;

		// With the explanation tab selected nothing is checked and the method returns true,
		// leaving the stored results untouched.
		if (isContinuousSelected() || isDiscreteSelected()) {
			// Counts the leading valid position fields. A bad field makes the count 0, which still
			// needs the colors of the slots checked below.
			int tmpNDelimiters = getNumDlimiterTextFields();
			if (tmpNDelimiters < 0) {
				isOK = false;
			} else {
				if (isContinuousSelected()) {
					// The min color and the color of every counted delimiter must be set; slots
					// beyond the counted delimiters are ignored.
					for (int i = 0; i < tmpNDelimiters + 1; i++) {
						if (_coninuousColors[i] == null) {
							isOK = false;
							break;
						}
					}
					// The max end color lives at the last slot whatever the delimiter count, so it
					// is checked on its own.
					if (_coninuousColors[_continuousNumDelimiters + 1] == null) {
						isOK = false;
					}
				} else if (isDiscreteSelected()) {
					for (int i = 0; i < tmpNDelimiters + 1; i++) {
						if (_discreteColors[i] == null) {
							isOK = false;
							break;
						}
					}
				}
			}

			Color color = null;

			if (isOK) {
				_logger.info("Num delimiters : " + tmpNDelimiters);

				if (isContinuousSelected()) {
					_type = 0;
					_nDelimitColors = tmpNDelimiters;

					_delimitPositions = new float[_nDelimitColors];
					// Rows 0..n come from slots 0..n, and row n+1 takes the max slot, so the array
					// is dense even when fewer than ten delimiters are used.
					_delimitColors = new float[_nDelimitColors + 2][4];

					for (int i = 0; i < tmpNDelimiters + 1; i++) {
						if (i < tmpNDelimiters) {
							// These fields were already parsed and range-checked by
							// getNumDlimiterTextFields, so parsing them again here cannot fail.
							_delimitPositions[i] = Float.parseFloat(_continuousPositions[i].getText());
						}

						color = _coninuousColors[i];

						_delimitColors[i][0] = Common.toFloatColorFromIntColor(color.getRed());
						_delimitColors[i][1] = Common.toFloatColorFromIntColor(color.getGreen());
						_delimitColors[i][2] = Common.toFloatColorFromIntColor(color.getBlue());
						_delimitColors[i][3] = 1.0f;
					}

					color = _coninuousColors[_continuousNumDelimiters + 1];

					_delimitColors[_nDelimitColors + 1][0] = Common.toFloatColorFromIntColor(color.getRed());
					_delimitColors[_nDelimitColors + 1][1] = Common.toFloatColorFromIntColor(color.getGreen());
					_delimitColors[_nDelimitColors + 1][2] = Common.toFloatColorFromIntColor(color.getBlue());
					_delimitColors[_nDelimitColors + 1][3] = 1.0f;
				} else if (isDiscreteSelected()) {
					_type = 1;
					_nDelimitColors = tmpNDelimiters;

					_delimitPositions = new float[_nDelimitColors];
					// One color per band: n delimiters give n+1 rows and no separate end colors.
					_delimitColors = new float[_nDelimitColors + 1][4];

					for (int i = 0; i < tmpNDelimiters + 1; i++) {
						if (i < tmpNDelimiters) {
							_delimitPositions[i] = Float.parseFloat(_discretePositions[i].getText());
						}

						color = _discreteColors[i];

						_delimitColors[i][0] = Common.toFloatColorFromIntColor(color.getRed());
						_delimitColors[i][1] = Common.toFloatColorFromIntColor(color.getGreen());
						_delimitColors[i][2] = Common.toFloatColorFromIntColor(color.getBlue());
						_delimitColors[i][3] = 1.0f;
					}
				}
			} else {
				showCheckValuesFailMessage();
			}
		}

		return isOK;
	}

	/**
	 * Counts the position fields of the selected tab that hold increasing values strictly inside
	 * (0, 1), stopping at the first empty field. For "0.2","0.5","" it returns 2, for "0.5","0.3"
	 * it returns 0, and for "abc" it returns 0. Callers reach it only while one of the two editing
	 * tabs is selected, which decides the field array.
	 */
	private int getNumDlimiterTextFields() {
		int tmpNDelimiters = 0;
		JTextField[] tmpPositions = null;

		if (isContinuousSelected()) {
			tmpPositions = _continuousPositions;
		} else if (isDiscreteSelected()) {
			tmpPositions = _discretePositions;
		}
		float tmpValue = 0.0f;

		for (int i = 0; i < tmpPositions.length; i++) {
			String strValue = tmpPositions[i].getText();
			// Only the leading filled fields count, so a value after a gap is ignored.
			if (strValue == null || strValue.length() == 0) {
				// 空になったらそこまで
				break;
			} else {
				try {
					float tmpValue2 = Float.parseFloat(strValue);
					// Rejects values at or beyond the fixed ends and any value not above the
					// previous one, which also rules out duplicates. The whole count becomes 0,
					// not the count up to the bad field.
					if (tmpValue2 <= 0.0f || tmpValue2 >= 1.0f || tmpValue2 <= tmpValue) {
						// 変な値が入っていたらアウト
						tmpNDelimiters = 0;
						break;
					} else {
						tmpValue = tmpValue2;
						tmpNDelimiters++;
					}
				} catch (Exception e) {
					e.printStackTrace();
					tmpNDelimiters = 0;
					break;
				}
			}
		}

		return tmpNDelimiters;
	}

	/**
	 * Empties only the selected tab: position texts, chosen colors, RGB labels and swatches. The
	 * other tab keeps its values.
	 */
	private void clear() {
		if (isContinuousSelected()) {
			for (int i = 0; i < _continuousNumDelimiters + 2; i++) {
				if (i < _continuousNumDelimiters) {
					_continuousPositions[i].setText("");
				}
				_coninuousColors[i] = null;

				_continuousColorsRed[i].setText("");
				_continuousColorsGreen[i].setText("");
				_continuousColorsBlue[i].setText("");
				// A null background makes the swatch take its parent's background again, so an
				// unset slot shows no color.
				_lbContinuousColor[i].setBackground(null);
			}
		} else if (isDiscreteSelected()) {
			for (int i = 0; i < _discreteNumDelimiters + 1; i++) {
				if (i < _discreteNumDelimiters) {
					_discretePositions[i].setText("");
				}
				_discreteColors[i] = null;

				_discreteColorsRed[i].setText("");
				_discreteColorsGreen[i].setText("");
				_discreteColorsBlue[i].setText("");
				_lbDiscreteColor[i].setBackground(null);
			}
		}
	}

	/**
	 * Fills the first nDivides continuous position fields with evenly spaced values and blanks the
	 * rest. For 3 the values are 0.25, 0.5 and 0.75. A count above the capacity, or text that is
	 * not an integer, shows the error message. 0 or a negative count just blanks every field.
	 */
	private void divideContinuous() {
		try {
			int nDivides = Integer.parseInt(_tfDivideContinuous.getText());

			if (nDivides > _continuousNumDelimiters) {
				showCheckValuesFailMessage();
			} else {
				for (int i = 0; i < _continuousPositions.length; i++) {
					_continuousPositions[i].setText("");
				}

				float range = 1.0f;

				for (int i = 0; i < nDivides; i++) {
					float tmp = range * (i + 1) / (nDivides + 1) + 0.0f;
					String tmpstr = Float.toString(tmp);
					// Longer decimal strings are cut to five characters, not rounded. For 2
					// divisions, 0.33333334 becomes "0.333" and 0.6666667 becomes "0.666".
					if (tmpstr.length() > 5) {
						 tmpstr = tmpstr.substring(0, 5);
					}
					_continuousPositions[i].setText(tmpstr);
				}
			}
		} catch (Exception e) {
			showCheckValuesFailMessage();
		}
	}

	/**
	 * Same even division as divideContinuous, applied to the discrete position fields.
	 */
	private void divideDiscrete() {
		try {
			int nDivides = Integer.parseInt(_tfDivideDiscrete.getText());

			if (nDivides > _discreteNumDelimiters) {
				showCheckValuesFailMessage();
			} else {
				for (int i = 0; i < _discretePositions.length; i++) {
					_discretePositions[i].setText("");
				}

				float range = 1.0f;

				for (int i = 0; i < nDivides; i++) {
					float tmp = range * (i + 1) / (nDivides + 1) + 0.0f;
					String tmpstr = Float.toString(tmp);
					if (tmpstr.length() > 5) {
						 tmpstr = tmpstr.substring(0, 5);
					}
					_discretePositions[i].setText(tmpstr);
				}
			}
		} catch (Exception e) {
			showCheckValuesFailMessage();
		}
	}

	private int getColorBarType() {
		return _type;
	}

	private float[][] getDelimitColors() {
		return _delimitColors;
	}

	private float[] getDelimitPositions() {
		return _delimitPositions;
	}

	private int getNDelimitColors() {
		return _nDelimitColors;
	}

	/**
	 * The tab selection decides which form checkValues, clear and the random helpers act on.
	 */
	private boolean isContinuousSelected() {
		int selectedIndex = _tpCases.getSelectedIndex();
		return (selectedIndex == PANEL_INDEX_CONTINUOUS);
	}

	private boolean isDiscreteSelected() {
		int selectedIndex = _tpCases.getSelectedIndex();
		return (selectedIndex == PANEL_INDEX_DISCRETE);
	}

	/**
	 * Builds a Color from three decimal strings and paints the swatch with it. It returns null
	 * when any string is missing, not an integer or outside 0..255, for example "300". The swatch
	 * then keeps its previous background, and checkValues later rejects the null slot.
	 */
	private Color labelsToColor(String strR, String strG, String strB, JLabel lbColor) {
		int tmpRed = -1;
		int tmpGreen = -1;
		int tmpBlue = -1;

		try {
			tmpRed = Integer.parseInt(strR);
			tmpGreen = Integer.parseInt(strG);
			tmpBlue = Integer.parseInt(strB);
		} catch (Exception e) {
			// do nothing
		}

		Color color = null;

		if (tmpRed >= 0 && tmpRed <= 255
				&& tmpGreen >= 0 && tmpGreen <= 255
				&& tmpBlue >= 0 && tmpBlue <= 255) {
			color = new Color(tmpRed, tmpGreen, tmpBlue);
			lbColor.setBackground(color);
		} else {
			_logger.info("fail : labels to color");
		}

		return color;
	}

	/**
	 * Opens a color chooser for the slot whose button was pressed and stores the choice in the
	 * matching Color array, RGB labels and swatch.
	 */
	private void seleceColorButtonClicked(String actionCommand) {
		int tmpIndex = 0;
		Color tmpColor = null;
		JLabel tmpLbRed = null;
		JLabel tmpLbGreen = null;
		JLabel tmpLbBlue = null;
		JLabel tmpLbColor = null;

		if (actionCommand.startsWith(COMMAND_CONTINUOUS)) {
			try {
				// The index is the text after the prefix, so "btContinuous11" gives 11. A parse
				// failure leaves it at 0.
				tmpIndex = Integer.parseInt(actionCommand.substring(COMMAND_CONTINUOUS.length()));
			} catch (Exception e) { }

			tmpColor = _coninuousColors[tmpIndex];
			tmpLbRed = _continuousColorsRed[tmpIndex];
			tmpLbGreen = _continuousColorsGreen[tmpIndex];
			tmpLbBlue = _continuousColorsBlue[tmpIndex];
			tmpLbColor = _lbContinuousColor[tmpIndex];
		} else if (actionCommand.startsWith(COMMAND_DISCRETE)) {
			try {
				tmpIndex = Integer.parseInt(actionCommand.substring(COMMAND_DISCRETE.length()));
			} catch (Exception e) { }
			tmpColor = _discreteColors[tmpIndex];

			tmpLbRed = _discreteColorsRed[tmpIndex];
			tmpLbGreen = _discreteColorsGreen[tmpIndex];
			tmpLbBlue = _discreteColorsBlue[tmpIndex];
			tmpLbColor = _lbDiscreteColor[tmpIndex];
		}

		if (tmpColor == null) {
			// A slot with no color yet starts the chooser at white.
			tmpColor = Color.WHITE;
		}

		Color selectedColor = JColorChooser.showDialog(this, _rm.getString(LABEL_PREFIX + "colorchooser.title"), tmpColor);

		// JColorChooser.showDialog returns null when the user cancels, so the slot keeps its old
		// color.
		if (selectedColor != null) {
			if (actionCommand.startsWith(COMMAND_CONTINUOUS)) {
				_coninuousColors[tmpIndex] = selectedColor;
			} else if (actionCommand.startsWith(COMMAND_DISCRETE)) {
				_discreteColors[tmpIndex] = selectedColor;
			}

			tmpLbRed.setText("" + selectedColor.getRed());
			tmpLbGreen.setText("" + selectedColor.getGreen());
			tmpLbBlue.setText("" + selectedColor.getBlue());
			tmpLbColor.setBackground(selectedColor);
		}
	}

	/**
	 * Clears the continuous tab, then fills three delimiter positions and slots 0 to 3 from
	 * ColorBarManager's default tables. The last entry of the default color table goes to the max
	 * slot. Colors are built from float components, so each component must lie between 0 and 1.
	 */
	private void setDefaultContinuous() {
		clear();

		int nDelimiters = 3;
		float[] positions = ColorBarManager.DEFAULT_DELIMIT_POSITIONS_CONTINUOUS;
		float[][] colorsFloat = ColorBarManager.DEFAULT_DELIMIT_COLORS_CONTINUOUS;
		Color[] colors = new Color[colorsFloat.length];

		for (int i = 0; i < colorsFloat.length; i++) {
			colors[i] = new Color(colorsFloat[i][0], colorsFloat[i][1], colorsFloat[i][2]);
		}

		for (int i = 0; i <= nDelimiters; i++) {
			if (i < nDelimiters) {
				_continuousPositions[i].setText("" + positions[i]);
			}
			_coninuousColors[i] = colors[i];
			_lbContinuousColor[i].setBackground(colors[i]);
			_continuousColorsRed[i].setText("" + colors[i].getRed());
			_continuousColorsGreen[i].setText("" + colors[i].getGreen());
			_continuousColorsBlue[i].setText("" + colors[i].getBlue());
		}

		_coninuousColors[_continuousNumDelimiters + 1] = colors[colors.length - 1];
		_lbContinuousColor[_continuousNumDelimiters + 1].setBackground(colors[colors.length - 1]);
		_continuousColorsRed[_continuousNumDelimiters + 1].setText("" + colors[colors.length - 1].getRed());
		_continuousColorsGreen[_continuousNumDelimiters + 1].setText("" + colors[colors.length - 1].getGreen());
		_continuousColorsBlue[_continuousNumDelimiters + 1].setText("" + colors[colors.length - 1].getBlue());
	}

	/**
	 * Gives random colors to the min slot, each counted delimiter slot and the max slot, leaving
	 * positions untouched. Each component comes from Math.random in [0, 1), with full alpha.
	 */
	private void setRandomContinuous() {
		int tmpNDelimiters = getNumDlimiterTextFields();

		for (int i = 0; i < tmpNDelimiters + 2; i++) {
			float tmpR = (float) Math.random();
			float tmpG = (float) Math.random();
			float tmpB = (float) Math.random();
			float tmpA = 1.0f;

			Color color = new Color(tmpR, tmpG, tmpB, tmpA);

			int index = i;
			// The final iteration is redirected to the fixed max slot. With two delimiters, slots
			// 0, 1, 2 and 11 are filled, and the unused slots in between stay as they were.
			if (i == tmpNDelimiters + 1) {
				index = _continuousNumDelimiters + 1;
			}

			_coninuousColors[index] = color;
			_lbContinuousColor[index].setBackground(color);
			_continuousColorsRed[index].setText("" + color.getRed());
			_continuousColorsGreen[index].setText("" + color.getGreen());
			_continuousColorsBlue[index].setText("" + color.getBlue());
		}
	}

	/**
	 * Clears the discrete tab, then fills four positions and five band colors from
	 * ColorBarManager's discrete defaults.
	 */
	private void setDefaultDiscrete() {
		clear();

		int nDelimiters = 4;
		float[] positions = ColorBarManager.DEFAULT_DELIMIT_POSITIONS_DISCRETE;
		float[][] colorsFloat = ColorBarManager.DEFAULT_DELIMIT_COLORS_DISCRETE;
		Color[] colors = new Color[colorsFloat.length];

		for (int i = 0; i < colorsFloat.length; i++) {
			colors[i] = new Color(colorsFloat[i][0], colorsFloat[i][1], colorsFloat[i][2]);
		}

		for (int i = 0; i <= nDelimiters; i++) {
			if (i < nDelimiters) {
				_discretePositions[i].setText("" + positions[i]);
			}
			_discreteColors[i] = colors[i];
			_lbDiscreteColor[i].setBackground(colors[i]);
			_discreteColorsRed[i].setText("" + colors[i].getRed());
			_discreteColorsGreen[i].setText("" + colors[i].getGreen());
			_discreteColorsBlue[i].setText("" + colors[i].getBlue());
		}
	}

	/**
	 * Gives random colors to the n+1 bands formed by the counted delimiters. With no valid
	 * positions only slot 0 gets a color.
	 */
	private void setRandomDiscrete() {
		int tmpNDelimiters = getNumDlimiterTextFields();

		for (int i = 0; i < tmpNDelimiters + 1; i++) {
			float tmpR = (float) Math.random();
			float tmpG = (float) Math.random();
			float tmpB = (float) Math.random();
			float tmpA = 1.0f;

			Color color = new Color(tmpR, tmpG, tmpB, tmpA);

			int index = i;

			_discreteColors[index] = color;
			_lbDiscreteColor[index].setBackground(color);
			_discreteColorsRed[index].setText("" + color.getRed());
			_discreteColorsGreen[index].setText("" + color.getGreen());
			_discreteColorsBlue[index].setText("" + color.getBlue());
		}
	}

	/**
	 * Asks the listener for a file and loads it; a null result means the user cancelled and
	 * nothing changes. The clear step empties the tab that is selected before loading.
	 */
	private void loadColorDistributionSetting() {
		File file = _eventListener.showOpenSingleFileDialog(null, null);
		if (file != null) {
			clear();
			_currentFilePath = file.getAbsolutePath();
			loadColorDistributionSetting(_currentFilePath);
		}
	}

	/**
	 * Reads a properties file into the fields of the tab named by its Type and then selects that
	 * tab. A following checkValues therefore rebuilds the stored arrays from what was loaded.
	 */
	private void loadColorDistributionSetting(String filePath) {
		Properties properties = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			properties.load(fis);

			// A missing or non-numeric Type or nDelimiters property throws here. The exception is
			// printed and an error message is shown. A failure later in the loop leaves the
			// fields partly filled.
			_type = Integer.parseInt(properties.getProperty(KEY_TYPE));
			_nDelimitColors = Integer.parseInt(properties.getProperty(KEY_NUM_DELIMITERS));

			if (_type == 0) {
				// Blanks the position fields beyond the loaded count, so leftover values are not
				// counted as extra delimiters.
				for (int i = _nDelimitColors; i < _continuousNumDelimiters; i++) {
					_continuousPositions[i].setText("");
				}
				for (int i = 0; i < _nDelimitColors; i++) {
					String tmpstrP = properties.getProperty(KEY_POSITION + i);
					String tmpstrR = properties.getProperty(KEY_RED + i);
					String tmpstrG = properties.getProperty(KEY_GREEN + i);
					String tmpstrB = properties.getProperty(KEY_BLUE + i);

					// Delimiter i's position goes into field i, but its color goes into slot i+1,
					// because slot 0 holds the min end color.
					_continuousPositions[i].setText(tmpstrP);
					_continuousColorsRed[i + 1].setText(tmpstrR);
					_continuousColorsGreen[i + 1].setText(tmpstrG);
					_continuousColorsBlue[i + 1].setText(tmpstrB);

					_coninuousColors[i + 1] = labelsToColor(tmpstrR, tmpstrG, tmpstrB, _lbContinuousColor[i + 1]);
				}
				String tmpstrR = properties.getProperty(KEY_RED + KEY_MIN);
				String tmpstrG = properties.getProperty(KEY_GREEN + KEY_MIN);
				String tmpstrB = properties.getProperty(KEY_BLUE + KEY_MIN);

				_continuousColorsRed[0].setText(tmpstrR);
				_continuousColorsGreen[0].setText(tmpstrG);
				_continuousColorsBlue[0].setText(tmpstrB);
				_coninuousColors[0] = labelsToColor(tmpstrR, tmpstrG, tmpstrB, _lbContinuousColor[0]);

				tmpstrR = properties.getProperty(KEY_RED + KEY_MAX);
				tmpstrG = properties.getProperty(KEY_GREEN + KEY_MAX);
				tmpstrB = properties.getProperty(KEY_BLUE + KEY_MAX);

				_continuousColorsRed[_continuousNumDelimiters + 1].setText(tmpstrR);
				_continuousColorsGreen[_continuousNumDelimiters + 1].setText(tmpstrG);
				_continuousColorsBlue[_continuousNumDelimiters + 1].setText(tmpstrB);
				_coninuousColors[_continuousNumDelimiters + 1] = labelsToColor(tmpstrR, tmpstrG, tmpstrB, _lbContinuousColor[_continuousNumDelimiters + 1]);

				_tpCases.setSelectedIndex(PANEL_INDEX_CONTINUOUS);
			} else if (_type == 1) {
				for (int i = _nDelimitColors; i < _discreteNumDelimiters; i++) {
					_discretePositions[i].setText("");
				}
				// A discrete file holds n+1 band colors, but only n positions go into fields.
				for (int i = 0; i < _nDelimitColors + 1; i++) {
					String tmpstrP = properties.getProperty(KEY_POSITION + i);
					String tmpstrR = properties.getProperty(KEY_RED + i);
					String tmpstrG = properties.getProperty(KEY_GREEN + i);
					String tmpstrB = properties.getProperty(KEY_BLUE + i);

					if (i < _nDelimitColors) {
						_discretePositions[i].setText(tmpstrP);
					}
					_discreteColorsRed[i].setText(tmpstrR);
					_discreteColorsGreen[i].setText(tmpstrG);
					_discreteColorsBlue[i].setText(tmpstrB);

					_discreteColors[i] = labelsToColor(tmpstrR, tmpstrG, tmpstrB, _lbDiscreteColor[i]);
				}

				_tpCases.setSelectedIndex(PANEL_INDEX_DISCRETE);
			}

			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			showCheckValuesFailMessage();
		} finally {
			// Closes the stream on the failure path too; on success it was already closed above.
			closeQuietly(fis);
		}
	}

	/**
	 * Returns the listener's save dialog choice. The caller treats null as cancellation.
	 */
	private File getFilePathToSave() {
		File file = _eventListener.showSaveFileDialog(null, null);
		return file;
	}

	/**
	 * Writes the selected tab's settings to a properties file. isNew forces a save dialog;
	 * otherwise the opened file is overwritten when there is one.
	 */
	private void saveColorDistributionSetting(boolean isNew) {
		// checkValues sets _type and _nDelimitColors from the selected tab, and the code below
		// relies on them.
		if (!checkValues()) {
			// 設定値に問題あれば保存しない
			return;
		}

		File file = null;
		if (isNew) {
			file = getFilePathToSave();
		} else {
			if (_currentFilePath != null && !_currentFilePath.equals("")) {
				file = new File(_currentFilePath);
			} else {
				file = getFilePathToSave();
			}
		}

		if (file == null) {
			_logger.info("Color profile save cancelled.");
			return;
		}

		Properties properties = new Properties();

		// The RGB label texts are written, not the Color objects. Position i and Red/Green/Blue i
		// come from field i and slot i+1, the same mapping that loading reverses.
		if (_type == 0) {
			_logger.info("Continuous");
			properties.put(KEY_TYPE, "" + _type);
			properties .put(KEY_NUM_DELIMITERS, "" + _nDelimitColors);

			for (int i = 0; i < _nDelimitColors; i++) {
				properties.put(KEY_POSITION + i, _continuousPositions[i].getText());
				String redProperties = _continuousColorsRed[i + 1].getText();
				properties.put(KEY_RED + i, redProperties);
				_logger.info(KEY_RED + i + "=" + redProperties);
				properties.put(KEY_GREEN + i, _continuousColorsGreen[i + 1].getText());
				properties.put(KEY_BLUE + i, _continuousColorsBlue[i + 1].getText());
			}

			properties.put(KEY_RED + KEY_MIN, _continuousColorsRed[0].getText());
			properties.put(KEY_GREEN + KEY_MIN, _continuousColorsGreen[0].getText());
			properties.put(KEY_BLUE + KEY_MIN, _continuousColorsBlue[0].getText());

			properties.put(KEY_RED + KEY_MAX, _continuousColorsRed[_continuousNumDelimiters + 1].getText());
			properties.put(KEY_GREEN + KEY_MAX, _continuousColorsGreen[_continuousNumDelimiters + 1].getText());
			properties.put(KEY_BLUE + KEY_MAX, _continuousColorsBlue[_continuousNumDelimiters + 1].getText());
		} else if (_type == 1) {
			_logger.info("Discrete");
			properties.put(KEY_TYPE, "" + _type);
			properties .put(KEY_NUM_DELIMITERS, "" + _nDelimitColors);

			// Writes all n+1 band colors. The position of each index below the tab capacity is
			// written as well.
			for (int i = 0; i < _nDelimitColors + 1; i++) {
				if (i < _discreteNumDelimiters) {
					properties.put(KEY_POSITION + i, _discretePositions[i].getText());
				}
				properties.put(KEY_RED + i, _discreteColorsRed[i].getText());
				properties.put(KEY_GREEN + i, _discreteColorsGreen[i].getText());
				properties.put(KEY_BLUE + i, _discreteColorsBlue[i].getText());
			}
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// A null comment writes only the timestamp header that Properties.store always adds.
			properties.store(fos, null);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A write failure is reported with the target path appended on a new line.
			_eventListener.showErrorMessageDialog(_rm.getString(LABEL_PREFIX + "error.save.message") + Common.EOL + file.getPath(),
					_rm.getString(LABEL_PREFIX + "error.save.title"));
		} finally {
			closeQuietly(fos);
		}
	}

	/**
	 * Closes the stream if there is one, ignoring null. An IOException on close is printed, not
	 * rethrown, so cleanup in a finally block cannot mask an earlier error.
	 */
	private void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the same error message for failed validation, bad divide input and unreadable settings
	 * files.
	 */
	private void showCheckValuesFailMessage() {
		String message = _rm.getString(LABEL_PREFIX + "error.message");
		String title = _rm.getString(LABEL_PREFIX + "error.title");

		_eventListener.showErrorMessageDialog(message, title);
	}
}
