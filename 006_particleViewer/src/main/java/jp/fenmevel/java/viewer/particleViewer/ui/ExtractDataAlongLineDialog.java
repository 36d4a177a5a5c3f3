/*
 * Non-modal dialog where the user types a start and an end point in 3D and sees the segment drawn
 * as three simple figures through the View2DEventListener. Apply, or Enter in any coordinate
 * field, parses all six fields into a shared six-float buffer, sends figure data and redraws the
 * 3D view. Save runs the same apply step first, then asks for a CSV file and passes the buffer and
 * the all-variables choice to the listener. Hiding the dialog disables the three figures and
 * redraws, so the line leaves the view. The three figure IDs are reserved once in the constructor
 * and reused by every apply.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;

import net.miginfocom.swing.MigLayout;

/**
 * 任意軸のデータ抽出用ダイアログ
 */
public class ExtractDataAlongLineDialog extends JDialog
    implements ActionListener {
    /**
     * LABEL
     */
    public static final String LABEL_PRE = "dialog.extractDataAlongLine.";
    /**
     * COMMAND
     */
    public static final String COMMAND_STEP_NUMBER = "stepNumber";
    /**
     * Int型パラメータ
     */
    public static final int PARAMETER_TYPE_INT = 100;
    /**
     * Int型パラメータ(Positiveのみ)
     */
    public static final int PARAMETER_TYPE_INT_POSITIVE = 110;
    /**
     * Float型パラメータ
     */
    public static final int PARAMETER_TYPE_FLOAT = 200;
    /**
     * Float型パラメータ(Positiveのみ)
     */
    public static final int PARAMETER_TYPE_FLOAT_POSITIVE = 210;
    /**
     * String型パラメータ
     */
    public static final int PARAMETER_TYPE_STRING = 500;
    
    private Logger _logger = Logger.
    getLogger(this.getClass().getName());
    private ResourceManager _rm;
    
    private View2DEventListener _eventListener;
    /**
     * バウンディングボックス
     */
    private float[] _boundingbox;
    /**
     * Simple3D用DragLine ID(0)
     */
    private int _idSimpleFigure0;
    /**
     * Simple3D用DragLine ID(1)
     */
    private int _idSimpleFigure1;
    /**
     * Simple3D用DragLine ID(2)
     */
    private int _idSimpleFigure2;
    /**
     * バッファ用の座標情報
     */
    private float[] _bufferCoords;
    /**
     * 始点X座標入力
     */
    private JTextField _tfPointAX;
    /**
     * 始点Y座標入力
     */
    private JTextField _tfPointAY;
    /**
     * 始点Z座標入力
     */
    private JTextField _tfPointAZ;
    /**
     * 終点X座標入力
     */
    private JTextField _tfPointBX;
    /**
     * 終点Y座標入力
     */
    private JTextField _tfPointBY;
    /**
     * 終点Z座標入力
     */
    private JTextField _tfPointBZ;
    
    /**
     * 現在の変数のみ出力
     */
    private JRadioButton _rbToOutputCurrentVariables;
    /**
     * 全変数出力
     */
    private JRadioButton _rbToOutputAllVariables;

    private JButton _btClose;
    private JButton _btSave;
    private JButton _btApply;
    
    /**
     * コンストラクタ
     */
    public ExtractDataAlongLineDialog(JFrame parent, View2DEventListener eventListener, float[] boundingbox) {
        super(parent, false);
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        _rm = ResourceManager.getInstance();
        
        _eventListener = eventListener;
        _boundingbox = boundingbox;
        // Holds the start x, y, z at indexes 0 to 2 and the end x, y, z at 3 to 5. Only a fully
        // successful checkValues writes it, and apply and save read it.
        _bufferCoords = new float[6];
        
        int nIDs = 3;
        int[] buffer = new int[nIDs];
        // The listener is expected to fill all three slots, because they are read right below. Any
        // slot it leaves unset stays 0.
        _eventListener.getNewSimpleFigureID(nIDs, buffer);
        _idSimpleFigure0 = buffer[0];
        _idSimpleFigure1 = buffer[1];
        _idSimpleFigure2 = buffer[2];
        
        setResizable(false);
        // buildUI must run after _boundingbox is stored, because it reads the box for the default
        // points and the range labels.
        buildUI();
    }
    /**
     * 初期化処理
     */
    private void buildUI() {
        setTitle(_rm.getString("dialog.extractDataAlongLine.title"));
        // With HIDE_ON_CLOSE, the window's close box calls setVisible(false). That runs the
        // override below, so the figures are cleared there as well, and the dialog can be shown
        // again with the same IDs.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        
    	// TextFieldの作成
        String arrow = "<-> ";
    	float ax = 0.0f;
    	float ay = 0.0f;
    	float az = 0.0f;
    	float bx = 0.0f;
    	float by = 0.0f;
    	float bz = 0.0f;
    	// The box is read as min x, y, z and then max x, y, z, so the default line is its
    	// diagonal. For example, {0,0,0,1,2,3} gives a start of (0,0,0) and an end of (1,2,3). If
    	// the box is null or has fewer than six values, both points stay at the origin.
    	if (_boundingbox != null && _boundingbox.length >= 6) {
    		ax = _boundingbox[0];
    		ay = _boundingbox[1];
    		az = _boundingbox[2];
    		bx = _boundingbox[3];
    		by = _boundingbox[4];
    		bz = _boundingbox[5];
    	}
    	// The fields show the unrounded box values, while the range labels below pass them through
    	// Common.round.
    	_tfPointAX = new JTextField(Float.toString(ax));
    	_tfPointAY = new JTextField(Float.toString(ay));
    	_tfPointAZ = new JTextField(Float.toString(az));
    	_tfPointBX = new JTextField(Float.toString(bx));
    	_tfPointBY = new JTextField(Float.toString(by));
    	_tfPointBZ = new JTextField(Float.toString(bz));
    	
        // Pressing Enter in any of the six fields reaches actionPerformed, which applies all six
        // values at once, not only the edited one.
        _tfPointAX.addActionListener(this);
        _tfPointAY.addActionListener(this);
        _tfPointAZ.addActionListener(this);
        _tfPointBX.addActionListener(this);
        _tfPointBY.addActionListener(this);
        _tfPointBZ.addActionListener(this);
        
        // チェックボックス、ラジオボタン
    	_rbToOutputCurrentVariables = new JRadioButton(_rm
                .getString("dialog.extractDataAlongLine.toOutputCurrentVariable"));
    	_rbToOutputAllVariables = new JRadioButton(_rm
                .getString("dialog.extractDataAlongLine.toOutputAllVariables"));
    	ButtonGroup bg = new ButtonGroup();
    	bg.add(_rbToOutputCurrentVariables);
    	bg.add(_rbToOutputAllVariables);
    	// The ButtonGroup keeps one of the two choices selected, and "current variables" is the
    	// default. save reads this only at the moment the file is written.
    	_rbToOutputCurrentVariables.setSelected(true);
        
        // Button
        _btClose = new JButton(_rm.getString("button.close"));
        _btSave = new JButton(_rm.getString("button.save"));
        _btApply = new JButton(_rm.getString("button.apply"));
        _btClose.addActionListener(this);
        _btSave.addActionListener(this);
        _btApply.addActionListener(this);
        
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        
        JPanel plRange = new JPanel();

    	// 領域設定用パネルの作成
    	String strXMin = "";
    	String strYMin = "";
    	String strZMin = "";
    	String strXMax = "";
    	String strYMax = "";
    	String strZMax = "";
    	// Without a usable box, the range labels stay empty strings and the start and end markers
    	// still show.
    	if (_boundingbox != null && _boundingbox.length >= 6) {
    		strXMin = Float.toString(Common.round(_boundingbox[0]));
    		strYMin = Float.toString(Common.round(_boundingbox[1]));
    		strZMin = Float.toString(Common.round(_boundingbox[2]));
    		strXMax = Float.toString(Common.round(_boundingbox[3]));
    		strYMax = Float.toString(Common.round(_boundingbox[4]));
    		strZMax = Float.toString(Common.round(_boundingbox[5]));
    	}
        // Each axis takes one row: the axis name, the minimum right-aligned, then "<-> " and the
        // maximum left-aligned.
        String paramLayout = "wrap 3";
        String paramColumn = "[]10[][50:50:50,fill]10[]";
        String paramRow = "[]10[]10[]";
        plRange.setLayout(new MigLayout(paramLayout,paramColumn,paramRow));
        plRange.add(new JLabel(_rm.getString("dialog.extractDataAlongLine.rangeX")));
        plRange.add(new JLabel(strXMin, SwingConstants.RIGHT));
        plRange.add(new JLabel(arrow + strXMax, SwingConstants.LEFT));
        plRange.add(new JLabel(_rm.getString("dialog.extractDataAlongLine.rangeY")));
        plRange.add(new JLabel(strYMin, SwingConstants.RIGHT));
        plRange.add(new JLabel(arrow + strYMax, SwingConstants.LEFT));
        plRange.add(new JLabel(_rm.getString("dialog.extractDataAlongLine.rangeZ")));
        plRange.add(new JLabel(strZMin, SwingConstants.RIGHT));
        plRange.add(new JLabel(arrow + strZMax, SwingConstants.LEFT));
        
        JPanel plPoint = new JPanel();

        // 座標入力用パネルの作成
        paramLayout = "wrap 7";
        paramColumn = "[]10[][50:50:50,fill]10[][50:50:50,fill]10[][50:50:50,fill]";
        paramRow = "[]10[]10[]";
        plPoint.setLayout(new MigLayout(paramLayout,paramColumn,paramRow));
        plPoint.add(new JLabel(_rm.getString("dialog.extractDataAlongLine.start")));
        plPoint.add(new JLabel("X"));
        plPoint.add(_tfPointAX);
        plPoint.add(new JLabel("Y"));
        plPoint.add(_tfPointAY);
        plPoint.add(new JLabel("Z"));
        plPoint.add(_tfPointAZ);
        plPoint.add(new JLabel(_rm.getString("dialog.extractDataAlongLine.end")));
        plPoint.add(new JLabel("X"));
        plPoint.add(_tfPointBX);
        plPoint.add(new JLabel("Y"));
        plPoint.add(_tfPointBY);
        plPoint.add(new JLabel("Z"));
        plPoint.add(_tfPointBZ);
        plPoint.add(_rbToOutputCurrentVariables, "span 7");
        plPoint.add(_rbToOutputAllVariables, "span 7");
        

        // ボタン
        JPanel plButton = new JPanel();
        plButton.setLayout(new FlowLayout());
        plButton.add(_btApply);
        plButton.add(_btSave);
        plButton.add(_btClose);

        cp.add(plRange, BorderLayout.NORTH);
        cp.add(plPoint, BorderLayout.CENTER);
        cp.add(plButton, BorderLayout.SOUTH);
        
        pack();
    }
    
    /**
     * イベント処理
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        
        // Close only hides the dialog. The overridden setVisible then removes the drawn line.
        if (source == _btClose) {
            setVisible(false);
        } else if (source == _btSave) {
            save();
        } else if (source == _btApply) {
            apply();
        } else if (source == _tfPointAX) {
            apply();
        } else if (source == _tfPointAY) {
            apply();
        } else if (source == _tfPointAZ) {
            apply();
        } else if (source == _tfPointBX) {
            apply();
        } else if (source == _tfPointBY) {
            apply();
        } else if (source == _tfPointBZ) {
            apply();
        }
    }
    /**
     * ON/OFF セット
     * @param isVisible　表示フラグ
     */
    @Override
    public void setVisible(boolean isVisible) {        
        // Only hiding touches the figures here. Showing again does not restore them; they are set
        // again only by apply.
        if (!isVisible) {
        	// View3D上からDragLineを消す
            _eventListener.disableSimpleFigure(_idSimpleFigure0);
            _eventListener.disableSimpleFigure(_idSimpleFigure1);
            _eventListener.disableSimpleFigure(_idSimpleFigure2);
            
            // 再描画
            _eventListener.reDrawView3D();
        }
        super.setVisible(isVisible);
    }
    /**
     * 入力チェック.
     * @return 成否
     */
    private boolean checkValues() {
        boolean isSuccess = false;
        float startX = 0.0f;
        float startY = 0.0f;
        float startZ = 0.0f;
        float endX = 0.0f;
        float endY = 0.0f;
        float endZ = 0.0f;

        // All six fields must parse for success. The first bad field, for example "abc" or an
        // empty string, throws NumberFormatException, and the catch leaves isSuccess false. Text
        // with surrounding spaces and forms such as "1e3" do parse.
        try {
        	startX = Float.parseFloat(_tfPointAX.getText().trim());
        	startY = Float.parseFloat(_tfPointAY.getText().trim());
        	startZ = Float.parseFloat(_tfPointAZ.getText().trim());
        	endX = Float.parseFloat(_tfPointBX.getText().trim());
        	endY = Float.parseFloat(_tfPointBY.getText().trim());
        	endZ = Float.parseFloat(_tfPointBZ.getText().trim());
	        isSuccess = true;
        } catch (Exception e) {
            // 入力エラー
            isSuccess = false;
        }
           
        // On failure the buffer is not touched, so it keeps the last good coordinates, and the
        // listener shows the resource error dialog.
        if (isSuccess) {
            // bufferCoordsに設定
        	_bufferCoords[0] = startX;
        	_bufferCoords[1] = startY;
        	_bufferCoords[2] = startZ;
        	_bufferCoords[3] = endX;
        	_bufferCoords[4] = endY;
        	_bufferCoords[5] = endZ;
        } else {
            // エラーメッセージ
            String message = _rm
                    .getString("dialog.extractDataAlongLine.error.message");
            String title = _rm.getString("dialog.extractDataAlongLine.error.title");
            _eventListener.showErrorMessageDialog(message, title);
        }
        return isSuccess;
    }
    /**
     * 入力値の反映.
     * @return 成否
     */
    private boolean apply() {
    	boolean isSuccess = false;
    	if (checkValues()) {
        	// data0 and data1 are the buffer array itself, not copies, and hold all six values.
        	// data2 is a new three-value array holding only the end point.
        	float[] data0 = _bufferCoords;
        	float[] data1 = _bufferCoords;
        	float[] data2 = new float[] {
        			_bufferCoords[3],
        			_bufferCoords[4],
        			_bufferCoords[5],
        	};

            // The second argument is 2 for figure 0 and 1 for figures 1 and 2. All three calls
            // reuse the IDs reserved in the constructor, so each apply replaces the earlier line
            // instead of adding a new one.
            _eventListener.setSimpleFigureData(_idSimpleFigure0,
                    2, data0);
            _eventListener.setSimpleFigureData(_idSimpleFigure1,
                    1, data1);
            _eventListener.setSimpleFigureData(_idSimpleFigure2,
                    1, data2);
            
        	// 再描画
            _eventListener.reDrawView3D();
            isSuccess = true;
    	}
    	return isSuccess;
    }
    /**
     * 抽出結果の保存
     */
    private void save() {
    	// Saving only happens when apply succeeds, so the file always uses the coordinates just
    	// drawn in the view. A parse error stops the save after the error dialog.
    	if (apply()) {

    		// 出力ファイル指定
    		String extensionCSV = _rm.getString("extension.csv.name");
            String descriptionCSV = _rm.getString("extension.csv.description");
            // The CSV filter is at index 0. The array's second entry is null and goes to
            // showSaveFileDialog as it is.
            ExtensionFileFilter[] filters = { new ExtensionFileFilter(true),
                    null,
            };
            filters[0].setExtensions(extensionCSV, true);
            filters[0].setDescription(descriptionCSV);

            File file = _eventListener.showSaveFileDialog(null, filters);

            // A null file from the dialog means nothing is written.
            if (file != null) {
            	boolean toOutputAllVariables = _rbToOutputAllVariables.isSelected();
            	
            	_eventListener.saveValuesAlongLine(file, _bufferCoords, toOutputAllVariables);
            }
    	}
    }
}
