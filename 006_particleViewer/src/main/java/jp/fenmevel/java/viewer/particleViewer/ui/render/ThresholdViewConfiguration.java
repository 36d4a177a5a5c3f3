/*
 * Holds an ordered list of (variable, min, max) ranges and decides for each particle whether it
 * passes them. The per-range results are combined with a logical mode that is static, so every
 * instance shares it. Ranges come in through add, copy/set or setParameters; the
 * three-values-per-entry form that setParameters takes matches the text getConfigurations writes.
 * isVisible reads a coordinate or a named int/float array from a ParticleModel, tests each range
 * inclusively and folds the results with AND or OR. The three lists are kept parallel: each
 * mutating method appends to all three together, so index i in each list belongs to one entry.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import java.util.ArrayList;

import jp.fenmevel.java.viewer.particleViewer.io.IOUtil;
import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * 閾値ビュー設定を扱うクラス
 * 閾値ビュー：粒子群を画面上に描画する際に、指定された値の範囲内にあるもののみを表示する機能
 */
public class ThresholdViewConfiguration {
	
	public final static String LABEL_CONFIGURATION_THRESHOLD_VIEW = "ThresholdView";
	
	// 抽出の論理モード
	public final static int LOGICAL_OPERATION_NONE = 0; // 特になし
	/**
	 * AND and OR are the only modes isVisible acts on; under NONE it starts from false and never
	 * changes it, so with at least one entry no particle is visible.
	 */
	public final static int LOGICAL_OPERATION_AND  = 10; // AND（論理積）
	public final static int LOGICAL_OPERATION_OR   = 20; // OR（論理和）
	public final static String LABEL_LOGICAL_OPERATION_AND = "and";
	public final static String LABEL_LOGICAL_OPERATION_OR  = "or";
	
	// 論理演算モード：AND、またはOR
	private static int _modeLogicalOperation = LOGICAL_OPERATION_AND; // AND（論理積）
	
	/**
	 * Parallel lists: entry i is (_listVariableNames[i], _listThresholdMin[i],
	 * _listThresholdMax[i]), and every method here indexes them together.
	 */
	private ArrayList<String> _listVariableNames = new ArrayList<String>(); // 変数名（またはsubset）
	private ArrayList<Float> _listThresholdMin = new ArrayList<Float>(); // 抽出すべき値の範囲：下限
	private ArrayList<Float> _listThresholdMax = new ArrayList<Float>(); // 抽出すべき値の範囲：上限
	
	/**
	 * コンストラクタ
	 */
	public ThresholdViewConfiguration() {
		init();
	}
	
	/**
	 * 論理演算モードを取得する
	 * 
	 * @return 論理演算モード
	 */
	public static int getLogicalOperationMode() {
		return _modeLogicalOperation;
	}
	
	/**
	 * 論理演算モードを設定する
	 * 
	 * @param mode 論理演算モード
	 */
	public static void setLogicalOperationMode(int mode) {
		// The mode is static, so setting it changes the combining rule for every instance at once.
		_modeLogicalOperation = mode;
	}

	/**
	 * 初期化する
	 */
	public void init() {
		_listVariableNames.clear();
		_listThresholdMin.clear();
		_listThresholdMax.clear();
	}
	
	/**
	 * インスタンスをパラメータとして与えられたインスタンスにコピーする
	 * 
	 * @param target コピー先インスタンス
	 * @param source コピー元インスタンス
	 */
	public static void copy(ThresholdViewConfiguration target, ThresholdViewConfiguration source) {
		// Does nothing if either side is null. Clearing the target first makes it equal to the
		// source instead of having the source entries appended.
		if ((source != null) && (target != null)) {
			target.init();
			target._listVariableNames.addAll(source._listVariableNames);
			target._listThresholdMin.addAll(source._listThresholdMin);
			target._listThresholdMax.addAll(source._listThresholdMax);
		}
	}

	/**
	 * コピーする
	 * 
	 * @param source コピー元インスタンス
	 */
	public void set(ThresholdViewConfiguration source) {
		ThresholdViewConfiguration.copy(this, source);
	}
	
	/**
	 * エンティティ数を取得する
	 * 
	 * @return エンティティ数
	 */
	public int getNumEntities() {
		// The count comes from the name list alone, which relies on the three lists having the
		// same length.
		return _listVariableNames.size();
	}

	/**
	 * 変数名（またはsubset）リストを取得する
	 * 
	 * @return 変数名（またはsubset）リスト
	 */
	public ArrayList<String> getListOfVariableNames() {
		// Returns the list held by this object, so edits made through it change this configuration
		// directly.
		return _listVariableNames;
	}
	
	/**
	 * 抽出すべき値の範囲：下限リストを取得する
	 * 
	 * @return 抽出すべき値の範囲：下限リスト
	 */
	public ArrayList<Float> getListOfThresholdMin() {
		return _listThresholdMin;
	}

	/**
	 * 抽出すべき値の範囲：上限リストを取得する
	 * 
	 * @return 抽出すべき値の範囲：上限リスト
	 */
	public ArrayList<Float> getListOfThresholdMax() {
		return _listThresholdMax;
	}
	
	/**
	 * エンティティを追加する
	 * 
	 * @param variableName 変数名（またはsubset）
	 * @param min 抽出すべき値の範囲：下限
	 * @param max 抽出すべき値の範囲：上限
	 */
	public void add(String variableName, float min, float max) {
		_listVariableNames.add(variableName);
		_listThresholdMin.add(min);
		_listThresholdMax.add(max);
	}

	/**
	 * エンティティが可視であるかを判定する
	 * 
	 * @param model ParticleModel
	 * @param particleId 粒子ID
	 * @return 真：可視、偽：不可視
	 */
	public boolean isVisible(ParticleModel model, int particleId) {
		
		// A missing model or an out-of-range id is hidden before any range is looked at.
		if ((model == null) || (particleId < 0) || (particleId >= model.getNumParticles())) return false;
		
		int i;
		float value = 0.0f;
		
		// エンティティが1個もない場合は可視判定
		if (getNumEntities() == 0) return true;
		
		// 判定初期値の決定
		boolean isVisible = false;
		// Each mode starts from its identity value: true for AND, so any miss hides the particle,
		// and false for OR, so any hit shows it.
		if (_modeLogicalOperation == LOGICAL_OPERATION_AND) { // AND（論理積）
			isVisible = true;
		} else if (_modeLogicalOperation == LOGICAL_OPERATION_OR) { // OR（論理和）
			isVisible = false;
		}
		
		//---データを取得する
		float [] coords = model.getCoords();
		
		// エンティティを上から順に判定していく
		for (i = 0; i < getNumEntities(); i ++) {
			
			String variableName = _listVariableNames.get(i);
			float thresholdMin = _listThresholdMin.get(i);
			float thresholdMax = _listThresholdMax.get(i);
			
			//---変数に対応するデータを取得する
			boolean flgHit = false;
			
			if (IOUtil.isCoordinateXLabel(variableName)) { // 指定された変数が座標のX成分のラベルである場合
				// Coordinates are packed x,y,z per particle; for particle 2 the X, Y and Z values
				// sit at indices 6, 7 and 8.
				value = coords[particleId * 3 + 0];
				flgHit = true;
			} else if (IOUtil.isCoordinateYLabel(variableName)) { // 指定された変数が座標のY成分のラベルである場合
				value = coords[particleId * 3 + 1];
				flgHit = true;
			} else if (IOUtil.isCoordinateZLabel(variableName)) { // 指定された変数が座標のZ成分のラベルである場合
				value = coords[particleId * 3 + 2];
				flgHit = true;
			} else {
				// Both lookups are made; if a name has int data, that data wins over float data.
				int[] intValues = model.getValuesInt(variableName);
				float[] floatValues = model.getValuesFloat(variableName);
				if (intValues != null) { // 指定された変数のデータが整数型データであれば
					value = (float)intValues[particleId];
					flgHit = true;
				} else if (floatValues != null) { // 指定された変数のデータが実数型データであれば
					value = floatValues[particleId];
					flgHit = true;
				}
			}
			
			//---取得したデータを判定する
			boolean tmpVisible = false;
			// A name found neither among coordinates nor in the model gives false for that entry:
			// under AND this hides the particle, and under OR it adds nothing.
			if (flgHit) {
				// Both bounds are inclusive: with min 0 and max 1, a value of 1.0 passes and 1.01
				// fails. If min is greater than max, the entry never passes.
				tmpVisible = (value >= thresholdMin) && (value <= thresholdMax);
			}
			
			//---判定結果を論理演算により統合する
			if (_modeLogicalOperation == LOGICAL_OPERATION_AND) { // AND（論理積）
				// The loop does not stop early; every entry is read and combined even once the
				// result is settled.
				isVisible = isVisible & tmpVisible;
			} else if (_modeLogicalOperation == LOGICAL_OPERATION_OR) { //  OR（論理和）
				isVisible = isVisible | tmpVisible;
			}
		}

		return isVisible;
	}

	/**
	 * 閾値ビュー設定内容を文字列配列で取得する
	 * 
	 * @return 閾値ビュー設定内容（文字列配列）
	 */
	public String[] getConfigurations() {
		
		// Always yields exactly one line, "ThresholdView=" followed by the flattened entries.
		ArrayList<String> listConfigurations = new ArrayList<String>();
		
		// 出力用文字列
		String label = null;
		String configuration = null;
		
		final String SPACE = " ";
		final String EQUAL = "=";
		final String COMMA = ",";
		final String DOT = "."; 

		//---パラメータに基づいて設定構成の文字列を追加する
		
		int nEntities = getNumEntities();
		
		
		// 閾値ビュー設定
		
		StringBuilder sb = new StringBuilder();
		// Entries ("x",0,1) and ("p",2,5) give "x,0.0,1.0,p,2.0,5.0". With no entries the value is
		// empty, and setParameters rejects an empty value.
		for (int i = 0; i < nEntities; i ++) {
			// The comma goes before every entry except the first, so there is no trailing
			// separator.
			if (sb.length() > 0) sb.append(COMMA);
			sb.append(_listVariableNames.get(i));
			sb.append(COMMA);
			sb.append(_listThresholdMin.get(i));
			sb.append(COMMA);
			sb.append(_listThresholdMax.get(i));
		}
		
		label = LABEL_CONFIGURATION_THRESHOLD_VIEW;
		configuration = label + EQUAL + sb.toString();
		listConfigurations.add(configuration);
		
		//---string配列に変換して返す
		String[] configurations = Common.toStringArray(listConfigurations);
		
		return configurations;
	}

	/**
	 *  閾値ビュー設定パラメータ操作
	 *  
	 *  @param commandRaw コマンド（生データ）
	 *  @param params パラメータ
	 *  @param toSetParams 真：パラメータをセットする、偽：パラメータのチェックのみを行う
	 *  @return 真：成功、偽：失敗
	 */
	public boolean setParameters(String commandRaw, String[] params, boolean toSetParams) {

		//--閾値ビューの設定を扱う文字列と一致するかを判定
		boolean isOK = false;
		
		// コマンドを記録
		String command = null;
		if (commandRaw != null) command = commandRaw.trim();
		if (command != null) {
			
			// パラメータ数
			int paramsLength = 0;
			if (params != null) paramsLength = params.length;
			
			// The label match ignores case, and the count must be a positive multiple of three: 6
			// parameters make two entries, while 4 are rejected.
			if ((command.equalsIgnoreCase(LABEL_CONFIGURATION_THRESHOLD_VIEW)) && (paramsLength > 0) && (paramsLength % 3 == 0)) {
				String variableName, strMin, strMax;
				float thresholdMin, thresholdMax;
				boolean tmpIsOK = true;
				// Parsing goes into temporary lists, so a bad number leaves the current entries
				// untouched whether or not toSetParams is set.
				ArrayList<String> listVariableNames = new ArrayList<String>();
				ArrayList<Float> listThresholdMin = new ArrayList<Float>();
				ArrayList<Float> listThresholdMax = new ArrayList<Float>();
				for (int i = 0; i < paramsLength; ) {
					variableName = params[i].trim();
					strMin = params[i + 1].trim();
					strMax = params[i + 2].trim();
					try {
						// If either bound of any triple fails to parse, the whole command is
						// rejected.
						thresholdMin = Float.parseFloat(strMin);
						thresholdMax = Float.parseFloat(strMax);
						listVariableNames.add(variableName);
						listThresholdMin.add(thresholdMin);
						listThresholdMax.add(thresholdMax);
						i += 3;
					} catch (Exception e) {
						tmpIsOK = false;
						break;
					}
				}
				if (tmpIsOK) {
					isOK = true;
					
					//---閾値ビューをセットする
					if (toSetParams) {
						// Clears the lists before re-adding, so the command replaces all entries
						// rather than appending to them.
						init();
						for (int i = 0; i < listVariableNames.size(); i ++) {
							variableName = listVariableNames.get(i);
							thresholdMin = listThresholdMin.get(i);
							thresholdMax = listThresholdMax.get(i);
							add(variableName, thresholdMin, thresholdMax);
						}
					}
				}
			}
		}
		
		return isOK;
	}


}
