/*
 * Derives extra per-particle values by evaluating a JavaScript expression for every particle and
 * appending the results to a ParticleModel's int and float value lists. The caller supplies two
 * sides in either order: the model's existing ("old") columns through setLablesOld, and the values
 * to add through setLablestoAdd or loadSettings. Once both are present, initNewLabels builds the
 * combined ("new") labels and the maps from raw column to int or float slot, and sets the ready
 * flag. createValueForParticleModel then computes each added value in order and hands the combined
 * arrays to the model. saveSettings and loadSettings persist only the to-add side as a properties
 * file.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Logger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import jp.fenmevel.java.viewer.particleViewer.io.IOUtil;
import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class ValueCalculationManager {
	
	/**
	 * Scripts see raw columns as variables named by this prefix and the column index, so the third
	 * raw column is v2.
	 */
	public static final String PREFIX_VARIABLE_NAME = "v";
	
	
	/**
	 * Per-value keys get a ".i" suffix, e.g. "label.0" and "script.0" for the first added value.
	 */
	private static final String KEY_NUM_VALUES_TO_ADD = "nValuesToAdd";
	private static final String KEY_NUMERICAL_TYPE = "numericalType";
	private static final String KEY_LABEL = "label";
	private static final String KEY_SCRIPT = "script";
	
	/**
	 * Marks a raw column that has no slot in the int or float list.
	 */
	private static final int INVALID = -1;
	
	
	private Logger _logger = Logger.getLogger(getClass().getName());
	
	
	/**
	 * To-add side: raw count, its split into int and float counts, and per-value scripts, type
	 * codes and labels.
	 */
	private int _nValuesRawToAdd;
	private int _nValuesIntToAdd;
	private int _nValuesFloatToAdd;
	private String[] _scripts;
	private int[] _numericalTypesToAdd;
	private String[] _labelsToAdd;
	
	/**
	 * Old side: existing columns kept from the model, without those created by an earlier run.
	 */
	private int _nValuesRawOld;
	private int _nValuesIntOld;
	private int _nValuesFloatOld;
	private String[] _labelsRawOld;
	private String[] _labelsIntOld;
	private String[] _labelsFloatOld;
	private int[] _numericalTypesOld;
	
	/**
	 * New side: old columns followed by the added ones, in that order.
	 */
	private int _nValuesRawNew;
	private int _nValuesIntNew;
	private int _nValuesFloatNew;
	private String[] _labelsRawNew;
	private String[] _labelsIntNew;
	private String[] _labelsFloatNew;
	private int[] _numericalTypesNew;
	
	/**
	 * For each new raw column, its position in the int or float label list, or INVALID.
	 */
	private int[] _indexInt;
	private int[] _indexFloat;
	
	/**
	 * _isReady is true only once both _isReady_ToAdd and _isReady_Old are set and the new side has
	 * been built.
	 */
	private boolean _isReady;
	private boolean _isReady_ToAdd;
	private boolean _isReady_Old;
	
	
	
	public ValueCalculationManager() {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		
		_isReady = false;
		_isReady_ToAdd = false;
		_isReady_Old = false;
	}
	
	/**
	 * Field-by-field copy; arrays are shared by reference with the original, not duplicated.
	 */
	public ValueCalculationManager getCopy() {
		ValueCalculationManager vcm = new ValueCalculationManager();
		copy(this, vcm);
		return vcm;
	}
	
	public void copy(ValueCalculationManager source) {
		copy(source, this);
	}
	
	/**
	 * Does nothing when either argument is null.
	 */
	public static void copy(ValueCalculationManager source,
			ValueCalculationManager target) {
		if (source == null || target == null) {
			return;
		}
		
		target._nValuesRawToAdd = source._nValuesRawToAdd;
		target._nValuesIntToAdd = source._nValuesIntToAdd;
		target._nValuesFloatToAdd = source._nValuesFloatToAdd;
		target._scripts = source._scripts;
		target._numericalTypesToAdd = source._numericalTypesToAdd;
		target._labelsToAdd = source._labelsToAdd;
		
		target._nValuesRawOld = source._nValuesRawOld;
		target._nValuesIntOld = source._nValuesIntOld;
		target._nValuesFloatOld = source._nValuesFloatOld;
		target._labelsRawOld = source._labelsRawOld;
		target._numericalTypesOld = source._numericalTypesOld;
		target._labelsIntOld = source._labelsIntOld;
		target._labelsFloatOld = source._labelsFloatOld;
		
		target._nValuesRawNew = source._nValuesRawNew;
		target._nValuesIntNew = source._nValuesIntNew;
		target._nValuesFloatNew = source._nValuesFloatNew;
		target._labelsRawNew = source._labelsRawNew;
		target._numericalTypesNew = source._numericalTypesNew;
		target._labelsIntNew = source._labelsIntNew;
		target._labelsFloatNew = source._labelsFloatNew;
		target._indexInt = source._indexInt;
		target._indexFloat = source._indexFloat;
		
		target._isReady = source._isReady;
		target._isReady_ToAdd = source._isReady_ToAdd;
		target._isReady_Old = source._isReady_Old;
	}
	
	public boolean isReady() {
		return _isReady;
	}
	
	public int getNumValuesRawOld() {
		return _nValuesRawOld;
	}
	
	/**
	 * Returns the internal array, so changes by the caller affect this manager.
	 */
	public String[] getLabelRawOld() {
		return _labelsRawOld;
	}
	
	
	/**
	 * Returns the raw count; the int and float counts are derived from the type codes.
	 */
	public int getNumValuesToAdd() {
		return _nValuesRawToAdd;
	}
	public String[] getScriptsToAdd() {
		return _scripts;
	}
	public int[] getNumericalTypesToAdd() {
		return _numericalTypesToAdd;
	}
	public String[] getLabelsToAdd() {
		return _labelsToAdd;
	}
	
	
	/**
	 * Keeps all but the last nCreatedValues* entries of each list, so values this class appended
	 * on a previous run (it always appends at the end) are dropped and rebuilt rather than
	 * stacked.
	 */
	public void setLablesOld(String[] labelsRaw,
			int[] numericalTypesRaw,
			String[] labelsInt,
			String[] labelsFloat,
			int nCreatedValuesRaw,
			int nCreatedValuesInt,
			int nCreatedValuesFloat) {
		
		initOldLabels(labelsRaw,
				numericalTypesRaw,
				labelsInt,
				labelsFloat,
				nCreatedValuesRaw,
				nCreatedValuesInt,
				nCreatedValuesFloat);
		
		initNewLabels();
	}
	
	public void setLablestoAdd(int nValuesToAdd,
			String[] scripts,
			int[] numericalTypesToAdd,
			String[] labelsToAdd) {
		
		initLablestoAdd(nValuesToAdd, scripts, numericalTypesToAdd, labelsToAdd);
		
		initNewLabels();
	}
	
	
	/**
	 * Example: 5 raw labels with nCreatedValuesRaw = 2 keep the first 3 as old columns.
	 * numericalTypesRaw must be at least as long as the kept labels.
	 */
	private void initOldLabels(String[] labelsRaw,
			int[] numericalTypesRaw,
			String[] labelsInt,
			String[] labelsFloat,
			int nCreatedValuesRaw,
			int nCreatedValuesInt,
			int nCreatedValuesFloat) {
		
		// A null list or an out-of-range count leaves that side empty instead of failing.
		if (labelsRaw != null
				&& (labelsRaw.length >= nCreatedValuesRaw)
				&& (nCreatedValuesRaw >= 0)) {
			_nValuesRawOld = labelsRaw.length - nCreatedValuesRaw;
			_labelsRawOld = new String[_nValuesRawOld];
			_numericalTypesOld = new int[_nValuesRawOld];
			for (int i=0; i < _nValuesRawOld; i++) {
				_labelsRawOld[i] = labelsRaw[i];
				_numericalTypesOld[i] = numericalTypesRaw[i];
			}
		} else {
			_nValuesRawOld = 0;
			_labelsRawOld = null;
			_numericalTypesOld = null;
		}
		
		if (labelsInt != null
				&& (labelsInt.length >= nCreatedValuesInt)
				&& (nCreatedValuesInt >= 0)) {
			
			_nValuesIntOld = labelsInt.length - nCreatedValuesInt;
			_labelsIntOld = new String[_nValuesIntOld];
			for (int i=0; i < _nValuesIntOld; i++) {
				_labelsIntOld[i] = labelsInt[i];
			}
		} else {
			_nValuesIntOld = 0;
			_labelsIntOld = null;
		}
		
		if (labelsFloat != null
				&& (labelsFloat.length >= nCreatedValuesFloat)
				&& (nCreatedValuesFloat >= 0)) {
			
			_nValuesFloatOld = labelsFloat.length - nCreatedValuesFloat;
			_labelsFloatOld = new String[_nValuesFloatOld];
			for (int i=0; i < _nValuesFloatOld; i++) {
				_labelsFloatOld[i] = labelsFloat[i];
			}
		} else {
			_nValuesFloatOld = 0;
			_labelsFloatOld = null;
		}
		
		// Set even when some lists were emptied, so an empty model is an acceptable old side.
		_isReady_Old = true;
	}
	
	private void initLablestoAdd(int nValuesToAdd,
			String[] scripts,
			int[] numericalTypesToAdd,
			String[] labelsToAdd) {
		
		// Arrays are stored by reference; each must hold at least nValuesToAdd entries.
		_nValuesRawToAdd = nValuesToAdd;
		_scripts = scripts;
		_numericalTypesToAdd = numericalTypesToAdd;
		_labelsToAdd = labelsToAdd;
		
		// 数値型 : 1=int, 2=float
		int countInt = 0;
		int countFloat = 0;
		// Type codes other than 1 or 2 are counted in neither list; codes {1, 2, 2} give one int
		// and two float values.
		for (int iRaw=0; iRaw < _nValuesRawToAdd; iRaw++) {
			if (_numericalTypesToAdd[iRaw] == 1) {
				countInt++;
			} else if (_numericalTypesToAdd[iRaw] == 2) {
				countFloat++;
			}
		}
		_nValuesIntToAdd = countInt;
		_nValuesFloatToAdd = countFloat;
		
		_isReady_ToAdd = true;
	}
	
	private void initNewLabels() {
		// Building needs both sides; until then the manager stays not ready.
		if (_isReady_Old == false
				|| _isReady_ToAdd == false) {
			_isReady = false;
			return;
		}
		
		// Example: old raw 4, int 1, float 3, adding {float, int} gives raw 6, int 2, float 4.
		_nValuesRawNew = _nValuesRawOld + _nValuesRawToAdd;
		_nValuesIntNew = _nValuesIntOld + _nValuesIntToAdd;
		_nValuesFloatNew = _nValuesFloatOld + _nValuesFloatToAdd;
		
		_labelsRawNew = new String[_nValuesRawNew];
		_numericalTypesNew = new int[_nValuesRawNew];
		_labelsIntNew = new String[_nValuesIntNew];
		_labelsFloatNew = new String[_nValuesFloatNew];
		_indexInt = new int[_nValuesRawNew];
		_indexFloat = new int[_nValuesRawNew];
		
		// Old entries are copied first so added entries land after them, keeping old indices
		// unchanged.
		for (int iRaw=0; iRaw < _nValuesRawOld; iRaw++) {
			_labelsRawNew[iRaw] = _labelsRawOld[iRaw];
			_numericalTypesNew[iRaw] = _numericalTypesOld[iRaw];
		}
		for (int iInt=0; iInt < _nValuesIntOld; iInt++) {
			_labelsIntNew[iInt] = _labelsIntOld[iInt];
		}
		for (int iFloat=0; iFloat < _nValuesFloatOld; iFloat++) {
			_labelsFloatNew[iFloat] = _labelsFloatOld[iFloat];
		}
		
		int countInt = 0;
		int countFloat = 0;
		// Each added label goes to the raw list at its offset and to the int or float list at the
		// next free slot after the old entries.
		for (int iRaw=0; iRaw < _nValuesRawToAdd; iRaw++) {
			_labelsRawNew[iRaw + _nValuesRawOld] = _labelsToAdd[iRaw];
			_numericalTypesNew[iRaw + _nValuesRawOld] = _numericalTypesToAdd[iRaw];
			
			if (_numericalTypesToAdd[iRaw] == 1) {
				_labelsIntNew[countInt + _nValuesIntOld] = _labelsToAdd[iRaw];
				countInt++;
			} else if (_numericalTypesToAdd[iRaw] == 2) {
				_labelsFloatNew[countFloat + _nValuesFloatOld] = _labelsToAdd[iRaw];
				countFloat++;
			}
		}
		
		countInt = 0;
		countFloat = 0;
		// Maps each raw column to its slot by label equality; the first equal label wins, a null
		// label or one found in neither list keeps INVALID, and a label present in both lists gets
		// both indices.
		for (int iRaw=0; iRaw < _nValuesRawNew; iRaw++) {
			String label = _labelsRawNew[iRaw];
			
			int indexInt = INVALID;
			int indexFloat = INVALID;
			
			if (label != null) {
				for (int iInt=0; iInt < _nValuesIntNew; iInt++) {
					if (label.equals(_labelsIntNew[iInt])) {
						indexInt = iInt;
						break;
					}
				}
				for (int iFloat=0; iFloat < _nValuesFloatNew; iFloat++) {
					if (label.equals(_labelsFloatNew[iFloat])) {
						indexFloat = iFloat;
						break;
					}
				}
			}
			
			_indexInt[iRaw] = indexInt;
			_indexFloat[iRaw] = indexFloat;
		}
		
		_isReady = true;
	}
	
	/**
	 * Writes only the to-add side; a type code other than 1 or 2 is written as an empty string,
	 * which loadSettings later rejects.
	 */
	public void saveSettings(String filePath) {
		Properties properties = new Properties();
		
		properties.setProperty(KEY_NUM_VALUES_TO_ADD,
				Integer.toString(_nValuesRawToAdd));
		for (int i=0; i < _nValuesRawToAdd; i++) {
			String strNumericalType = "";
			if (_numericalTypesToAdd[i] == 1) {
				strNumericalType = "int";
			} else if (_numericalTypesToAdd[i] == 2) {
				strNumericalType = "float";
			}
			
			String keyNumericalType = KEY_NUMERICAL_TYPE + "." + i;
			String keyLabel = KEY_LABEL + "." + i;
			String keyScript = KEY_SCRIPT + "." + i;
			
			properties.setProperty(keyNumericalType, strNumericalType);
			properties.setProperty(keyLabel, _labelsToAdd[i]);
			properties.setProperty(keyScript, _scripts[i]);
		}
		
		// 保存先ファイル
		File fileProperties = new File(filePath);
		
		// 設定保存
		boolean isOK = IOUtil.saveSortedProperties(fileProperties,
				properties, "");
		// A save failure is only logged; no exception reaches the caller.
		if (isOK == false) {
			StringBuffer strbuff = new StringBuffer();
			strbuff.append("########################################").append(Common.EOL);
			strbuff.append("### Failed to save properties.").append(Common.EOL);
			strbuff.append("### " + fileProperties.getAbsolutePath()).append(Common.EOL);
			strbuff.append("########################################");
			_logger.info(strbuff.toString());
		}
	}
	
	/**
	 * On a read failure the method returns early and leaves the current state untouched.
	 */
	public void loadSettings(String filePath) {
		Properties properties = new Properties();
		
		// 読み込み元ファイル
		File fileProperties = new File(filePath);
		
		boolean isSuccess = true;
		
		try {
			fileProperties.getAbsoluteFile().getParentFile().mkdirs();
			FileInputStream inputStrem = new FileInputStream(fileProperties);
			try {
				properties.load(inputStrem);
			} finally {
				inputStrem.close();
			}
		} catch (Exception e) {
			isSuccess = false;
			
			StringBuffer strbuff = new StringBuffer();
			strbuff.append("########################################").append(Common.EOL);
			strbuff.append("### Failed to load properties.").append(Common.EOL);
			strbuff.append("### " + fileProperties.getAbsolutePath()).append(Common.EOL);
			strbuff.append("########################################");
			_logger.info(strbuff.toString());
		}
		
		if (isSuccess == false) {
			return;
		}
		
		String key = null;
		String value = null;
		StringBuilder sbError = new StringBuilder();
		
		int nValuesToAdd = 0;
		int[] numericalTypes = null;
		String[] labels = null;
		String[] scripts = null;
		
		// 追加する個数の読み込み
		key = KEY_NUM_VALUES_TO_ADD;
		value = properties.getProperty(key);
		try {
			nValuesToAdd = Integer.parseInt(value);
		} catch (Exception e) {
			Common.append(sbError, "Failed to read property : key=" + key);
			isSuccess = false;
		}
		
		// Also reached after a parse failure, since nValuesToAdd then stays 0.
		if (nValuesToAdd <= 0) {
			Common.append(sbError, "nValuesToAdd"
					+ "must be positive integer");
			isSuccess = false;
		}
		
		// 個別プロパティの読み込み
		if (isSuccess) {
			numericalTypes = new int[nValuesToAdd];
			labels = new String[nValuesToAdd];
			scripts = new String[nValuesToAdd];
			
			// Each type must be exactly "int" or "float"; a missing label or script is accepted
			// and stays null.
			for (int i=0; i < nValuesToAdd; i++) {
				// 数値型
				key = KEY_NUMERICAL_TYPE + "." + i;
				value = properties.getProperty(key);
				if (value == null) {
					Common.append(sbError, "Failed to read property : key=" + key);
					isSuccess = false;
					break;
				}
				if (value.equals("int")) {
					numericalTypes[i] = 1;
				} else if (value.equals("float")) {
					numericalTypes[i] = 2;
				} else {
					Common.append(sbError, "Failed to read property : key=" + key);
					isSuccess = false;
					break;
				}
				
				// ラベル
				key = KEY_LABEL + "." + i;
				value = properties.getProperty(key);
				labels[i] = value;
				
				// スクリプト
				key = KEY_SCRIPT + "." + i;
				value = properties.getProperty(key);
				scripts[i] = value;
			}
		}
		
		// A parse error clears readiness, so createValueForParticleModel does nothing until valid
		// settings are given.
		if (isSuccess) {
			setLablestoAdd(nValuesToAdd,
					scripts,
					numericalTypes,
					labels);
		} else {
			_isReady_ToAdd = false;
			_isReady = false;
		}
		
	}

	
	/**
	 * Old int and float arrays are reused by reference, not copied. Added values are computed in
	 * order, and the script for each one can read every raw column before its own, including
	 * earlier added values. With 3 old raw columns, the first added script sees v0 to v2 and the
	 * second sees v0 to v3.
	 */
	public void createValueForParticleModel(ParticleModel model) {
		if (_isReady == false) {
			_logger.warning("ValueCalculationManager is not ready!!!");
			return;
		}
		
		// check returns false for a null model, or when the model has fewer labels or value arrays
		// than the old side expects.
		if (check(model) == false) {
			return;
		}
		
		int nParticles = model.getNumParticles();
		float[] coords = model.getCoords();
		
		int[][] valuesInt = model.getValuesInt();
		float[][] valuesFloat = model.getValuesFloat();
		
		
		int[][] valuesIntNew = new int[_nValuesIntNew][];
		float[][] valuesFloatNew = new float[_nValuesFloatNew][];

		for (int iInt=0; iInt < _nValuesIntOld; iInt++) {
			valuesIntNew[iInt] = valuesInt[iInt];
		}
		for (int iFloat=0; iFloat < _nValuesFloatOld; iFloat++) {
			valuesFloatNew[iFloat] = valuesFloat[iFloat];
		}
		
		for (int iRaw=0; iRaw < _nValuesRawToAdd; iRaw++) {
			
			if (_numericalTypesToAdd[iRaw] == 1) {
				
				int[] values = createIntValues(_scripts[iRaw], iRaw + _nValuesRawOld,
						nParticles, coords, valuesIntNew, valuesFloatNew);
				// Stored at the int slot of this value's raw column; a null from a failed script
				// ends up in that slot.
				valuesIntNew[_indexInt[iRaw + _nValuesRawOld]] = values;
				
			} else if (_numericalTypesToAdd[iRaw] == 2) {
				
				float[] values = createFloatValues(_scripts[iRaw], iRaw + _nValuesRawOld,
						nParticles, coords, valuesIntNew, valuesFloatNew);
				valuesFloatNew[_indexFloat[iRaw + _nValuesRawOld]] = values;
				
			}
		}
		
		// The model also receives the count of each kind that was added.
		model.setValues(valuesIntNew, _labelsIntNew,
				valuesFloatNew, _labelsFloatNew,
				_labelsRawNew, _numericalTypesNew,
				_nValuesIntToAdd, _nValuesFloatToAdd, _nValuesRawToAdd);
	}
	
	/**
	 * Error texts collected in sbError are not logged or returned; only the boolean result reaches
	 * the caller.
	 */
	private boolean check(ParticleModel model) {
		if (model == null) {
			_logger.warning("Model is null!!");
			return false;
		}
		
		boolean isOK = true;
		StringBuilder sbError = new StringBuilder();
		
		int[][] valuesInt = model.getValuesInt();
		float[][] valuesFloat = model.getValuesFloat();
		
		String[] labelsRaw = model.getLabelsRaw();
		String[] labelsInt = model.getLabelsInt();
		String[] labelsFloat = model.getLabelsFloat();
		
		if (_nValuesRawOld > 0 && (labelsRaw == null || labelsRaw.length < _nValuesRawOld)) {
			Common.append(sbError, "Raw labels must have " + _nValuesRawOld + " items.");
			isOK = false;
		}
		
		if (_nValuesIntOld > 0) {
			if (labelsInt == null || labelsInt.length < _nValuesIntOld) {
				Common.append(sbError, "Int labels must have " + _nValuesIntOld + " items.");
				isOK = false;
			}
			
			if (valuesInt == null || valuesInt.length < _nValuesIntOld) {
				Common.append(sbError, "Int values must have " + _nValuesIntOld + " items.");
				isOK = false;
			}
		}
		
		if (_nValuesFloatOld > 0) {
			if (labelsFloat == null || labelsFloat.length < _nValuesFloatOld) {
				Common.append(sbError, "Float labels must have " + _nValuesFloatOld + " items.");
				isOK = false;
			}
			
			if (valuesFloat == null || valuesFloat.length < _nValuesFloatOld) {
				Common.append(sbError, "Float values must have " + _nValuesFloatOld + " items.");
				isOK = false;
			}
		}
		
		return isOK;
	}
	
	/**
	 * A new script engine is created for each added value and reused for all particles. coords
	 * holds x, y, z triples, so it needs at least 3 * nParticles entries. The first failing
	 * particle makes the whole result null.
	 */
	private int[] createIntValues(String script, int nValuesRawToUse,
			int nParticles, float[] coords, int[][] valuesInt, float[][] valuesFloat) {
		
		int[] values = new int[nParticles];
		
		ScriptEngineManager sem = new ScriptEngineManager();
		ScriptEngine engine = sem.getEngineByName("javascript");
		
		for (int iParticle=0, iParticlex3=0; iParticle < nParticles; iParticle++, iParticlex3+=3) {
			float x = coords[iParticlex3];
			float y = coords[iParticlex3 + 1];
			float z = coords[iParticlex3 + 2];
			
			Number value = calculate(engine, script, nValuesRawToUse,
					iParticle, x, y, z, valuesInt, valuesFloat);
			
			if (value == null) {
				_logger.warning("Failed to calculate value : iParticle=" + iParticle);
				return null;
			}
			
			// intValue truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
			values[iParticle] = value.intValue();
		}
		
		return values;
	}
	
	private float[] createFloatValues(String script, int nValuesRawToUse,
			int nParticles, float[] coords, int[][] valuesInt, float[][] valuesFloat) {
		
		float[] values = new float[nParticles];
		
		ScriptEngineManager sem = new ScriptEngineManager();
		ScriptEngine engine = sem.getEngineByName("javascript");
		
		for (int iParticle=0, iParticlex3=0; iParticle < nParticles; iParticle++, iParticlex3+=3) {
			float x = coords[iParticlex3];
			float y = coords[iParticlex3 + 1];
			float z = coords[iParticlex3 + 2];
			
			Number value = calculate(engine, script, nValuesRawToUse,
					iParticle, x, y, z, valuesInt, valuesFloat);
			
			if (value == null) {
				_logger.warning("Failed to calculate value : iParticle=" + iParticle);
				return null;
			}
			
			values[iParticle] = value.floatValue();
		}
		
		return values;
	}
	
	/**
	 * Binds v0 to v(nValuesRawToUse - 1) and evaluates the script, returning its result as a
	 * double. A column with a coordinate label takes the particle's x, y or z. Any other column
	 * takes its int value (widened to float), else its float value, else 0. A script error or
	 * non-numeric result is caught, its stack trace printed and null returned. Bindings persist in
	 * the reused engine and are overwritten on each call.
	 */
	private Number calculate(ScriptEngine engine, String script,
			int nValuesRawToUse,
			int particleId,
			float x,
			float y,
			float z,
			int[][] valuesInt,
			float[][] valuesFloat) {
		
		Number value = null;
		
		try {
			for (int iRaw=0; iRaw < nValuesRawToUse; iRaw++) {
				String label = _labelsRawNew[iRaw];
				float tmp = 0.0f;
				
				if (IOUtil.isCoordinateXLabel(label)) {
					tmp = x;
				} else if (IOUtil.isCoordinateYLabel(label)) {
					tmp = y;
				} else if (IOUtil.isCoordinateZLabel(label)) {
					tmp = z;
				} else {
					if (_indexInt[iRaw] != INVALID) {
						tmp = valuesInt[_indexInt[iRaw]][particleId];
					} else if (_indexFloat[iRaw] != INVALID) {
						tmp = valuesFloat[_indexFloat[iRaw]][particleId];
					}
				}
				
				engine.put(PREFIX_VARIABLE_NAME + iRaw, tmp);
			}
			
			Object result = engine.eval(script);
			value = ((Number)result).doubleValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * Binds every variable to 0 and reports whether the script evaluates to a number. Any
	 * exception gives false, including when no JavaScript engine is found and getEngineByName
	 * returns null.
	 */
	public static boolean checkScript(String script, int nValuesRawToUse) {
		ScriptEngineManager sem = new ScriptEngineManager();
		ScriptEngine engine = sem.getEngineByName("javascript");
		
		boolean isOK = true;
		
		try {
			Number value = null;
			
			for (int iRaw=0; iRaw < nValuesRawToUse; iRaw++) {
				float tmp = 0.0f;
				engine.put(PREFIX_VARIABLE_NAME + iRaw, tmp);
			}
			
			Object result = engine.eval(script);
			value = ((Number)result).doubleValue();
		} catch (Exception e) {
			isOK = false;
		}
		
		return isOK;
	}
	
	
}
