/*
 * Holds the settings for vector arrow display. These cover which three variables supply the X, Y
 * and Z components, the arrow-to-particle size ratio, the display interval, uniform length, and
 * whether arrows show in the volume, on the slice plane, and projected onto that plane.
 * getConfigurations writes each setting as a "label=value" line. setParameters reads one such
 * label and its parameters back, either checking them only or also storing them, so the two form a
 * text round trip. init supplies the defaults, and the constructor calls it.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import java.util.ArrayList;

import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Vector Arrow表示のパラメータを扱うクラス
 */
public class VectorArrowConfiguration {
	
	// ラベル
	private final static String LABEL_PRE = "VectorArrow.";
	
	/**
	 * Every key carries the "VectorArrow." prefix, for example "VectorArrow.Interval";
	 * setParameters matches keys ignoring case.
	 */
	public final static String LABEL_CONFIGURATION_VARIABLE_LABEL_FOR_X = LABEL_PRE + "VariableLabelForX"; // 変数ラベル 対応ベクトルX成分
	public final static String LABEL_CONFIGURATION_VARIABLE_LABEL_FOR_Y = LABEL_PRE + "VariableLabelForY"; // 変数ラベル 対応ベクトルY成分
	public final static String LABEL_CONFIGURATION_VARIABLE_LABEL_FOR_Z = LABEL_PRE + "VariableLabelForZ"; // 変数ラベル 対応ベクトルZ成分
	public final static String LABEL_CONFIGURATION_RATIO_OF_ARROW = LABEL_PRE + "RatioOfArrow"; // 矢印と粒子サイズの比率値
	public final static String LABEL_CONFIGURATION_INTERVAL = LABEL_PRE + "Interval"; // Vector Arrow表示 表示間隔値
	public final static String LABEL_CONFIGURATION_IS_UNIFORMED_LENGTH = LABEL_PRE + "IsUniformedLength"; // Vector Arrow表示 長さを均一化するか否か
	public final static String LABEL_CONFIGURATION_TO_SHOW_IN_VOLUME = LABEL_PRE + "ToShowInVolume"; // 3次元ボリューム内でのVector Arrow表示するか
	public final static String LABEL_CONFIGURATION_TO_SHOW_ON_PLANE = LABEL_PRE + "ToShowOnPlane"; // スライス面上でのVector Arrow表示するか
	public final static String LABEL_CONFIGURATION_TO_PROJECT_VECTOR_ON_SLICE_TO_PLANE = LABEL_PRE + "ToProjectVectorOnSliceToPlane"; // スライス面上でのVector Arrow表示時にベクトル成分を平面に射影するか否か
	
	/**
	 * A null label means no variable has been assigned, and getConfigurations then leaves that
	 * line out.
	 */
	private String _variableLabelForX; // 変数ラベル 対応ベクトルX成分
	private String _variableLabelForY; // 変数ラベル 対応ベクトルY成分
	private String _variableLabelForZ; // 変数ラベル 対応ベクトルZ成分
	private float _ratioOfArrow; // 矢印と粒子サイズの比率値
	private float _interval; // Vector Arrow表示 表示間隔値
	private boolean _isUniformedLength; // Vector Arrow表示 長さを均一化するか否か
	private boolean _toShowInVolume; // 3次元ボリューム内でのVector Arrow表示するか
	private boolean _toShowOnPlane; // スライス面上でのVector Arrow表示するか
	private boolean _toProjectVectorOnSliceToPlane; // スライス面上でのVector Arrow表示時にベクトル成分を平面に射影するか否か
	
	/**
	 * コンストラクタ
	 */
	public VectorArrowConfiguration() {
		init();
	}
	
	/**
	 * 初期化する
	 */
	public void init() {
		_variableLabelForX = null;
		_variableLabelForY = null;
		_variableLabelForZ = null;
		// Defaults: ratio and interval are 1.0, and of the four flags only on-plane display starts
		// true.
		_ratioOfArrow = 1.0f;
		_interval = 1.0f;
		_isUniformedLength = false;
		_toShowInVolume = false;
		_toShowOnPlane = true;
		_toProjectVectorOnSliceToPlane = false;
	}
	
	/**
	 * 対応ベクトルX成分の変数ラベルを取得する
	 * 
	 * @return 対応ベクトルX成分の変数ラベル
	 */
	public String getVariableLabelForX() {
		return _variableLabelForX;
	}

	/**
	 * 対応ベクトルY成分の変数ラベルを取得する
	 * 
	 * @return 対応ベクトルY成分の変数ラベル
	 */
	public String getVariableLabelForY() {
		return _variableLabelForY;
	}

	/**
	 * 対応ベクトルZ成分の変数ラベルを取得する
	 * 
	 * @return 対応ベクトルZ成分の変数ラベル
	 */
	public String getVariableLabelForZ() {
		return _variableLabelForZ;
	}

	/**
	 * 矢印と粒子サイズの比率値を取得する
	 * 
	 * @return 矢印と粒子サイズの比率値
	 */
	public float getRatioOfArrow() {
		return _ratioOfArrow;
	}

	/**
	 * Vector Arrow表示の表示間隔値を取得する
	 * 
	 * @return 表示間隔値
	 */
	public float getInterval() {
		return _interval;
	}

	/**
	 * Vector Arrow表示の長さを均一化するか否かの情報を取得する
	 * 
	 * @return 真：均一化する、偽：均一化しない
	 */
	public boolean getIsUniformedLength() {
		return _isUniformedLength;
	}

	/**
	 * 3次元ボリューム内でのVector Arrow表示有無フラグを取得する
	 * 
	 * @return 真：表示、偽：非表示
	 */
	public boolean getToShowInVolume() {
		return _toShowInVolume;
	}
	
	/**
	 * スライス面上でのVector Arrow表示有無フラグを取得する
	 * 
	 * @return 真：表示、偽：非表示
	 */
	public boolean getToShowOnPlane() {
		return _toShowOnPlane;
	}

	/**
	 * スライス面上でのVector Arrow表示時にベクトル成分を平面に射影するか否か
	 * 
	 * @return 真：スライス面に射影してから表示する、偽：スライス面に射影せずにもとのベクトル成分からそのまま表示する
	 */
	public boolean getToProjectVectorOnSliceToPlane() {
		return _toProjectVectorOnSliceToPlane;
	}

	/**
	 * 対応ベクトルX成分の変数ラベルを設定する
	 * 
	 * @param variableLabel 対応ベクトルX成分の変数ラベル
	 */
	public void setVariableLabelForX(String variableLabel) {
		_variableLabelForX = variableLabel;
	}

	/**
	 * 対応ベクトルY成分の変数ラベルを設定する
	 * 
	 * @param variableLabel 対応ベクトルY成分の変数ラベル
	 */
	public void setVariableLabelForY(String variableLabel) {
		_variableLabelForY = variableLabel;
	}

	/**
	 * 対応ベクトルZ成分の変数ラベルを設定する
	 * 
	 * @param variableLabel 対応ベクトルZ成分の変数ラベル
	 */
	public void setVariableLabelForZ(String variableLabel) {
		_variableLabelForZ = variableLabel;
	}

	/**
	 * 矢印と粒子サイズの比率値を設定する
	 * 
	 * @param ratio 矢印と粒子サイズの比率値
	 */
	public void setRatioOfArrow(float ratio) {
		_ratioOfArrow = ratio;
	}
	
	/**
	 * Vector Arrow表示の表示間隔値を設定する
	 * 
	 * @param interval 表示間隔値
	 */
	public void setInterval(float interval) {
		_interval = interval;
	}

	/**
	 * Vector Arrow表示の長さを均一化するか否かの情報を設定する
	 * 
	 * @param flg 真：均一化する、偽：均一化しない
	 */
	public void setIsUniformedLength(boolean flg) {
		_isUniformedLength = flg;
	}

	/**
	 * 3次元ボリューム内でのVector Arrow表示有無フラグを設定する
	 * 
	 * @param flg 真：表示、偽：非表示
	 */
	public void setToShowInVolume(boolean flg) {
		_toShowInVolume = flg;
	}

	/**
	 * スライス面上でのVector Arrow表示有無フラグを設定する
	 * 
	 * @param flg 真：表示、偽：非表示
	 */
	public void setToShowOnPlane(boolean flg) {
		_toShowOnPlane = flg;
	}

	/**
	 * スライス面上でのVector Arrow表示時にベクトル成分を平面に射影するか否かフラグを設定する
	 * 
	 * @param flg 真：射影する、偽：射影しない
	 */
	public void setToProjectVectorOnSliceToPlane(boolean flg) {
		_toProjectVectorOnSliceToPlane = flg;
	}

	/**
	 * Vector Arrow表示設定内容を文字列配列で取得する
	 * 
	 * @return Vector Arrow表示設定内容（文字列配列）
	 */
	public String[] getConfigurations() {
		
		ArrayList<String> listConfigurations = new ArrayList<String>();
		
		// 出力用文字列
		String label = null;
		String configuration = null;
		
		final String SPACE = " ";
		final String EQUAL = "=";
		final String COMMA = ",";

		//---設定の取得文字列を追加する
		
		// 対応ベクトルX成分の変数ラベル
		if (_variableLabelForX != null) {
			// Each label line is written only when the label is set. Concatenating null would
			// write the text "null", which setParameters would then read back as a variable name.
			label = LABEL_CONFIGURATION_VARIABLE_LABEL_FOR_X;
			configuration = label + EQUAL + _variableLabelForX;
			listConfigurations.add(configuration);
		}

		// 対応ベクトルY成分の変数ラベル
		if (_variableLabelForY != null) {
			label = LABEL_CONFIGURATION_VARIABLE_LABEL_FOR_Y;
			configuration = label + EQUAL + _variableLabelForY;
			listConfigurations.add(configuration);
		}

		// 対応ベクトルZ成分の変数ラベル
		if (_variableLabelForZ != null) {
			label = LABEL_CONFIGURATION_VARIABLE_LABEL_FOR_Z;
			configuration = label + EQUAL + _variableLabelForZ;
			listConfigurations.add(configuration);
		}
		
		// 矢印と粒子サイズの比率値
		label = LABEL_CONFIGURATION_RATIO_OF_ARROW;
		// The float is turned into text by Java's standard conversion: 1.0f becomes
		// "VectorArrow.RatioOfArrow=1.0", which setParameters can parse back.
		configuration = label + EQUAL + _ratioOfArrow;
		listConfigurations.add(configuration);

		// 表示間隔値
		label = LABEL_CONFIGURATION_INTERVAL;
		configuration = label + EQUAL + _interval;
		listConfigurations.add(configuration);

		// 矢印の長さを均一化するか否か
		label = LABEL_CONFIGURATION_IS_UNIFORMED_LENGTH;
		// Flags are written as "true" or "false", which are among the words setParameters accepts.
		configuration = label + EQUAL + (_isUniformedLength ? "true" : "false");
		listConfigurations.add(configuration);

		// 3次元ボリューム内でのVector Arrow表示有無
		label = LABEL_CONFIGURATION_TO_SHOW_IN_VOLUME;
		configuration = label + EQUAL + (_toShowInVolume ? "true" : "false");
		listConfigurations.add(configuration);

		// スライス面上でのVector Arrow表示有無
		label = LABEL_CONFIGURATION_TO_SHOW_ON_PLANE;
		configuration = label + EQUAL + (_toShowOnPlane ? "true" : "false");
		listConfigurations.add(configuration);
		
		// スライス面上でのVector Arrow表示時にベクトル成分を平面に射影するか否か
		label = LABEL_CONFIGURATION_TO_PROJECT_VECTOR_ON_SLICE_TO_PLANE;
		configuration = label + EQUAL + (_toProjectVectorOnSliceToPlane ? "true" : "false");
		listConfigurations.add(configuration);
		
		//---string配列に変換して返す
		String[] configurations = Common.toStringArray(listConfigurations);
		
		return configurations;
	}
	
	/**
	 *  パラメータ操作
	 *  
	 *  @param commandRaw コマンド（生データ）
	 *  @param params パラメータ
	 *  @param toSetParams 真：パラメータをセットする、偽：パラメータのチェックのみを行う
	 *  @return 真：成功、偽：失敗
	 */
	public boolean setParameters(String commandRaw, String[] params, boolean toSetParams) {

		//--Vector Arrow表示の設定を扱う文字列と一致するかを判定
		boolean isOK = false;
		
		// コマンドを記録
		String command = null;
		// Only the command is trimmed here; each branch trims its own parameter.
		if (commandRaw != null) command = commandRaw.trim();
		if (command != null) {
			
			// パラメータ数
			int paramsLength = 0;
			// A null params array counts as zero parameters, so branches that need a value reject
			// the command.
			if (params != null) paramsLength = params.length;
			
			// string配列を整数配列に変換
			Common.toIntArrayFromStringArray(params);
			
			// string配列を実数配列に変換
			float [] paramValuesFloat = Common.toFloatArrayFromStringArray(params);
			
			String param;
			
			// The branches are exclusive. A command matching none of the labels returns false and
			// changes nothing.
			if (command.equalsIgnoreCase(LABEL_CONFIGURATION_VARIABLE_LABEL_FOR_X)) { // 対応ベクトルX成分の変数ラベルのラベル
				// A component label needs at least one non-null parameter. Only the first is used,
				// trimmed, so " vx " is stored as "vx", and extra parameters are ignored.
				if ((paramsLength >= 1) && (params[0] != null)) {
					isOK = true;
					
					//---対応ベクトルX成分の変数ラベルをセットする
					if (toSetParams) {
						if (isOK) {
							_variableLabelForX = params[0].trim();
						}
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_VARIABLE_LABEL_FOR_Y)) { // 対応ベクトルY成分の変数ラベルのラベル
				if ((paramsLength >= 1) && (params[0] != null)) {
					isOK = true;

					//---対応ベクトルY成分の変数ラベルをセットする
					if (toSetParams) {
						if (isOK) {
							_variableLabelForY = params[0].trim();
						}
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_VARIABLE_LABEL_FOR_Z)) { // 対応ベクトルZ成分の変数ラベルのラベル
				if ((paramsLength >= 1) && (params[0] != null)) {
					isOK = true;

					//---対応ベクトルZ成分の変数ラベルをセットする
					if (toSetParams) {
						if (isOK) {
							_variableLabelForZ = params[0].trim();
						}
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_RATIO_OF_ARROW)) { // 矢印と粒子サイズの比率値
				// The command is accepted only when the float conversion of params yields at least
				// one value; the first value is used and the rest are ignored.
				float ratioOfArrow = 0.0f;
				if ((paramValuesFloat != null) && (paramValuesFloat.length >= 1)) {
					ratioOfArrow = paramValuesFloat[0];
					isOK = true;
				}
				// 矢印と粒子サイズの比率値をセットする
				if (toSetParams) {
					if (isOK) {
						_ratioOfArrow = ratioOfArrow;
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_INTERVAL)) { // 表示間隔値
				// Uses the same rule as the ratio: the first converted float is taken, and an
				// empty or null conversion rejects the command.
				float interval = 0.0f;
				if ((paramValuesFloat != null) && (paramValuesFloat.length >= 1)) {
					interval = paramValuesFloat[0];
					isOK = true;
				}
				// 表示間隔値をセットする
				if (toSetParams) {
					if (isOK) {
						_interval = interval;
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_IS_UNIFORMED_LENGTH)) { // 長さを均一化するか否か
				if ((paramsLength >= 1) && (params[0] != null)) {
					param = params[0].trim();
					boolean flag = false;
					// Accepts "true"/"on" or "false"/"off", ignoring case. Any other word, such as
					// "yes", leaves isOK false and the field unchanged even when toSetParams is
					// set.
					if (param.equalsIgnoreCase("true") || param.equalsIgnoreCase("on")) {
						flag = true;
						isOK = true;
					} else if (param.equalsIgnoreCase("false") || param.equalsIgnoreCase("off")) {
						flag = false;
						isOK = true;
					}
					// 長さを均一化するか否かをセットする
					if (toSetParams) {
						if (isOK) {
							_isUniformedLength = flag;
						}
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_TO_SHOW_IN_VOLUME)) { // 3次元ボリューム内での表示有無
				if ((paramsLength >= 1) && (params[0] != null)) {
					param = params[0].trim();
					boolean flag = false;
					// The same accepted words and the same rejection of other text as for uniform
					// length.
					if (param.equalsIgnoreCase("true") || param.equalsIgnoreCase("on")) {
						flag = true;
						isOK = true;
					} else if (param.equalsIgnoreCase("false") || param.equalsIgnoreCase("off")) {
						flag = false;
						isOK = true;
					}
					// 表示するかをセットする
					if (toSetParams) {
						if (isOK) {
							_toShowInVolume = flag;
						}
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_TO_SHOW_ON_PLANE)) { // スライス面上でのVector Arrow表示有無
				if ((paramsLength >= 1) && (params[0] != null)) {
					param = params[0].trim();
					boolean flag = false;
					// The same word rules again. Sending "off" here is the only way to turn off
					// on-plane display, since it defaults to true.
					if (param.equalsIgnoreCase("true") || param.equalsIgnoreCase("on")) {
						flag = true;
						isOK = true;
					} else if (param.equalsIgnoreCase("false") || param.equalsIgnoreCase("off")) {
						flag = false;
						isOK = true;
					}
					// 表示するかをセットする
					if (toSetParams) {
						if (isOK) {
							_toShowOnPlane = flag;
						}
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_TO_PROJECT_VECTOR_ON_SLICE_TO_PLANE)) { // スライス面上でのVector Arrow表示時にベクトル成分を平面に射影するか否か
				if ((paramsLength >= 1) && (params[0] != null)) {
					param = params[0].trim();
					boolean flag = false;
					// The same word rules apply to the projection flag.
					if (param.equalsIgnoreCase("true") || param.equalsIgnoreCase("on")) {
						flag = true;
						isOK = true;
					} else if (param.equalsIgnoreCase("false") || param.equalsIgnoreCase("off")) {
						flag = false;
						isOK = true;
					}
					// スライス面上でのVector Arrow表示時にベクトル成分を平面に射影するか否かをセットする
					if (toSetParams) {
						if (isOK) {
							_toProjectVectorOnSliceToPlane = flag;
						}
					}
				}
			}
		}
		
		// True only if the label matched and its parameters passed that branch's check, whether or
		// not anything was stored.
		return isOK;
	}
}
