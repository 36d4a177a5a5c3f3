/*
 * Shows a non-modal confirmation dialog before rendering a movie (mode 1) or outputting history
 * (mode 2). In mode 1 it also lets the user choose how the color range is set: automatic, per
 * frame, or manual min/max. OK hides the dialog only when the manual range is valid and the
 * View2DEventListener reports it is ready for the current mode. Cancel sets a flag and hides the
 * dialog. Once the dialog is hidden, the caller reads isCanceled, getColorBarMode and
 * getManualColorBarRange, and showing it again clears the cancel flag.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * ムービー出力設定ダイアログ
 */
public class StartMovieRenderingDialog extends JDialog implements ActionListener{

	/** ラベル名接頭辞 */
	private static final String LABEL_PRE = "dialog.startMovieRendering.";

	/** <code>Logger</code> */
	private Logger _logger = Logger.getLogger(this.getClass().getName());

	/** <code>ResourceManager</code> */
	private ResourceManager _rm;

	/** <code>View2DEventListener</code> */
	private View2DEventListener _eventListener;

	/** JLabel メッセージ */
	private JLabel _lbMessage;

	/** JButton <code>OK</code> */
	private JButton _btOK;

	/** JButton <code>Cancel</code> */
	private JButton _btCancel;

	/** JRadioButton <code>Use auto color range for a movie.</code> */
	private JRadioButton _rbAutoColorRange;

	/** JRadioButton <code>Update color range for each frame.</code> */
	private JRadioButton _rbRespectiveColorRange;

	/** JRadioButton <code>Use manual color range.</code> */
	private JRadioButton _rbManualColorRange;

	/** JTextField Color range for a movie. */
	private JTextField _tfColorRangeMin;

	/** JTextField Color range for a movie. */
	private JTextField _tfColorRangeMax;

	/** <code>StartMovieRenderingDialog</code>のモード(1: ムービー, 2: 履歴) */
	private int _mode;

	/** <code>StartMovieRenderingDialog</code>をキャンセルしたか */
	private boolean _isCanceled;

	/**
	 * コンストラクタ
	 */
	public StartMovieRenderingDialog(JFrame parent, View2DEventListener eventListener, int mode){

		// Non-modal, so setVisible(true) returns at once and the getters report whatever the
		// controls hold at the moment they are read.
		super(parent, /* isModal */false);

		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		// リサイズ不能
		this.setResizable(/* resizable */false);
		_rm = ResourceManager.getInstance();
		_eventListener = eventListener;
		// The mode picks the title, the message lines and whether the color range controls exist;
		// any value other than 1 or 2 leaves the title and all three message lines empty.
		_mode = mode;
		_isCanceled = false;

		buildUI();
	}

	/**
	 * 画面作成
	 */
	private void buildUI(){

		String title = "";

		if(_mode == 1){
			title = _rm.getString(LABEL_PRE + "title.movie");
		}
		else if(_mode == 2){
			title = _rm.getString(LABEL_PRE + "title.history");
		}
		this.setTitle(title);

		// 閉じるボタン無効化
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

		String message = "";
		
		String message1 = "";
		String message2 = "";
		String message3 = "";

		if(_mode == 1){
			message1 = _rm.getString(LABEL_PRE + "message.movie1");
			message2 = _rm.getString(LABEL_PRE + "message.movie2");
			message3 = _rm.getString(LABEL_PRE + "message.movie3");
		}
		else if(_mode == 2){
			message1 = _rm.getString(LABEL_PRE + "message.history1");
			message2 = _rm.getString(LABEL_PRE + "message.history2");
			message3 = _rm.getString(LABEL_PRE + "message.history3");
		}
		
		// The three lines are wrapped in HTML so the single JLabel shows them on separate lines,
		// each ending with a break.
		message = "<html>" + 
		 message1 + "<br>" +
		 message2 + "<br>" +
		 message3 + "<br>" + 
		"</html>";
		
		
		_lbMessage = new JLabel(message);
		_btOK = new JButton(_rm.getString("button.ok"));
		_btOK.addActionListener(this);
		_btCancel = new JButton(_rm.getString("button.cancel"));
		_btCancel.addActionListener(this);

		Container cp = this.getContentPane();
		cp.setLayout(new BorderLayout());

		cp.add(_lbMessage, BorderLayout.NORTH);

		// The radio buttons and text fields exist only in mode 1 and stay null otherwise, which is
		// why every method that touches them first checks _mode == 1.
		if(_mode == 1){
			// ムービー出力のときだけ配色の設定をする

			// ラジオボタンを収めるパネル
			JPanel plColorRange = new JPanel();
			// Four rows: the three radio buttons, then the min/max row.
			plColorRange.setLayout(new GridLayout(4, 1));

			_rbAutoColorRange = new JRadioButton(_rm.getString(LABEL_PRE + "checkbox.autoColorRange"));
			_rbRespectiveColorRange = new JRadioButton(_rm.getString(LABEL_PRE + "checkbox.respectiveColorRange"));
			_rbManualColorRange = new JRadioButton(_rm.getString(LABEL_PRE + "checkbox.manualColorRange"));

			plColorRange.add(_rbAutoColorRange);
			plColorRange.add(_rbRespectiveColorRange);
			plColorRange.add(_rbManualColorRange);

			JPanel plMinMax = new JPanel();
			plMinMax.setLayout(new GridLayout(1, 4));

			_tfColorRangeMin = new JTextField();
			_tfColorRangeMax = new JTextField();

			plMinMax.add(new JLabel("min"));
			plMinMax.add(_tfColorRangeMin);
			plMinMax.add(new JLabel("max"));
			plMinMax.add(_tfColorRangeMax);
			plColorRange.add(plMinMax);

			cp.add(plColorRange, BorderLayout.CENTER);

			// The ButtonGroup makes the three choices exclusive, so at most one mode code can be
			// returned by getColorBarMode.
			ButtonGroup bgColorRange = new ButtonGroup();
			bgColorRange.add(_rbAutoColorRange);
			bgColorRange.add(_rbRespectiveColorRange);
			bgColorRange.add(_rbManualColorRange);

			// Automatic is preselected, so getColorBarMode returns 10 unless the user changes the
			// choice.
			_rbAutoColorRange.setSelected(true);
		}

		JPanel plButton = new JPanel();
		// Blank labels fill the outer cells of the four-cell row so OK and Cancel sit in the
		// middle.
		plButton.setLayout(new GridLayout(1, 4));

		plButton.add(new JLabel(" "));
		plButton.add(_btOK);
		plButton.add(_btCancel);
		plButton.add(new JLabel(" "));
		cp.add(plButton, BorderLayout.SOUTH);

		this.pack();
	}

	/**
	 * ActionPerformed
	 */
	public void actionPerformed(ActionEvent e){

		Object source = e.getSource();

		if(source == _btOK){

			// The range check runs first and short-circuits, so the listener is not asked about
			// readiness while a manual range is invalid; on any failure the dialog simply stays
			// open.
			if( checkValues() && _eventListener.isReadyToRenderMovie(_mode) ){
				this.setVisible(/* isVisible */false);
			}
		}
		else if(source == _btCancel){
			// Cancel skips all validation; the flag records that the hide came from Cancel and not
			// from OK.
			_isCanceled = true;
			this.setVisible(/* isVisible */false);
		}
	}

	/**
	 * カラーバーモードを返す
	 * (-1: 不明, 10: 自動, 20: フレーム毎, 30: 手動)
	 */
	public int getColorBarMode(){

		// Stays -1 in mode 2, or in mode 1 if no radio button is selected.
		int colorBarMode = -1;

		if(_mode == 1){

			if(_rbAutoColorRange.isSelected()){
				colorBarMode = 10;
			}
			else if(_rbRespectiveColorRange.isSelected()){
				colorBarMode = 20;
			}
			else if(_rbManualColorRange.isSelected()){
				colorBarMode = 30;
			}
		}

		return colorBarMode;
	}

	/**
	 * カラーバーモードが手動のときの最大値/最小値を返す。
	 * それ以外の場合は<code>null</code>を返すため、<code>getColorBarMode()</code>を同時に呼ぶこと
	 */
	public float[] getManualColorBarRange(){

		float[] range = null;

		if(_mode == 1){

			if(_rbManualColorRange.isSelected()){

				// The text is parsed again here rather than reusing checkValues, and min <= max is
				// not checked, so callers get the raw parsed pair.
				float tmpMin = 0, tmpMax = 0;

				// 値のチェック
				boolean isOK = false;

				// Empty or non-numeric text makes parseFloat throw, and the method then returns
				// null; for example min "0.5" and max "2" give {0.5f, 2.0f}.
				try{
					tmpMin = Float.parseFloat(_tfColorRangeMin.getText());
					tmpMax = Float.parseFloat(_tfColorRangeMax.getText());

					isOK = true;
				}
				catch(Exception excp){
					isOK = false;
				}

				if(isOK){
					range = new float[] { tmpMin, tmpMax };
				}
			}
		}

		return range;
	}

	/**
	 * <code>StartMovieRenderingDialog</code>をキャンセルしたかどうかのフラグを返す
	 */
	public boolean isCanceled(){
		return _isCanceled;
	}

	/**
	 * 表示設定
	 */
	@Override
	public void setVisible(boolean isVisible){

		if(isVisible){
			// Clearing the flag on show keeps an earlier Cancel from being reported after the user
			// later presses OK.
			_isCanceled = false;
		}

		super.setVisible(isVisible);
	}

	/**
	 * 入力値チェック
	 */
	private boolean checkValues(){

		// Starts true, so mode 2 and the automatic and per-frame choices pass without reading the
		// text fields.
		boolean isOK = true;

		if(_mode == 1){
			if(_rbManualColorRange.isSelected()){

				float min = 0, max = 0;

				// 値のチェック
				isOK = false;

				try{
					min = Float.parseFloat(_tfColorRangeMin.getText());
					max = Float.parseFloat(_tfColorRangeMax.getText());

					// Equal bounds are accepted (min 3, max 3), while min 5 and max 1 fail, and so
					// does text that cannot be parsed.
					if(min <= max){
						isOK = true;
					}
				}
				catch(Exception excp){
					isOK = false;
				}
			}
		}

		return isOK;
	}
}
