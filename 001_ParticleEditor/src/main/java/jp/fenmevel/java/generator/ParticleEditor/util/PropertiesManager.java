/*
 * Reads a Properties set, either given directly or loaded from a file path, into per-volume arrays
 * and global settings for particle generation and output line formatting, and records whether all
 * of it could be loaded. The constructors call loadProperties. It runs loadFileSettings first,
 * because that sets _nVolumes, which sizes almost every array the later loaders allocate.
 * loadParticleLineFormat must also run before loadValueOfVolume, which reads the labels and
 * formats it stored. Each loader keeps going past bad entries and appends a line to the shared
 * _sbError buffer, so one pass reports many problems at once. Callers check isAvailable and
 * getErrorMessage, then read values through the getters.
 */
package jp.fenmevel.java.generator.ParticleEditor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.engine.ParticleGenerator;

/**
 * An instance is filled once, during construction; apart from isAvailable and two static checks,
 * its public methods are getters.
 */
public class PropertiesManager {
	//Label for loading properties.
	public static final String LABEL_OUTPUT_FILE_PATH = "OutputFilePath";
	/**
	 * Prefix that a volume index is appended to, so paths come from keys such as InputFilePaths.0
	 * and InputFilePaths.1; the count key below shares this prefix.
	 */
	public static final String LABEL_INPUT_FILE_PATHS = "InputFilePaths.";
	public static final String LABEL_NUM_VOLUMES = "InputFilePaths.nFiles";
	/**
	 * Read first as one value for every volume; if that fails, it is read per volume as
	 * ParticleDistance.i, or as ParticleDistance.i.X, .Y and .Z for unequal spacing.
	 */
	public static final String LABEL_PARTICLE_DISTANCE = "ParticleDistance";
	public static final String LABEL_PARTICLE_GENERATION_TYPE = "ParticleGenerationType";
	/**
	 * Keyed per volume as ParticleGenerationTypeOption.i; the value is a comma-separated list
	 * drawn from the four LABEL_OPTION_ names below.
	 */
	public static final String LABEL_PARTICLE_GENERATION_TYPE_OPTION = "ParticleGenerationTypeOption";
	public static final String LABEL_PARTICLE_POSITION_TYPE = "ParticlePositionType";
	public static final String LABEL_NUM_LAYERS_TO_ADD = "NumberOfLayersToAdd";
	public static final String LABEL_VOLUME_PRIORITY = "VolumePriority";
	/**
	 * Keys VolumeOrder.i must together hold each index from 0 to nVolumes-1 exactly once, or
	 * loading fails.
	 */
	public static final String LABEL_VOLUME_ORDER = "VolumeOrder";
	/**
	 * Read as Translation.i.X, Translation.i.Y and Translation.i.Z using the axis labels below;
	 * all three are required for every volume.
	 */
	public static final String LABEL_TRANSLATION = "Translation";
	public static final String LABEL_OPTION_COMPUTE_LEVEL_SET_INFORMATION = "ComputeLevelSetInformation";
	public static final String LABEL_OPTION_REVERSE_SURFACE_MESH = "ReverseSurfaceMesh";
	public static final String LABEL_OPTION_REMOVE_NEGATIVE_DISTANCE_PARTICLE = "RemoveNegativeDistanceParticle";
	public static final String LABEL_OPTION_CHANGE_METHOD_TO_COMPUTE_DISTANCE = "ChangeMethodToComputeDistance";
	public static final String LABEL_PARTICLE_LINE_NUM_ITEMS = "ParticleLine.nItems";
	/**
	 * Item i of a particle line takes its format from ParticleLine.format.i and its name from
	 * ParticleLine.label.i.
	 */
	public static final String LABEL_PARTICLE_LINE_FORMAT = "ParticleLine.format";
	public static final String LABEL_PARTICLE_LINE_LABEL = "ParticleLine.label";
	public static final String LABEL_VALUES_OF_VOLUME = "Values.volume";//e.g. "Values.volume.0.PolymerID"
	public static final String LABEL_VALUES_OF_FACE_GROUP = "Values.faceGroup";
	/**
	 * Lines are read from LinesBeforeParticle.0 up to the count given by the nLines key, without
	 * trimming.
	 */
	public static final String LABEL_LINES_BEFORE_PARTICLE = "LinesBeforeParticle";
	public static final String LABEL_LINES_BEFORE_PARTICLE_NUM_LINES = "LinesBeforeParticle.nLines";
	public static final String LABEL_LINES_AFTER_PARTICLE = "LinesAfterParticle";
	public static final String LABEL_LINES_AFTER_PARTICLE_NUM_LINES = "LinesAfterParticle.nLines";
	public static final String LABEL_X = "X";
	public static final String LABEL_Y = "Y";
	public static final String LABEL_Z = "Z";
	/**
	 * Boolean options compare against these while ignoring case; any other text is a load error,
	 * and a missing key leaves the option false.
	 */
	public static final String LABEL_TRUE = "true";
	public static final String LABEL_FALSE = "false";
	public static final String LABEL_FORMAT_OF_NUM_PARTICLES = "FormatOfNumberOfParticles";
	/**
	 * The six range keys are optional; a bound that is not given stays infinite.
	 */
	public static final String LABEL_RANGE_OF_OUTPUT_X_MIN = "RangeOfOutputXMin";
	public static final String LABEL_RANGE_OF_OUTPUT_X_MAX = "RangeOfOutputXMax";
	public static final String LABEL_RANGE_OF_OUTPUT_Y_MIN = "RangeOfOutputYMin";
	public static final String LABEL_RANGE_OF_OUTPUT_Y_MAX = "RangeOfOutputYMax";
	public static final String LABEL_RANGE_OF_OUTPUT_Z_MIN = "RangeOfOutputZMin";
	public static final String LABEL_RANGE_OF_OUTPUT_Z_MAX = "RangeOfOutputZMax";
	//Reserved Labels
	public static final String LABEL_PARTICLE_ID = "ParticleID";
	public static final String LABEL_VOLUME_ID = "VolumeID";
	public static final String LABEL_COORDINATE_X = "CoordinateX";
	public static final String LABEL_COORDINATE_Y = "CoordinateY";
	public static final String LABEL_COORDINATE_Z = "CoordinateZ";
	public static final String LABEL_NORMAL_VECTOR_X = "NormalVectorX";
	public static final String LABEL_NORMAL_VECTOR_Y = "NormalVectorY";
	public static final String LABEL_NORMAL_VECTOR_Z = "NormalVectorZ";
	public static final String LABEL_DISTANCE_FROM_SURFACE_MESH = "DistanceFromSurfaceMesh";
	/**
	 * isReservedLabel matches exactly these ten names, case-sensitively; particle-line items with
	 * these labels get no per-volume value from the file.
	 */
	public static final String LABEL_NUMBER_OF_NEIGHBOR_FACE_GROUPS = "NumberOfNeighborFaceGroups";

	/**
	 * Optional key; when it is absent, the loader keeps the default defined below.
	 */
	public static final String LABEL_THRESHOLD_ANGLE_TO_EXTRACT_FACE_GROUP_BY_DEGREE = "ThresholdAngleToExtractFaceGroupByDegree";
	public static final String LABEL_RATIO_TO_CHANGE_METHOD_TO_COMPUTE_DISTANCE = "RatioToChangeMethodToComputeDistance";
	public static final String LABEL_TO_OUTPUT_PAR_FILE = "ToOutputParFile";
	public static final String LABEL_TO_GENERATE_HEX_MESH_FILE = "ToGenerateHexMeshFile";
	public static final String LABEL_TO_MERGE_INPUT_FILES = "ToMergeInputFiles";
	public static final String LABEL_SWITCH_AXIS = "SwitchAxis";

	//script
	public static final String LABEL_REPLACE_NUM_PARTICLES = "<NumParticles>";

	/**
	 * Written back into the field at the start of each loadOption call, so a missing key always
	 * yields this value.
	 */
	public static final float DEFAULT_THRESHOLD_ANGLE_TO_EXTRACT_FACE_GROUP_BY_DEGREE = 1.0E-3F;

	/**
	 * Its level is set from Common.GLOBAL_LOG_LEVEL by the private constructor, which every public
	 * constructor runs first.
	 */
	private Logger _logger;

	/**
	 * Result of loadProperties, or false when the file path was null or pointed to a missing file;
	 * set only by the constructors.
	 */
	private boolean _isAvailable;

	//file settings
	private String _outputFilePath;
	/**
	 * Sizes every per-volume array. It becomes 1 when input files are merged, while
	 * _inputFilePaths keeps its full length.
	 */
	private int _nVolumes;
	private String[] _inputFilePaths;

	//particle generation settings
	private boolean[] _useUnequalDistance;
	private float[] _particleDistances;
	/**
	 * These three arrays are allocated only when no single global distance was accepted, so their
	 * getters return null otherwise; entry i matters only where _useUnequalDistance[i] is true.
	 */
	private float[] _particleDistancesX;
	private float[] _particleDistancesY;
	private float[] _particleDistancesZ;
	private String[] _particleGenerationTypes;
	/**
	 * A null entry means no options were given for that volume.
	 */
	private String[][] _particleGenerationTypeOptions;
	private String[] _particlePositionTypes;
	/**
	 * Read only for shell types with inner or outer layers; every other volume keeps 0.
	 */
	private int[] _nLayersToAdd;
	private int[] _volumePriority;
	private int[] _volumeOrder;
	private float[] _translationX;
	private float[] _translationY;
	private float[] _translationZ;

	//range of output
	private float[] _rangeOfOutput;

	//particle line format
	private int _nItemsOfParticleLine;
	/**
	 * Indexed by particle-line item, aligned with _labelsOfParticleLine; a slot stays null if its
	 * format failed to load.
	 */
	private CustomNumberFormat[] _numberFormatsOfParticleLine;
	private String[] _labelsOfParticleLine;

	/**
	 * For each item, only the array that matches its format's numerical type is filled from the
	 * file; the other two keep 0 there.
	 */
	private int[][] _valuesOfVolumeInt;// itemID, volumeID
	private float[][] _valuesOfVolumeFloat;// itemID, volumeID
	private double[][] _valuesOfVolumeDouble;// itemID, volumeID

	private boolean _toOutputParFile;
	private boolean _toGenerateHexMeshFile;
	private boolean _toMergeInputFiles;
	private float _thresholdAngleToExtractFaceGroupByDegree = DEFAULT_THRESHOLD_ANGLE_TO_EXTRACT_FACE_GROUP_BY_DEGREE;
	/**
	 * Reset to 0.1 in loadOption before the optional key is read.
	 */
	private float _ratioToChangeMethodToComputeDistance = 1.0E-1F;
	private CustomNumberFormat _formatOfNumParticles;
	private String[] _linesBeforeParticle;
	private String[] _linesAfterParticle;

	/**
	 * Created anew at the start of loadProperties; messages are separated by Common.EOL, with no
	 * leading separator.
	 */
	private StringBuffer _sbError;

	/**
	 * Creates the logger before any loading, so the loaders can log.
	 */
	private PropertiesManager() {
		_logger = Logger.getLogger(PropertiesManager.class.getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
	}

	/**
	 * A null argument makes the instance unavailable, with an empty error buffer.
	 */
	public PropertiesManager(Properties properties) {
		this();
		_isAvailable = loadProperties(properties);
	}

	/**
	 * A null path or a missing file marks the instance unavailable without calling loadProperties,
	 * so getErrorMessage returns null in those cases.
	 */
	public PropertiesManager(String filePath) {
		this();
		if (filePath == null) {
			_logger.info("Given file path is null.");
			_isAvailable = false;
		} else {
			File file = new File(filePath);
			if (!file.exists()) {
				_logger.info("File does not exist : " + file.getAbsolutePath());
				_isAvailable = false;
			} else {
				Properties properties = new Properties();
				InputStream is = null;
				try {
					is = new FileInputStream(new File(filePath));
					// A read failure is only printed, and loading goes on with whatever entries
					// were read, so keys that were not read are reported as load errors.
					properties.load(is);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// is is null only when opening the file threw, so the stream is closed whenever it
				// was opened, whether or not load succeeded.
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				_isAvailable = loadProperties(properties);
			}
		}
	}

	public boolean isAvailable() {
		return _isAvailable;
	}

	/**
	 * Runs every later loader even after one of them fails, so their errors collect together. It
	 * skips the later loaders when file settings fail, because they size their arrays by
	 * _nVolumes.
	 */
	private boolean loadProperties(Properties properties) {
		boolean isAvailable = true;
		_sbError = new StringBuffer();
		if (properties != null) {
			boolean flgFile = loadFileSettings(properties);
			if (flgFile) {
				boolean flgParticleDistance = loadParticleDistance(properties);
				boolean flgParticleGeneration = loadParticleGenerationSettings(properties);
				boolean flgParticleLineFormat = loadParticleLineFormat(properties);
				boolean flgValueOfVolume = loadValueOfVolume(properties);
				boolean flgValueOfFaceGroup = loadValueOfFaceGroup(properties);
				boolean flgNonParticleLine = loadNonParticleLine(properties);
				boolean flgOption = loadOption(properties);
				if (!flgParticleDistance
						|| !flgParticleGeneration
						|| !flgParticleLineFormat
						|| !flgValueOfVolume
						|| !flgValueOfFaceGroup
						|| !flgNonParticleLine
						|| !flgOption
				) {
					isAvailable = false;
				}
			} else {
				isAvailable = false;
			}
		} else {
			isAvailable = false;
		}
		return isAvailable;
	}

	/**
	 * Reads the output path, the volume count, the input paths and the merge flag; it returns
	 * false on any problem but still reads as much as it can.
	 */
	private boolean loadFileSettings(Properties properties) {
		boolean isAvailable = true;
		String key = null;
		String value = null;
		//OutputFilePath
		key = LABEL_OUTPUT_FILE_PATH;
		value = getProperty(properties, key);
		if (value == null) {
			addErrorMessageToGetPropetry(key);
			isAvailable = false;
		} else {
			_outputFilePath = value;
			// Saving is allowed if the file is already writable, or if it does not exist yet and
			// its parent directory exists or can be created. For example, out/result.txt in a
			// missing out directory creates out right here. A bare name with no parent and no
			// existing file is rejected.
			File file = new File(_outputFilePath);
			File dir = file.getParentFile();
			boolean canSave = false;
			if (file.canWrite()) {
				canSave = true;
			}
			if (!file.exists()) {
				//need to make directory
				if (dir != null) {
					if (dir.exists() || dir.mkdirs()) {
						canSave = true;
					}
				}
			}
			if (!canSave) {
				String str = "";
				str += "canWrite=" + file.canWrite() + Common.EOL;
				str += "exists  =" + file.exists() + Common.EOL;
				str += "mkdirs  =" + (dir != null && dir.mkdirs()) + Common.EOL;
				_logger.info(str);
				addErrorMessage("The file is not writable : Path=" + _outputFilePath);
				isAvailable = false;
			}
		}
		//NumVolumes
		key = LABEL_NUM_VOLUMES;
		value = getProperty(properties, key);
		try {
			// A missing key leaves value null, so trim throws and the catch reports the key; a
			// zero or negative count gets its own message.
			_nVolumes = Integer.parseInt(value.trim());
			if (_nVolumes <= 0) {
				addErrorMessage("Number of volumes must be positive integer.");
				isAvailable = false;
			}
		} catch (Exception e) {
			addErrorMessageToGetPropetry(key);
			isAvailable = false;
		}
		// Input paths and the merge flag are read only for a positive count; otherwise
		// loadProperties stops after this method.
		if (_nVolumes > 0) {
			//FilePaths
			_inputFilePaths = new String[_nVolumes];
			for (int i = 0; i < _nVolumes; i++) {
				key = LABEL_INPUT_FILE_PATHS + i;
				value = getProperty(properties, key);
				if (value == null) {
					addErrorMessageToGetPropetry(key);
					isAvailable = false;
				} else {
					_inputFilePaths[i] = value;
				}
			}
			//Check if input paths are available
			for (int i = 0; i < _nVolumes; i++) {
				// Null entries were already reported as missing, so only present paths are checked
				// for readability and for a .stl or .pch extension.
				if (_inputFilePaths[i] != null) {
					File file = new File(_inputFilePaths[i]);
					if (!file.canRead()) {
						addErrorMessage("The file is not readable : Path="
								+ _inputFilePaths[i]);
						isAvailable = false;
					}
					if (!isAcceptableFileExtension(_inputFilePaths[i])) {
						addErrorMessage("The file extension is not acceptable : Path="
								+ _inputFilePaths[i]);
						isAvailable = false;
					}
				}
			}

			//To Merge Input Files
			_toMergeInputFiles = false;
			key = LABEL_TO_MERGE_INPUT_FILES;
			value = getProperty(properties, key);
			if (value != null) {
				// _nVolumes is cut to 1 only after every path was read and checked, so later
				// loaders read only the volume-0 keys while _inputFilePaths still lists every
				// file.
				if (value.equalsIgnoreCase(LABEL_TRUE)) {
					_toMergeInputFiles = true;
					//Load only one input-file.
					_nVolumes = 1;
				} else if (value.equalsIgnoreCase(LABEL_FALSE)) {
					_toMergeInputFiles = false;
				} else {
					addErrorMessageToGetPropetry(key);
					isAvailable = false;
				}
			}
		}

		return isAvailable;
	}

	/**
	 * Example with two volumes and no global key: ParticleDistance.0=0.5 gives equal spacing for
	 * volume 0, while ParticleDistance.1.X=0.5, .Y=0.5 and .Z=1.0 give unequal spacing for volume
	 * 1.
	 */
	private boolean loadParticleDistance(Properties properties) {
		boolean isAvailable = false;
		String key = null;
		String value = null;
		_particleDistances = new float[_nVolumes];
		_useUnequalDistance = new boolean[_nVolumes];
		key = LABEL_PARTICLE_DISTANCE;
		value = getProperty(properties, key);
		try {
			float distance = Float.parseFloat(value);
			if (distance > 0f) {
				for (int i = 0; i < _nVolumes; i++) {
					_particleDistances[i] = distance;
					_useUnequalDistance[i] = false;
				}
				isAvailable = true;
			} else {
				addErrorMessage("Distance must be positive number.");
			}
		} catch (Exception e) {
			addErrorMessageToGetPropetry(key);
			isAvailable = false;
		}
		// Fallback path: the flag restarts as true and turns false if any volume ends up with
		// neither a single distance nor a full set of X, Y and Z distances.
		if (!isAvailable) {
			isAvailable = true;
			//ParticleDistances
			_particleDistancesX = new float[_nVolumes];
			_particleDistancesY = new float[_nVolumes];
			_particleDistancesZ = new float[_nVolumes];
			for (int i = 0; i < _nVolumes; i++) {
				boolean tmpFlg = false;
				key = LABEL_PARTICLE_DISTANCE + "." + i;
				value = getProperty(properties, key);
				try {
					float distance = Float.parseFloat(value);
					if (distance > 0f) {
						_particleDistances[i] = distance;
						_useUnequalDistance[i] = false;
						tmpFlg = true;
					} else {
						addErrorMessage("Distance must be positive number.");
					}
				} catch (Exception e) {
					tmpFlg = false;
				}
				// The per-axis keys are tried only when ParticleDistance.i is missing, unparsable
				// or not positive.
				if (!tmpFlg) {
					//Try to parse to unequal distances.
					try {
						key = LABEL_PARTICLE_DISTANCE + "." + i + "." + LABEL_X;
						value = getProperty(properties, key);
						float distanceX = Float.parseFloat(value);
						key = LABEL_PARTICLE_DISTANCE + "." + i + "." + LABEL_Y;
						value = getProperty(properties, key);
						float distanceY = Float.parseFloat(value);
						key = LABEL_PARTICLE_DISTANCE + "." + i + "." + LABEL_Z;
						value = getProperty(properties, key);
						float distanceZ = Float.parseFloat(value);
						// All three components must be positive; one bad axis rejects the whole
						// volume.
						if (distanceX > 0f && distanceY > 0f && distanceZ > 0f) {
							_particleDistancesX[i] = distanceX;
							_particleDistancesY[i] = distanceY;
							_particleDistancesZ[i] = distanceZ;
							_useUnequalDistance[i] = true;
							tmpFlg = true;
						} else {
							addErrorMessage("Distance must be positive number.");
						}
					} catch (Exception e) {
						tmpFlg = false;
					}
				}
				if (!tmpFlg) {
					isAvailable = false;
				}
			}
		}

		if (!isAvailable) {
			addErrorMessage("Failed to load particle distance setting.");
		}

		return isAvailable;
	}

	private boolean loadParticleGenerationSettings(Properties properties) {
		boolean isAvailable = true;
		String key = null;
		String value = null;
		//ParticleGenerationTypes
		_particleGenerationTypes = new String[_nVolumes];
		_nLayersToAdd = new int[_nVolumes];
		for (int i = 0; i < _nVolumes; i++) {
			key = LABEL_PARTICLE_GENERATION_TYPE + "." + i;
			value = getProperty(properties, key);
			// ParticleGenerator decides which type names are valid; a missing key passes null to
			// it.
			if (!ParticleGenerator.isValidParticleType(value)) {
				addErrorMessageToGetPropetry(key);
				isAvailable = false;
			} else {
				_particleGenerationTypes[i] = value;
				boolean isInnerType = ParticleGenerator.isShellWithInnerLayersParticleType(value);
				boolean isOuterType = ParticleGenerator.isShellWithOuterLayersParticleType(value);
				// Only these two shell types need a layer count, and it must be zero or more.
				if (isInnerType || isOuterType) {
					//NumberOfLayersToAdd
					key = LABEL_NUM_LAYERS_TO_ADD + "." + i;
					value = getProperty(properties, key);
					try {
						_nLayersToAdd[i] = Integer.parseInt(value);
						if (_nLayersToAdd[i] < 0) {
							addErrorMessageToGetPropetry(key);
							isAvailable = false;
						}
					} catch (Exception e) {
						addErrorMessageToGetPropetry(key);
						isAvailable = false;
					}
				}
			}
		}
		//ParticleGenerationTypeOptions
		//Get the options as string[]. Each option can be selected out of
		//ComputeLevelSetInformation,
		//ChangeMethodToComputeDistance
		//ReverseSurfaceMesh,
		//RemoveNegativeDistanceParticle
		_particleGenerationTypeOptions = new String[_nVolumes][];
		for (int i = 0; i < _nVolumes; i++) {
			key = LABEL_PARTICLE_GENERATION_TYPE_OPTION + "." + i;
			value = getProperty(properties, key);
			_particleGenerationTypeOptions[i] = null;
			// A missing or blank key leaves the entry null, meaning no options; a list that fails
			// to parse also leaves null, but records an error.
			if (value != null && value.trim().length() > 0) {
				_particleGenerationTypeOptions[i] = getParticleGenerationTypeOptionStrings(value);
				if (_particleGenerationTypeOptions[i] == null) {
					addErrorMessageToGetPropetry(key);
					isAvailable = false;
				}
			}
		}
		//ParticlePositionType
		_particlePositionTypes = new String[_nVolumes];
		for (int i = 0; i < _nVolumes; i++) {
			key = LABEL_PARTICLE_POSITION_TYPE + "." + i;
			value = getProperty(properties, key);
			// Position types are also checked by ParticleGenerator, and a failed volume keeps a
			// null entry.
			if (!ParticleGenerator.isValidParticlePositionType(value)) {
				addErrorMessageToGetPropetry(key);
				isAvailable = false;
			} else {
				_particlePositionTypes[i] = value;
			}
		}
		//Priority
		_volumePriority = new int[_nVolumes];
		for (int i = 0; i < _nVolumes; i++) {
			key = LABEL_VOLUME_PRIORITY + "." + i;
			value = getProperty(properties, key);
			try {
				// Any integer is accepted as a priority; no range is checked.
				_volumePriority[i] = Integer.parseInt(value);
			} catch (Exception e) {
				addErrorMessageToGetPropetry(key);
				isAvailable = false;
			}
		}
		//Order of volume
		_volumeOrder = new int[_nVolumes];
		for (int i = 0; i < _nVolumes; i++) {
			key = LABEL_VOLUME_ORDER + "." + i;
			value = getProperty(properties, key);
			try {
				_volumeOrder[i] = Integer.parseInt(value);
			} catch (Exception e) {
				addErrorMessageToGetPropetry(key);
				isAvailable = false;
			}
		}
		// Checks that the order is a permutation. With three volumes, {2,0,1} passes, {0,0,1}
		// fails on the duplicate at i=1, and {0,3,1} fails because 3 is out of range.
		boolean isValidVolumeOrder = true;
		for (int i = 0; i < _nVolumes; i++) {
			int volumeID = _volumeOrder[i];
			if (volumeID < 0 || volumeID >= _nVolumes) {
				isValidVolumeOrder = false;
				break;
			}
			//Check multiple-assigning
			for (int j = 0; j < i; j++) {
				if (_volumeOrder[j] == volumeID) {
					isValidVolumeOrder = false;
					break;
				}
			}
			if (!isValidVolumeOrder) {
				break;
			}
		}
		if (!isValidVolumeOrder) {
			addErrorMessage("Invalid volume order.");
			isAvailable = false;
		}
		//Translation
		_translationX = new float[_nVolumes];
		_translationY = new float[_nVolumes];
		_translationZ = new float[_nVolumes];
		for (int i = 0; i < _nVolumes; i++) {
			key = LABEL_TRANSLATION + "." + i + "." + LABEL_X;
			value = getProperty(properties, key);
			try {
				_translationX[i] = Float.parseFloat(value);
			} catch (Exception e) {
				addErrorMessageToGetPropetry(key);
				isAvailable = false;
			}
			key = LABEL_TRANSLATION + "." + i + "." + LABEL_Y;
			value = getProperty(properties, key);
			try {
				_translationY[i] = Float.parseFloat(value);
			} catch (Exception e) {
				addErrorMessageToGetPropetry(key);
				isAvailable = false;
			}
			key = LABEL_TRANSLATION + "." + i + "." + LABEL_Z;
			value = getProperty(properties, key);
			try {
				_translationZ[i] = Float.parseFloat(value);
			} catch (Exception e) {
				addErrorMessageToGetPropetry(key);
				isAvailable = false;
			}
		}

		//Range of output
		int lengthOfRangeOfOutput = 6;
		// Both bounds of each axis start unbounded; pairs are laid out as min and max for X, then
		// Y, then Z.
		_rangeOfOutput = new float[]{
				Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY,//X
				Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY,//Y
				Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY,//Z
		};
		String[] labelsRangeOfOutput = {
				LABEL_RANGE_OF_OUTPUT_X_MIN,
				LABEL_RANGE_OF_OUTPUT_X_MAX,
				LABEL_RANGE_OF_OUTPUT_Y_MIN,
				LABEL_RANGE_OF_OUTPUT_Y_MAX,
				LABEL_RANGE_OF_OUTPUT_Z_MIN,
				LABEL_RANGE_OF_OUTPUT_Z_MAX,
		};
		for (int i = 0; i < lengthOfRangeOfOutput; i++) {
			key = labelsRangeOfOutput[i];
			value = getProperty(properties, key);
			if (value != null) {
				try {
					_rangeOfOutput[i] = Float.parseFloat(value);
				} catch (Exception e) {
					addErrorMessageToGetPropetry(key);
					isAvailable = false;
				}
			}
		}
		// The min and max check runs only if nothing earlier in this method failed. For example,
		// RangeOfOutputXMin=5 with RangeOfOutputXMax=1 fails here, while equal bounds pass.
		if (isAvailable) {
			//Check if max values are lager than min values.
			float xmin = _rangeOfOutput[0];
			float xmax = _rangeOfOutput[1];
			float ymin = _rangeOfOutput[2];
			float ymax = _rangeOfOutput[3];
			float zmin = _rangeOfOutput[4];
			float zmax = _rangeOfOutput[5];
			if (xmin > xmax) {
				addErrorMessage("XMin is larger than XMax : XMin=" + xmin + " : XMax=" + xmax);
				isAvailable = false;
			}
			if (ymin > ymax) {
				addErrorMessage("YMin is larger than YMax : YMin=" + ymin + " : YMax=" + ymax);
				isAvailable = false;
			}
			if (zmin > zmax) {
				addErrorMessage("ZMin is larger than ZMax : ZMin=" + zmin + " : ZMax=" + zmax);
				isAvailable = false;
			}
		}

		return isAvailable;
	}

	/**
	 * Reads the item count, then a format and a label for each item; a bad item is reported but
	 * does not stop the loop.
	 */
	private boolean loadParticleLineFormat(Properties properties) {
		boolean isAvailable = true;
		String key = null;
		String value = null;
		//NumberOfItemsOfParticleLine
		key = LABEL_PARTICLE_LINE_NUM_ITEMS;
		value = getProperty(properties, key);
		try {
			// A non-positive count is reset to 0 so that no arrays are built; a parse failure
			// leaves the field at its previous value, which is 0 for a new instance.
			_nItemsOfParticleLine = Integer.parseInt(value);
			if (_nItemsOfParticleLine <= 0) {
				addErrorMessage("Number of items of particle line must be positive integer.");
				isAvailable = false;
				_nItemsOfParticleLine = 0;
			}
		} catch (Exception e) {
			addErrorMessageToGetPropetry(key);
			isAvailable = false;
		}
		if (_nItemsOfParticleLine > 0) {
			//Formats
			_numberFormatsOfParticleLine = new CustomNumberFormat[_nItemsOfParticleLine];
			_labelsOfParticleLine = new String[_nItemsOfParticleLine];
			for (int i = 0; i < _nItemsOfParticleLine; i++) {
				//Format
				key = LABEL_PARTICLE_LINE_FORMAT + "." + i;
				value = getProperty(properties, key);
				// CustomNumberFormat decides validity; a failed item leaves a null slot, which
				// loadValueOfVolume later counts as a failure.
				CustomNumberFormat tmpFormat = new CustomNumberFormat(value);
				if (tmpFormat.isAvailable()) {
					_numberFormatsOfParticleLine[i] = tmpFormat;
				} else {
					addErrorMessageToGetPropetry(key);
					isAvailable = false;
				}
				//Label
				key = LABEL_PARTICLE_LINE_LABEL + "." + i;
				value = getProperty(properties, key);
				if (value != null) {
					_labelsOfParticleLine[i] = value;
				} else {
					addErrorMessageToGetPropetry(key);
					isAvailable = false;
				}
			}
		}
		return isAvailable;
	}

	/**
	 * Reads constant per-volume values for each non-reserved particle-line item, parsed by the
	 * numerical type of that item's format.
	 */
	private boolean loadValueOfVolume(Properties properties) {
		//Load values which are same in one volume.
		boolean isAvailable = true;
		String key = null;
		String value = null;
		// All three arrays are [item][volume] and are allocated even when there are no items, so
		// their getters never return null after this runs.
		_valuesOfVolumeInt = new int[_nItemsOfParticleLine][_nVolumes];
		_valuesOfVolumeFloat = new float[_nItemsOfParticleLine][_nVolumes];
		_valuesOfVolumeDouble = new double[_nItemsOfParticleLine][_nVolumes];
		//Set all values as 0.
		for (int itemID = 0; itemID < _nItemsOfParticleLine; itemID++) {
			for (int volumeID = 0; volumeID < _nVolumes; volumeID++) {
				_valuesOfVolumeInt[itemID][volumeID] = 0;
				_valuesOfVolumeFloat[itemID][volumeID] = 0f;
				_valuesOfVolumeDouble[itemID][volumeID] = 0.0;
			}
		}
		for (int itemID = 0; itemID < _nItemsOfParticleLine; itemID++) {
			String label = _labelsOfParticleLine[itemID];
			CustomNumberFormat format = _numberFormatsOfParticleLine[itemID];
			// An item with no label or no usable format fails without a new message, since
			// loadParticleLineFormat already reported it.
			if (label != null && format != null && format.isAvailable()) {
				int numericalType = format.getNumericalType();
				for (int volumeID = 0; volumeID < _nVolumes; volumeID++) {
					// Reserved labels get no value from the file, and their slots stay 0.
					if (!isReservedLabel(label)) {
						//Load
						key = LABEL_VALUES_OF_VOLUME + "." + volumeID + "." + label;
						// For label PolymerID and volume 1, the key is Values.volume.1.PolymerID;
						// a missing key makes every parse throw, so it is reported as a failure.
						value = getProperty(properties, key);
						boolean tmpFlg = false;
						// A numerical type that matches none of the three branches leaves tmpFlg
						// false, which is also reported as a failure.
						if (numericalType == CustomNumberFormat.NUMERICAL_TYPE_INT) {
							try {
								int valueInt = Integer.parseInt(value);
								_valuesOfVolumeInt[itemID][volumeID] = valueInt;
								tmpFlg = true;
							} catch (Exception e) {
							}
						} else if (numericalType == CustomNumberFormat.NUMERICAL_TYPE_FLOAT) {
							try {
								float valueFloat = Float.parseFloat(value);
								_valuesOfVolumeFloat[itemID][volumeID] = valueFloat;
								tmpFlg = true;
							} catch (Exception e) {
							}
						} else if (numericalType == CustomNumberFormat.NUMERICAL_TYPE_DOUBLE) {
							try {
								double valueDouble = Double.parseDouble(value);
								_valuesOfVolumeDouble[itemID][volumeID] = valueDouble;
								tmpFlg = true;
							} catch (Exception e) {
							}
						}
						if (!tmpFlg) {
							addErrorMessageToGetPropetry(key);
							isAvailable = false;
						}
					}
				}
			} else {
				isAvailable = false;
			}
		}
		return isAvailable;
	}

	private boolean loadValueOfFaceGroup(Properties properties) {
		boolean isAvailable = true;
		String key = null;
		String value = null;

		//not implemented yet.

		return isAvailable;
	}

	/**
	 * Reads the format for the particle count and the fixed text lines before and after the
	 * particle list.
	 */
	private boolean loadNonParticleLine(Properties properties) {
		//Load lines which surround the list of particle information.
		boolean isAvailable = true;
		boolean toTrim = false;
		String key = null;
		String value = null;
		//Number of Particles
		key = LABEL_FORMAT_OF_NUM_PARTICLES;
		value = getProperty(properties, key);
		// Required; CustomNumberFormat decides whether the text is usable.
		CustomNumberFormat tmpFormat = new CustomNumberFormat(value);
		if (tmpFormat.isAvailable()) {
			_formatOfNumParticles = tmpFormat;
		} else {
			addErrorMessageToGetPropetry(key);
			isAvailable = false;
		}
		//Lines before particles
		//Number of lines
		key = LABEL_LINES_BEFORE_PARTICLE_NUM_LINES;
		value = getProperty(properties, key);
		// A missing or unparsable count is reported and left at 0, which gives an empty array.
		int nLinesBefore = 0;
		try {
			nLinesBefore = Integer.parseInt(value);
		} catch (Exception e) {
			addErrorMessageToGetPropetry(key);
			isAvailable = false;
		}
		if (nLinesBefore < 0) {
			addErrorMessage("Number of lines before particle must not be negative.");
			isAvailable = false;
			_linesBeforeParticle = null;
		} else {
			_linesBeforeParticle = new String[nLinesBefore];
			for (int i = 0; i < nLinesBefore; i++) {
				key = LABEL_LINES_BEFORE_PARTICLE + "." + i;
				// toTrim is false, so leading and trailing spaces in these lines are kept; only
				// the counts are trimmed.
				value = getProperty(properties, key, toTrim);
				if (value != null) {
					_linesBeforeParticle[i] = value;
				} else {
					addErrorMessageToGetPropetry(key);
					isAvailable = false;
				}
			}
		}
		//Lines after particles
		//Number of lines
		key = LABEL_LINES_AFTER_PARTICLE_NUM_LINES;
		value = getProperty(properties, key);
		int nLinesAfter = 0;
		try {
			nLinesAfter = Integer.parseInt(value);
		} catch (Exception e) {
			addErrorMessageToGetPropetry(key);
			isAvailable = false;
		}
		if (nLinesAfter < 0) {
			addErrorMessage("Number of lines after particle must not be negative.");
			isAvailable = false;
			_linesAfterParticle = null;
		} else {
			// Same rules as the lines before: a negative count is an error and leaves the field
			// null, and a missing line leaves a null slot.
			_linesAfterParticle = new String[nLinesAfter];
			for (int i = 0; i < nLinesAfter; i++) {
				key = LABEL_LINES_AFTER_PARTICLE + "." + i;
				value = getProperty(properties, key, toTrim);
				if (value != null) {
					_linesAfterParticle[i] = value;
				} else {
					addErrorMessageToGetPropetry(key);
					isAvailable = false;
				}
			}
		}
		return isAvailable;
	}

	/**
	 * Each option is reset to its default before its key is read, so a missing key gives the
	 * default.
	 */
	private boolean loadOption(Properties properties) {
		boolean isAvailable = true;
		String key = null;
		String value = null;

		//To output .par file
		_toOutputParFile = false;
		key = LABEL_TO_OUTPUT_PAR_FILE;
		value = getProperty(properties, key);
		if (value != null) {
			if (value.equalsIgnoreCase(LABEL_TRUE)) {
				_toOutputParFile = true;
			} else if (value.equalsIgnoreCase(LABEL_FALSE)) {
				_toOutputParFile = false;
			} else {
				addErrorMessageToGetPropetry(key);
				isAvailable = false;
			}
		}
		//To generate Hex-Mesh files
		_toGenerateHexMeshFile = false;
		key = LABEL_TO_GENERATE_HEX_MESH_FILE;
		value = getProperty(properties, key);
		if (value != null) {
			if (value.equalsIgnoreCase(LABEL_TRUE)) {
				_toGenerateHexMeshFile = true;
			} else if (value.equalsIgnoreCase(LABEL_FALSE)) {
				_toGenerateHexMeshFile = false;
			} else {
				addErrorMessageToGetPropetry(key);
				isAvailable = false;
			}
		}
		//ToMergeInputFiles is loaded at loadFileSettings(Properties)

		//Threshold angle to extract face group by degree
		_thresholdAngleToExtractFaceGroupByDegree = DEFAULT_THRESHOLD_ANGLE_TO_EXTRACT_FACE_GROUP_BY_DEGREE;
		key = LABEL_THRESHOLD_ANGLE_TO_EXTRACT_FACE_GROUP_BY_DEGREE;
		value = getProperty(properties, key);
		if (value != null) {
			try {
				// Any parsable float is accepted, with no range check.
				_thresholdAngleToExtractFaceGroupByDegree = Float.parseFloat(value);
			} catch (Exception e) {
				addErrorMessageToGetPropetry(key);
				isAvailable = false;
			}
		}
		//Ratio to change method to compute distance
		_ratioToChangeMethodToComputeDistance = 1.0E-1F;
		key = LABEL_RATIO_TO_CHANGE_METHOD_TO_COMPUTE_DISTANCE;
		value = getProperty(properties, key);
		if (value != null) {
			try {
				// Like the threshold, any parsable float replaces the 0.1 default.
				_ratioToChangeMethodToComputeDistance = Float.parseFloat(value);
			} catch (Exception e) {
				addErrorMessageToGetPropetry(key);
				isAvailable = false;
			}
		}
		//SwitchAxis is read but not stored here.
		key = LABEL_SWITCH_AXIS;
		value = getProperty(properties, key);

		return isAvailable;
	}

	//Static methods

	public static boolean isReservedLabel(String label) {
		// Uses exact, case-sensitive equals; null yields false.
		boolean flg = false;
		if (label != null) {
			if (label.equals(LABEL_PARTICLE_ID)
					|| label.equals(LABEL_VOLUME_ID)
					|| label.equals(LABEL_COORDINATE_X)
					|| label.equals(LABEL_COORDINATE_Y)
					|| label.equals(LABEL_COORDINATE_Z)
					|| label.equals(LABEL_NORMAL_VECTOR_X)
					|| label.equals(LABEL_NORMAL_VECTOR_Y)
					|| label.equals(LABEL_NORMAL_VECTOR_Z)
					|| label.equals(LABEL_DISTANCE_FROM_SURFACE_MESH)
					|| label.equals(LABEL_NUMBER_OF_NEIGHBOR_FACE_GROUPS)
			) {
				flg = true;
			}
		}
		return flg;
	}

	/**
	 * Case-insensitive suffix check done by upper-casing both sides; for example, model.STL and
	 * part.pch pass, while model.obj and null fail.
	 */
	public static boolean isAcceptableFileExtension(String filePath) {
		boolean isOK = false;
		if (filePath != null) {
			if (filePath.toUpperCase().endsWith(".stl".toUpperCase())) {
				isOK = true;
			}
			if (filePath.toUpperCase().endsWith(".pch".toUpperCase())) {
				isOK = true;
			}
		}
		return isOK;
	}

	/**
	 * Example: "ReverseSurfaceMesh, computelevelsetinformation" gives the two trimmed names in
	 * their original case. A single unknown name makes the whole result null, and its name is
	 * added to the errors.
	 */
	private String[] getParticleGenerationTypeOptionStrings(String strOptions) {
		String[] options = null;
		if (strOptions != null) {
			boolean isOK = true;
			// String.split drops trailing empty strings, so "ReverseSurfaceMesh," gives one
			// option, while "A,,B" yields an empty entry that fails the name check.
			String[] split = strOptions.split(",");
			if (split != null && split.length > 0) {
				options = new String[split.length];
				for (int i = 0; i < split.length; i++) {
					String option = split[i];
					if (option == null) {
						isOK = false;
					} else {
						option = option.trim();
						if (option.equalsIgnoreCase(LABEL_OPTION_COMPUTE_LEVEL_SET_INFORMATION)
								|| option.equalsIgnoreCase(LABEL_OPTION_CHANGE_METHOD_TO_COMPUTE_DISTANCE)
								|| option.equalsIgnoreCase(LABEL_OPTION_REVERSE_SURFACE_MESH)
								|| option.equalsIgnoreCase(LABEL_OPTION_REMOVE_NEGATIVE_DISTANCE_PARTICLE)
						) {
							//OK
							options[i] = option;
						} else {
							addErrorMessage("\"" + option + "\" is not valid option.");
							isOK = false;
						}
					}
				}
			} else {
				isOK = false;
			}
			if (!isOK) {
				options = null;
			}
		}
		return options;
	}

	/**
	 * Trims by default, so surrounding spaces in values never reach the parsers.
	 */
	private static String getProperty(Properties properties, String key) {
		return getProperty(properties, key, true);
	}

	/**
	 * Returns null for a null Properties or a missing key; with toTrim false, the raw value is
	 * returned.
	 */
	private static String getProperty(Properties properties, String key, boolean toTrim) {
		String value = null;
		if (properties != null) {
			value = properties.getProperty(key);
			if (toTrim) {
				if (value != null) {
					value = value.trim();
				}
			}
		}
		return value;
	}

	/**
	 * Must run only after loadProperties has created _sbError. For example, two failures give
	 * "Failed to load property. label=A", then Common.EOL, then the message for B.
	 */
	private void addErrorMessageToGetPropetry(String label) {
		if (_sbError.length() > 0) {
			_sbError.append(Common.EOL);
		}
		_sbError.append("Failed to load property. label=" + label);
	}

	private void addErrorMessage(String message) {
		if (_sbError.length() > 0) {
			_sbError.append(Common.EOL);
		}
		_sbError.append(message);
	}

	//Public methods

	//getters

	public String getOutputFilePath() {
		return _outputFilePath;
	}

	public int getNumVolumes() {
		return _nVolumes;
	}

	/**
	 * The array getters return the stored arrays themselves, so changes made by one caller are
	 * seen by every other caller.
	 */
	public String[] getInputFilePaths() {
		return _inputFilePaths;
	}

	public boolean[] getUseUnequalDistance() {
		return _useUnequalDistance;
	}

	public float[] getParticleDistances() {
		return _particleDistances;
	}

	public float[] getParticleDistancesX() {
		return _particleDistancesX;
	}

	public float[] getParticleDistancesY() {
		return _particleDistancesY;
	}

	public float[] getParticleDistancesZ() {
		return _particleDistancesZ;
	}

	public String[] getParticleGenerationTypes() {
		return _particleGenerationTypes;
	}

	public String[][] getParticleGenerationTypeOptions() {
		return _particleGenerationTypeOptions;
	}

	public String[] getParticlePositionTypes() {
		return _particlePositionTypes;
	}

	public int[] getNumLayersToAdd() {
		return _nLayersToAdd;
	}

	public int[] getVolumePriority() {
		return _volumePriority;
	}

	public int[] getVolumeOrder() {
		return _volumeOrder;
	}

	public float[] getTranslationX() {
		return _translationX;
	}

	public float[] getTranslationY() {
		return _translationY;
	}

	public float[] getTranslationZ() {
		return _translationZ;
	}

	public float[] getRangeOfOutput() {
		return _rangeOfOutput;
	}

	public int getNumItemsOfParticleLine() {
		return _nItemsOfParticleLine;
	}

	public CustomNumberFormat[] getNumberFormatsOfParticleLine() {
		return _numberFormatsOfParticleLine;
	}

	public String[] getLabelsOfParticleLine() {
		return _labelsOfParticleLine;
	}

	public int[][] getValuesOfVolumeInt() {
		return _valuesOfVolumeInt;
	}

	public float[][] getValuesOfVolumeFloat() {
		return _valuesOfVolumeFloat;
	}

	public double[][] getValuesOfVolumeDouble() {
		return _valuesOfVolumeDouble;
	}

	public boolean getToOutputParFile() {
		return _toOutputParFile;
	}

	public boolean getToGenerateHexMeshFile() {
		return _toGenerateHexMeshFile;
	}

	/**
	 * When true, getNumVolumes returns 1, while getInputFilePaths still returns every configured
	 * path.
	 */
	public boolean getToMergeInputFiles() {
		return _toMergeInputFiles;
	}

	public float getThresholdAngleToExtractFaceGroupByDegree() {
		return _thresholdAngleToExtractFaceGroupByDegree;
	}

	public float getRatioToChangeMethodToComputeDistance() {
		return _ratioToChangeMethodToComputeDistance;
	}

	public CustomNumberFormat getFormatOfNumParticles() {
		return _formatOfNumParticles;
	}

	public String[] getLinesBeforeParticle() {
		return _linesBeforeParticle;
	}

	public String[] getLinesAfterParticle() {
		return _linesAfterParticle;
	}

	/**
	 * Null if construction never reached loadProperties; otherwise, the buffer that was filled
	 * during loading.
	 */
	public StringBuffer getErrorMessage() {
		return _sbError;
	}

}
