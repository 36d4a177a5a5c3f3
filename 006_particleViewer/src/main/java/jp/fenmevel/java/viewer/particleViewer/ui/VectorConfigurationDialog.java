/*
 * Builds a Swing dialog that edits how vector arrows are drawn and sends each valid edit to a
 * View2DEventListener as soon as it is made. The constructor fills three combo boxes from the
 * given variable labels, lays out the controls, and copies the incoming VectorArrowConfiguration
 * into them. Text fields (on Enter), check boxes, the slider (on release), combo-box selections
 * and the apply button all lead to applyValues, which has checkValues read every control into a
 * new configuration. A valid result goes to setVectorArrowConfiguration; an invalid one makes the
 * listener show an error dialog, and nothing is applied. _variableLabels and the combo-box models
 * keep the same order, which is how a selected index is turned back into a label.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.logging.Logger;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.ui.render.VectorArrowConfiguration;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import net.miginfocom.swing.MigLayout;

// ベクターの表示に関する設定ダイアログ
public class VectorConfigurationDialog extends JDialog implements ActionListener, ChangeListener, ItemListener {

    // ラベルのプレフィックス
    private static final String LABEL_PRE = "dialog.vectorConfiguration.";
    // 無効な変数のラベル
    private static final String LABEL_INVALID = "null";

    // ベクター間隔の初期値
    private static final float DEFAULT_INTERVAL = 1.0f;
    // ベクターの長さの範囲の初期値 (最小値)
    private static final float DEFAULT_VECTOR_LENGTH_MIN = 0.0f;
    // ベクターの長さの範囲の初期値 (最大値)
    private static final float DEFAULT_VECTOR_LENGTH_MAX = 1.0f;

    // スライダー値の最小値
    private static final int SLIDER_MIN_VALUE = 0;
    // スライダー値の最大値
    private static final int SLIDER_MAX_VALUE = 100;
    // スライダー値の初期値
    private static final int SLIDER_INITIAL_VALUE = 50;
    // スライダー値の大目盛り間隔
    private static final int SLIDER_MAJOR_TICK_SPACING = 10;
    // スライダー値の小目盛り間隔
    private static final int SLIDER_MINOR_TICK_SPACING = 5;

    // デバッグ用ロガー
    private Logger _logger = Logger.getLogger(this.getClass().getName());

    // リソースマネージャ
    private ResourceManager _rm;

    // 2D表示関係のクラスを操作するイベントリスナ
    private View2DEventListener _eventListener;

    // ベクター間隔
    private JTextField _tfInterval;

    // 変数表示のコンボボックス (x軸方向)
    private JComboBox<String> _cbVariableLabelsForX;
    // 変数表示のコンボボックス (y軸方向)
    private JComboBox<String> _cbVariableLabelsForY;
    // 変数表示のコンボボックス (z軸方向)
    private JComboBox<String> _cbVariableLabelsForZ;

    // ベクターの長さを設定するスライダー
    private JSlider _slVectorLength;
    // ベクターの長さの最小値の設定
    private JTextField _tfVectorLengthMin;
    // ベクターの長さの最大値の設定
    private JTextField _tfVectorLengthMax;
    // 現在のベクターの長さ
    private JLabel _lbCurrentLength;

    // ベクターの長さを統一させるチェックボックス
    private JCheckBox _cbUniformedLength;

    // パーティクル表示オンオフチェック
    private JCheckBox _cbToShowInVolume;
    // 断面上にパーティクル表示チェック
    private JCheckBox _cbToShowOnPlane;
    // 断面上にパーティクルを集約して表示オンオフチェック
    private JCheckBox _cbToProjectVectorOnSliceToPlane;

    // 閉じるボタン
    private JButton _btClose;
    // 適用ボタン
    private JButton _btApply;

    // 利用可能な変数のラベルの配列
    private String[] _variableLabels;

    // コンストラクタ
    public VectorConfigurationDialog(
            JFrame parent, View2DEventListener eventListener, VectorArrowConfiguration vectorArrowConfiguration,
            String[] variableLabels) {

        super(parent);     
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        // _rm must be set before initVariableLabelList and buildUI, because both look up every
        // visible string through it.
        _rm = ResourceManager.getInstance();
        // This listener receives each validated configuration and also shows the error dialogs, so
        // every later apply path depends on it.
        _eventListener = eventListener;
        
        // 変数のラベルを設定する
        initVariableLabelList(variableLabels);

        // 設定ダイアログを作成する
        setTitle(_rm.getString(LABEL_PRE + "title"));
        // Closing from the title bar disposes the dialog, while the close button only hides it
        // with setVisible(false).
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // initVariableLabelList creates the combo boxes and buildUI adds them to panels, so that
        // call has to come first. buildUI in turn creates the fields and check boxes that
        // applyVectorConfiguration writes into.
        buildUI();
        // Filling the controls uses setText, setSelected and the listener-free combo-box path.
        // None of these fire the ActionEvents or SELECTED item events this dialog reacts to, so
        // construction does not send a configuration back to the listener.
        applyVectorConfiguration(vectorArrowConfiguration);
        // pack runs last so that it sizes the dialog for the finished layout and the loaded texts.
        pack();
    }

    // UI を作成する
    private void buildUI() {
        
        // テキストフィールド
        _tfInterval = new JTextField(String.valueOf(DEFAULT_INTERVAL));
        
        // ラベル
        JLabel lbParticleDistance = new JLabel(_rm.getString(LABEL_PRE + "interval"));
        JLabel lbVariableLabelForX = new JLabel(_rm.getString(LABEL_PRE + "variableLabelsForX"));
        JLabel lbVariableLabelForY = new JLabel(_rm.getString(LABEL_PRE + "variableLabelsForY"));
        JLabel lbVariableLabelForZ = new JLabel(_rm.getString(LABEL_PRE + "variableLabelsForZ"));
        
        // ベクターの長さに関する設定
        _slVectorLength = new JSlider(SLIDER_MIN_VALUE, SLIDER_MAX_VALUE, SLIDER_INITIAL_VALUE);
        // The slider value 0..100 is a position inside the min/max length range, not a length
        // itself. Major ticks every 10 and minor ticks every 5 mark tenths and twentieths of that
        // range.
        _slVectorLength.setMajorTickSpacing(SLIDER_MAJOR_TICK_SPACING);
        _slVectorLength.setMinorTickSpacing(SLIDER_MINOR_TICK_SPACING);
        _slVectorLength.setPaintTicks(true);
        
        // applyVectorConfiguration does not touch these two fields or the slider. Each new dialog
        // therefore starts at 0.0 to 1.0 with the slider at 50, which yields a length of 0.5 on
        // the first apply.
        _tfVectorLengthMin = new JTextField(String.valueOf(DEFAULT_VECTOR_LENGTH_MIN));
        _tfVectorLengthMax = new JTextField(String.valueOf(DEFAULT_VECTOR_LENGTH_MAX));
        // This label stays empty until checkValues first accepts the length range and writes the
        // computed length into it.
        _lbCurrentLength = new JLabel();
        
        JLabel lbVectorLengthMin = new JLabel(_rm.getString(LABEL_PRE + "vectorLengthMin"));
        JLabel lbVectorLengthMax = new JLabel(_rm.getString(LABEL_PRE + "vectorLengthMax"));
        JLabel lbVectorLengthCurrent = new JLabel(_rm.getString(LABEL_PRE + "vectorLengthCurrent"));
        
        // ベクターの長さを統一させるチェックボックス
        _cbUniformedLength = new JCheckBox(_rm.getString(LABEL_PRE + "uniformedLength"));

        // その他表示関係のオンオフチェック
        _cbToShowInVolume = new JCheckBox(_rm.getString(LABEL_PRE + "toShowInVolume"));        
        _cbToShowOnPlane = new JCheckBox(_rm.getString(LABEL_PRE + "toShowOnPlane"));
        _cbToProjectVectorOnSliceToPlane = new JCheckBox(_rm.getString(LABEL_PRE + "toProjectVectorOnSliceToPlane"));
        
        // ボタン
        _btApply = new JButton(_rm.getString("button.apply"));
        _btClose = new JButton(_rm.getString("button.close"));
        
        // ラベルなどの配置調整
        _tfInterval.setHorizontalAlignment(SwingConstants.RIGHT);
        _tfVectorLengthMin.setHorizontalAlignment(SwingConstants.RIGHT);
        _tfVectorLengthMax.setHorizontalAlignment(SwingConstants.RIGHT);
        _lbCurrentLength.setHorizontalAlignment(SwingConstants.CENTER);
        lbVectorLengthMin.setHorizontalAlignment(SwingConstants.CENTER);
        lbVectorLengthMax.setHorizontalAlignment(SwingConstants.CENTER);
        lbVectorLengthCurrent.setHorizontalAlignment(SwingConstants.CENTER);
        
        // リスナ配置
        _tfInterval.addActionListener(this);
        // The slider reports through ChangeListener. Text fields fire their ActionEvent when Enter
        // is pressed, and check boxes and buttons fire theirs on click; all of these ActionEvents
        // are handled in actionPerformed.
        _slVectorLength.addChangeListener(this);
        _tfVectorLengthMin.addActionListener(this);
        _tfVectorLengthMax.addActionListener(this);        
        _cbUniformedLength.addActionListener(this);
        
        _cbToShowInVolume.addActionListener(this);
        _cbToShowOnPlane.addActionListener(this);
        _cbToProjectVectorOnSliceToPlane.addActionListener(this);
        
        _btApply.addActionListener(this);
        _btClose.addActionListener(this);
        
        // パネル配置
        JPanel plInterval = new JPanel();
        // The layout has two columns: a label column with a minimum and preferred width of 140,
        // and a growing field column. wrap 2 starts a new row after each label/field pair.
        plInterval.setLayout(new MigLayout("wrap 2", "[140:140:][fill,grow]"));
        String titleInterval = _rm.getString(LABEL_PRE + "title.interval");
        plInterval.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), titleInterval));
        plInterval.add(lbParticleDistance);
        plInterval.add(_tfInterval);
        
        JPanel plVariableLabels = new JPanel();
        plVariableLabels.setLayout(new MigLayout("wrap 2", "[140:140:][fill,grow]"));
        String titleVariableLabels = _rm.getString(LABEL_PRE + "title.variableLabels");
        plVariableLabels.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), titleVariableLabels));
        plVariableLabels.add(lbVariableLabelForX);
        plVariableLabels.add(_cbVariableLabelsForX);
        plVariableLabels.add(lbVariableLabelForY);
        plVariableLabels.add(_cbVariableLabelsForY);
        plVariableLabels.add(lbVariableLabelForZ);
        plVariableLabels.add(_cbVariableLabelsForZ);
        
        JPanel plVectorLength = new JPanel();
        plVectorLength.setLayout(new BorderLayout());
        String titleVectorLength = _rm.getString(LABEL_PRE + "title.vectorLength");
        plVectorLength.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), titleVectorLength));
        JPanel plSliderSub = new JPanel();
        // The three columns keep the current-length label in the growing middle. Fields go on the
        // first row and their captions on the second in the same order, so min, current and max
        // line up vertically.
        plSliderSub.setLayout(new MigLayout("wrap 3", "[fill][fill,grow][fill]"));
        plSliderSub.add(_tfVectorLengthMin);
        plSliderSub.add(_lbCurrentLength);
        plSliderSub.add(_tfVectorLengthMax);
        plSliderSub.add(lbVectorLengthMin);
        plSliderSub.add(lbVectorLengthCurrent);
        plSliderSub.add(lbVectorLengthMax);
        plVectorLength.add(_slVectorLength,BorderLayout.NORTH);
        plVectorLength.add(plSliderSub,BorderLayout.CENTER);
        plVectorLength.add(_cbUniformedLength,BorderLayout.SOUTH);
        
        JPanel plOption = new JPanel();
        plOption.setLayout(new GridLayout(3, 1));
        String titleOption = _rm.getString(LABEL_PRE + "title.option");
        plOption.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), titleOption));
        plOption.add(_cbToShowInVolume);
        plOption.add(_cbToShowOnPlane);
        plOption.add(_cbToProjectVectorOnSliceToPlane);
        
        JPanel plButton = new JPanel();
        // Empty labels in the first and last of the four cells keep the two buttons in the middle.
        plButton.setLayout(new GridLayout(1, 4));
        plButton.add(new JLabel(""));
        plButton.add(_btApply);
        plButton.add(_btClose);
        plButton.add(new JLabel(""));
             
        // 上記パネルをスクロールペインに配置する
        JPanel plScroll = new JPanel();
        // Only the settings panels scroll. plButton is added outside the scroll pane, so the apply
        // and close buttons stay visible.
        plScroll.setLayout(new MigLayout("wrap 1", "fill,grow"));
        plScroll.add(plInterval);
        plScroll.add(plVariableLabels);
        plScroll.add(plVectorLength);
        plScroll.add(plOption);        
        JScrollPane scrollPane = new JScrollPane(plScroll, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
   
        // コンテントパネルに配置する
        Container cp = getContentPane();
        cp.setLayout(new MigLayout("wrap 1", "fill,grow"));
        cp.add(scrollPane);
        cp.add(plButton);
    }

    // 変数のラベルを設定する
    private void initVariableLabelList(String[] variableLabels) {
        
        // コンボボックスを作成する
        _cbVariableLabelsForX = new JComboBox<>();
        _cbVariableLabelsForY = new JComboBox<>();
        _cbVariableLabelsForZ = new JComboBox<>();
        _cbVariableLabelsForX.addItemListener(this);
        _cbVariableLabelsForY.addItemListener(this);
        _cbVariableLabelsForZ.addItemListener(this);

        // コンボボックス用のモデルを作成する
        DefaultComboBoxModel<String> comboboxModelX = new DefaultComboBoxModel<>();
        DefaultComboBoxModel<String> comboboxModelY = new DefaultComboBoxModel<>();
        DefaultComboBoxModel<String> comboboxModelZ = new DefaultComboBoxModel<>();
        
        // The first array passed to the join holds one null entry. Null entries are shown under
        // the variable.null resource, and checkValues maps them back to a null label.
        String[] tmpLabels = {null};
        _variableLabels = Common.joinStringArray(tmpLabels, variableLabels);
            
        // The models are filled in the same order as _variableLabels, so combo-box index i stands
        // for _variableLabels[i]. checkValues relies on this when it reads getSelectedIndex.
        for (int i = 0; i < _variableLabels.length; ++i) {

            String tmpLabel = _variableLabels[i];
            // Null entries are looked up under the key variable. plus LABEL_INVALID, so they get a
            // resource string like any other label.
            if (tmpLabel == null) {
                tmpLabel = LABEL_INVALID;
            }

            // リソースを適用してラベルを取得する
            String tmpLabelResource = _rm.getString("variable." + tmpLabel);
            // The same display string goes into all three models, so every axis offers the same
            // choices. Each box still needs its own model, because a model stores its own
            // selection.
            comboboxModelX.addElement(tmpLabelResource);
            comboboxModelY.addElement(tmpLabelResource);
            comboboxModelZ.addElement(tmpLabelResource);
        }

        // モデルをセットする
        _cbVariableLabelsForX.setModel(comboboxModelX);
        _cbVariableLabelsForY.setModel(comboboxModelY);
        _cbVariableLabelsForZ.setModel(comboboxModelZ);
    }

    // ベクター表示に関する設定をダイアログの各パーツに反映する
    private void applyVectorConfiguration(VectorArrowConfiguration configuration) {
    
        // ベクター間隔
        float interval = configuration.getInterval();
        // The interval is the only value here copied into a text field; the length range and the
        // slider keep their defaults.
        _tfInterval.setText(Float.toString(interval));
        
        // 表示ベクターの長さを統一させるか否か
        boolean isUniformedLength = configuration.getIsUniformedLength();
        _cbUniformedLength.setSelected(isUniformedLength);
        
        boolean toShowInVolume = configuration.getToShowInVolume();
        _cbToShowInVolume.setSelected(toShowInVolume);

        boolean toShowOnPlane = configuration.getToShowOnPlane();
        _cbToShowOnPlane.setSelected(toShowOnPlane);

        boolean toProjectVectorOnSliceToPlane = configuration.getToProjectVectorOnSliceToPlane();
        _cbToProjectVectorOnSliceToPlane.setSelected(toProjectVectorOnSliceToPlane); 
        
        // 表示する変数の初期値を設定する
        String labelX = configuration.getVariableLabelForX();
        String labelY = configuration.getVariableLabelForY();
        String labelZ = configuration.getVariableLabelForZ();
        
        // A null label leaves the box on the entry it already shows. Otherwise the label is turned
        // into its display string, because the models hold resource strings, not raw labels. If
        // that string is not in the model, getSelectedIndex later returns -1 and checkValues
        // stores that axis as null.
        if (labelX != null) {
            
            // リソースを適用してラベルを取得する
            String tmpLabelResource = _rm.getString("variable." + labelX);
            setSelectedItemWithoutEvent(_cbVariableLabelsForX, tmpLabelResource);            
        }
        if (labelY != null) {
            
            // リソースを適用してラベルを取得する
            String tmpLabelResource = _rm.getString("variable." + labelY);
            setSelectedItemWithoutEvent(_cbVariableLabelsForY, tmpLabelResource);            
        }
        if (labelZ != null) {
            
            // リソースを適用してラベルを取得する
            String tmpLabelResource = _rm.getString("variable." + labelZ);
            setSelectedItemWithoutEvent(_cbVariableLabelsForZ, tmpLabelResource);            
        }
    }
    
    // コンボボックスのアイテムをイベントを発行せずにセットする
    private void setSelectedItemWithoutEvent(JComboBox<String> combobox, String item) {
        
        // コンボボックスのモデルを取得する
        ComboBoxModel<String> model = combobox.getModel();

        // アイテムの変更を他パーツに適用しないようにするために一時的に ItemListener として自身を登録解除
        combobox.removeItemListener(this);
        model.setSelectedItem(item);

        // ItemListener として自身を再登録
        combobox.addItemListener(this);
    }

    // ActionListener#actionPerformed()
    @Override
    public void actionPerformed(ActionEvent e) {
        
        // Every source except the close button ends in applyValues. Each control edit is validated
        // and applied at once, and the apply button repeats that for the current state of all
        // controls.
        Object source = e.getSource();

        // Close only hides the dialog; the instance and its control values remain for a later
        // setVisible(true).
        if (source == _btClose) {
            
            // 閉じるボタンが押された場合はダイアログを非表示にする
            setVisible(false);
            
        } else if (source == _btApply) {
            
            // 適用ボタンが押された場合はパラメータを適用する
            applyValues();
            
        } else if (  source == _tfInterval
                  || source == _tfVectorLengthMin    || source == _tfVectorLengthMax ) {
            
            // 各種テキストフィールドなどのイベントが発生した場合はパラメータを適用する
            applyValues();
            
        } else if (source == _cbUniformedLength) {

            // ベクターの長さを統一するか否かのチェックボックスが操作された場合もパラメータを適用する
            applyValues();
            
        } else if (source == _cbToShowInVolume) {

            // パーティクル表示のオンオフが変更された場合もパラメータを適用する
            applyValues();
            
        } else if (source == _cbToShowOnPlane) {
            
            // 断面上にパーティクル表示オンオフが変更された場合もパラメータを適用する
            applyValues();
            
        } else if (source == _cbToProjectVectorOnSliceToPlane) {
            
            // 断面上にパーティクル集約表示オンオフが変更された場合もパラメータを適用する
            applyValues();
        }
    }

    // スライダーが動かされた場合にパラメータを適用する
    // ChangeListener#stateChanged()
    @Override
    public void stateChanged(ChangeEvent e) {
        
        Object source = e.getSource();
        
        // getValueIsAdjusting stays true while the knob is being dragged. The configuration is
        // applied once when the user releases it, not for every intermediate value.
        if (source == _slVectorLength) {

            // 値が調整中ではない場合はパラメータを適用する
            if (!_slVectorLength.getValueIsAdjusting()) {
                
                applyValues();
            }
        }
    }

    // コンボボックスが操作された場合にパラメータを適用する
    // ItemListener#itemStateChanged()
    @Override
    public void itemStateChanged(ItemEvent e) {
       
        Object source = e.getSource();
        // Changing a selection fires DESELECTED for the old item and SELECTED for the new one.
        // Reacting only to SELECTED applies once per change.
        int state = e.getStateChange();

        // アイテムが選択された場合のみ、パラメータを適用する
        if (state == ItemEvent.SELECTED) {
            
            // 各変数のコンボボックスがクリックされた場合はパラメータを適用する
            if (  source == _cbVariableLabelsForX
                    || source == _cbVariableLabelsForY
                    || source == _cbVariableLabelsForZ) {

                applyValues();
            }
        }
    }

    // 各パラメータの正当性をチェックしながら、正しい場合にはベクター表示に関するパラメータをセットする
    // 正当性を満たす場合には VectorArrowConfiguration クラスのインスタンスを返す
    // 正当性を満たさないデータが存在する場合には null を返す
    private VectorArrowConfiguration checkValues() {
        
        // isOK collects failures instead of returning early. All controls are still read, and the
        // error dialog appears at most once per check.
        boolean isOK = true;
        // A new configuration is built on every call, so no state from an earlier rejected attempt
        // carries over.
        VectorArrowConfiguration vectorConfiguration = new VectorArrowConfiguration();
        
        // =============================================================
        // 1) ベクター間隔

        try {

            // Spaces around the number are allowed. A non-number throws and is caught below; NaN,
            // zero or a negative value fails the > 0 test, so the interval must be strictly
            // positive.
            float interval = Float.parseFloat(_tfInterval.getText().trim());

            if (interval > 0) {
                
                vectorConfiguration.setInterval(interval);
                
            } else {
                
                isOK = false;
            }

        } catch (Exception e) {
            
            isOK = false;
        }

        // またベクターの長さのレンジの正当性もチェックする
        try {

            float lengthMin = Float.parseFloat(_tfVectorLengthMin.getText().trim());
            float lengthMax = Float.parseFloat(_tfVectorLengthMax.getText().trim());
            int sliderValue = _slVectorLength.getValue();

            // 範囲の最小値, 最大値, その間の値は 0 以上である必要がある
            if (  lengthMin >= 0
                    && lengthMin >= 0
                    && lengthMin <= lengthMax) {

                // 最小値が最大値と同じ場合には最小値の値をそのまま反映させる
                float tmpLength = lengthMin;

                // For example, with min 0.0, max 2.0 and the slider at 50, 2.0 * 50 / 100 = 1.0 is
                // added, which gives 1.0. When min equals max, for example 1.5 and 1.5, the slider
                // is ignored and the length is 1.5.
                if (lengthMin < lengthMax) {
                    
                    // 最小値と最大値を指定されたスライダー値が示す左右の比で加算したものをベクターの長さとする
                    tmpLength += (lengthMax - lengthMin) * (sliderValue - SLIDER_MIN_VALUE) / (float)(SLIDER_MAX_VALUE);
                }

                // The length is stored as the arrow ratio and shown in the current-length label.
                // This happens even if the interval failed its check, because the label depends
                // only on this block.
                vectorConfiguration.setRatioOfArrow(tmpLength);

                // 現在のベクターの長さを書き換える
                _lbCurrentLength.setText(String.valueOf(tmpLength));

            } else {
                
                // A negative minimum, or a minimum above the maximum such as 3.0 and 1.0, rejects
                // the whole configuration. The current-length label keeps its previous text.
                isOK = false;
            }

        } catch (Exception e) {
            
            isOK = false;
        }
        
        // =============================================================
        // 2) 各変数のラベル
        
        int indexX = _cbVariableLabelsForX.getSelectedIndex();
        int indexY = _cbVariableLabelsForY.getSelectedIndex();
        int indexZ = _cbVariableLabelsForZ.getSelectedIndex();
        
        String variableLabelForX = null;
        String variableLabelForY = null;
        String variableLabelForZ = null;
        
        // The bounds check covers getSelectedIndex returning -1 when the shown item is not in the
        // model; that axis is then stored as null.
        if ((indexX >= 0) && (indexX < _variableLabels.length)) {
            variableLabelForX = _variableLabels[indexX];
        }
        if ((indexY >= 0) && (indexY < _variableLabels.length)) {
            variableLabelForY = _variableLabels[indexY];
        }
        if ((indexZ >= 0) && (indexZ < _variableLabels.length)) {
            variableLabelForZ = _variableLabels[indexZ];
        }

        // Null labels, whether from the null entry or from an unmatched selection, are passed on
        // as they are, alongside the real variable labels.
        vectorConfiguration.setVariableLabelForX(variableLabelForX);
        vectorConfiguration.setVariableLabelForY(variableLabelForY);
        vectorConfiguration.setVariableLabelForZ(variableLabelForZ);
        
        // =============================================================
        // 3) 表示ベクターの長さを統一させるか否か
        
        boolean isUniformedLength = _cbUniformedLength.isSelected();
        vectorConfiguration.setIsUniformedLength(isUniformedLength);
        
        // =============================================================
        // 4) 各種表示に関するオプション

        // パーティクルの表示オンオフ
        boolean toShowInVolume = _cbToShowInVolume.isSelected();
        vectorConfiguration.setToShowInVolume(toShowInVolume);

        // 断面上に表示するか否か
        boolean toShowOnPlane = _cbToShowOnPlane.isSelected();
        vectorConfiguration.setToShowOnPlane(toShowOnPlane);

        // 断面上にパーティクルを集約して表示するか否か
        boolean toProjectVectorOnSliceToPlane = _cbToProjectVectorOnSliceToPlane.isSelected();
        vectorConfiguration.setToProjectVectorOnSliceToPlane(toProjectVectorOnSliceToPlane);
        
        // =============================================================
        // 正当性チェックの結果をもとに処理する
        
        if (!isOK) {
            
            // 適用に失敗
            vectorConfiguration = null;

            // エラーダイアログを表示する
            String message = _rm.getString(LABEL_PRE + "error.message");
            String title = _rm.getString(LABEL_PRE + "error.title");
            // On failure the configuration built above is discarded and the listener shows the
            // error. Nothing reaches the view, so it keeps the last valid configuration.
            _eventListener.showErrorMessageDialog(message, title);
        }

        return vectorConfiguration;
    }

    // 各パラメータの正当性をチェックしてから、正しい場合だけ各パラメータをセットする
    private void applyValues() {
       
        // パラメータが正しい場合とそうでない場合に応じた処理を行う
        VectorArrowConfiguration vectorConfiguration = checkValues();
        
        // A null result means checkValues has already reported the error, so only a configuration
        // that passed every check reaches setVectorArrowConfiguration.
        if (vectorConfiguration != null) {
            
            // パラメータ設定成功
            _eventListener.setVectorArrowConfiguration(vectorConfiguration);
        }
    }
}
