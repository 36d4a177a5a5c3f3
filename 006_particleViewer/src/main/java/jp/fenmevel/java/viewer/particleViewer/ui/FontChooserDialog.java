/*
 * Modal dialog that builds a font for one target key and previews it on a sample label. Changing
 * the family combo or the bold and italic boxes (action events) or the size spinner (change event)
 * rebuilds the font through makeFont, which also updates the preview. Only Apply sends the built
 * font to the listener, paired with the target. The start state comes from initialFont, or is a
 * plain "Dialog" font of the default size. The target string is used both as a resource key for
 * the title and as the key passed on apply.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import net.miginfocom.swing.MigLayout;

/**
 * Font選択Dialog
 */
public class FontChooserDialog extends JDialog implements ActionListener,
        ChangeListener {
    private static final String LABEL_PRE = "dialog.fontChooser.";
    public static final String LABEL_TARGET_VARIABLE_NAME = LABEL_PRE + "target.variableName";
    public static final String LABEL_TARGET_COLORBAR = LABEL_PRE + "target.colorBar";
    public static final String LABEL_TARGET_AXIS_LABEL = LABEL_PRE + "target.axisLabel";

    /**
     * The spinner allows sizes from 1 to 100. An initial font outside that range starts the
     * spinner at 10 but keeps its family and style; for example, a 120-point bold font opens as
     * 10-point bold.
     */
    private static final int DEFAULT_FONT_SIZE = 10;
    private static final int MIN_FONT_SIZE = 1;
    private static final int MAX_FONT_SIZE = 100;
    
    private Logger _logger = Logger.getLogger(this.getClass().getName());
    private ResourceManager _rm;
    
    private View2DEventListener _eventListener;

    private JComboBox<String> _cbFontNames;
    private JLabel _lbSample;
    private SpinnerNumberModel _spFontSize;
    private JCheckBox _cbBold;
    private JCheckBox _cbItalic;
    private JButton _btApply;
    private JButton _btClose;

    private String _target;

    private Font _initialFont;

    /**
     * コンストラクタ.
     * @param parent 親
     * @param eventListener リスナー
     * @param target 設定対象
     * @param initialFont 初期値
     */
    public FontChooserDialog(JFrame parent, View2DEventListener eventListener, String target, Font initialFont) {
        // Being modal, showing the dialog blocks the caller until it is hidden or disposed.
        super(parent, true);
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        _rm = ResourceManager.getInstance();

        _eventListener = eventListener;

        _target = target;
        _initialFont = initialFont;

        // The title is the dialog title followed by the resource text looked up with the target
        // key.
        String title = _rm.getString("dialog.fontChooser.title") + _rm.getString(_target);
        setTitle(title);
        // The window close box disposes the dialog, while the Close button only hides it.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        buildUI();
    }

    /**
     * 初期化処理
     */
    private void buildUI() {
        Font font = null;
        int size = DEFAULT_FONT_SIZE;
        int stepSize = 1;

        if (_initialFont != null) {
            font = _initialFont;
            if (font.getSize() >= MIN_FONT_SIZE && font.getSize() <= MAX_FONT_SIZE) {
                size = font.getSize();
            }
        } else {
            font = new Font("Dialog", Font.PLAIN, size);
        }

        // フォントリストの取得
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fontsFamilyNames = ge.getAvailableFontFamilyNames();

        // サンプル用ラベル
        _lbSample = new JLabel(_rm.getString("dialog.fontChooser.labelSample"));
        // deriveFont(float) changes only the size, so the sample shows the clamped size in the
        // initial family and style.
        _lbSample.setFont(font.deriveFont((float) size));
        _lbSample.setHorizontalAlignment(JLabel.CENTER);

        // UI
        _cbFontNames = new JComboBox<String>(fontsFamilyNames);
        // If the family is not in the installed list, a non-editable JComboBox keeps its current
        // selection, which is the first family. The listener is added after this so that no event
        // calls makeFont before the spinner and check boxes exist.
        _cbFontNames.setSelectedItem(font.getFamily());
        _cbFontNames.setActionCommand("Font");
        _cbFontNames.addActionListener(this);
        
        _spFontSize = new SpinnerNumberModel(size, MIN_FONT_SIZE, MAX_FONT_SIZE, stepSize);
        _spFontSize.addChangeListener(this);
        JSpinner sizeSpinner = new JSpinner(_spFontSize);
        JLabel lbSize = new JLabel("Size");
        
        _cbBold = new JCheckBox("Bold", font.isBold());
        _cbBold.addActionListener(this);
        
        _cbItalic = new JCheckBox("Italic", font.isItalic());
        _cbItalic.addActionListener(this);

        // Button
        _btApply = new JButton(_rm.getString("button.apply"));
        _btApply.addActionListener(this);
        _btClose = new JButton(_rm.getString("button.close"));
        _btClose.addActionListener(this);

        Container cp = getContentPane();

        cp.setLayout(new MigLayout("wrap 1","[center]"));
        
        JScrollPane spSample = new JScrollPane(_lbSample);
        spSample.setPreferredSize(new Dimension(320, 160));

        cp.add(spSample);
        cp.add(_cbFontNames);
        JPanel rowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 0));
        
        JPanel plParams1 = new JPanel();
        plParams1.add(sizeSpinner);
        plParams1.add(lbSize);
        rowPanel.add(plParams1);
        
        rowPanel.add(_cbBold);
        rowPanel.add(_cbItalic);
        cp.add(rowPanel, "wrap");

        JPanel plParams2 = new JPanel();
        plParams2.setLayout(new MigLayout());
        plParams2.add(_btApply, "width 100::200");
        plParams2.add(_btClose, "width 100::200");
        
        cp.add(plParams2, "wrap");

        pack();
    }

    /**
     * 各ボタンのイベント処理
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == _cbFontNames) {
            makeFont();
        } else if (source == _cbBold) {
            makeFont();
        } else if (source == _cbItalic) {
            makeFont();
        } else if (source == _btApply) {
            Font font = makeFont();
            _eventListener.setFont(_target, font);
        } else if (source == _btClose) {
            // Close hides without applying, so any change since the last Apply is dropped.
            setVisible(false);
        }
    }

    /**
     * スピナーの変更処理
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        Object source = e.getSource();

        if (source == _spFontSize) {
            _lbSample.setFont(makeFont());
        }
    }
    
    /**
     * Fontの組み立て
     * @return Font
     */
    private Font makeFont() {
        String name = (String) _cbFontNames.getSelectedItem();
        // The style flags are ORed together, so with both boxes checked the style is BOLD |
        // ITALIC. With neither checked it is 0, which is PLAIN.
        int style = 0;
        style |= (_cbBold.isSelected()) ? Font.BOLD : 0;
        style |= (_cbItalic.isSelected()) ? Font.ITALIC : 0;
        int size = _spFontSize.getNumber().intValue();
        
        // The font is built new each time from the current controls rather than derived from the
        // initial font. It is set on the sample here, so every caller gets a preview update.
        Font font = new Font(name, style, size);
        _lbSample.setFont(font);
        return font;
    }
}
