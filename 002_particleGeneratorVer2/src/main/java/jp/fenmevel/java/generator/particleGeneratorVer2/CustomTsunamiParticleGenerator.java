/*
 * Reads a properties configuration naming ground and optional building meshes. It turns those
 * meshes into ground, box-wall, water and building particles held in bucket arrays, then writes
 * every particle to one ASCII or binary file. The constructor checks the license, parses arguments
 * and calls readConfigurationFile, which fills the instance fields that every later step reads.
 * generate() then runs five steps in a fixed order: load meshes, orient ground normals, split
 * buildings into connected parts, generate and post-process particles, and save. Each bucket array
 * set holds five parallel arrays: state, distance from surface, and normal x, y and z.
 * Post-processing edits those arrays in place, so the order of its passes decides which volume
 * keeps a shared bucket.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.engine.ByteBucketArrayEditor;
import jp.fenmevel.java.generator.particleGeneratorVer2.engine.ParticleGenerator;
import jp.fenmevel.java.generator.particleGeneratorVer2.io.PCHFileWriter;
import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.BucketArray3D;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.ByteBucketArray3D;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.FloatBucketArray3D;
import jp.fenmevel.java.geometry.geometryUtil.ComputeBoundingBox;
import jp.fenmevel.java.geometry.geometryUtil.ComputeNormalVectorOfTriangles;
import jp.fenmevel.java.geometry.geometryUtil.MergeNodes;
import jp.fenmevel.java.geometry.geometryUtil.workingMemory.Point3f;
import jp.fenmevel.java.io.modelFileManager.reader.PchFileReader;
import jp.fenmevel.java.io.modelFileManager.reader.StlFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.license.licenseManager.LicenseManager;

/**
 * All work happens inside the constructor, so each instance handles exactly one run and keeps its
 * results only in its own fields.
 */
public class CustomTsunamiParticleGenerator {
	
	// Command line options.
	private static final String OPTION_NUM_LARGER_WATER_REGION_TO_OUTPUT = "-n"; // -n [num] : [num] : number of water particle regions with larger number of particles

	// Product name and version for license check.
	private static final String PRODUCT_NAME = "Fenmevel_ParticleGen_HPC";
	private static final String PRODUCT_VERSION = "Ver.2.0";

	// Keys of configuration file (Property of Java).
	private static final String KEY_NUM_INPUT_FILES = "NumInputFiles";
	/**
	 * Used bare when NumInputFiles is absent; otherwise it is suffixed as InputFileName.0,
	 * InputFileName.1 and so on, one key per input file.
	 */
	private static final String KEY_INPUT_FILE_NAME = "InputFileName";
	/**
	 * The mere presence of this key switches building handling on, even if its value later fails
	 * to parse.
	 */
	private static final String KEY_NUM_BUILDING_FILES = "NumBuildingFiles";
	/**
	 * Read with a ".i" suffix for each building file; a missing suffixed key is reported as an
	 * error for that index.
	 */
	private static final String KEY_BUILDING_FILE_NAME = "BuildingFile";
	private static final String KEY_OUTPUT_FILE_NAME = "OutputFileName";
	private static final String KEY_OVERWRITE_OUTPUT_FILE = "OverwriteOutputFile";
	/**
	 * Parsed with Float.parseFloat without trimming; a missing or unparsable value leaves the
	 * default of -1, which the positive-interval check then rejects.
	 */
	private static final String KEY_PARTICLE_INTERVAL = "ParticleInterval";
	/**
	 * Each WallPosition key holds "min,max", for example "0.0, 120.0"; both parts are trimmed
	 * before parsing, and a missing key raises a caught exception that is reported as a read
	 * failure.
	 */
	private static final String KEY_WALL_POSITION_X = "WallPositionX";
	private static final String KEY_WALL_POSITION_Y = "WallPositionY";
	private static final String KEY_WALL_POSITION_Z = "WallPositionZ";
	/**
	 * A single Z value; together with WaveHeight it must stay inside the Z range of the wall.
	 */
	private static final String KEY_WATER_SURFACE_POSITION_Z = "WaterSurfacePositionZ";
	/**
	 * Must not be negative; it is added to the water surface to give the top of the extruded
	 * water.
	 */
	private static final String KEY_WAVE_HEIGHT = "WaveHeight";
	private static final String KEY_WAVE_POSITION_X = "WavePositionX";
	private static final String KEY_WAVE_POSITION_Y = "WavePositionY";
	/**
	 * The material ID keys are optional; without them ground, wall and water default to 1, 2 and
	 * 3, and building file i defaults to 4 + i.
	 */
	private static final String KEY_MATERIAL_ID_FOR_GROUND = "MaterialIDForGround";
	private static final String KEY_MATERIAL_ID_FOR_WALL = "MaterialIDForWall";
	private static final String KEY_MATERIAL_ID_FOR_WATER = "MaterialIDForWater";
	private static final String KEY_MATERIAL_ID_FOR_BUILDINGS = "MaterialIDForBuildings";
	/**
	 * Each format key holds "length,pattern", such as "11,0.0000": a field width followed by a
	 * DecimalFormat pattern. ID keys use only the width.
	 */
	private static final String KEY_FORMAT_PARTICLE_ID = "FormatParticleID";
	private static final String KEY_FORMAT_VOLUME_ID = "FormatVolumeID";
	private static final String KEY_FORMAT_COORDINATE_X = "FormatCoordinateX";
	private static final String KEY_FORMAT_COORDINATE_Y = "FormatCoordinateY";
	private static final String KEY_FORMAT_COORDINATE_Z = "FormatCoordinateZ";
	private static final String KEY_FORMAT_VELOCITY_X = "FormatVelocityX";
	private static final String KEY_FORMAT_VELOCITY_Y = "FormatVelocityY";
	private static final String KEY_FORMAT_VELOCITY_Z = "FormatVelocityZ";
	private static final String KEY_FORMAT_DISTANCE = "FormatDistance";
	private static final String KEY_FORMAT_NORMAL_X = "FormatNormalX";
	private static final String KEY_FORMAT_NORMAL_Y = "FormatNormalY";
	private static final String KEY_FORMAT_NORMAL_Z = "FormatNormalZ";
	/**
	 * When "true", particles are written as fixed binary records, and ByteOrderToSave becomes
	 * mandatory.
	 */
	private static final String KEY_SAVE_BINARY_FILE = "SaveBinaryFile";
	/**
	 * Only consulted in binary mode; its value must match BigEndian or LittleEndian, ignoring
	 * case.
	 */
	private static final String KEY_BYTE_ORDER_TO_SAVE = "ByteOrderToSave";
	/**
	 * When "true", every connected water region except the single largest is deleted after
	 * generation.
	 */
	private static final String KEY_REMOVE_SMALLER_WATER_REGIONS = "RemoveSmallerWaterRegions";
	/**
	 * The value is a Z threshold: any water region whose lowest bucket lies above it is deleted.
	 */
	private static final String KEY_REMOVE_SHALLOW_WATER_REGIONS = "RemoveShallowWaterRegions";
	/**
	 * Only the exact text "true", ignoring case, enables the estuary; any other value turns it
	 * off.
	 */
	private static final String KEY_EXTRUDE_ESTUARY = "ExtrudeEstuary";
	private static final String KEY_ESTUARY_POSITION_X = "EstuaryPositionX";
	private static final String KEY_ESTUARY_POSITION_Z_MAX = "EstuaryPositionZMax";
	private static final String KEY_ESTUARY_LENGTH = "EstuaryLength";
	/**
	 * Compared case-insensitively with the configuration value, and reused as text in log
	 * messages.
	 */
	private static final String LABEL_BIG_ENDIAN = "BigEndian";
	private static final String LABEL_LITTLE_ENDIAN = "LittleEndian";

	// Prefix of error message when reading configuration.
	private static final String PREFIX_ERROR_READING_CONFIGURATION = "Failed to read ";	

	// Default values of configuration parameters.
	private static final float DEFAULT_PARTICLE_INTERVAL = -1.0F;
	/**
	 * Zero default for coordinates that are not configured; wall, wave and estuary values are
	 * overwritten once parsing succeeds.
	 */
	private static final float DEFAULT_FLOAT = 0.0F;

	// Marker of nodes not yet processed.
	private static final int NOT_PROCESSED = -1;

	// Number of layers to add.
	private static final int NUM_LAYERS_TO_ADD_FOR_GROUND = 3;
	private static final int NUM_LAYERS_TO_ADD_FOR_WALL = 3;

	// Default number format.
	private static final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("0.0000");

	// Ratio of progress interval for logging.
	private static final float RATIO_TO_LOGGING = 0.1F;

	// Criterion to judge whether or not distance of particle is nearly equal to 0.
	private static final float THRESHOLD_FORMAT = 5.0e-9F;

	// Criterion to judge whether or not directly calculate format.
	private static final float THRESHOLD_FORMAT_DIRECT = 1.0e6F;

	// Criterion to judge whether or not value of normal vector is nearly equal to -1.
	private static final float EPS_FOR_NEAR_MINUS_1 = 1.0e-3F;

	// Logger and options.	
	private Logger _logger;

	// Position type of particle.
	private String _particlePositionType;
	/**
	 * Methods branch on 1000 for bucket-center positions and 2000 for lower-corner positions; any
	 * other value leaves the computed coordinates at zero.
	 */
	private int _particlePositionTypeInt;

	// Input file name for ground model of field (ground model file).
	private int _nInputFiles;
	/**
	 * Only the first input file matters for naming: its parent directory and file name set where
	 * ParticleGenerator writes its working files.
	 */
	private String[] _inputFileNames = null; // Use only for reading configuration file.
	/**
	 * Filled in step1ReadShapeFile; the ".pch" cache of each entry sits beside it, named by
	 * appending ".pch".
	 */
	private File[] _inputFiles = null;

	// Output file name for detected particle data.
	private String _outputFileName = null;

	// Size of particles.
	private float _particleInterval = DEFAULT_PARTICLE_INTERVAL;
	
	// Position of wall for analysis.
	private float _wallXMin = DEFAULT_FLOAT;
	/**
	 * The wall box bounds the analysis area. After validation min is not greater than max on each
	 * axis, and the ground mesh must span the whole XY extent.
	 */
	private float _wallXMax = DEFAULT_FLOAT;
	private float _wallYMin = DEFAULT_FLOAT;
	private float _wallYMax = DEFAULT_FLOAT;
	private float _wallZMin = DEFAULT_FLOAT;
	private float _wallZMax = DEFAULT_FLOAT;
	
	// Position of water surface in Z direction.
	private float _waterSurfaceZ = DEFAULT_FLOAT;
	
	// Wave height.
	private float _waveHeight = DEFAULT_FLOAT;
	
	// Position of wave.
	private float _waveXMin = DEFAULT_FLOAT;
	/**
	 * Rectangle in XY inside which water may rise above the still surface up to the wave top;
	 * outside it, water above the surface is removed.
	 */
	private float _waveXMax = DEFAULT_FLOAT;
	private float _waveYMin = DEFAULT_FLOAT;
	private float _waveYMax = DEFAULT_FLOAT;
	
	// Flag of whether or no to use buildings.
	private boolean _toUseBuildings = false;
	
	// Building files are single-shell shape files such as STL file and PCH file format.
	private int _nBuildingFiles;
	/**
	 * Filled from the configuration, then turned into File objects and meshes in
	 * step1ReadShapeFile.
	 */
	private String[] _buildingFileNames = null; // Use only for reading configuration file.
	private File[] _buildingFiles = null;
	/**
	 * Total number of connected components over all building files, set in step3MakeBuildingData;
	 * every per-part array below has this length.
	 */
	private int _nBuildingParts;
	
	// Material IDs.
	private int _materialIDGround = 1;
	/**
	 * Building parts have no key of their own; each part inherits the material ID of the file it
	 * was split from.
	 */
	private int _materialIDWall = 2;
	private int _materialIDWater = 3;
	/**
	 * Indexed by building file and defaulting to 4 + file index; copied into
	 * _materialIDBuildingParts when parts are separated.
	 */
	private int[] _materialIDBuildingFiles = null;
	private int[] _materialIDBuildingParts = null;

	// Bucket arrays for volumes (ground, wall, water and buildings).
	private BucketArray3D[] _bucketArraysGround = null;
	/**
	 * Each of these holds five arrays: byte state at 0, distance at 1, and normal x, y, z at 2 to
	 * 4, all on the same bucket grid.
	 */
	private BucketArray3D[] _bucketArraysWall = null;
	private BucketArray3D[] _bucketArraysWater = null;
	/**
	 * Indexed by building part; an entry is null when the part's XY bounding box misses the wall
	 * rectangle, and every later loop skips null entries.
	 */
	private BucketArray3D[][] _bucketArraysBuildings = null;
	
	// Bucket arrays for volume of estuary.
	private BucketArray3D[] _bucketArraysEstuary = null;
	/**
	 * Only element 0 is set by extrudeEstuary. The other four stay null, so saveSub writes zero
	 * distance and normals for estuary particles.
	 */
	private BucketArray3D[] _bucketArraysEstuaryWater = null;
	
	// Number formats for data.
	private DecimalFormat _formatCoordX = DEFAULT_FORMAT;
	/**
	 * Formats for the ASCII columns; interpretFormatDescription replaces them per key, and unset
	 * keys keep the shared "0.0000" default.
	 */
	private DecimalFormat _formatCoordY = DEFAULT_FORMAT;
	private DecimalFormat _formatCoordZ = DEFAULT_FORMAT;
	private DecimalFormat _formatVelocityX = DEFAULT_FORMAT;
	private DecimalFormat _formatVelocityY = DEFAULT_FORMAT;
	private DecimalFormat _formatVelocityZ = DEFAULT_FORMAT;
	private DecimalFormat _formatDistance = DEFAULT_FORMAT;
	private DecimalFormat _formatNormalX = DEFAULT_FORMAT;
	private DecimalFormat _formatNormalY = DEFAULT_FORMAT;
	private DecimalFormat _formatNormalZ = DEFAULT_FORMAT;

	// Number format lengths.
	private int _lengthParticleID = 10;
	/**
	 * Minimum column widths; values are left-padded with spaces to this width and are never cut
	 * when longer.
	 */
	private int _lengthVolumeID = 3;
	private int _lengthCoordX = 11;
	private int _lengthCoordY = 11;
	private int _lengthCoordZ = 11;
	private int _lengthVelocityX = 11;
	private int _lengthVelocityY = 11;
	private int _lengthVelocityZ = 11;
	private int _lengthDistance = 12;
	private int _lengthNormalX = 12;
	private int _lengthNormalY = 12;
	private int _lengthNormalZ = 12;

	// Coordinates and connectivity of ground and building models.
	private float[] _nodesGround = null;
	/**
	 * Flat x, y, z triples of merged ground nodes, possibly concatenated from several input files.
	 */
	private int[] _connectivityGround = null;
	/**
	 * Three node indices per triangle; step2MakeNormalsOfGround may swap the last two entries of a
	 * triangle to match its flipped normal.
	 */
	private float[] _normalsGround = null;
	/**
	 * Raw per-file building meshes; step3MakeBuildingData splits them into connected parts.
	 */
	private float[][] _nodesBuildingFiles = null;
	private int[][] _connectivityBuildingFiles = null;
	/**
	 * Per-part meshes with node indices renumbered from zero inside each part.
	 */
	private float[][] _nodesBuildingParts = null;
	private int[][] _connectivityBuildingParts = null;
	private float[][] _normalsBuildingParts = null;
	/**
	 * Axis-aligned box of each part, three floats each; step4GenerateParticles compares its XY
	 * values with the wall rectangle.
	 */
	private float[][] _minBuildingParts = null;
	private float[][] _maxBuildingParts = null;
	private float[][] _rangeBuildingParts = null;
	
	// Flag to save binary file.
	private boolean _isSaveBinaryFileMode = false;
	/**
	 * Set only when binary mode is on and a valid label is given; both binary writers need it to
	 * order their bytes.
	 */
	private ByteOrder _byteOrderToSave = null; // only valid when _isSaveBinaryFileMode is true 

	// Flag to remove smaller water regions.
	private boolean _toRemoveSmallerWaterRegions = false;

	// Flag to remove shallow water regions.
	private boolean _toRemoveShallowWaterRegions = false;
	/**
	 * Only meaningful when _toRemoveShallowWaterRegions is true; the two are set together when the
	 * key parses.
	 */
	private float _thresholdRemoveShallowWaterRegions;

	// Flag to extrude estuary.
	private boolean _toExtrudeEstuary = false;

	// Parameters of estuary.
	private float _estuaryXMin = DEFAULT_FLOAT;
	private float _estuaryXMax = DEFAULT_FLOAT;
	private float _estuaryZMax = DEFAULT_FLOAT;
	private float _estuaryLength = DEFAULT_FLOAT;

	// Flag to output larger water regions.
	private boolean _toOutputLargerWaterRegions = false;
	/**
	 * Set by the -n option and always positive when _toOutputLargerWaterRegions is true.
	 */
	private int _nLargerWagerRegionstoOutput = 0;
	
	/**
	 * The constructor performs the whole run, so nothing else is needed here.
	 */
	public static final void main(String[] args) {
		new CustomTsunamiParticleGenerator(args);
	}
	
	/**
	 * Runs the whole program: license check, argument parsing, configuration reading and
	 * generation. Nothing runs after a failed license check.
	 */
	public CustomTsunamiParticleGenerator(String[] args) {

		// Initialize logger.
		_logger = Logger.getLogger(CustomTsunamiParticleGenerator.class.getName());
		// Every logger level in the program follows Common.GLOBAL_LOG_LEVEL, which
		// step4GenerateParticles later switches off and back on.
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		// Particles are placed at center of buckets.
		_particlePositionType = "centerOfBuckets";
		// Fixed to bucket centers here; the integer form is what the post-processing and save
		// methods compare against 1000 and 2000.
		_particlePositionTypeInt = ParticleGenerator.toIntParticlePositionType(_particlePositionType);
		

		// Check Fenmevel license.
		if (checkLicense()) {

			// Check command line arguments.
			String configurationFileName = null;
			// Generation needs both a configuration file and no invalid option; either problem
			// alone stops the run.
			boolean flgConfigurationFile = false;
			boolean flgValidOption = true;
			if (args != null && args.length >= 1) {

				// Interpret arguments starting with "-" as options.
				int indexOption = 0;
				// Options may appear anywhere, but the configuration file is taken right after the
				// last valid "-n num" pair. For "-n 3 conf.properties", indexOption becomes 2, so
				// args[2] is used.
				for (int i = 0; i < args.length; i++) {
					if (args[i].startsWith("-")) {
						boolean tmpIsOK = false;
						// The bound check makes sure a value follows "-n"; a trailing "-n" falls
						// through and is reported as invalid.
						if (args[i].equals(OPTION_NUM_LARGER_WATER_REGION_TO_OUTPUT) && i <= args.length - 2) { // -n [num]
							String tmpNum = args[i + 1];
							try {
								// Zero, negative or non-numeric counts leave tmpIsOK false, so the
								// option is logged as invalid and generation is skipped.
								_nLargerWagerRegionstoOutput = Integer.parseInt(tmpNum.trim());
								if (_nLargerWagerRegionstoOutput > 0) {
									_toOutputLargerWaterRegions = true;
									tmpIsOK = true;
									indexOption = i + 2;
									_logger.info("Number of larger water regions to output : " + _nLargerWagerRegionstoOutput);
								}
							}
							catch (Exception ex) {
							}
						}
						// Any other argument starting with "-" also lands here, including a
						// negative value such as "-3" that follows -n.
						if (!tmpIsOK) {
							flgValidOption = false;
							_logger.severe("Invalid option : " + args[i]);
						}
					}
				}

				// Interpret argument after options as configuration file name.
				if (indexOption < args.length) {
					// With no option this is args[0]; extra arguments after it are ignored.
					configurationFileName = args[indexOption];
					flgConfigurationFile = true;
				}
			}

			// If no configuration file is input, print usage and finish.
			if (!flgConfigurationFile) {
				_logger.info("No configuration file.");
				// printUsage has an empty body, so only the "No configuration file." message is
				// logged.
				printUsage();
			}

			// Execute main program.
			if (flgConfigurationFile && flgValidOption) {

				// Start generation.
				long startTotal = System.nanoTime();
				// generate() only runs if the whole configuration parsed and validated, and its
				// elapsed time is logged either way.
				boolean isSuccess = readConfigurationFile(configurationFileName);
				if (isSuccess) {
					isSuccess = generate();
				}
				
				// Finish generation.
				long endTotal = System.nanoTime();
				// nanoTime difference converted to seconds; for example 2,500,000,000 ns logs as
				// 2.5.
				double elapseTotal = (endTotal - startTotal) * 1.0e-9;
				_logger.info("Total elapse time : " + elapseTotal + " seconds");
			}
		}
	}

	/**
	 * Joins messages with Common.EOL between them but not before the first; a null buffer makes
	 * the call do nothing.
	 */
	private static void appendLine(StringBuffer sb, String message) {
		if (sb != null) {
			if (sb.length() > 0) {
				sb.append(Common.EOL);
			}
			sb.append(message);
		}
	}

	/**
	 * Returns true only when checkLocalOnly reports 1; any other result logs the license message
	 * and blocks the run.
	 */
	private boolean checkLicense() {

		boolean isLicensed = true;

		// Check license.
		LicenseManager licenseManager = LicenseManager.instance();
		licenseManager.init();
		String productName = PRODUCT_NAME;
		String productVersion = PRODUCT_VERSION;
		String buildNumber = ParticleGenerator.getBuildNumber();
		_logger.info(productName + " " + productVersion + " : Build Number  " + buildNumber);
		// The build number from ParticleGenerator is passed along with the product name and
		// version.
		int result = licenseManager.checkLocalOnly(productName, productVersion, buildNumber);
		if (result != 1) {
			licenseManager.getLicenseMessage();
			licenseManager.getLicenseMessageTitle();
			_logger.severe(licenseManager.getLicenseMessage());
			isLicensed = false;
		}

		return isLicensed;
	}
	
	/**
	 * Reads every key even after an error, so all problems are gathered into one logged message;
	 * returns false if any value is missing, malformed or inconsistent.
	 */
	private boolean readConfigurationFile(String configurationFileName) {
		
		// Stays true only if no check below fails; each failure also appends a line to sbError.
		boolean isSuccess = true;

		// Load configuration file.
		Properties properties = loadConfiguration(configurationFileName);
		if (properties == null) {
			isSuccess = false;
			return isSuccess;
		}

		// Read values of configuration parameters.
		StringBuffer sbError = new StringBuffer();
		String key = null;
		String value = null;
		boolean allowOverwriteOutputFile = false;
		
		// Input file names of ground model.
		key = KEY_NUM_INPUT_FILES;
		value = properties.getProperty(key);
		// Without NumInputFiles, the single-file form with a bare InputFileName key is used.
		if (value == null) {
			
			// Only one input file is set.
			_nInputFiles = 1;
			_inputFileNames = new String[_nInputFiles];
			key = KEY_INPUT_FILE_NAME;
			value = properties.getProperty(key);
			if (value != null) {
				_inputFileNames[0] = value;
			}
			else {
				appendLine(sbError, "Failed to read input file name.");
				isSuccess = false;
			}
		}
		else {
			
			// Number of files is set.
			_nInputFiles = 0;
			// A parse failure leaves the count at 0, which the check below reports as a bad count.
			try {
				_nInputFiles = Integer.parseInt(value.trim());
			}
			catch (Exception ex) {
			}
			// No input file names are read in this case, and _inputFileNames stays null.
			if (_nInputFiles <= 0) {
				appendLine(sbError, "Failed to read number of input files.");
				isSuccess = false;
			}
			else {
				_inputFileNames = new String[_nInputFiles];
				
				// Read file names of input files.
				for (int i = 0; i < _nInputFiles; i++) {
					// Every index from 0 to count-1 must be present; a missing key leaves a null
					// entry and marks failure.
					key = KEY_INPUT_FILE_NAME + "." + i;
					value = properties.getProperty(key);
					if (value != null) {
						_inputFileNames[i] = value;
					}
					else {
						appendLine(sbError, "Failed to read " + i + "th input file name.");
						isSuccess = false;
					}
				}
			}
		}
		
		// Output file name of detected particles.
		key = KEY_OUTPUT_FILE_NAME;
		value = properties.getProperty(key);
		if (value != null) {
			_outputFileName = value;
		}
		else {
			appendLine(sbError, "Failed to read output file name.");
			isSuccess = false;
		}

		// Interval of generated particles.
		key = KEY_PARTICLE_INTERVAL;
		value = properties.getProperty(key);
		// Unlike the other numeric keys the value is not trimmed, and a null value throws inside
		// the try, so the -1 default remains and is rejected.
		try { _particleInterval=Float.parseFloat(value);}
		catch(Exception ex) {}
		if (_particleInterval <= 0.0F) {
			appendLine(sbError, "Failed to read particle interval.");
			isSuccess = false;
		}

		String[] split = null;

		// X-range of wall for analysis.
		key = KEY_WALL_POSITION_X;
		value = properties.getProperty(key);
		try {
			// Only the first two comma-separated parts are read, so extra parts are ignored and a
			// single value throws and counts as a failure.
			split = value.trim().split(",");
			_wallXMin = Float.parseFloat(split[0].trim());
			_wallXMax = Float.parseFloat(split[1].trim());
		}
		catch (Exception ex) {
			appendLine(sbError, "Failed to read wall position of X direction.");
			isSuccess = false;
		}


		// Y-range of wall for analysis.
		key = KEY_WALL_POSITION_Y;
		value = properties.getProperty(key);
		try {
			split = value.trim().split(",");
			_wallYMin = Float.parseFloat(split[0].trim());
			_wallYMax = Float.parseFloat(split[1].trim());
		}
		catch (Exception ex) {
			appendLine(sbError, "Failed to read wall position of Y direction.");
			isSuccess = false;
		}

		// Z-range of wall for analysis.
		key = KEY_WALL_POSITION_Z;
		value = properties.getProperty(key);
		try {
			split = value.trim().split(",");
			_wallZMin = Float.parseFloat(split[0].trim());
			_wallZMax = Float.parseFloat(split[1].trim());
		}
		catch (Exception ex) {
			appendLine(sbError, "Failed to read wall position of Z direction.");
			isSuccess = false;
		}
		
		// Position of water surface in Z direction.
		key = KEY_WATER_SURFACE_POSITION_Z;
		value = properties.getProperty(key);
		try {
			_waterSurfaceZ = Float.parseFloat(value.trim());
		}
		catch (Exception ex) {
			appendLine(sbError, "Failed to read water position of Z direction.");
			isSuccess = false;
		}
		
		// Wave height.
		key = KEY_WAVE_HEIGHT;
		value = properties.getProperty(key);
		try {
			_waveHeight = Float.parseFloat(value.trim());
		}
		catch (Exception ex) {
			appendLine(sbError, "Failed to read wave height.");
			isSuccess = false;
		}
				
		// Position of wave.
		key = KEY_WAVE_POSITION_X;
		value = properties.getProperty(key);
		try {
			split = value.trim().split(",");
			_waveXMin = Float.parseFloat(split[0].trim());
			_waveXMax = Float.parseFloat(split[1].trim());
		}
		catch (Exception ex) {
			appendLine(sbError, "Failed to read wave position of X direction.");
			isSuccess = false;
		}
				
		key = KEY_WAVE_POSITION_Y;
		value = properties.getProperty(key);
		try {
			split = value.trim().split(",");
			_waveYMin = Float.parseFloat(split[0].trim());
			_waveYMax = Float.parseFloat(split[1].trim());
		}
		catch (Exception ex) {
			appendLine(sbError, "Failed to read wave position of Y direction.");
			isSuccess = false;
		}
		
		// Input file names of buildings.
		key = KEY_NUM_BUILDING_FILES;
		value = properties.getProperty(key);
		// Absence of the key leaves _toUseBuildings false, so the building material keys and
		// building checks are skipped entirely.
		if (value != null) {
			
			// Number of files is set.
			_toUseBuildings = true;
			_nBuildingFiles = 0;
			try {
				_nBuildingFiles = Integer.parseInt(value.trim());
			}
			catch (Exception ex) {
			}
			if (_nBuildingFiles <= 0) {
				appendLine(sbError, "Failed to read number of building files.");
				isSuccess = false;
			}
			else {
				_buildingFileNames = new String[_nBuildingFiles];
				_materialIDBuildingFiles = new int[_nBuildingFiles];
				
				// Building files get default material IDs starting at 4, just after the ground,
				// wall and water defaults of 1 to 3.
				int offsetMaterialID = 4;
				
				// Read file names of input single-shell shape files for buildings.
				for (int i = 0; i < _nBuildingFiles; i++) {
					key = KEY_BUILDING_FILE_NAME + "." + i;
					value = properties.getProperty(key);
					if (value != null) {
						_buildingFileNames[i] = value;
					}
					else {
						appendLine(sbError, "Failed to read " + i + "th building file name.");
						isSuccess = false;
					}
					
					// Default material ID for buildings.
					_materialIDBuildingFiles[i] = i + offsetMaterialID;
				}
			}
		}

		// Material ID for ground.
		key = KEY_MATERIAL_ID_FOR_GROUND;
		value = properties.getProperty(key);
		// An absent key keeps the default ID; a present but non-integer value is an error.
		if (value != null) {
			try {
				_materialIDGround = Integer.parseInt(value.trim());
			}
			catch (Exception ex) {
				appendLine(sbError, "Failed to read material ID for ground.");
				isSuccess = false;
			}
		}

		// Material ID for wall.
		key = KEY_MATERIAL_ID_FOR_WALL;
		value = properties.getProperty(key);
		if (value != null) {
			try {
				_materialIDWall = Integer.parseInt(value.trim());
			}
			catch (Exception ex) {
				appendLine(sbError, "Failed to read material ID for wall.");
				isSuccess = false;
			}
		}
		
		// Material ID for water.
		key = KEY_MATERIAL_ID_FOR_WATER;
		value = properties.getProperty(key);
		if (value != null) {
			try {
				_materialIDWater = Integer.parseInt(value.trim());
			}
			catch (Exception ex) {
				appendLine(sbError, "Failed to read material ID for water.");
				isSuccess = false;
			}
		}

		// Material ID for buildings.
		if (_toUseBuildings && _nBuildingFiles > 0) {
			for (int i = 0; i < _nBuildingFiles; i++) {
				key = KEY_MATERIAL_ID_FOR_BUILDINGS + "." + i;
				value = properties.getProperty(key);
				if (value != null) {
					try {
						_materialIDBuildingFiles[i] = Integer.parseInt(value.trim());
					}
					catch (Exception ex) {
						appendLine(sbError, "Failed to read material ID for " + i + "th building.");
						isSuccess = false;
					}
				}
			}
		}

		// Allow to overwrite output file.
		key = KEY_OVERWRITE_OUTPUT_FILE;
		value = properties.getProperty(key);
		if (value != null) {
			// Any value other than "true", ignoring case, keeps overwriting disabled.
			if (value.equalsIgnoreCase("true")) {
				allowOverwriteOutputFile = true;
			}
		}
		
		// Flag of saving binary file.
		key = KEY_SAVE_BINARY_FILE;
		value = properties.getProperty(key);
		if (value != null) {
			if (value.equalsIgnoreCase("true")) {
				_isSaveBinaryFileMode = true;
			}
		}

		if (_isSaveBinaryFileMode) {
			
			// Get byte order to save for binary file.
			key = KEY_BYTE_ORDER_TO_SAVE;
			value = properties.getProperty(key);
			// In binary mode a missing or unknown label is an error, and the log shows the bad
			// value, which may be null.
			if (value != null && value.equalsIgnoreCase(LABEL_BIG_ENDIAN)) {
				_byteOrderToSave = ByteOrder.BIG_ENDIAN;
			}
			else if (value != null && value.equalsIgnoreCase(LABEL_LITTLE_ENDIAN)) {
				_byteOrderToSave = ByteOrder.LITTLE_ENDIAN;
			}
			else {
				appendLine(sbError, "Failed to read byte order : " + value);
				isSuccess = false;
			}
		}

		// Flag of remove smaller water regions.
		key = KEY_REMOVE_SMALLER_WATER_REGIONS;
		value = properties.getProperty(key);
		if (value != null) {
			if (value.equalsIgnoreCase("true")) {
				_toRemoveSmallerWaterRegions = true;
			}
		}

		// Remove shallow water regions.
		key = KEY_REMOVE_SHALLOW_WATER_REGIONS;
		value = properties.getProperty(key);
		if (value != null) {
			try {
				// The threshold is compared against the lowest Z of each water region in
				// removeExtraWaterRegions.
				_thresholdRemoveShallowWaterRegions = Float.parseFloat(value.trim());
				_toRemoveShallowWaterRegions = true;
			}
			catch (Exception ex) {
				appendLine(sbError, "Failed to read threshold to remove shallow water regions.");
				isSuccess = false;
			}
		}
		
		// Extrude water of estuary.
		key = KEY_EXTRUDE_ESTUARY;
		value = properties.getProperty(key);
		if (value != null) {
			// When the key is absent the field keeps its false default, so the estuary keys below
			// are not read.
			if (value.equalsIgnoreCase("true")) {
				_toExtrudeEstuary = true;
			}
			else {
				_toExtrudeEstuary = false;
			}
		}
		// All three estuary values are required once extrusion is on; each missing one is reported
		// separately.
		if (_toExtrudeEstuary) {
			// Parameters of estuary.
			key = KEY_ESTUARY_POSITION_X;
			value = properties.getProperty(key);
			try {
				split = value.trim().split(",");
				_estuaryXMin = Float.parseFloat(split[0].trim());
				_estuaryXMax = Float.parseFloat(split[1].trim());
			}
			catch (Exception ex) {
				appendLine(sbError, "Failed to read extuary position of X direction.");
				isSuccess = false;
			}

			key = KEY_ESTUARY_POSITION_Z_MAX;
			value = properties.getProperty(key);
			try {
				_estuaryZMax = Float.parseFloat(value.trim());
			}
			catch (Exception ex) {
				appendLine(sbError, "Failed to read extuary position of Z-max.");
				isSuccess = false;
			}

			key = KEY_ESTUARY_LENGTH;
			value = properties.getProperty(key);
			try {
				_estuaryLength = Float.parseFloat(value.trim());
			}
			catch (Exception ex) {
				appendLine(sbError, "Failed to read extuary length.");
				isSuccess = false;
			}
		}
		
		// Number formats for particle information.
		key = KEY_FORMAT_PARTICLE_ID;
		value = properties.getProperty(key);
		// A missing format key counts as valid and keeps the default width and pattern.
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		key = KEY_FORMAT_VOLUME_ID;
		value = properties.getProperty(key);
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		key = KEY_FORMAT_COORDINATE_X;
		value = properties.getProperty(key);
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		key = KEY_FORMAT_COORDINATE_Y;
		value = properties.getProperty(key);
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		key = KEY_FORMAT_COORDINATE_Z;
		value = properties.getProperty(key);
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		key = KEY_FORMAT_VELOCITY_X;
		value = properties.getProperty(key);
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		key = KEY_FORMAT_VELOCITY_Y;
		value = properties.getProperty(key);
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		key = KEY_FORMAT_VELOCITY_Z;
		value = properties.getProperty(key);
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		key = KEY_FORMAT_DISTANCE;
		value = properties.getProperty(key);
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		key = KEY_FORMAT_NORMAL_X;
		value = properties.getProperty(key);
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		key = KEY_FORMAT_NORMAL_Y;
		value = properties.getProperty(key);
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		key = KEY_FORMAT_NORMAL_Z;
		value = properties.getProperty(key);
		if (!interpretFormatDescription(key, value, sbError)) {
			isSuccess = false;
		}
		
		// Check details of configuration.
		boolean flgWallPosition = true;
		boolean flgWavePosition = true;
		// Existence checks run only when names were read; a file path that is a directory also
		// fails.
		if (_nInputFiles > 0 && _inputFileNames != null) {
			for (int i = 0; i < _nInputFiles; i++) {
				File inputFile = new File(_inputFileNames[i]);
				if (!inputFile.exists() || !inputFile.isFile()) {
					appendLine(sbError, "Input file not found : " + inputFile.getAbsolutePath());
					isSuccess = false;
				}
			}
		}
		if (_toUseBuildings && _nBuildingFiles > 0) {
			for (int i = 0; i< _nBuildingFiles; i++) {
				File buildingFile = new File(_buildingFileNames[i]);
				if (!buildingFile.exists() || !buildingFile.isFile()) {
					appendLine(sbError, "Building file not found : " + buildingFile.getAbsolutePath());
					isSuccess = false;
				}
			}
		}
		// An existing output file is an error unless OverwriteOutputFile is "true".
		if (_outputFileName != null) {
			File outputFile = new File(_outputFileName);
			if (outputFile.exists() && !allowOverwriteOutputFile) {
				appendLine(sbError, "File already exists : " + outputFile.getAbsolutePath());
				isSuccess = false;
			}
		}
		if (_particleInterval <= 0.0F) {
			appendLine(sbError, "Particle interval must be a positive number.");
			isSuccess = false;
		}
		if (_wallXMin > _wallXMax) {
			appendLine(sbError, "Max of WallPositionX must be greater than min of WallPositionX.");
			isSuccess = false;
			flgWallPosition = false;
		}
		if (_wallYMin > _wallYMax) {
			appendLine(sbError, "Max of WallPositionY must be greater than min of WallPositionY.");
			isSuccess = false;
			flgWallPosition = false;
		}
		if (_wallZMin > _wallZMax) {
			appendLine(sbError, "Max of WallPositionZ must be greater than min of WallPositionZ.");
			isSuccess = false;
			flgWallPosition = false;
		}
		if (_waveHeight < 0.0F) {
			appendLine(sbError, "Wave height must be not less than 0.");
			isSuccess = false;
		}
		if (_waveXMin > _waveXMax) {
			appendLine(sbError, "Max of WavePositionX must be greater than min of WavePositionX.");
			isSuccess = false;
			flgWavePosition = false;
		}
		if (_waveYMin > _waveYMax) {
			appendLine(sbError, "Max of WavePositionY must be greater than min of WavePositionY.");
			isSuccess = false;
			flgWavePosition = false;
		}
		// Both the still surface and the wave top must lie in the wall Z range. For example, wall
		// Z 0 to 20 with surface 5 and wave 3 gives a top of 8, which passes.
		if (_waterSurfaceZ < _wallZMin || (_waterSurfaceZ + _waveHeight) > _wallZMax) {
			appendLine(sbError, "Range of WaterSurfacePositionZ (considering wave height) must be included in range of WallPositionZ.");
			isSuccess = false;
		}
		if (flgWallPosition && flgWavePosition) {
			// The wave and wall rectangles must overlap with positive area; rectangles that only
			// touch along an edge are rejected.
			if (_waveXMax <= _wallXMin || _waveXMin >= _wallXMax || _waveYMax <= _wallYMin || _waveYMin >= _wallYMax) { // no intersection between wall position and wave position
				if (sbError.length() > 0) {
					sbError.append(Common.EOL);
				}
				sbError.append("There must be a intersection of WallPosition and WavePosition.").append(Common.EOL);
				sbError.append("Range of X of wall : from " + _wallXMin + " to " + _wallXMax).append(Common.EOL);
				sbError.append("Range of Y of wall : from " + _wallYMin + " to " + _wallYMax).append(Common.EOL);
				sbError.append("Range of X of wave : from " + _waveXMin + " to " + _waveXMax).append(Common.EOL);
				sbError.append("Range of Y of wave : from " + _waveYMin + " to " + _waveYMax);
				isSuccess = false;
			}
		}
		// Estuary X range must be non-empty and inside the wall X range; the containment test runs
		// only when both ranges are valid by themselves.
		if (_toExtrudeEstuary) {
			boolean flgEstuaryPositionX = true;
			if (_estuaryXMin >= _estuaryXMax) {
				appendLine(sbError, "Max of EstuaryPositionX must be greater than min of EstuaryPositionX.");
				isSuccess = false;
				flgEstuaryPositionX = false;
			}

			if (flgWallPosition && flgEstuaryPositionX) {
				// Containment is checked only in X, since the estuary reaches outward from the
				// Y-min side of the wall.
				if (_estuaryXMin < _wallXMin || _estuaryXMax > _wallXMax) {
					appendLine(sbError, "Range of EstuaryPosition must be included in range of WallPositionX.");
					isSuccess = false;
				}
			}
		}
		
		// Errors are logged at info level as one multi-line message.
		if (sbError.length() > 0) {
			_logger.info(sbError.toString());
		}

		return isSuccess;
	}
	
	/**
	 * Parses "width,pattern" for one key and stores it in the matching fields. ID keys need only a
	 * positive width; all other keys also need a DecimalFormat pattern. Returns true for a null
	 * value and leaves defaults in place.
	 */
	private boolean interpretFormatDescription(String key, String value, StringBuffer sbError) {
		
		boolean isValid = false;
		if (value == null) {
			
			// No description : default format is used.
			isValid = true;
		}
		else {
			
			// Interpret format description.
			boolean isValidLength = false;
			boolean isValidFormat = false;
			
			// value should be like "11,0.0000"
			String[] valueSplit = null;
			int formatLength = 0;
			DecimalFormat format = null;
			
			// Split description.
			try {
				// value is non-null here, so split always gives at least one element.
				valueSplit = value.split(",");
			}
			catch (Exception ex){}
			
			// Read length.
			try {				
				// The width is parsed without trimming, so " 11" fails; a width of zero or less is
				// also rejected.
				formatLength = Integer.parseInt(valueSplit[0]);	
				if (formatLength > 0) {
					isValidLength = true;
				}
			}
			catch (Exception ex) {
			}
			
			// Read number format.
			try {
				// A missing pattern part throws ArrayIndexOutOfBoundsException and an invalid
				// pattern throws IllegalArgumentException; both are caught and leave isValidFormat
				// false.
				format = new DecimalFormat(valueSplit[1]);
				if (format != null) {
					isValidFormat = true;
				}
			}
			catch (Exception ex) {
			}
			
			// Set length and format.
			if (key.equals(KEY_FORMAT_PARTICLE_ID) || key.equals(KEY_FORMAT_VOLUME_ID)) {
				// For IDs the pattern part is ignored, so "10" alone is enough.
				if (isValidLength) {
					isValid = true;
					if (key.equals(KEY_FORMAT_PARTICLE_ID)) {
						_lengthParticleID = formatLength;
					}
					else if (key.equals(KEY_FORMAT_VOLUME_ID)) {
						_lengthVolumeID = formatLength;
					}
				}
			}
			else if (key.equals(KEY_FORMAT_COORDINATE_X) || key.equals(KEY_FORMAT_COORDINATE_Y) || key.equals(KEY_FORMAT_COORDINATE_Z)
					|| key.equals(KEY_FORMAT_VELOCITY_X) || key.equals(KEY_FORMAT_VELOCITY_Y) || key.equals(KEY_FORMAT_VELOCITY_Z)
					|| key.equals(KEY_FORMAT_DISTANCE) || key.equals(KEY_FORMAT_NORMAL_X) || key.equals(KEY_FORMAT_NORMAL_Y) || key.equals(KEY_FORMAT_NORMAL_Z)) {
				// Both parts are required, and nothing is changed when either fails, so the
				// defaults remain.
				if (isValidLength && isValidFormat) {
					isValid = true;					
					if (key.equals(KEY_FORMAT_COORDINATE_X)) {
						_lengthCoordX = formatLength;
						_formatCoordX = format;
					}
					else if (key.equals(KEY_FORMAT_COORDINATE_Y)) {
						_lengthCoordY = formatLength;
						_formatCoordY = format;
					}
					else if (key.equals(KEY_FORMAT_COORDINATE_Z)) {
						_lengthCoordZ = formatLength;
						_formatCoordZ = format;
					}					
					else if (key.equals(KEY_FORMAT_VELOCITY_X)) {
						_lengthVelocityX = formatLength;
						_formatVelocityX = format;
					}
					else if (key.equals(KEY_FORMAT_VELOCITY_Y)) {
						_lengthVelocityY = formatLength;
						_formatVelocityY = format;
					}
					else if (key.equals(KEY_FORMAT_VELOCITY_Z)) {
						_lengthVelocityZ = formatLength;
						_formatVelocityZ = format;
					}				
					else if (key.equals(KEY_FORMAT_DISTANCE)) {						
						_lengthDistance = formatLength;
						_formatDistance = format;
					}
					else if (key.equals(KEY_FORMAT_NORMAL_X)) {
						_lengthNormalX = formatLength;
						_formatNormalX = format;
					}
					else if (key.equals(KEY_FORMAT_NORMAL_Y)) {
						_lengthNormalY = formatLength;
						_formatNormalY = format;
					}
					else if (key.equals(KEY_FORMAT_NORMAL_Z)) {
						_lengthNormalZ = formatLength;
						_formatNormalZ = format;
					}				
				}
			}
			
			// A key outside both groups also falls through here and is reported as invalid.
			if (!isValid) {
				appendLine(sbError, "Invalid format : key=" + key + " : value=" + value);
			}
		}
		
		return isValid;
	}
	
	/**
	 * Returns null only when the path is not an existing regular file. If loading throws, the
	 * error is swallowed and the Properties object is still returned with whatever was read.
	 */
	private Properties loadConfiguration(String configurationFileName) {
		
		// Check configuration file.
		File configurationFile = new File(configurationFileName);
		Properties properties = null;
		// A directory or missing path skips loading and falls into the null result below.
		if (configurationFile.exists() && configurationFile.isFile()) {
			
			// Read from configuration file.
			properties = new Properties();
			InputStream is = null;			
			try {
				is = new FileInputStream(configurationFile);
				// Properties.load reads ISO 8859-1 key=value text, so non-Latin characters need
				// escapes.
				properties.load(is);
			}
			catch (Exception ex) {}

			// The stream is closed outside the try, so it is closed whether or not loading
			// succeeded.
			if(is != null) {
				try { is.close();}
				catch(Exception ex) { ex.printStackTrace();}
			}
		}
		else {
			_logger.info("File not found : " + configurationFile.getAbsolutePath());
		}
		
		if (properties == null) {
			_logger.info("Failed to load configuration.");
		}

		return properties;
	}

	/**
	 * The steps depend on each other in order: step 2 needs the ground mesh from step 1, step 3
	 * needs the building meshes, step 4 needs both normals and parts, and step 5 writes what step
	 * 4 stored.
	 */
	private boolean generate() {

		boolean isSuccess = true;
		
		// Step 1 : Read ground model (and building model).
		if (isSuccess) {
			// Only a failure reading a mesh stops the run at this point; steps 2 and 3 have no
			// failure result.
			isSuccess = step1ReadShapeFile();
		}
		if (!isSuccess) {
			return isSuccess;
		}
		
		// Step 2 : Set direction of normal vector for ground model.
		step2MakeNormalsOfGround();
		
		// Step 3 : Make building data.
		step3MakeBuildingData();
		
		// Step 4 : Generate particles for volumes (ground, wall, water).
		if (isSuccess) {
			// Step 4 fails only when the wall and ground extents do not fit each other; in that
			// case no file is written.
			isSuccess = step4GenerateParticles();
		}
		
		// Step 5 : Save particle data to file.
		if (isSuccess) {
			// Save errors are only logged, so a failed write still returns success here.
			step5Save();
		}
		
		return isSuccess;
	}
	
	/**
	 * Reads each ground and building mesh, using a sibling ".pch" file as a cache. When the cache
	 * exists it is read instead of the STL; otherwise the STL is read, duplicate nodes are merged
	 * and the cache is written. Only the existence of the cache is checked. Several ground files
	 * are concatenated into one mesh.
	 */
	private boolean step1ReadShapeFile() {

		boolean isSuccess = true;
		_inputFiles = new File[_nInputFiles];
		_buildingFiles = null;

		// Read data of ground model and buildings.
		if (isSuccess) {
			
			// Read STL files and save as PCH files for Fenmevel.
			// If PCH file already exists, read PCH file.
			float[][] tmpNodesGround = new float[_nInputFiles][];
			int[][] tmpConnectivityGround = new int[_nInputFiles][];
			for (int i = 0; i < _nInputFiles; i++) {
				_inputFiles[i] = new File(_inputFileNames[i]);
				// The cache name is the full input name plus ".pch", so "ground.stl" uses
				// "ground.stl.pch".
				File pchFile = new File(_inputFileNames[i] + ".pch");
				if (!pchFile.exists()) {

					// Read from STL file.
					StlFileReader stlReader = new StlFileReader(new FileEntity(_inputFiles[i], null));
					stlReader.read();
					if (stlReader.isSuccess() == false) {
						_logger.info("Failed to read STL file : " + _inputFiles[i].getAbsolutePath());
						isSuccess = false;
					}
					else { 
						
						// Merge nodes.
						float[] tmpNodesRaw = stlReader.getCoords();
						int[] tmpConnectivityRaw = stlReader.getConnectivity();
						boolean toReuseConnectivity = true;
						// STL triangles carry their own vertex copies; merging joins shared
						// corners so triangles reference common node indices, which step 3 needs
						// to find connected parts.
						MergeNodes mergeNodes = new MergeNodes(tmpNodesRaw, tmpConnectivityRaw, toReuseConnectivity);
						mergeNodes.mergeNodes();
						tmpNodesGround[i] = mergeNodes.getMergedCoords();
						tmpConnectivityGround[i] = mergeNodes.getMergedConnectivity();

						// Save as PCH file for Fenmevel.
						_logger.info("Start saving PCH file : " + pchFile.getAbsolutePath());
						PCHFileWriter pchFileWriter = new PCHFileWriter(tmpNodesGround[i], tmpConnectivityGround[i], pchFile.getAbsolutePath());
						pchFileWriter.save();
					}
				}
				else {

					// Read from PCH file for Fenmevel.
					PchFileReader pchReader = new PchFileReader(new FileEntity(pchFile, null));
					pchReader.read();
					if (pchReader.isSuccess() == false) {
						_logger.info("Failed to read PCH file : " + pchFile.getAbsolutePath());
						isSuccess = false;
					}
					else {
						tmpNodesGround[i] = pchReader.getCoords();
						tmpConnectivityGround[i] = pchReader.getConnectivity();
					}
				}
			}
			
			// Merge data of input files.
			if (_nInputFiles == 1) {
				_nodesGround = tmpNodesGround[0];
				_connectivityGround = tmpConnectivityGround[0];
			}
			else if (isSuccess) {
				
				// Count number of nodes and elements.
				int nNodesTotal = 0;
				// Totals come from the array lengths divided by three, since both nodes and
				// triangles are stored as triples.
				int nElementsTotal = 0;
				for (int i = 0; i < _nInputFiles; i++) {
					int tmpNumNodes = tmpNodesGround[i].length / 3;
					int tmpNumElements = tmpConnectivityGround[i].length / 3;
					nNodesTotal += tmpNumNodes;
					nElementsTotal += tmpNumElements;
				}
				
				// Set nodes and connectivity data.
				_nodesGround = new float[nNodesTotal * 3];
				_connectivityGround = new int[nElementsTotal * 3];
				
				int offsetNodes = 0;
				int offsetElement = 0;
				int offsetNodeID = 0;
				for (int i = 0; i < _nInputFiles; i++) {
					int tmpNumNodes = tmpNodesGround[i].length / 3;
					int tmpNumElements = tmpConnectivityGround[i].length / 3;
					
					// Copy coordinates of nodes.
					for (int j = 0; j < tmpNodesGround[i].length; j++) {
						_nodesGround[offsetNodes + j] = tmpNodesGround[i][j];
					}
					
					// Copy connectivity data.
					for (int j = 0; j < tmpConnectivityGround[i].length; j++) {
						// Node indices are shifted by the nodes of earlier files. If file 0 has 4
						// nodes, index 0 in file 1 becomes 4.
						_connectivityGround[offsetElement + j] = tmpConnectivityGround[i][j] + offsetNodeID;
					}
					
					// Update offsets.
					offsetNodes += tmpNumNodes * 3;
					offsetElement += tmpNumElements * 3;
					offsetNodeID += tmpNumNodes;
				}
			}

			// Read building files and save as PCH files for Fenmevel.
			// If PCH file already exists, read PCH file.
			if (_toUseBuildings) {
				// Building meshes are kept per file; splitting into parts happens in
				// step3MakeBuildingData.
				_buildingFiles = new File[_nBuildingFiles];
				_nodesBuildingFiles = new float[_nBuildingFiles][];
				_connectivityBuildingFiles = new int[_nBuildingFiles][];
				for (int i = 0; i < _nBuildingFiles; i++) {
					_buildingFiles[i] = new File(_buildingFileNames[i]);
					// Building caches follow the same naming rule as ground caches and are reused
					// the same way.
					File pchFile = new File(_buildingFileNames[i] + ".pch");
					if (!pchFile.exists()) {

						// Read from STL file.
						StlFileReader stlReader = new StlFileReader(new FileEntity(_buildingFiles[i], null));
						stlReader.read();
						if (stlReader.isSuccess() == false) {
							_logger.info("Failed to read STL file : " + _buildingFiles[i].getAbsolutePath());
							isSuccess = false;
						}
						else { 
							
							// Merge nodes.
							float[] tmpNodesRaw = stlReader.getCoords();
							int[] tmpConnectivityRaw = stlReader.getConnectivity();
							boolean toReuseConnectivity = true;
							MergeNodes mergeNodes = new MergeNodes(tmpNodesRaw, tmpConnectivityRaw, toReuseConnectivity);
							mergeNodes.mergeNodes();
							_nodesBuildingFiles[i] = mergeNodes.getMergedCoords();
							_connectivityBuildingFiles[i] = mergeNodes.getMergedConnectivity();

							// Save as PCH file for Fenmevel.
							_logger.info("Start saving PCH file : " + pchFile.getAbsolutePath());
							PCHFileWriter pchFileWriter = new PCHFileWriter(_nodesBuildingFiles[i], _connectivityBuildingFiles[i], pchFile.getAbsolutePath());
							pchFileWriter.save();
						}
					}
					else {

						// Read from PCH file for Fenmevel.
						PchFileReader pchReader = new PchFileReader(new FileEntity(pchFile, null));
						pchReader.read();
						if (pchReader.isSuccess() == false) {
							_logger.info("Failed to read PCH file : " + pchFile.getAbsolutePath());
							isSuccess = false;
						}
						else {
							_nodesBuildingFiles[i] = pchReader.getCoords();
							_connectivityBuildingFiles[i] = pchReader.getConnectivity();
						}
					}
				}
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * Makes every ground triangle normal point downward or sideways, so later distance signs are
	 * consistent across the ground.
	 */
	private void step2MakeNormalsOfGround() {
		
		boolean toNormalize = true;
		// Unit normals, one triple per triangle, in the same triangle order as
		// _connectivityGround.
		float[] normalsGround = ComputeNormalVectorOfTriangles.getNormalVector(_nodesGround, _connectivityGround, toNormalize);
		
		// Set direction of normal vector (directing downward).
		float criterionNormalX = 0.0F;
		float criterionNormalY = 0.0F;
		float criterionNormalZ = -1.0F;
		// ix3 walks both arrays together, since each holds three values per triangle.
		for (int ix3=0; ix3 < normalsGround.length; ix3 += 3) {
			float normalX = normalsGround[ix3 + 0];
			float normalY = normalsGround[ix3 + 1];
			float normalZ = normalsGround[ix3 + 2];
			float innerProduct = normalX * criterionNormalX + normalY * criterionNormalY + normalZ * criterionNormalZ;
			// The inner product with (0,0,-1) is -nz, so only normals with nz above 1e-6 are
			// flipped. For example (0,0,1) gives -1 and becomes (0,0,-1), while vertical facets
			// with nz near 0 stay unchanged.
			if (innerProduct < -1.0e-6F) {
				
				// Change direction of normal vector and order of nodes
				normalsGround[ix3 + 0] *= -1.0F;
				normalsGround[ix3 + 1] *= -1.0F;
				normalsGround[ix3 + 2] *= -1.0F;
				
				// Swapping the second and third nodes reverses the winding order, so the stored
				// triangle agrees with its flipped normal.
				int p1 = _connectivityGround[ix3 + 1];
				int p2 = _connectivityGround[ix3 + 2];
				_connectivityGround[ix3 + 1] = p2;
				_connectivityGround[ix3 + 2] = p1;
			}
		}
		// Consumed by the ground ParticleGenerator in step 4 as the surface-patch normals.
		_normalsGround = normalsGround;
		
		return;
	}
	
	/**
	 * Splits each building file into connected parts, where triangles that share a node belong to
	 * the same part. It then builds a separate renumbered mesh, material ID, normals and bounding
	 * box for every part.
	 */
	private void step3MakeBuildingData() {

		// Make building data. (Split building models into connected parts.)
		if (_toUseBuildings) {
			// Everything here runs only when buildings are enabled, leaving all part arrays null
			// otherwise.
			_logger.info("make building data");

			// Map elements around node for each file.
			int[][][] mapNodeIDToElementID = new int[_nBuildingFiles][][];
			for (int iFile = 0; iFile < _nBuildingFiles; iFile++) {

				// Number of nodes and number of elements.
				int tmpNumNodes = _nodesBuildingFiles[iFile].length / 3;
				int tmpNumElements = _connectivityBuildingFiles[iFile].length / 3;

				// Compute number of elements containing each node.
				int[] tmpCount = new int[tmpNumNodes];
				// Two passes build a node-to-triangles table: the first counts how many triangles
				// use each node to size the rows, and the second fills the rows.
				for (int i = 0; i < tmpNumNodes; i++) {
					tmpCount[i] = 0;
				}
				for (int ix3=0; ix3<_connectivityBuildingFiles[iFile].length; ix3++) {
					int tmpNodeID = _connectivityBuildingFiles[iFile][ix3];
					tmpCount[tmpNodeID]++;
				}
				// A node used by no triangle gets an empty row and later becomes a part of its
				// own.
				mapNodeIDToElementID[iFile] = new int[tmpNumNodes][];
				for (int i = 0; i < tmpNumNodes; i++) {
					mapNodeIDToElementID[iFile][i] = new int[tmpCount[i]];
				}

				// Save element IDs containing each node.
				for (int i = 0; i < tmpNumNodes; i++) {
					tmpCount[i] = 0;
				}
				// After this loop each tmpCount[n] again equals the row length, because every row
				// was filled exactly to its size.
				for (int i=0, ix3=0; i < tmpNumElements; i++, ix3 += 3) {
					int nodeID0 = _connectivityBuildingFiles[iFile][ix3 + 0];
					int nodeID1 = _connectivityBuildingFiles[iFile][ix3 + 1];
					int nodeID2 = _connectivityBuildingFiles[iFile][ix3 + 2];

					// Set element ID for each node.
					mapNodeIDToElementID[iFile][nodeID0][tmpCount[nodeID0]] = i; tmpCount[nodeID0]++;
					mapNodeIDToElementID[iFile][nodeID1][tmpCount[nodeID1]] = i; tmpCount[nodeID1]++;
					mapNodeIDToElementID[iFile][nodeID2][tmpCount[nodeID2]] = i; tmpCount[nodeID2]++;
				}
			}

			// Numbering buildings.
			int[] nPartsPerFile = new int[_nBuildingFiles];
			int[][] partIDs = new int[_nBuildingFiles][];
			// The deque is reused for every file and cleared before each new search.
			ArrayDeque<Integer> deque = new ArrayDeque<Integer>();
			_nBuildingParts = 0;
			for (int iFile = 0; iFile < _nBuildingFiles; iFile++) {
				int tmpNumNodes = _nodesBuildingFiles[iFile].length / 3;
				int[] tmpPartIDs = new int[tmpNumNodes]; // PartID for nodes.
				partIDs[iFile] = tmpPartIDs;

				// Initialize partID.
				for (int i = 0; i < tmpNumNodes; i++) {
					tmpPartIDs[i] = NOT_PROCESSED;
				}

				// Numbering connected parts.
				int countParts = 0;
				// Breadth-first search from each unlabelled node. Every node reachable through
				// shared triangles receives the current part number, which is countParts starting
				// at 0 in each file.
				for (int i = 0; i < tmpNumNodes; i++) {
					if (tmpPartIDs[i] == NOT_PROCESSED) {

						// Search connected nodes from the node.
						deque.clear();
						deque.addLast(i);
						while (!deque.isEmpty()) {
							int tmpNodeID = deque.pollFirst();
							// A node may be queued several times before it is processed, so this
							// check makes later copies do nothing.
							if (tmpPartIDs[tmpNodeID] == NOT_PROCESSED) {

								// Set part ID to the node.
								tmpPartIDs[tmpNodeID] = countParts;

								// Find elements next to the node.
								int tmpMap[] = mapNodeIDToElementID[iFile][tmpNodeID];

								// Search nodes next to the node.
								for (int j = 0; j < tmpMap.length; j++) {
									int tmpElementIDx3 = tmpMap[j] * 3;
									int tmpNodeID0 = _connectivityBuildingFiles[iFile][tmpElementIDx3 + 0];
									int tmpNodeID1 = _connectivityBuildingFiles[iFile][tmpElementIDx3 + 1];
									int tmpNodeID2 = _connectivityBuildingFiles[iFile][tmpElementIDx3 + 2];
									// Only unlabelled nodes are queued; labelled ones are skipped
									// so the search ends.
									if (tmpPartIDs[tmpNodeID0] == NOT_PROCESSED) deque.addLast(tmpNodeID0);
									if (tmpPartIDs[tmpNodeID1] == NOT_PROCESSED) deque.addLast(tmpNodeID1);
									if (tmpPartIDs[tmpNodeID2] == NOT_PROCESSED) deque.addLast(tmpNodeID2);
								}
							}
						}

						// Increment part ID.
						countParts++;
					}
				}
				// Part numbers restart at zero in each file, while _nBuildingParts counts parts
				// over all files.
				nPartsPerFile[iFile] = countParts;
				_nBuildingParts += countParts;
			}

			// Check error.
			int countError = 0;
			// Consistency check: the search labels all three nodes of a triangle the same, so any
			// triangle with mixed or missing labels is counted and logged.
			for (int iFile = 0; iFile < _nBuildingFiles; iFile++) {
				int tmpNumElements = _connectivityBuildingFiles[iFile].length / 3;

				// Count elements whose nodes belong to different parts.
				for (int i = 0, ix3=0; i < tmpNumElements; i++, ix3 += 3) {
					int p0 = _connectivityBuildingFiles[iFile][ix3 + 0];
					int p1 = _connectivityBuildingFiles[iFile][ix3 + 1];
					int p2 = _connectivityBuildingFiles[iFile][ix3 + 2];
					int partID0 = partIDs[iFile][p0];
					int partID1 = partIDs[iFile][p1];
					int partID2 = partIDs[iFile][p2];
					if ((partID0 == NOT_PROCESSED) || (partID0 != partID1) || (partID0 != partID2)) {
						countError++;
					}
				}
			}
			// The count is only logged; the run continues, and such triangles are left out of
			// every part below.
			if (countError > 0) {
				String message = "#########################" + Common.EOL;
				message += "Error : Numbering  for buildings : count=" + countError;
				_logger.info(message);
			}

			// Separate nodes and connectivity.
			_nodesBuildingParts = new float[_nBuildingParts][];
			_connectivityBuildingParts = new int[_nBuildingParts][];
			_materialIDBuildingParts = new int[_nBuildingParts];
			int countPartsTotal = 0;
			for (int iFile = 0; iFile < _nBuildingFiles; iFile++) {
				int tmpNumNodes = _nodesBuildingFiles[iFile].length / 3;
				int tmpNumElements = _connectivityBuildingFiles[iFile].length / 3;

				// Buffer for map of node ID.
				int[] mapNodeID = new int[tmpNumNodes];

				// Separate parts.
				for (int partID=0; partID < nPartsPerFile[iFile]; partID++) {

					// Set material ID of file.
					_materialIDBuildingParts[countPartsTotal] = _materialIDBuildingFiles[iFile];

					// Initialize mapping of nodeID.
					for (int i = 0; i < tmpNumNodes; i++) {
						// mapNodeID is reset for every part because the same buffer serves all
						// parts of a file.
						mapNodeID[i] = NOT_PROCESSED;
					}

					// Count number of nodes in part.
					int countNodes = 0;
					// New node indices follow the original order. For example, if nodes 2, 5 and 9
					// belong to this part, they become 0, 1 and 2.
					for (int i = 0; i < tmpNumNodes; i++) {
						if (partIDs[iFile][i] == partID) {
							mapNodeID[i] = countNodes;
							countNodes++;
						}
					}

					// Count number of elements in part.
					int countElements = 0;
					// Each part scans every triangle of its file twice, once to count and once to
					// copy, so the cost grows with parts times triangles.
					for (int i=0, ix3=0; i < tmpNumElements; i++, ix3 += 3) {
						int p0 = _connectivityBuildingFiles[iFile][ix3 + 0];
						int p1 = _connectivityBuildingFiles[iFile][ix3 + 1];
						int p2 = _connectivityBuildingFiles[iFile][ix3 + 2];
						int partID0 = partIDs[iFile][p0];
						int partID1 = partIDs[iFile][p1];
						int partID2 = partIDs[iFile][p2];
						if (partID == partID0 && partID0 == partID1 && partID0 == partID2) {
							countElements++;
						}
					}

					// Set nodes and connectivity data.
					float[] tmpNodes = new float[3 * countNodes];
					int[] tmpConnectivity = new int[3 * countElements];

					// Set nodes of part.
					int offsetNode = 0;
					int offsetElement = 0;
					// The copy order matches the numbering in mapNodeID, so the renumbered
					// connectivity below points at the right coordinates.
					for (int i = 0, ix3=0; i < tmpNumNodes; i++, ix3+=3) {
						if (mapNodeID[i] != NOT_PROCESSED) {
							float x = _nodesBuildingFiles[iFile][ix3 + 0];
							float y = _nodesBuildingFiles[iFile][ix3 + 1];
							float z = _nodesBuildingFiles[iFile][ix3 + 2];
							tmpNodes[offsetNode + 0] = x;
							tmpNodes[offsetNode + 1] = y;
							tmpNodes[offsetNode + 2] = z;
							offsetNode += 3;
						}
					}

					// Set connectivity data of part.
					for (int i = 0, ix3=0; i < tmpNumElements; i++, ix3+=3) {
						// Only triangles whose three nodes all carry this part ID are copied, the
						// same rule used for counting above.
						int p0 = _connectivityBuildingFiles[iFile][ix3 + 0];
						int p1 = _connectivityBuildingFiles[iFile][ix3 + 1];
						int p2 = _connectivityBuildingFiles[iFile][ix3 + 2];
						int partID0 = partIDs[iFile][p0];
						int partID1 = partIDs[iFile][p1];
						int partID2 = partIDs[iFile][p2];
						if (partID == partID0 && partID0 == partID1 && partID0 == partID2) {
							tmpConnectivity[offsetElement + 0] = mapNodeID[p0];
							tmpConnectivity[offsetElement + 1] = mapNodeID[p1];
							tmpConnectivity[offsetElement + 2] = mapNodeID[p2];
							offsetElement += 3;
						}
					}

					_nodesBuildingParts[countPartsTotal] = tmpNodes;
					_connectivityBuildingParts[countPartsTotal] = tmpConnectivity;
					countPartsTotal++;
				}
			}

			// Compute normal vectors and bounding box of building parts.
			_normalsBuildingParts = new float[_nBuildingParts][];
			// The bounding boxes and ranges are computed once here so step 4 can cheaply test
			// parts against the wall.
			_minBuildingParts = new float[_nBuildingParts][];
			_maxBuildingParts = new float[_nBuildingParts][];
			_rangeBuildingParts = new float[_nBuildingParts][];
			boolean toNormalize = true;
			for (int i = 0; i < _nBuildingParts; i++) {
				float[] tmpNodes = _nodesBuildingParts[i];
				int[] tmpConnectivity = _connectivityBuildingParts[i];

				// Normal vector.
				float[] tmpNormals = ComputeNormalVectorOfTriangles.getNormalVector(tmpNodes, tmpConnectivity, toNormalize);

				// Bounding box.
				float[] tmpMinMax = ComputeBoundingBox.computeBoundingBox(tmpNodes);
				// computeBoundingBox returns min x, y, z followed by max x, y, z.
				float[] tmpMin = { tmpMinMax[0], tmpMinMax[1], tmpMinMax[2] };
				float[] tmpMax = { tmpMinMax[3], tmpMinMax[4], tmpMinMax[5] };
				// Extent on each axis as max minus min.
				float[] tmpRange = { tmpMax[0] - tmpMin[0], tmpMax[1] - tmpMin[1], tmpMax[2] - tmpMin[2] };

				_normalsBuildingParts[i] = tmpNormals;
				_minBuildingParts[i] = tmpMin;
				_maxBuildingParts[i] = tmpMax;
				_rangeBuildingParts[i] = tmpRange;
			}
		}
		
	}
	
	/**
	 * Checks that the wall box fits the ground mesh, then runs ParticleGenerator for ground, wall,
	 * water and each building part that overlaps the wall. It post-processes the results and
	 * stores the bucket arrays in fields. Returns false, generating nothing, when the extents do
	 * not fit.
	 */
	private boolean step4GenerateParticles() {
		
		boolean isSuccess = true;
		
		// Check positions of wall and ground model.
		float[] groundMinMax = ComputeBoundingBox.computeBoundingBox(_nodesGround);
		// Ground bounds decide both the validity checks and the Z clip values used for ground
		// particles.
		float[] groundMin = { groundMinMax[0], groundMinMax[1], groundMinMax[2] };
		float[] groundMax = { groundMinMax[3], groundMinMax[4], groundMinMax[5] };
		float[] groundRange = { groundMax[0] - groundMin[0], groundMax[1] - groundMin[1], groundMax[2] - groundMin[2] };

		// The wall rectangle must lie inside the ground's XY extent. For example, a ground
		// spanning X 0 to 100 rejects wall X 0 to 120.
		if (_wallXMin < groundMin[0] || _wallXMax > groundMax[0] || _wallYMin < groundMin[1] || _wallYMax > groundMax[1]) {
			StringBuffer sb = new StringBuffer();
			sb.append("In XY plane, wall position must be in area of input STL model.").append(Common.EOL);
			sb.append("Range of X of wall      : from " + _wallXMin + " to " + _wallXMax).append(Common.EOL);
			sb.append("Range of Y of wall      : from " + _wallYMin + " to " + _wallYMax).append(Common.EOL);
			sb.append("Range of X of input STL : from " + groundMin[0] + " to " + groundMax[0]).append(Common.EOL);
			sb.append("Range of Y of input STL : from " + groundMin[1] + " to " + groundMax[1]);
			_logger.info(sb.toString());
			isSuccess = false;
		}

		// In Z the rule is reversed: the whole ground height must fit inside the wall's Z range.
		if (_wallZMin > groundMin[2] || _wallZMax < groundMax[2]) {
			StringBuffer sb = new StringBuffer();
			sb.append("Range of Z of input STL model must be in range of Z of wall.").append(Common.EOL);
			sb.append("Range of Z of wall      : from " + _wallZMin + " to " + _wallZMax).append(Common.EOL);
			sb.append("Range of Z of input STL : from " + groundMin[2] + " to " + groundMax[2]).append(Common.EOL);
			_logger.info(sb.toString());
			isSuccess = false;
		}

		if (!isSuccess) {
			return isSuccess;
		}
		
		// Make particles.
		// Set working directory with name of first input file.
		File dir = _inputFiles[0].getParentFile();
		// Working-file stems are derived from the first input name, such as "ground.stl_ground",
		// and placed in that file's directory.
		String fileNameStem = _inputFiles[0].getName();
		String fileNameStemGround = fileNameStem + "_ground";
		String fileNameStemWall = fileNameStem + "_wall";
		String fileNameStemWater = fileNameStem + "_water";
		
		// Set common variables.
		float ratioY = 1.0F;
		// Equal ratios keep the particle spacing the same on all three axes.
		float ratioZ = 1.0F;
		boolean toSaveParFile = true;
		
		// Bucket arrays of each volume (array size 5).
		//   element 0 : bucket state.
		//   element 1 : distance from surface patch.
		//   element 2, 3, 4 : x, y and z elements of normal vector at particle position.
		BucketArray3D[] bucketArraysGround  = new BucketArray3D[5];
		// Each array set is filled from its own ParticleGenerator, so the three sets may have
		// different grid origins and sizes.
		BucketArray3D[] bucketArraysWall = new BucketArray3D[5];
		BucketArray3D[] bucketArraysWater = new BucketArray3D[5];
		// Stays null when buildings are off; the post-process and save methods check
		// _toUseBuildings before reading it.
		BucketArray3D[][] bucketArraysBuildings = null; // Array size of building part is 5.

		// 1. Generate ground particles.
		String particleType = "shellWithOuterLayers3D";
		// Ground is a shell with extra outer layers, clipped in XY to the wall rectangle and
		// enclosed on all axes.
		String particleClipType = "clipXY";
		String particleEncloseType = "encloseXYZ";
		float clipXMin = _wallXMin;
		float clipXMax = _wallXMax;
		float clipYMin = _wallYMin;
		float clipYMax = _wallYMax;
		// Both Z clip values are half the ground height above its top. With top 10 and height 8
		// they are 14.
		float clipZMin = groundMax[2] + groundRange[2] * 0.5F;
		float clipZMax = groundMax[2] + groundRange[2] * 0.5F;
		// Four extra layers are requested here; later passes trim the ground to three layers by
		// distance and keep a single run per column.
		int nLayersToAdd = 4;
		boolean toComputeRelationWithSurfacePatch = true;
		boolean toShrinkSurface = false;
		// The downward ground normals from step 2 go in with the mesh, so distance and normal
		// arrays are produced for each ground bucket.
		ParticleGenerator particleGenerator = new ParticleGenerator(_nodesGround, _connectivityGround, _particleInterval, dir, fileNameStemGround, particleType, ratioY, ratioZ);
		particleGenerator.setToSaveParFile(toSaveParFile);
		particleGenerator.setNumberOfLayersToAdd(nLayersToAdd);		
		particleGenerator.setToComputeRelationWithSurfacePatch(toComputeRelationWithSurfacePatch, _normalsGround);		
		particleGenerator.setParticlePositionType(_particlePositionType);
		particleGenerator.setParticleClipType(particleClipType, clipXMin, clipXMax, clipYMin, clipYMax, clipZMin, clipZMax);
		particleGenerator.setParticleEncloseType(particleEncloseType);
		// Each generator must be configured and then init() called before generate(); the getters
		// are read only afterwards.
		particleGenerator.init();
		particleGenerator.generate();
		bucketArraysGround[0] = particleGenerator.getByteBucketArray3DOfBucketState();
		bucketArraysGround[1] = particleGenerator.getFloatBucketArray3DOfDistanceFromSurfacePatch();
		bucketArraysGround[2] = particleGenerator.getFloatBucketArray3DOfNormalVectorX();
		bucketArraysGround[3] = particleGenerator.getFloatBucketArray3DOfNormalVectorY();
		bucketArraysGround[4] = particleGenerator.getFloatBucketArray3DOfNormalVectorZ();

		// 2. Generate wall particles. (Located at wall position.)
		float[] nodesWall = {
				_wallXMin, _wallYMin, _wallZMin, // 0
				_wallXMax, _wallYMin, _wallZMin, // 1
				_wallXMax, _wallYMax, _wallZMin, // 2
				_wallXMin, _wallYMax, _wallZMin, // 3
				_wallXMin, _wallYMin, _wallZMax, // 4
				_wallXMax, _wallYMin, _wallZMax, // 5
				_wallXMax, _wallYMax, _wallZMax, // 6
				_wallXMin, _wallYMax, _wallZMax, // 7
		};
		// Only the four vertical sides are meshed, two triangles each, so the wall box has no top
		// or bottom face.
		int[] connectivityWall = {
			// Side at Y-min
			0,  1,  5,  0,  5,  4,
			
			// Sides at X-max, Y-max and X-min
			1,  2,  6,  1,  6,  5,
			2,  3,  6,  3,  7,  6,
			0,  7,  3,  0,  4,  7,
		};
		
		// One outward normal per wall triangle, in the same order as connectivityWall: 8
		// triangles, 8 triples.
		float[] normalsWall = { // directing toward outside
			// Side at Y-min
			0.0F, -1.0F,  0.0F,
			0.0F, -1.0F,  0.0F,

			// Sides at X-max, Y-max and X-min
			1.0F,  0.0F,  0.0F,
			1.0F,  0.0F,  0.0F,
			0.0F,  1.0F,  0.0F,
			0.0F,  1.0F,  0.0F,
			-1.0F,  0.0F,  0.0F,
			-1.0F,  0.0F,  0.0F,
		};
		
		particleType = "shellWithOuterLayers3D";
		// The wall is clipped and enclosed only in Z; the X and Y clip values below are unused
		// placeholders of zero.
		particleClipType = "clipZ"; // Z
		particleEncloseType = "encloseZ"; // Z
		clipXMin = DEFAULT_FLOAT;
		clipXMax = DEFAULT_FLOAT;
		clipYMin = DEFAULT_FLOAT;
		clipYMax = DEFAULT_FLOAT;
		// The wall shell is limited to the configured wall Z range.
		clipZMin = _wallZMin;
		clipZMax = _wallZMax;
		nLayersToAdd = 4;
		toComputeRelationWithSurfacePatch = true;
		toShrinkSurface = false;
		// The same four-layer shell setup as the ground, but built from the eight box corners and
		// their outward normals.
		ParticleGenerator particleGenerator1 = new ParticleGenerator(nodesWall, connectivityWall, _particleInterval, dir, fileNameStemWall, particleType, ratioY, ratioZ);
		particleGenerator1.setToSaveParFile(toSaveParFile);
		// The wall is the only volume that calls setToShrinkSurface, with false.
		particleGenerator1.setToShrinkSurface(toShrinkSurface);
		particleGenerator1.setNumberOfLayersToAdd(nLayersToAdd);
		particleGenerator1.setToComputeRelationWithSurfacePatch(toComputeRelationWithSurfacePatch, normalsWall);
		particleGenerator1.setParticlePositionType(_particlePositionType);
		particleGenerator1.setParticleClipType(particleClipType, clipXMin, clipXMax, clipYMin, clipYMax, clipZMin, clipZMax);
		particleGenerator1.setParticleEncloseType(particleEncloseType);
		particleGenerator1.init();
		particleGenerator1.generate();
		bucketArraysWall[0] = particleGenerator1.getByteBucketArray3DOfBucketState();
		bucketArraysWall[1] = particleGenerator1.getFloatBucketArray3DOfDistanceFromSurfacePatch();
		bucketArraysWall[2] = particleGenerator1.getFloatBucketArray3DOfNormalVectorX();
		bucketArraysWall[3] = particleGenerator1.getFloatBucketArray3DOfNormalVectorY();
		bucketArraysWall[4] = particleGenerator1.getFloatBucketArray3DOfNormalVectorZ();

		// 3. Generate water particles. (Located at above the ground model and under water surface.)
		particleType = "fill3D";
		// Water fills the ground mesh region extruded in Z up to the wave top and clipped to the
		// wall box. Water above the ground is trimmed later by the post-process.
		String particleExtrude = "extrudeZ";
		particleClipType = "clipXYZ"; // XYZ
		particleEncloseType = "disabled";
		// The extrusion reaches the wave top everywhere; removeNonWaveParticles later cuts it back
		// to the still surface outside the wave rectangle.
		float extrudePositionZ = _waterSurfaceZ + _waveHeight;
		clipXMin = _wallXMin;
		clipXMax = _wallXMax;
		clipYMin = _wallYMin;
		clipYMax = _wallYMax;
		clipZMin = _wallZMin;
		// Clipped between the wall bottom and the wave top, so no water lies above the highest
		// wave.
		clipZMax = extrudePositionZ;
		toComputeRelationWithSurfacePatch = false;
		ParticleGenerator particleGenerator2 = new ParticleGenerator(_nodesGround, _connectivityGround, _particleInterval, dir, fileNameStemWater, particleType, ratioY, ratioZ);
		particleGenerator2.setToSaveParFile(toSaveParFile);
		// No surface relation is asked for water, so it gets no normals from the mesh.
		particleGenerator2.setToComputeRelationWithSurfacePatch(toComputeRelationWithSurfacePatch, null);
		particleGenerator2.setParticlePositionType(_particlePositionType);
		// The water is extruded along Z to extrudePositionZ, which is the wave top.
		particleGenerator2.setParticleExtrudeType(particleExtrude, extrudePositionZ);
		particleGenerator2.setParticleClipType(particleClipType, clipXMin, clipXMax, clipYMin, clipYMax, clipZMin, clipZMax);
		particleGenerator2.setParticleEncloseType(particleEncloseType);
		particleGenerator2.init();
		particleGenerator2.generate();
		bucketArraysWater[0] = particleGenerator2.getByteBucketArray3DOfBucketState();
		bucketArraysWater[1] = particleGenerator2.getFloatBucketArray3DOfDistanceFromSurfacePatch();
		bucketArraysWater[2] = particleGenerator2.getFloatBucketArray3DOfNormalVectorX();
		bucketArraysWater[3] = particleGenerator2.getFloatBucketArray3DOfNormalVectorY();
		bucketArraysWater[4] = particleGenerator2.getFloatBucketArray3DOfNormalVectorZ();
		
		// 4. Generate building particles.
		if (_toUseBuildings) {
			_logger.info("Start generating building particles");
			// Logging is turned off around the part loop and turned back on to INFO afterwards,
			// not to its earlier level.
			Common.GLOBAL_LOG_LEVEL = Level.OFF; // stop logging of particle information.
			bucketArraysBuildings = new BucketArray3D[_nBuildingParts][];
			int progressFinish = _nBuildingParts;
			// Progress is logged about every tenth of the parts. With fewer than ten parts the
			// step is 0, so every iteration after the first logs.
			int progressIncrement = (int)(progressFinish * 0.1);
			int progressThreshold = progressIncrement;
			for (int i=0; i<_nBuildingParts; i++) {
				
				// Check positions of wall and building part.
				boolean toGenerate = true;
				// A part whose XY box lies fully outside the wall rectangle gets no particles and
				// keeps a null entry.
				if (_minBuildingParts[i][0] > _wallXMax || _minBuildingParts[i][1] > _wallYMax
						|| _maxBuildingParts[i][0] < _wallXMin || _maxBuildingParts[i][1] < _wallYMin) { // out of range of wall position.
					toGenerate = false;
				}
				
				// The first log happens once i passes the threshold. For example, with 50 parts
				// the step is 5, so logs occur at i = 6, 11, 16 and so on.
				if (i > progressThreshold || i >= progressFinish) { // logging
					String message = "Progress for buildings : " + i + " / " + progressFinish + " : " + 100*i/progressFinish + "%";
					_logger.info(message);
					progressThreshold += progressIncrement;
				}
				
				if (!toGenerate) {
					// Null entries are skipped in duplicate removal and saving.
					bucketArraysBuildings[i] = null; // building part does not overlap with wall position.
				}
				else {

					// Generate particles of building parts.
					String fileNameStemBuildings = "Buildings" + i;
					String particleType3 = "fill3D";
					String particleClipType3 = "clipXY"; // XY
					String particleEncloseType3 = "encloseXYZ"; // XYZ
					boolean toComputeRelationWithSurfacePatch3 = true;
					boolean toShrinkSurface2 = false;
					// Buildings are filled solids with surface relations; particles with negative
					// distance are dropped during generation.
					boolean toRemoveNegativeDistanceParticles = true;
					// Working files are not written for parts, which would otherwise produce one
					// file per part.
					boolean toSaveParFileForBuildings = false;
					ParticleGenerator particleGenerator3 = new ParticleGenerator(_nodesBuildingParts[i], _connectivityBuildingParts[i], _particleInterval, dir, fileNameStemBuildings, particleType3, ratioY, ratioZ);
					particleGenerator3.setToSaveParFile(toSaveParFileForBuildings);
					particleGenerator3.setToComputeRelationWithSurfacePatch(toComputeRelationWithSurfacePatch3, _normalsBuildingParts[i]);
					particleGenerator3.setParticlePositionType(_particlePositionType);
					particleGenerator3.setToRemoveNegativeDistanceParticles(toRemoveNegativeDistanceParticles);
					particleGenerator3.init();
					particleGenerator3.generate();
					bucketArraysBuildings[i] = new BucketArray3D[5];
					bucketArraysBuildings[i][0] = particleGenerator3.getByteBucketArray3DOfBucketState();
					bucketArraysBuildings[i][1] = particleGenerator3.getFloatBucketArray3DOfDistanceFromSurfacePatch();
					bucketArraysBuildings[i][2] = particleGenerator3.getFloatBucketArray3DOfNormalVectorX();
					bucketArraysBuildings[i][3] = particleGenerator3.getFloatBucketArray3DOfNormalVectorY();
					bucketArraysBuildings[i][4] = particleGenerator3.getFloatBucketArray3DOfNormalVectorZ();
				}
			}
			// The per-part generators are discarded; only their five arrays are kept.
			Common.GLOBAL_LOG_LEVEL = Level.INFO; // return to logging information level
			_logger.info("Finish generating building particles");
		}
		
		// 5. Post-process for data after particle generation.
		processAfterParticleGeneration(bucketArraysGround, bucketArraysWall, bucketArraysWater, bucketArraysBuildings);

		// The fields are set only after post-processing, so step5Save writes the edited arrays.
		_bucketArraysGround = bucketArraysGround;
		_bucketArraysWall = bucketArraysWall;
		_bucketArraysWater = bucketArraysWater;
		_bucketArraysBuildings = bucketArraysBuildings;
		
		return isSuccess;
	}
	
	/**
	 * Writes every volume to the configured output path, including the estuary arrays, which are
	 * null when estuary extrusion is off.
	 */
	private void step5Save() {
		
		// Save particles.
		File outputFile = new File(_outputFileName);
		// Estuary arrays are passed even when null; save reads them only when _toExtrudeEstuary is
		// true.
		save(outputFile, _bucketArraysGround, _bucketArraysWall, _bucketArraysWater, _bucketArraysBuildings, _bucketArraysEstuary, _bucketArraysEstuaryWater);

		return;
	}

	/**
	 * Edits the state arrays in place, in an order that matters. Wall and water are trimmed
	 * against the ground before overlaps are resolved, and in each removeDuplicateParticles call
	 * the first volume keeps a shared bucket. Wall beats ground and water, and ground beats water.
	 * Buildings lose to wall and ground but beat water, and between buildings the lower index
	 * wins. Water-region output and removal and the estuary come last.
	 */
	private void processAfterParticleGeneration(BucketArray3D[] bucketArraysGround,
												BucketArray3D[] bucketArraysWall,
												BucketArray3D[] bucketArraysWater,
												BucketArray3D[][] bucketArraysBuildings) {

		_logger.info("Start post-process.");
		
		// Element 0 of each set must be a ByteBucketArray3D, since every pass reads and writes
		// byte states.
		ByteBucketArray3D bucketGround = (ByteBucketArray3D) bucketArraysGround[0];
		ByteBucketArray3D bucketWall = (ByteBucketArray3D) bucketArraysWall[0];
		ByteBucketArray3D bucketWater = (ByteBucketArray3D) bucketArraysWater[0];
		
		// Remove extra wall and water particles.
		removeLowerWallParticles(bucketWall, bucketGround);
		removeOutOfBoundWallParticles(bucketWall);
		removeLowerWaterParticles(bucketWater, bucketGround);
		removeNonWaveParticles(bucketWater);
		
		// Remove extra ground particles.
		arrangDistancesOfGroundParticles(bucketArraysGround);
		// Runs after the distance arrangement, because it removes particles by the sign and size
		// of their distance.
		removeExtraGroundParticles(bucketArraysGround);
		// Three layers: particles whose distance component along any axis exceeds three intervals
		// are dropped.
		removeParticlesByDistance(bucketArraysGround, 3);
		// Only logs XY positions inside the wall that lack ground particles; it changes nothing.
		checkLackOfGroundParticles(bucketArraysGround);

		// Remove duplicating particles.
		_logger.info("Start removing duplicate particles.");
		// Wall beats ground and water, and ground beats water.
		removeDuplicateParticles(bucketWall, bucketGround);
		removeDuplicateParticles(bucketWall, bucketWater);
		removeDuplicateParticles(bucketGround, bucketWater);
		// Building parts are trimmed to the wall rectangle before their overlaps are resolved.
		if (_toUseBuildings) {
			_logger.info("Start removing duplicate building particles.");
			for (int i=0; i<_nBuildingParts; i++) {
				// Logs every thousandth part with an integer percentage; i = 0 always logs.
				if (i%1000 == 0) {
					_logger.info("Progress building-wall/ground/water " + i + " / " + _nBuildingParts + " : " + 100*i/_nBuildingParts);
				}
				if (bucketArraysBuildings[i] != null) {
					ByteBucketArray3D bucketBuildings = (ByteBucketArray3D) bucketArraysBuildings[i][0];
					
					// Remove extra building particles.
					removeExtraBuildingParticles(bucketBuildings);

					// Check duplication between building parts and other volumes.
					removeDuplicateParticles(bucketWall, bucketBuildings);
					// Buildings lose to wall and ground.
					removeDuplicateParticles(bucketGround, bucketBuildings);
					// Buildings are the first argument here, so they win over water.
					removeDuplicateParticles(bucketBuildings, bucketWater);
				}
			}
			// Every pair of non-null parts is compared once, so the cost grows with the square of
			// the part count.
			for (int i=0; i<_nBuildingParts; i++) {
				if (i%1000 == 0) {
					_logger.info("Progress building-building " + i + " / " + _nBuildingParts + " : " + 100*i/_nBuildingParts);
				}
				if (bucketArraysBuildings[i] != null) {
					ByteBucketArray3D bucketBuildings1 = (ByteBucketArray3D) bucketArraysBuildings[i][0];
					// The lower-index part is passed first and keeps any overlapping buckets.
					for (int j=i+1; j<_nBuildingParts; j++) {
						if (bucketArraysBuildings[j] != null) {
							ByteBucketArray3D bucketBuildings2 = (ByteBucketArray3D) bucketArraysBuildings[j][0];
							
							// Check duplication between building parts.
							removeDuplicateParticles(bucketBuildings1, bucketBuildings2);
						}
					}
				}
			}
		}
		
		// Larger regions are written after overlap removal but before any region removal or
		// estuary extrusion, so they reflect the water at this point.
		if (_toOutputLargerWaterRegions) {
			String fileNameStem = _outputFileName + "_water";
			saveLargerWaterRegions(fileNameStem, bucketArraysWater);
		}
		
		// Either flag triggers the pass; removeExtraWaterRegions reads both flags to decide which
		// regions go.
		if (_toRemoveSmallerWaterRegions || _toRemoveShallowWaterRegions) {
			removeExtraWaterRegions(bucketWater);
		}

		// The estuary is built last from the fully trimmed ground and wall, and it opens the wall
		// where the estuary meets it.
		if (_toExtrudeEstuary) {
			extrudeEstuary(bucketArraysGround, bucketArraysWall);
		}
		
		return;
	}

	/**
	 * Remove wall particles lower than wall particles next to ground particles.
	 */
	private void removeLowerWallParticles(ByteBucketArray3D bucketWall,
											ByteBucketArray3D bucketGround) {
		
		// State 11 marks an empty bucket throughout; every other value is treated as a particle.
		_logger.info("Start removing extra wall particles.");
		// Temporary label for wall buckets that have ground nearby; it is turned back into state 1
		// at the end.
		byte BUCKET_LABEL_MARK_TO_REMOVE = -100;
		int nBucketsXWall = bucketWall.getNumBucketsX();
		int nBucketsYWall = bucketWall.getNumBucketsY();
		int nBucketsZWall = bucketWall.getNumBucketsZ();
		
		// Five particle intervals of margin in X and Y only; Z is not widened. With interval 0.5
		// the margin is 2.5.
		float searchRnage = _particleInterval * 5.0F;
		
		float[] rangeOfParticleWall = new float[6];
		int[] rangeOfParticleGroundInt = new int[6];
		for (int kWall=0; kWall<nBucketsZWall; kWall++) {
			for (int jWall=0; jWall<nBucketsYWall; jWall++) {
				for (int iWall=0; iWall<nBucketsXWall; iWall++) {
					
					byte stateWall = bucketWall.getBucketState(iWall, jWall, kWall);
					// Empty wall buckets are skipped, so only existing wall particles are marked.
					if (stateWall == 11) continue;
					
					// Get range of particle.
					if (!bucketWall.getRangeOfParticle(iWall, jWall, kWall, rangeOfParticleWall, _particlePositionTypeInt)) continue;
					// The range array holds min x, y, z followed by max x, y, z, so indices 0, 1,
					// 3 and 4 widen only X and Y.
					rangeOfParticleWall[0] -= searchRnage;
					rangeOfParticleWall[1] -= searchRnage;
					rangeOfParticleWall[3] += searchRnage;
					rangeOfParticleWall[4] += searchRnage;

					// Get range of ground particles for corresponding particle.
					if (!bucketGround.getCorrespondingIndexRange(rangeOfParticleWall, rangeOfParticleGroundInt, _particlePositionTypeInt)) continue;					
					// Inclusive ground index box covering the widened range; a false return above
					// skips the bucket.
					int xIntMinGround = rangeOfParticleGroundInt[0];
					int yIntMinGround = rangeOfParticleGroundInt[1];
					int zIntMinGround = rangeOfParticleGroundInt[2];
					int xIntMaxGround = rangeOfParticleGroundInt[3];
					int yIntMaxGround = rangeOfParticleGroundInt[4];
					int zIntMaxGround = rangeOfParticleGroundInt[5];
					
					// Check existence of ground particles around particle.
					boolean flgNeighborGroundPartcile = false;
					// Stops at the first non-empty ground bucket, since one is enough to mark the
					// wall bucket.
					for (int kGround=zIntMinGround; kGround<=zIntMaxGround; kGround++) {
						for (int jGround=yIntMinGround; jGround<=yIntMaxGround; jGround++) {
							for (int iGround=xIntMinGround; iGround<=xIntMaxGround; iGround++) {
								byte stateGround = bucketGround.getBucketState(iGround, jGround, kGround);
								if (stateGround != 11) {
									flgNeighborGroundPartcile = true;
									break;
								}
							}
							if (flgNeighborGroundPartcile) {
								break;
							}
						}
						if (flgNeighborGroundPartcile) {
							break;
						}
					}
					
					// Set label for removing particle.
					if (flgNeighborGroundPartcile) {
						// Marking happens inside the scan, so later wall buckets still see the
						// unmarked ground states.
						bucketWall.setBucketState_DivideIfNeeded(iWall, jWall, kWall, BUCKET_LABEL_MARK_TO_REMOVE);
					}
				}
			}
		}
		
		// Remove particles below the lowest particle with mark label in each column.
		for (int jWall=0; jWall<nBucketsYWall; jWall++) {
			// For each column the lowest marked bucket is found and every wall particle below it
			// is cleared. For example, marks at k = 4 to 6 clear k = 0 to 3.
			for (int iWall=0; iWall<nBucketsXWall; iWall++) {
				
				boolean flgMark = false;
				int kMark = 0;
				// Only the first mark from the bottom is needed, so the scan stops there.
				for (int kWall=0; kWall<nBucketsZWall; kWall++) {
					byte stateWall = bucketWall.getBucketState(iWall, jWall, kWall);
					if (stateWall == BUCKET_LABEL_MARK_TO_REMOVE) {
						flgMark = true;
						kMark = kWall;
						break;
					}
				}
				
				if (flgMark) {
					// Columns with no mark keep all their wall particles.
					for (int kWall=0; kWall<kMark; kWall++) {
						byte stateWall = bucketWall.getBucketState(iWall, jWall, kWall);
						if (stateWall != 11) { // remove particles
							bucketWall.setBucketState_DivideIfNeeded(iWall, jWall, kWall, (byte) 11);
						}
					}
				}
			}
		}
		
		// Recover data of mark label.
		bucketWall.replaceStateIfOnly(BUCKET_LABEL_MARK_TO_REMOVE, (byte) 1);
		
		return;
	}
	
	/**
	 * Remove columns of water particles which have no ground particles just below them.
	 */
	private void removeLowerWaterParticles(ByteBucketArray3D bucketWater,
											ByteBucketArray3D bucketGround) {
		
		_logger.info("Start removing lower water particles.");
		byte BUCKET_LABEL_MARK_TO_REMOVE = -100;
		int nBucketsXWater = bucketWater.getNumBucketsX();
		int nBucketsYWater = bucketWater.getNumBucketsY();
		int nBucketsZWater = bucketWater.getNumBucketsZ();
		
		// An absolute drop of 1.0 coordinate unit, applied only to the bottom of the range; it
		// does not scale with the particle interval.
		float searchRnage = 1.0F;
		
		float[] rangeOfParticleWater = new float[6];
		int[] rangeOfParticleGroundInt = new int[6];
		for (int kWater=0; kWater<nBucketsZWater; kWater++) {
			for (int jWater=0; jWater<nBucketsYWater; jWater++) {
				for (int iWater=0; iWater<nBucketsXWater; iWater++) {
					
					byte stateWater = bucketWater.getBucketState(iWater, jWater, kWater);
					// Only existing water particles are tested against the ground below them.
					if (stateWater == 11) continue;
					
					// Get range of particle.
					if (!bucketWater.getRangeOfParticle(iWater, jWater, kWater, rangeOfParticleWater, _particlePositionTypeInt)) continue;
					// Index 2 is the range's min Z, so the search reaches down one unit below the
					// water bucket.
					rangeOfParticleWater[2] -= searchRnage;

					// Get range of ground particles for corresponding particle.
					if (!bucketGround.getCorrespondingIndexRange(rangeOfParticleWater, rangeOfParticleGroundInt, _particlePositionTypeInt)) continue;					
					int xIntMinGround = rangeOfParticleGroundInt[0];
					int yIntMinGround = rangeOfParticleGroundInt[1];
					int zIntMinGround = rangeOfParticleGroundInt[2];
					int xIntMaxGround = rangeOfParticleGroundInt[3];
					int yIntMaxGround = rangeOfParticleGroundInt[4];
					int zIntMaxGround = rangeOfParticleGroundInt[5];
					
					// Check existence of ground particles around particle.
					boolean flgNeighborGroundPartcile = false;
					// Any non-empty ground bucket in the lowered box counts as ground beneath the
					// water.
					for (int kGround=zIntMinGround; kGround<=zIntMaxGround; kGround++) {
						for (int jGround=yIntMinGround; jGround<=yIntMaxGround; jGround++) {
							for (int iGround=xIntMinGround; iGround<=xIntMaxGround; iGround++) {
								byte stateGround = bucketGround.getBucketState(iGround, jGround, kGround);
								if (stateGround != 11) {
									flgNeighborGroundPartcile = true;
									break;
								}
							}
							if (flgNeighborGroundPartcile) {
								break;
							}
						}
						if (flgNeighborGroundPartcile) {
							break;
						}
					}
					
					// Set label for removing particle.
					if (flgNeighborGroundPartcile) {
						// The mark stands for water resting on ground; unmarked water has no
						// ground within one unit below it.
						bucketWater.setBucketState_DivideIfNeeded(iWater, jWater, kWater, BUCKET_LABEL_MARK_TO_REMOVE);
					}
				}
			}
		}
		
		// Remove particles of columns having particles but no particle with mark label.
		for (int jWater=0; jWater<nBucketsYWater; jWater++) {
			// A column is cleared only when it holds water but no marked bucket at all; a column
			// with any mark keeps all its water.
			for (int iWater=0; iWater<nBucketsXWater; iWater++) {
				
				boolean flgParticleExist = false;
				boolean flgMark = false;
				// The scan stops at the first mark, and flgMark alone then keeps the column.
				for (int kWater = 0; kWater < nBucketsZWater; kWater++) {
					byte stateWater = bucketWater.getBucketState(iWater, jWater, kWater);
					if (stateWater == BUCKET_LABEL_MARK_TO_REMOVE) {
						flgMark = true;
						break;
					}
					if (stateWater != 11) {
						flgParticleExist = true;
					}
				}
				
				// For example, water over a gap in the ground with no ground within one unit below
				// is cleared from top to bottom.
				if (flgParticleExist && !flgMark) {
					for (int kWater=0; kWater<nBucketsZWater; kWater++) {
						byte stateWater = bucketWater.getBucketState(iWater, jWater, kWater);
						if (stateWater != 11) { // remove particles
							bucketWater.setBucketState_DivideIfNeeded(iWater, jWater, kWater, (byte) 11);
						}
					}
				}
			}
		}
		
		// Recover data of mark label.
		bucketWater.replaceStateIfOnly(BUCKET_LABEL_MARK_TO_REMOVE, (byte) 1);
		
		return;
	}

	/**
	 * remove wall particles out of wall.
	 */
	private void removeOutOfBoundWallParticles(ByteBucketArray3D bucketWall) {
		
		// Keeps a band of wall buckets three wide just outside each side of the wall rectangle and
		// within the wall Z range; everything else is cleared.
		int nBucketsX = bucketWall.getNumBucketsX();
		int nBucketsY = bucketWall.getNumBucketsY();
		int nBucketsZ = bucketWall.getNumBucketsZ();
		
		// Check position type.
		boolean positionTypeCenter = false;
		boolean positionTypeVertex = false;
		// Other position types skip the boundary adjustments below and use the raw indices.
		if (_particlePositionTypeInt == 1000) {
			positionTypeCenter = true;
		}
		else if (_particlePositionTypeInt == 2000) {
			positionTypeVertex = true;
		}
		
		// Compute indices of wall position.
		int wallXMinInner = bucketWall.getBucketIndexX(_wallXMin);
		// These indices start at the buckets containing the wall bounds and are then shifted
		// outward.
		int wallYMinInner = bucketWall.getBucketIndexY(_wallYMin);
		int wallXMaxInner = bucketWall.getBucketIndexX(_wallXMax);
		int wallYMaxInner = bucketWall.getBucketIndexY(_wallYMax);
		int wallZMin = bucketWall.getBucketIndexZ(_wallZMin);
		int wallZMax = bucketWall.getBucketIndexZ(_wallZMax);
		float wallXMinInnerFloat = 0.0F;
		float wallYMinInnerFloat = 0.0F;
		float wallXMaxInnerFloat = 0.0F;
		float wallYMaxInnerFloat = 0.0F;
		float wallZMinFloat = 0.0F;
		float wallZMaxFloat = 0.0F;
		// The particle coordinate of each boundary bucket decides whether the bucket sits inside
		// the wall plane.
		if (positionTypeCenter) {
			wallXMinInnerFloat = bucketWall.getCoordinateXOfCenterOfBucket(wallXMinInner);
			wallYMinInnerFloat = bucketWall.getCoordinateYOfCenterOfBucket(wallYMinInner);
			wallXMaxInnerFloat = bucketWall.getCoordinateXOfCenterOfBucket(wallXMaxInner);
			wallYMaxInnerFloat = bucketWall.getCoordinateYOfCenterOfBucket(wallYMaxInner);
			wallZMinFloat = bucketWall.getCoordinateZOfCenterOfBucket(wallZMin);
			wallZMaxFloat = bucketWall.getCoordinateZOfCenterOfBucket(wallZMax);
		}
		else if (positionTypeVertex) {
			wallXMinInnerFloat = bucketWall.getCoordinateXOfLowerCornerOfBucket(wallXMinInner);
			wallYMinInnerFloat = bucketWall.getCoordinateYOfLowerCornerOfBucket(wallYMinInner);
			wallXMaxInnerFloat = bucketWall.getCoordinateXOfLowerCornerOfBucket(wallXMaxInner);
			wallYMaxInnerFloat = bucketWall.getCoordinateYOfLowerCornerOfBucket(wallYMaxInner);
			wallZMinFloat = bucketWall.getCoordinateZOfLowerCornerOfBucket(wallZMin);
			wallZMinFloat = bucketWall.getCoordinateZOfLowerCornerOfBucket(wallZMax);
		}
		if (positionTypeCenter || positionTypeVertex) {
			// A boundary bucket whose particle lies at or inside the plane is moved one step out.
			// If bucket 10 spans 10.0 to 11.0, its center 10.5 is at least wallXMin 10.0, so the
			// inner index becomes 9.
			if (wallXMinInnerFloat >= _wallXMin) wallXMinInner -= 1;
			if (wallYMinInnerFloat >= _wallYMin) wallYMinInner -= 1;
			if (wallXMaxInnerFloat <= _wallXMax) wallXMaxInner += 1;
			if (wallYMaxInnerFloat <= _wallYMax) wallYMaxInner += 1;
			// In Z the adjustment goes inward: a bottom bucket with its center below wallZMin, or
			// a top one above wallZMax, is dropped from the kept range.
			if (wallZMinFloat < _wallZMin) wallZMin += 1;
			if (wallZMaxFloat > _wallZMax) wallZMax -= 1;
		}
		
		// Two more buckets outward give a band three wide on each side. With an inner index of 9,
		// columns 7, 8 and 9 are kept.
		int wallXMinOuter = wallXMinInner - 2;
		int wallYMinOuter = wallYMinInner - 2;
		int wallXMaxOuter = wallXMaxInner + 2;
		int wallYMaxOuter = wallYMaxInner + 2;
		
		// Every wall bucket is tested, and empty ones are skipped.
		for (int k=0; k<nBucketsZ; k++) {
			for (int j=0; j<nBucketsY; j++) {
				for (int i=0; i<nBucketsX; i++) {
					
					// Check bucket state.
					byte stateWater = bucketWall.getBucketState(i, j, k);
					if (stateWater == 11) continue;
					
					boolean toDelete = false;

					// Z-range.
					if (k < wallZMin || k > wallZMax) {
						// Outside the adjusted Z range, buckets are cleared whatever their XY
						// position.
						toDelete = true;
					}
					
					// X and Y-range.
					if (!(i < wallXMinOuter || i > wallXMaxOuter || j < wallYMinOuter || j > wallYMaxOuter)) {
						// Strictly inside the inner indices is the interior of the wall box, which
						// must stay clear of wall particles.
						if (i > wallXMinInner && i < wallXMaxInner && j > wallYMinInner && j < wallYMaxInner) {
							toDelete = true;
						}
					}
					else {
						// Outside the outer band counts as out of bounds.
						toDelete = true;
					}
					
					// Set bucket state.
					if (toDelete) {
						// Remove particles.
						bucketWall.setBucketState_DivideIfNeeded(i, j, k, (byte) 11);
					}
				}
			}
		}
		
		return;
	}
	
	/**
	 * Remove water particles above water surface outside the wave position.
	 */
	private void removeNonWaveParticles(ByteBucketArray3D bucketWater) {
		
		// Above the still water surface, water may remain only inside the wave rectangle and up to
		// the wave top; water at or below the surface is untouched.
		_logger.info("Start removing extra water particles.");
		
		int nBucketsX = bucketWater.getNumBucketsX();
		int nBucketsY = bucketWater.getNumBucketsY();
		int nBucketsZ = bucketWater.getNumBucketsZ();
		
		// Check position type.
		boolean positionTypeCenter = false;
		boolean positionTypeVertex = false;
		if (_particlePositionTypeInt == 1000) {
			positionTypeCenter = true;
		}
		else if (_particlePositionTypeInt == 2000) {
			positionTypeVertex = true;
		}
		
		// Compute indices of wave position.
		int waveXIntMin = bucketWater.getBucketIndexX(_waveXMin);
		// Indices of the buckets that contain the wave bounds, narrowed below so only buckets with
		// particles inside the wave are kept.
		int waveXIntMax = bucketWater.getBucketIndexX(_waveXMax);
		int waveYIntMin = bucketWater.getBucketIndexY(_waveYMin);
		int waveYIntMax = bucketWater.getBucketIndexY(_waveYMax);
		int waterSurfaceZInt = bucketWater.getBucketIndexZ(_waterSurfaceZ);
		// zStart is the lowest bucket whose particle lies above the surface; only buckets from
		// there upward are trimmed.
		int zStart = waterSurfaceZInt;
		// zTopOfWave becomes the highest bucket whose particle is at or below the wave top.
		int zTopOfWave = bucketWater.getBucketIndexZ(_waterSurfaceZ + _waveHeight);
		
		// Lowest index above water surface.
		if (positionTypeCenter) {
			// If bucket 5 centered at 5.5 contains surface 5.0, then 5.5 > 5.0 keeps zStart at 5.
			// A center at or below the surface moves it up one.
			float waterSurfaceZFloat = bucketWater.getCoordinateZOfCenterOfBucket(waterSurfaceZInt);
			if (waterSurfaceZFloat <= _waterSurfaceZ) zStart += 1;
		}
		else if (positionTypeVertex) {
			float waterSurfaceZFloat = bucketWater.getCoordinateZOfLowerCornerOfBucket(waterSurfaceZInt);
			if (waterSurfaceZFloat <= _waterSurfaceZ) zStart += 1;
		}
		
		// Highest index of wave.
		if (positionTypeCenter) {
			// With a wave top of 8.0 in a bucket centered at 8.5, the center is above the top, so
			// the top index becomes 7.
			float zOfParticleAtTopOfWaveBucket = bucketWater.getCoordinateZOfCenterOfBucket(zTopOfWave);
			if (zOfParticleAtTopOfWaveBucket > ( _waterSurfaceZ + _waveHeight)) zTopOfWave -= 1;
		}
		else if (positionTypeVertex) {
			float zOfParticleAtTopOfWaveBucket = bucketWater.getCoordinateZOfLowerCornerOfBucket(zTopOfWave);
			if (zOfParticleAtTopOfWaveBucket > ( _waterSurfaceZ + _waveHeight)) zTopOfWave -= 1;
		}
		
		// Wave XY range.
		if (positionTypeCenter) {
			// Boundary buckets whose particle lies outside the rectangle are excluded, leaving an
			// inclusive index range of buckets with particles inside it.
			float xOfBucketAtWaveXMin = bucketWater.getCoordinateXOfCenterOfBucket(waveXIntMin);
			if (xOfBucketAtWaveXMin < _waveXMin) waveXIntMin += 1;
			float yOfBucketAtWaveYMin = bucketWater.getCoordinateYOfCenterOfBucket(waveYIntMin);
			if (yOfBucketAtWaveYMin < _waveYMin) waveYIntMin += 1;
			float xOfBucketAtWaveXMax = bucketWater.getCoordinateXOfCenterOfBucket(waveXIntMax);
			if (xOfBucketAtWaveXMax > _waveXMax) waveXIntMax -= 1;
			float yOfBucketAtWaveYMax = bucketWater.getCoordinateYOfCenterOfBucket(waveYIntMax);
			if (yOfBucketAtWaveYMax > _waveYMax) waveYIntMax -= 1;
		}
		else if (positionTypeVertex) {
			float xOfBucketAtWaveXMin = bucketWater.getCoordinateXOfLowerCornerOfBucket(waveXIntMin);
			if (xOfBucketAtWaveXMin < _waveXMin) waveXIntMin += 1;
			float yOfBucketAtWaveYMin = bucketWater.getCoordinateYOfLowerCornerOfBucket(waveYIntMin);
			if (yOfBucketAtWaveYMin < _waveYMin) waveYIntMin += 1;
			float xOfBucketAtWaveXMax = bucketWater.getCoordinateXOfLowerCornerOfBucket(waveXIntMax);
			if (xOfBucketAtWaveXMax > _waveXMax) waveXIntMax -= 1;
			float yOfBucketAtWaveYMax = bucketWater.getCoordinateYOfLowerCornerOfBucket(waveYIntMax);
			if (yOfBucketAtWaveYMax > _waveYMax) waveYIntMax -= 1;
		}
		
		// Remove extra particles.
		for (int k=zStart; k<nBucketsZ; k++) {
			for (int j=0; j<nBucketsY; j++) {
				for (int i=0; i<nBucketsX; i++) {
					
					// Above the surface, a bucket is cleared when it lies outside the wave
					// rectangle or above the wave top.
					if (i < waveXIntMin || i > waveXIntMax || j < waveYIntMin || j > waveYIntMax || k > zTopOfWave) {
						byte state = bucketWater.getBucketState(i, j, k);
						if (state != 11) {
							bucketWater.setBucketState_DivideIfNeeded(i, j, k, (byte) 11);
						}
					}
				}
			}
		}
		
		return;
	}

	/**
	 * Labels connected water regions, then deletes all but the largest when that flag is set, and
	 * deletes any region whose lowest bucket lies above the shallow threshold when that flag is
	 * set.
	 */
	private void removeExtraWaterRegions(ByteBucketArray3D bucketWater) {
		
		_logger.info("Start removing smaller water regions.");
		
		// Label connected water regions, then remove smaller or shallow regions.
		byte BUCKET_LABEL_MARK_TO_REMOVE = -100;
		// The editor flood-fills connected buckets and returns their count, editing bucketWater
		// directly.
		ByteBucketArrayEditor byteBucketEditor = new ByteBucketArrayEditor(bucketWater);
		
		int nBucketsXWater = bucketWater.getNumBucketsX();
		int nBucketsYWater = bucketWater.getNumBucketsY();
		int nBucketsZWater = bucketWater.getNumBucketsZ();
		
		// For fill.
		int[] bucketIndexMinMax = new int[6];
		
		// For region data.
		ArrayList<Float> listMinDepth = new ArrayList<Float>();
		
		// Check position type.
		boolean positionTypeCenter = false;
		boolean positionTypeVertex = false;
		if (_particlePositionTypeInt == 1000) {
			positionTypeCenter = true;
		}
		else if (_particlePositionTypeInt == 2000) {
			positionTypeVertex = true;
		}
		
		// Regions are numbered in the order their first bucket is met in this Z, Y, X scan.
		int countRegion = 0;
		long sumCount = 0;
		long maxCount = 0;
		int indexMaxCount = 0;
		// The first pass relabels each region with the mark label and records its size and lowest
		// Z.
		for (int kWater=0; kWater<nBucketsZWater; kWater++) {
			for (int jWater=0; jWater<nBucketsYWater; jWater++) {
				for (int iWater=0; iWater<nBucketsXWater; iWater++) {
					
					byte stateWater = bucketWater.getBucketState(iWater, jWater, kWater);
					// Buckets already carrying the mark belong to a region that was counted
					// already.
					if (stateWater == 11) continue;
					if (stateWater == BUCKET_LABEL_MARK_TO_REMOVE) continue;
					
					// Buckets connected to the bucket.
					byte labelBefore = 11;
					byte labelAfter = BUCKET_LABEL_MARK_TO_REMOVE;
					boolean toFillOther = true;
					// bucketIndexMinMax receives the region's index bounds, and index 2 is read
					// below as its lowest Z.
					long tmpCount = byteBucketEditor.fill(iWater, jWater, kWater, labelBefore, labelAfter, toFillOther, bucketIndexMinMax);

					sumCount += tmpCount;
					// A strict comparison keeps the first region met among equal largest sizes.
					if (maxCount < tmpCount) {
						maxCount = tmpCount;
						indexMaxCount = countRegion;
					}
					countRegion++;
					
					// Compute depth of region.
					int indexZMin = bucketIndexMinMax[2];
					// The lowest bucket's particle Z is stored per region in counting order; the
					// shallow test compares it with the threshold.
					float zmin = 0.0F;
					if (positionTypeCenter) {
						zmin = bucketWater.getCoordinateZOfCenterOfBucket(indexZMin);
					}
					else if (positionTypeVertex) {
						zmin = bucketWater.getCoordinateZOfLowerCornerOfBucket(indexZMin);
					}
					listMinDepth.add(new Float(zmin));
				}
			}
		}
		// The removed count assumes every region but the largest goes, even when only shallow
		// removal is on.
		_logger.info("Number of water particles : total=" + sumCount + " : maxRegion=" + maxCount + " : removed=" + (sumCount-maxCount));
		
		// Remove smaller water regions.
		countRegion = 0;
		// The second pass meets each region at the same first bucket as the first pass. That holds
		// only if each fill relabels a whole region, so countRegion matches the list index.
		for (int kWater=0; kWater<nBucketsZWater; kWater++) {
			for (int jWater=0; jWater<nBucketsYWater; jWater++) {
				for (int iWater=0; iWater<nBucketsXWater; iWater++) {
					
					byte stateWater = bucketWater.getBucketState(iWater, jWater, kWater);
					if (stateWater != BUCKET_LABEL_MARK_TO_REMOVE) continue;
					
					byte labelBefore = BUCKET_LABEL_MARK_TO_REMOVE;
					byte labelAfter = 1;
					
					// Regions default to state 1 and are set to 11, empty, when they are not the
					// largest or are too shallow.
					if (_toRemoveSmallerWaterRegions && countRegion != indexMaxCount) {
						labelAfter = 11;
					}
					
					// A region is shallow when even its lowest particle is above the threshold.
					// With threshold -2.0, a region bottoming at -1.5 is removed.
					if (_toRemoveShallowWaterRegions) {
						float zmin = listMinDepth.get(countRegion).floatValue();
						if (zmin > _thresholdRemoveShallowWaterRegions) {
							labelAfter = 11;
						}
					}
					// This fill only relabels the marked region; it does not return region bounds.
					boolean toFillOther = false;
					byteBucketEditor.fill(iWater, jWater, kWater, labelBefore, labelAfter, toFillOther);
					
					countRegion++;
				}
			}
		}
		
		return;
	}

	/**
	 * Builds separate ground and water arrays for an estuary reaching from the wall's Y-min side
	 * outward by EstuaryLength, within the estuary X range. It opens the wall across that span,
	 * copies the first ground row outward along -Y, and lays water up to EstuaryPositionZMax.
	 */
	private void extrudeEstuary(BucketArray3D[] bucketArraysGround, BucketArray3D[] bucketArraysWall) {
		
		_logger.info("Start extruding estuary.");
		
		ByteBucketArray3D bucketGround = (ByteBucketArray3D) bucketArraysGround[0];
		ByteBucketArray3D bucketWall = (ByteBucketArray3D) bucketArraysWall[0];
		
		// The box starts at Y = wallYMin - length and wall Z min, so it lies entirely outside the
		// wall on the Y-min side.
		Point3f pointEstuaryMin = new Point3f(_estuaryXMin, _wallYMin - _estuaryLength, _wallZMin);
		// Extent is the estuary X width, the estuary length in Y, and the height from wall Z min
		// up to the estuary Z max.
		Point3f rangeEstuary = new Point3f(_estuaryXMax - _estuaryXMin, _estuaryLength, _estuaryZMax - _wallZMin);
		
		// Both estuary arrays share the same origin and extent, so their bucket indices line up
		// one to one.
		ByteBucketArray3D bucketEstuary = new ByteBucketArray3D(_particleInterval, pointEstuaryMin, rangeEstuary);
		bucketEstuary.init(1, 1, 1, 1, 1, 1);
		
		ByteBucketArray3D bucketEstuaryWater = new ByteBucketArray3D(_particleInterval, pointEstuaryMin, rangeEstuary);
		bucketEstuaryWater.init(1, 1, 1, 1, 1, 1);
		
		// Only element 0 is set, so saved estuary particles have zero distance and normals.
		_bucketArraysEstuary = new BucketArray3D[5];
		_bucketArraysEstuary[0] = bucketEstuary;
		_bucketArraysEstuaryWater = new BucketArray3D[5];
		_bucketArraysEstuaryWater[0] = bucketEstuaryWater;

		int nBucketsXGround = bucketGround.getNumBucketsX();
		int nBucketsYGround = bucketGround.getNumBucketsY();
		int nBucketsZGround = bucketGround.getNumBucketsZ();
		bucketWall.getNumBucketsX();
		int nBucketsYWall = bucketWall.getNumBucketsY();
		int nBucketsZWall = bucketWall.getNumBucketsZ();
		int nBucketsXEstuary = bucketEstuary.getNumBucketsX();
		int nBucketsYEstuary = bucketEstuary.getNumBucketsY();
		int nBucketsZEstuary = bucketEstuary.getNumBucketsZ();
		
		// Initial setting for estuary buckets.
		for (int kEstuary=0; kEstuary<nBucketsZEstuary; kEstuary++) {
			// Every estuary bucket starts empty before ground and water are written into it.
			for (int jEstuary=0; jEstuary<nBucketsYEstuary; jEstuary++) {
				for (int iEstuary=0; iEstuary<nBucketsXEstuary; iEstuary++) {
					bucketEstuary.setBucketState_FillIfNotDivided(iEstuary, jEstuary, kEstuary, (byte) 11);
					bucketEstuaryWater.setBucketState_FillIfNotDivided(iEstuary, jEstuary, kEstuary, (byte) 11);
				}
			}
		}
		
		// The strip is the estuary X span, one particle interval into the wall from wallYMin, and
		// the full height from the lowest ground bucket to the wall top.
		float zLowest_Ground = bucketGround.getCoordinateZOfLowerCornerOfBucket(0);
		// The order is min x, y, z followed by max x, y, z, the layout that
		// getCorrespondingIndexRange expects.
		float[] rangeOfCoords = {_estuaryXMin, _wallYMin, zLowest_Ground, _estuaryXMax, _wallYMin + _particleInterval, _wallZMax};
		int[] rangeOfIndex_Ground = new int[6];
		int[] rangeOfIndex_Wall = new int[6];
		// Each flag is false when the strip maps to no buckets of that array; that part is then
		// skipped.
		boolean flgRange_Ground = bucketGround.getCorrespondingIndexRange(rangeOfCoords, rangeOfIndex_Ground, _particlePositionTypeInt);
		boolean flgRange_Wall = bucketWall.getCorrespondingIndexRange(rangeOfCoords, rangeOfIndex_Wall, _particlePositionTypeInt);

		// Find the smallest Y index containing ground particles.
		int rangeYMin_Ground = 0;
		// Finds the first Y row, from the low side, that holds any ground particle; that row is
		// copied outward.
		boolean flgHit = false;
		// Y is the outer loop so the search ends at the lowest row that has any particle.
		for (int jGround=0; jGround< nBucketsYGround; jGround++) { // start from min of y.
			for (int kGround=0; kGround<nBucketsZGround; kGround++) {
				for (int iGround=0; iGround<nBucketsXGround; iGround++) {
					byte state = bucketGround.getBucketState(iGround, jGround, kGround);
					if (state != 11) {
						rangeYMin_Ground = jGround;
						flgHit = true;
						break;
					}
				}
				if (flgHit) {
					break;
				}
			}
			if (flgHit) {
				break;
			}
		}
		
		// Remove existing wall particles on riverbank.
		if (flgRange_Wall) {
			// Wall buckets in the estuary X index range are cleared at every height to open the
			// wall.
			int rangeXMin = rangeOfIndex_Wall[0];
			int rangeXMax = rangeOfIndex_Wall[3];
			for (int kWall=0; kWall<nBucketsZWall; kWall++) {
				for (int jWall=0; jWall<nBucketsYWall; jWall++) {
					// Only the lower half of the Y rows is cleared, which covers the Y-min side
					// facing the estuary.
					if (jWall <= nBucketsYWall/2) { // half region on y-axis
						for (int iWall=rangeXMin; iWall<=rangeXMax; iWall++) {
							bucketWall.setBucketState_FillIfNotDivided(iWall, jWall, kWall, (byte) 11);
						}
					}
				}
			}
		}
		
		// Extrude ground particles and continuing water layer to estuary.
		if (flgRange_Ground) {
			
			// Index range of water in estuary.
			int waterYMin = bucketEstuary.getBucketIndexY(_wallYMin - _estuaryLength);
			// waterYMin is the first estuary row with its particle inside the box, and waterZMax
			// the highest layer at or below the estuary Z max.
			int waterZMax = bucketEstuary.getBucketIndexZ(_estuaryZMax);
			// Same boundary correction as elsewhere: rows outside in Y are skipped and the top
			// layer is lowered if it lies above EstuaryPositionZMax.
			if (_particlePositionTypeInt == 1000) {
				float tmpy = bucketEstuary.getCoordinateYOfCenterOfBucket(waterYMin);
				if (tmpy < _wallYMin - _estuaryLength) {
					waterYMin++;
				}
				float tmpz = bucketEstuary.getCoordinateZOfCenterOfBucket(waterZMax);
				if (tmpz > _estuaryZMax) {
					waterZMax--;
				}
			}
			else if (_particlePositionTypeInt == 2000) {
				float tmpy = bucketEstuary.getCoordinateYOfLowerCornerOfBucket(waterYMin);
				if (tmpy < _wallYMin - _estuaryLength) {
					waterYMin++;
				}
				float tmpz = bucketEstuary.getCoordinateZOfLowerCornerOfBucket(waterZMax);
				if (tmpz > _estuaryZMax) {
					waterZMax--;
				}
			}
			
			// xy range of estuary
			int rangeXMin = rangeOfIndex_Ground[0];
			// Strip indices in the ground array; only X and Z bound the copy, while
			// rangeYMin_Ground picks the row.
			int rangeYMin = rangeOfIndex_Ground[1];
			int rangeZMin = rangeOfIndex_Ground[2];
			int rangeXMax = rangeOfIndex_Ground[3];
			int rangeYMax = rangeOfIndex_Ground[4];
			int rangeZMax = rangeOfIndex_Ground[5];
			
			// Extrude ground particles.
			for (int kGround=rangeZMin; kGround<=rangeZMax; kGround++) {				
				// Each ground particle in the chosen row is repeated outward through the estuary
				// along -Y at the same X and Z.
				for (int iGround=rangeXMin; iGround<=rangeXMax; iGround++) {
					byte state = bucketGround.getBucketState(iGround, rangeYMin_Ground, kGround);
					if (state != 11) {
						// Center coordinates are used regardless of position type to map ground
						// buckets into estuary indices.
						float tmpX = bucketGround.getCoordinateXOfCenterOfBucket(iGround);
						float tmpY = bucketGround.getCoordinateYOfCenterOfBucket(rangeYMin_Ground);
						float tmpZ = bucketGround.getCoordinateZOfCenterOfBucket(kGround);
						int tmpIndexX = bucketEstuary.getBucketIndexX(tmpX);
						int tmpIndexY = bucketEstuary.getBucketIndexY(tmpY);
						int tmpIndexZ = bucketEstuary.getBucketIndexZ(tmpZ);
						// Filling starts one row below the matching estuary row and runs down to
						// waterYMin, copying the ground state.
						for (int jjGround=tmpIndexY-1; jjGround>=waterYMin; jjGround--) {
							bucketEstuary.setBucketState_DivideIfNeeded(tmpIndexX, jjGround, tmpIndexZ, state);
						}
					}
				}
			}
			
			// Set water particles just above ground and at water surface.
			for (int jEstuary=0; jEstuary<nBucketsYEstuary; jEstuary++) {
				// For each column with ground, one water bucket goes just above the top ground and
				// another at the surface layer, but only when the ground is below the surface.
				for (int iEstuary=0; iEstuary<nBucketsXEstuary; iEstuary++) {
					boolean flgHit1 = false;
					int indexZMax = 0;
					for (int kEstuary=0; kEstuary<nBucketsZEstuary; kEstuary++) {
						byte state = bucketEstuary.getBucketState(iEstuary, jEstuary, kEstuary);
						if (state != 11) {
							flgHit1 = true;
							if (indexZMax < kEstuary) {
								indexZMax = kEstuary;
							}
						}
					}
					if (flgHit1) {
						
						// Columns whose ground reaches waterZMax get no water.
						if (indexZMax < waterZMax) {
							bucketEstuaryWater.setBucketState_DivideIfNeeded(iEstuary, jEstuary, indexZMax+1, (byte) 1);
							bucketEstuaryWater.setBucketState_DivideIfNeeded(iEstuary, jEstuary, waterZMax, (byte) 1);
						}
					}
				}
			}
			
			// Fills water between the bottom and top water buckets of each column.
			for (int jEstuary=0; jEstuary<nBucketsYEstuary; jEstuary++) {
				for (int iEstuary=0; iEstuary<nBucketsXEstuary; iEstuary++) {

					// Judge whether or not the column is next to a void bucket at water surface.
					boolean isSurface = false;
					// A column counts as surface when any of its eight neighbours or itself is
					// empty at the surface layer or outside the grid.
					for (int jjEstuary=jEstuary-1; jjEstuary<=jEstuary+1; jjEstuary++) {
						for (int iiEstuary=iEstuary-1; iiEstuary<=iEstuary+1; iiEstuary++) {
							if (iiEstuary >= 0 && iiEstuary < nBucketsXEstuary) {
								if (jjEstuary >= 0 && jjEstuary < nBucketsYEstuary) {
									byte state = bucketEstuaryWater.getBucketState(iiEstuary, jjEstuary, waterZMax);
									if (state == 11) {
										isSurface = true;
									}
								}
								else {
									isSurface = true;
								}
							}
							else {
								isSurface = true;
							}
						}
					}

					// Check bucket exists or not and pick up upper and lower index.
					boolean flgHit1 = false;
					// The first non-empty bucket from the bottom and the first from the top bound
					// the fill.
					int indexZMin = 0;
					int indexZMax = 0;
					for (int kEstuary=0; kEstuary<nBucketsZEstuary; kEstuary++) {
						byte state = bucketEstuaryWater.getBucketState(iEstuary, jEstuary, kEstuary);
						if (state != 11) {
							flgHit1 = true;
							indexZMin = kEstuary;
							break;
						}
					}
					// The search from the top finds the surface layer whenever a column got water.
					for (int kEstuary=nBucketsZEstuary-1; kEstuary>=0; kEstuary--) {
						byte state = bucketEstuaryWater.getBucketState(iEstuary, jEstuary, kEstuary);
						if (state != 11) {
							flgHit1 = true;
							indexZMax = kEstuary;
							break;
						}
					}
					if (flgHit1) {
						
						// Fill particles between lower and upper index.
						for (int kEstuary=indexZMin+1; kEstuary<indexZMax; kEstuary++) {
							// Edge columns use setBucketState_DivideIfNeeded; interior columns use
							// setBucketState_FillIfNotDivided.
							if (isSurface) {
								bucketEstuaryWater.setBucketState_DivideIfNeeded(iEstuary, jEstuary, kEstuary, (byte) 1);
							}
							else {
								bucketEstuaryWater.setBucketState_FillIfNotDivided(iEstuary, jEstuary, kEstuary, (byte) 1);
							}
						}
					}
				}
			}
		}
		
		return;
	}
	
	/**
	 * Remove particles whose distance is not positive or whose distance component along normal vector exceeds the given number of layers.
	 */
	private void removeParticlesByDistance(BucketArray3D[] bucketArrays, int nLayers) {
		
		// Every bucket is tested, not only those with particles, so empty buckets with
		// non-positive distance are also set to 11.
		ByteBucketArray3D bucketArray = (ByteBucketArray3D) bucketArrays[0];
		FloatBucketArray3D bucketDistance = (FloatBucketArray3D) bucketArrays[1];
		FloatBucketArray3D bucketNormalX = (FloatBucketArray3D) bucketArrays[2];
		FloatBucketArray3D bucketNormalY = (FloatBucketArray3D) bucketArrays[3];
		FloatBucketArray3D bucketNormalZ = (FloatBucketArray3D) bucketArrays[4];
		
		// The tiny 1.000001 factor lets a component exactly equal to nLayers intervals survive
		// rounding. With interval 0.5 and 3 layers the threshold is about 1.5000015.
		float threshold = nLayers * (_particleInterval * 1.000001F);
		
		// Nothing is removed unless all five arrays exist.
		if (bucketArray != null && bucketDistance != null && bucketNormalX != null && bucketNormalY != null && bucketNormalZ != null) {
			
			int nBucketsX = bucketArray.getNumBucketsX();
			int nBucketsY = bucketArray.getNumBucketsY();
			int nBucketsZ = bucketArray.getNumBucketsZ();

			for (int k=0; k<nBucketsZ; k++) {
				for (int j=0; j<nBucketsY; j++) {
					for (int i=0; i<nBucketsX; i++) {
						
						float distance = bucketDistance.getBucketState(i, j, k); // distance from ground surface
						// Particles on or below the surface, with distance zero or less, are
						// removed.
						if (distance <= 0.0F) {
							bucketArray.setBucketState_DivideIfNeeded(i, j, k, (byte) 11);
							continue;
						}
						
						// Normal vector (multiplied by distance).
						float normalX = bucketNormalX.getBucketState(i, j, k);
						float normalY = bucketNormalY.getBucketState(i, j, k);
						float normalZ = bucketNormalZ.getBucketState(i, j, k);
						// Components of the offset from the surface point. For distance 2.0 and
						// normal (0, 0, -0.8), the Z part is 1.6.
						float normalX2 = Math.abs((normalX * distance));
						float normalY2 = Math.abs((normalY * distance));
						float normalZ2 = Math.abs((normalZ * distance));
						
						// One component above the threshold is enough; in the example, 1.6 exceeds
						// 1.5000015, so the particle is removed.
						if (normalX2 > threshold || normalY2 > threshold || normalZ2 > threshold) {
							bucketArray.setBucketState_DivideIfNeeded(i, j, k, (byte) 11);
						}
					}
				}
			}
		}					
		
		return;
	}
	
	/**
	 * Clears building buckets whose particle lies outside the wall rectangle in XY; particles
	 * exactly on the boundary stay.
	 */
	private void removeExtraBuildingParticles(ByteBucketArray3D bucketBuildings) {
		
		// Check position type.
		boolean positionTypeCenter = false;
		boolean positionTypeVertex = false;
		if (_particlePositionTypeInt == 1000) {
			positionTypeCenter = true;
		}
		else if (_particlePositionTypeInt == 2000) {
			positionTypeVertex = true;
		}

		int nBucketsX = bucketBuildings.getNumBucketsX();
		int nBucketsY = bucketBuildings.getNumBucketsY();
		int nBucketsZ = bucketBuildings.getNumBucketsZ();
		
		// Every bucket is tested, and the coordinate depends on the position type.
		for (int k=0; k<nBucketsZ; k++) {
			for (int j=0; j<nBucketsY; j++) {
				for (int i=0; i<nBucketsX; i++) {
					
					float x = 0.0F;
					float y = 0.0F;
					float z = 0.0F;
					if (positionTypeCenter) {
						x = bucketBuildings.getCoordinateXOfCenterOfBucket(i);
						y = bucketBuildings.getCoordinateYOfCenterOfBucket(j);
						z = bucketBuildings.getCoordinateZOfCenterOfBucket(k);
					}
					else if (positionTypeVertex) {
						x = bucketBuildings.getCoordinateXOfLowerCornerOfBucket(i);
						y = bucketBuildings.getCoordinateYOfLowerCornerOfBucket(j);
						z = bucketBuildings.getCoordinateZOfLowerCornerOfBucket(k);
					}
					
					// Z is not tested, so buildings keep their full height.
					if (x < _wallXMin || x > _wallXMax || y < _wallYMin || y > _wallYMax) {
						bucketBuildings.setBucketState_DivideIfNeeded(i, j, k, (byte) 11);
					}
				}
			}
		}
					
		return;
	}
	
	/**
	 * Reports XY positions inside the wall rectangle where a column has no ground particle at all;
	 * the arrays are left unchanged.
	 */
	private void checkLackOfGroundParticles(BucketArray3D[] bucketArraysGround) {
		
		ByteBucketArray3D bucketArrayGround = (ByteBucketArray3D) bucketArraysGround[0];
		FloatBucketArray3D bucketDistanceGround = (FloatBucketArray3D) bucketArraysGround[1];
		
		// The check is skipped when either array is missing.
		if (bucketArrayGround != null && bucketDistanceGround != null) {
			
			bucketArrayGround.getNumBucketsX();
			bucketArrayGround.getNumBucketsY();
			int nBucketsZ = bucketArrayGround.getNumBucketsZ();

			// Index bounds are the buckets containing the wall bounds, without the boundary
			// adjustment used elsewhere.
			int wallXMinInt = bucketArrayGround.getBucketIndexX(_wallXMin);
			int wallYMinInt = bucketArrayGround.getBucketIndexY(_wallYMin);
			int wallXMaxInt = bucketArrayGround.getBucketIndexX(_wallXMax);
			int wallYMaxInt = bucketArrayGround.getBucketIndexY(_wallYMax);
			
			// Check position type.
			boolean positionTypeCenter = false;		
			boolean positionTypeVertex = false;		
			if(_particlePositionTypeInt == 1000){
				positionTypeCenter = true;		
			}else if (_particlePositionTypeInt == 2000){		
				positionTypeVertex = true;		
			}
			
			int i,j,k;
			StringBuffer sb = new StringBuffer();
			// Each column inside the wall range is scanned over its full height.
			for (j=wallYMinInt; j<=wallYMaxInt; j++) {
				for (i=wallXMinInt; i<=wallXMaxInt; i++) {
					boolean existParticle = false;
					for (k=0; k<nBucketsZ; k++) {
						byte state = bucketArrayGround.getBucketState(i, j, k);
						if (state != 11) {
							existParticle = true;
						}
					}
					// The positions are collected into one message, separated by commas.
					if (!existParticle) {
						float x = 0.0F;
						float y = 0.0F;
						if (positionTypeCenter) {
							x = bucketArrayGround.getCoordinateXOfCenterOfBucket(i);
							y = bucketArrayGround.getCoordinateYOfCenterOfBucket(j);
						}
						else if (positionTypeVertex) {
							x = bucketArrayGround.getCoordinateXOfLowerCornerOfBucket(i);
							y = bucketArrayGround.getCoordinateYOfLowerCornerOfBucket(j);
						}
						if (sb.length() == 0) {
							sb.append("########################################" + Common.EOL);
							sb.append("Positions of no particle point : ");
						}
						else {
							sb.append(", ");
						}
						sb.append("(" + x + ", " + y + ")");
					}
				}
			}
			
			// Logs only when at least one column lacks ground.
			if (sb.length() > 0) {
				sb.append(Common.EOL + "########################################");
				_logger.info(sb.toString());
			}
		}					
		
		return;
	}

	/**
	 * Makes ground distances consistent along each vertical column from bottom to top. The first
	 * particle gets a non-negative distance, and later neighbours that jump too far are negated or
	 * limited, with their normals reversed.
	 */
	private void arrangDistancesOfGroundParticles(BucketArray3D[] bucketArraysGround) {
		
		ByteBucketArray3D bucketArrayGround = (ByteBucketArray3D) bucketArraysGround[0];
		FloatBucketArray3D bucketDistanceGround = (FloatBucketArray3D) bucketArraysGround[1];
		FloatBucketArray3D bucketNormalXGround = (FloatBucketArray3D) bucketArraysGround[2];
		FloatBucketArray3D bucketNormalYGround = (FloatBucketArray3D) bucketArraysGround[3];
		FloatBucketArray3D bucketNormalZGround = (FloatBucketArray3D) bucketArraysGround[4];
		
		if (bucketArrayGround != null && bucketDistanceGround != null && bucketNormalXGround != null && bucketNormalYGround != null && bucketNormalZGround != null) {
			
			int nBucketsX = bucketArrayGround.getNumBucketsX();
			int nBucketsY = bucketArrayGround.getNumBucketsY();
			int nBucketsZ = bucketArrayGround.getNumBucketsZ();

			// Threshold to averaging distance data.
			float thresholdForAveraging = _particleInterval * 2.0F;
			
			// Columns are handled independently, each scanned upward from k = 0.
			for (int j=0; j<nBucketsY; j++) {
				for (int i=0; i<nBucketsX; i++) {
					
					// Check and arrange distance data for line of buckets in Z direction.
					boolean isFirst = true;
					// Corrections are written before moving up, so each particle is compared with
					// its neighbour's already corrected distance.
					for (int k=0; k<nBucketsZ; k++) {
						byte state = bucketArrayGround.getBucketState(i, j, k);
						if (state != 11) {
							float distance = bucketDistanceGround.getBucketState(i, j, k);
							if (isFirst) {
								
								// A negative distance on the first particle is made positive and
								// its normal reversed.
								if (distance < 0.0F) {

									// Reverse direction of normal vector and distance.
									bucketDistanceGround.setBucketState_DivideIfNeeded(i, j, k, -distance);
									float normalX = bucketNormalXGround.getBucketState(i, j, k);
									float normalY = bucketNormalYGround.getBucketState(i, j, k);
									float normalZ = bucketNormalZGround.getBucketState(i, j, k);
									bucketNormalXGround.setBucketState_DivideIfNeeded(i, j, k, -normalX);
									bucketNormalYGround.setBucketState_DivideIfNeeded(i, j, k, -normalY);
									bucketNormalZGround.setBucketState_DivideIfNeeded(i, j, k, -normalZ);
								}
								isFirst = false;
							}
							else {
								// Only a directly lower neighbour in state 1 is compared; after a
								// gap or a different state no correction is made.
								byte statePrevious = 11;
								if (k > 0) {
									statePrevious = bucketArrayGround.getBucketState(i, j, k-1);
								}
								// Marked or otherwise labelled neighbours are not used for
								// comparison.
								if (statePrevious == 1) {
									float distancePrevious = bucketDistanceGround.getBucketState(i, j, k-1);
									
									// at first check difference of two distance values.
									float diff = Math.abs(distance - distancePrevious);
									
									// The threshold is two intervals. With interval 0.5, previous
									// 0.5 and current -0.7, diff 1.2 exceeds 1.0.
									if (diff > thresholdForAveraging) {
										// revise distance data
										float diff2 = Math.abs(distance + distancePrevious);
										// In that example diff2 is 0.2, within the threshold, so
										// the value is negated to 0.7.
										if (diff2 <= thresholdForAveraging) {
											distance = -distance; // reverse direction of particle normal vector
										}
										else {
											// Otherwise the value is clamped to one threshold from
											// the previous one. Previous 0.5 and current 3.0 give
											// diff 2.5 below diff2 3.5, so the result is 1.5.
											if (diff < diff2) {
												if (distance < distancePrevious) {
													distance = distancePrevious - thresholdForAveraging;
												}
												else {
													distance = distancePrevious + thresholdForAveraging;
												}
											}
											else { // reverse direction of particle normal vector
												// When the negated value is closer, it decides the
												// direction of the clamp.
												if (-distance < distancePrevious) {
													distance = distancePrevious - thresholdForAveraging;
												}
												else {
													distance = distancePrevious + thresholdForAveraging;
												}
											}
										}

										// Set distance data.
										bucketDistanceGround.setBucketState_DivideIfNeeded(i, j, k, distance);

										// Reverse normal vector.
										float normalX = bucketNormalXGround.getBucketState(i, j, k);
										// The normal is reversed in every corrected case,
										// including clamps.
										float normalY = bucketNormalYGround.getBucketState(i, j, k);
										float normalZ = bucketNormalZGround.getBucketState(i, j, k);
										bucketNormalXGround.setBucketState_DivideIfNeeded(i, j, k, -normalX);
										bucketNormalYGround.setBucketState_DivideIfNeeded(i, j, k, -normalY);
										bucketNormalZGround.setBucketState_DivideIfNeeded(i, j, k, -normalZ);
									}
								}
							}
						}
					}
				}
			}
		}					
		
		return;
	}
	
	/**
	 * Removes ground particles lying almost on the surface, except where they fill a column
	 * surrounded on all sides. It then keeps only the first contiguous run of particles in each
	 * column.
	 */
	private void removeExtraGroundParticles(BucketArray3D[] bucketArraysGround) {
		
		ByteBucketArray3D bucketArrayGround = (ByteBucketArray3D) bucketArraysGround[0];
		FloatBucketArray3D bucketDistanceGround = (FloatBucketArray3D) bucketArraysGround[1];
		FloatBucketArray3D bucketNormalXGround = (FloatBucketArray3D) bucketArraysGround[2];
		FloatBucketArray3D bucketNormalYGround = (FloatBucketArray3D) bucketArraysGround[3];
		FloatBucketArray3D bucketNormalZGround = (FloatBucketArray3D) bucketArraysGround[4];
		
		// Bucket state value for removed particles.
		byte BUCKET_LABEL_TO_REMOVE = -100;
		
		// Threshold of distance of particle.
		float thresholdDistance = _particleInterval * 1.0e-6F;
		
		// Nothing happens unless all five arrays are present.
		if (bucketArrayGround != null && bucketDistanceGround != null && bucketNormalXGround != null && bucketNormalYGround != null && bucketNormalZGround != null) {
			
			int nBucketsX = bucketArrayGround.getNumBucketsX();
			int nBucketsY = bucketArrayGround.getNumBucketsY();
			int nBucketsZ = bucketArrayGround.getNumBucketsZ();
			
			// Mark particles with distance less than threshold.
			for (int j=0; j<nBucketsY; j++) {
				// Marking touches only existing particles, and the marked ones stay non-empty
				// until the cleanup below.
				for (int i=0; i<nBucketsX; i++) {
					for (int k=0; k<nBucketsZ; k++) {
						byte state = bucketArrayGround.getBucketState(i, j, k);
						if (state != 11) {
							
							// Mark very near surface particles.
							float distance = bucketDistanceGround.getBucketState(i, j, k);
							// The limit is one millionth of an interval, so negative distances are
							// marked too.
							if (distance < thresholdDistance) {
								bucketArrayGround.setBucketState_DivideIfNeeded(i, j, k, BUCKET_LABEL_TO_REMOVE);
							}
						}
					}
				}
			}
			
			// Check vertical lines of buckets.
			for (int j=0; j<nBucketsY; j++) {
				for (int i=0; i<nBucketsX; i++) {

					// Search upper and lower index.
					int minZ = 0;
					// minZ is the first unmarked particle, and maxZ is the last non-empty bucket
					// of the run that starts there.
					int maxZ = 0;
					boolean existParticle = false;
					// Marked buckets below the first unmarked particle do not start a run.
					for (int k=0; k<nBucketsZ; k++) {
						byte state = bucketArrayGround.getBucketState(i, j, k);
						if (state != 11) {
							if (existParticle) {
								maxZ = k; // Search upper limit after searching lower limit.
							}
							else {
								// A run begins at the first unmarked particle.
								if (state != BUCKET_LABEL_TO_REMOVE) {
									existParticle = true;
									minZ = k;
								}
							}
						}
						else if (existParticle) {
							// The first empty bucket after the run ends the search, so only the
							// lowest run is examined.
							break;
						}
					}

					// Columns with only marked or no particles skip the repair and are cleaned up
					// only by later columns' passes.
					if (existParticle) {
						// Pick up upper limit (up to down).
						for (int k=maxZ; k>=minZ; k--) {
							// Marked buckets at the top of the run are dropped, so maxZ ends at
							// the last unmarked particle.
							byte state = bucketArrayGround.getBucketState(i, j, k);
							if (state != BUCKET_LABEL_TO_REMOVE) {
								maxZ = k;
								break;
							}
						}
						
						// Check four lines around the line.
						boolean isSurrounded = true;
						// A marked bucket that has an empty side neighbour at the same height
						// makes the column not surrounded. Neighbours beyond the grid edge do not
						// count.
						for (int k=minZ; k<=maxZ; k++) {
							byte state = bucketArrayGround.getBucketState(i, j, k);
							if (state == BUCKET_LABEL_TO_REMOVE) {
								if (i > 0) {
									byte tmpState = bucketArrayGround.getBucketState(i - 1, j, k);
									if (tmpState == 11) {
										isSurrounded = false;
									}
								}
								if (j > 0) {
									byte tmpState = bucketArrayGround.getBucketState(i, j - 1, k);
									if (tmpState == 11) {
										isSurrounded = false;
									}
								}
								if (i < nBucketsX - 1) {
									byte tmpState = bucketArrayGround.getBucketState(i + 1, j, k);
									if (tmpState == 11) {
										isSurrounded = false;
									}
								}
								if (j < nBucketsY - 1) {
									byte tmpState = bucketArrayGround.getBucketState(i, j + 1, k);
									if (tmpState == 11) {
										isSurrounded = false;
									}
								}
							}
						}
						
						// Enclosed marked buckets are restored as particles with a tiny positive
						// distance and reversed normals.
						if (isSurrounded) {

							// Restore marked buckets between lower and upper limit.
							for (int k=minZ; k<=maxZ; k++) {
								// Only marks between minZ and maxZ are restored; marks above or
								// below are removed below.
								byte state = bucketArrayGround.getBucketState(i, j, k);
								if (state == BUCKET_LABEL_TO_REMOVE) {
									
									// Re-set bucket.
									bucketArrayGround.setBucketState_DivideIfNeeded(i, j, k, (byte) 1);
									
									// Set distance data.
									bucketDistanceGround.setBucketState_DivideIfNeeded(i, j, k, 1.0e-6F);
									
									// Reverse normal vector.
									float normalX = bucketNormalXGround.getBucketState(i, j, k);
									float normalY = bucketNormalYGround.getBucketState(i, j, k);
									float normalZ = bucketNormalZGround.getBucketState(i, j, k);
									bucketNormalXGround.setBucketState_DivideIfNeeded(i, j, k, -normalX);
									bucketNormalYGround.setBucketState_DivideIfNeeded(i, j, k, -normalY);
									bucketNormalZGround.setBucketState_DivideIfNeeded(i, j, k, -normalZ);
								}
							}
						}
						
						// Remove marked particles and keep only the first sequence of particles.
						boolean flgParticleSequence = false;
						// countSequence counts runs that have ended, so any state-1 particle after
						// the first run is cleared. For example, states 11, 1, 1, 11, 1 from the
						// bottom keep k = 1 and 2 and clear k = 4.
						int countSequence = 0;
						// Remaining marks are cleared in the same scan, and they also end a run.
						for (int k=0; k<nBucketsZ; k++) {
							byte state = bucketArrayGround.getBucketState(i, j, k);
							if (state == BUCKET_LABEL_TO_REMOVE) {
								bucketArrayGround.setBucketState_DivideIfNeeded(i, j, k, (byte) 11);
							}
							if (state == 1) {
								if (!flgParticleSequence) {
									flgParticleSequence = true;
								}
								// Particles from the second run onward are cleared.
								if (countSequence >= 1) {
									bucketArrayGround.setBucketState_DivideIfNeeded(i, j, k, (byte) 11);
								}
							}
							else {
								// Any non-1 state, including a mark or empty bucket, ends the
								// current run.
								if (flgParticleSequence) {
									flgParticleSequence = false;
									countSequence++;
								}
							}
						}
					}
				}
			}
		}					
		
		return;
	}
	
	/**
	 * Clears every bucket of B that overlaps a particle of A, so A keeps shared space and B loses
	 * it. The two arrays may have different grids.
	 */
	private void removeDuplicateParticles(ByteBucketArray3D bucketA, ByteBucketArray3D bucketB) {
		
		// Remove particles in B overlapped with A.
		int nBucketsXA = bucketA.getNumBucketsX();
		int nBucketsYA = bucketA.getNumBucketsY();
		int nBucketsZA = bucketA.getNumBucketsZ();
		
		int nBucketsXB = bucketB.getNumBucketsX();
		int nBucketsYB = bucketB.getNumBucketsY();
		int nBucketsZB = bucketB.getNumBucketsZ();
		
		// Coordinate values of bounding box of buckets with margin.
		float minXA = bucketA.getCoordinateXOfLowerCornerOfBucket(-1);
		// Bounds are taken from index -1 to n + 2, a margin of one bucket below and two above the
		// grid.
		float minYA = bucketA.getCoordinateYOfLowerCornerOfBucket(-1);
		float minZA = bucketA.getCoordinateZOfLowerCornerOfBucket(-1);
		float maxXA = bucketA.getCoordinateXOfLowerCornerOfBucket(nBucketsXA+2);
		float maxYA = bucketA.getCoordinateYOfLowerCornerOfBucket(nBucketsYA+2);
		float maxZA = bucketA.getCoordinateZOfLowerCornerOfBucket(nBucketsZA+2);
		
		// Same margin for B, so nearly touching arrays still count as overlapping.
		float minXB = bucketB.getCoordinateXOfLowerCornerOfBucket(-1);
		float minYB = bucketB.getCoordinateYOfLowerCornerOfBucket(-1);
		float minZB = bucketB.getCoordinateZOfLowerCornerOfBucket(-1);
		float maxXB = bucketB.getCoordinateXOfLowerCornerOfBucket(nBucketsXB+2);
		float maxYB = bucketB.getCoordinateYOfLowerCornerOfBucket(nBucketsYB+2);
		float maxZB = bucketB.getCoordinateZOfLowerCornerOfBucket(nBucketsZB+2);
		
		// Check AABB of buckets.
		if (minXA > maxXB || minXB > maxXA || minYA > maxYB || minYB > maxYA || minZA > maxZB || minZB > maxZA) {
			// AABB of two bucket arrays A and B are separated.
			return;
		}
		
		// Range to search.
		int rangeXAStart = 0;
		// A's full index range, narrowed below to B's extent when that lies inside it.
		int rangeYAStart = 0;
		int rangeZAStart = 0;
		int rangeXAEnd = nBucketsXA-1;
		int rangeYAEnd = nBucketsYA-1;
		int rangeZAEnd = nBucketsZA-1;
		
		// B's bounds mapped into A's indices; they may fall outside A's grid.
		int rangeXBMinInA = bucketA.getBucketIndexX(minXB);
		int rangeYBMinInA = bucketA.getBucketIndexY(minYB);
		int rangeZBMinInA = bucketA.getBucketIndexZ(minZB);
		int rangeXBMaxInA = bucketA.getBucketIndexX(maxXB);
		int rangeYBMaxInA = bucketA.getBucketIndexY(maxYB);
		int rangeZBMaxInA = bucketA.getBucketIndexZ(maxZB);
		
		// Each bound is used only when it falls strictly inside A's current range; otherwise the
		// full range stays.
		if (rangeXBMinInA > rangeXAStart && rangeXBMinInA < rangeXAEnd) rangeXAStart = rangeXBMinInA;
		if (rangeYBMinInA > rangeYAStart && rangeYBMinInA < rangeYAEnd) rangeYAStart = rangeYBMinInA;
		if (rangeZBMinInA > rangeZAStart && rangeZBMinInA < rangeZAEnd) rangeZAStart = rangeZBMinInA;
		if (rangeXBMaxInA > rangeXAStart && rangeXBMaxInA < rangeXAEnd) rangeXAEnd = rangeXBMaxInA;
		if (rangeYBMaxInA > rangeYAStart && rangeYBMaxInA < rangeYAEnd) rangeYAEnd = rangeYBMaxInA;
		if (rangeZBMaxInA > rangeZAStart && rangeZBMaxInA < rangeZAEnd) rangeZAEnd = rangeZBMaxInA;
		
		// Reused buffers for each A particle's coordinate range and the matching B index box.
		float[] rangeOfParticleA = new float[6];
		int[] rangeOfParticleBInt = new int[6];
		// Only A particles are visited; empty A buckets are skipped.
		for (int kA=rangeZAStart; kA<=rangeZAEnd; kA++) {
			for (int jA=rangeYAStart; jA<=rangeYAEnd; jA++) {
				for (int iA=rangeXAStart; iA<=rangeXAEnd; iA++) {
					
					byte stateA = bucketA.getBucketState(iA, jA, kA);
					if (stateA == 11) continue;
					
					// Get range of particle.
					if (!bucketA.getRangeOfParticle(iA, jA, kA, rangeOfParticleA, _particlePositionTypeInt)) continue;

					// Get range of B particles for corresponding particle.
					if (!bucketB.getCorrespondingIndexRange(rangeOfParticleA, rangeOfParticleBInt, _particlePositionTypeInt)) continue;					
					int xIntMinB = rangeOfParticleBInt[0];
					int yIntMinB = rangeOfParticleBInt[1];
					int zIntMinB = rangeOfParticleBInt[2];
					int xIntMaxB = rangeOfParticleBInt[3];
					int yIntMaxB = rangeOfParticleBInt[4];
					int zIntMaxB = rangeOfParticleBInt[5];
					
					// Remove B particles overlapping the particle.
					for (int kB=zIntMinB; kB<=zIntMaxB; kB++) {
						// Every non-empty B bucket in the index box is cleared.
						for (int jB=yIntMinB; jB<=yIntMaxB; jB++) {
							for (int iB=xIntMinB; iB<=xIntMaxB; iB++) {
								byte stateB = bucketB.getBucketState(iB, jB, kB);
								if (stateB != 11) {
									bucketB.setBucketState_DivideIfNeeded(iB, jB, kB, (byte) 11);
								}
							}
						}
					}
				}
			}
		}
		
		return;
	}
	
	/**
	 * Writes all volumes in two passes: one counts particles for the header and one writes them
	 * with IDs that run on from 1 across volumes. Ground comes first, then wall, water, buildings
	 * in part order, and the estuary.
	 */
	private void save(File outputFile,
					BucketArray3D[] bucketArraysGround,
					BucketArray3D[] bucketArraysWall,
					BucketArray3D[] bucketArraysWater,
					BucketArray3D[][] bucketArraysBuildings,
					BucketArray3D[] bucketArraysEstuary,
					BucketArray3D[] bucketArraysEstuaryWater) {
		
		// The absolute path is logged before any directory is created.
		_logger.info("Start saving particles to file : " + outputFile.getAbsolutePath());

		// Make parent directories if needed.
		File parentDir = outputFile.getParentFile();
		// A bare file name has no parent, so nothing is created.
		if (parentDir != null) {
			parentDir.mkdirs();
		}
		
		// Open file.
		BufferedWriter writerAscii = null;
		// Only one writer is opened. If opening fails both stay null, and saveSub only counts.
		DataOutputStream writerBinary = null;
		// Binary output needs both the flag and a byte order; otherwise ASCII is written.
		if (_isSaveBinaryFileMode && _byteOrderToSave != null) {
			String message = "Save as binary file : endian=";
			if (_byteOrderToSave.equals(ByteOrder.BIG_ENDIAN)) {
				message += LABEL_BIG_ENDIAN;
			}
			else if (_byteOrderToSave.equals(ByteOrder.LITTLE_ENDIAN)) {
				message += LABEL_LITTLE_ENDIAN;
			}
			_logger.info(message);
			// The binary stream is unbuffered; saveSub batches records itself.
			try { writerBinary = new DataOutputStream(new FileOutputStream(outputFile)); }
			catch (Exception ex) {_logger.info("Failed to open file : " + outputFile.getAbsolutePath());}
		}
		else {
			// FileWriter uses the platform default charset.
			try {writerAscii = new BufferedWriter(new FileWriter(outputFile));}
			catch (Exception ex) {_logger.info("Failed to open file : " + outputFile.getAbsolutePath());}
		}
		
		// Any IOException stops the writing, is printed, and the file is still closed.
		try {
			
			// The first pass only counts, so no records are written yet.
			boolean toSave = false;
			int particleIDOffset = 0;			
			
			// Count number of particles.
			long nSavedParticlesGround = saveSub(writerAscii, writerBinary, bucketArraysGround, _materialIDGround, particleIDOffset, particleIDOffset, toSave);
			// In the counting pass the offset and total are unused, because logging is tied to
			// saving.
			long nSavedParticlesWall   = saveSub(writerAscii, writerBinary, bucketArraysWall, _materialIDWall, particleIDOffset, particleIDOffset, toSave);
			long nSavedParticlesWater  = saveSub(writerAscii, writerBinary, bucketArraysWater, _materialIDWater, particleIDOffset, particleIDOffset, toSave);
			
			// Output number of particles.
			StringBuffer sb = new StringBuffer();
			sb.append("Number of particles : ground    : " + nSavedParticlesGround).append(Common.EOL);
			sb.append("Number of particles : wall      : " + nSavedParticlesWall).append(Common.EOL);
			sb.append("Number of particles : water     : " + nSavedParticlesWater).append(Common.EOL);
			
			// Null parts are skipped in both passes, so counts and IDs stay in step.
			long nSavedParticlesBuildings = 0;
			if (_toUseBuildings) {
				// Every non-null part is counted with its inherited material ID.
				for (int i=0; i<_nBuildingParts; i++) {
					if (bucketArraysBuildings[i] != null) {
						long tmpNumParticles = saveSub(writerAscii, writerBinary, bucketArraysBuildings[i], _materialIDBuildingParts[i], particleIDOffset, particleIDOffset, toSave);
						nSavedParticlesBuildings += tmpNumParticles;
					}
				}
				sb.append("Number of particles : buildings : " + nSavedParticlesBuildings).append(Common.EOL);
			}
			
			// Estuary counts are zero unless extrusion ran.
			long nSavedParticlesEstuary = 0;
			long nSavedParticlesEstuaryWater = 0;
			if (_toExtrudeEstuary) {
				nSavedParticlesEstuary = saveSub(writerAscii, writerBinary, bucketArraysEstuary, _materialIDGround + 5, particleIDOffset, particleIDOffset, toSave);
				nSavedParticlesEstuaryWater = saveSub(writerAscii, writerBinary, bucketArraysEstuaryWater, _materialIDWater + 5, particleIDOffset, particleIDOffset, toSave);
				sb.append("Number of particles : estuary   : " + nSavedParticlesEstuary).append(Common.EOL);
				sb.append("Number of particles : estuary water  : " + nSavedParticlesEstuaryWater).append(Common.EOL);
			}
			
			// The header total is the sum over every volume; the second pass must write exactly
			// this many records.
			long nSavedParticlesTotal = nSavedParticlesGround + nSavedParticlesWall + nSavedParticlesWater + nSavedParticlesBuildings + nSavedParticlesEstuary + nSavedParticlesEstuaryWater;
			sb.append("Number of particles : total     : " + nSavedParticlesTotal);
			_logger.info(sb.toString());

			// Save number of particles.
			saveNumParticles(writerAscii, writerBinary, nSavedParticlesTotal);

			// Save particle information.
			toSave = true;
			// IDs start after the offset, so ground gets 1 to nG and wall starts at nG + 1.
			particleIDOffset = 0;
			// Each call returns its count, which moves the offset for the next volume.
			particleIDOffset += saveSub(writerAscii, writerBinary, bucketArraysGround, _materialIDGround, particleIDOffset, nSavedParticlesTotal, toSave);
			particleIDOffset += saveSub(writerAscii, writerBinary, bucketArraysWall, _materialIDWall, particleIDOffset, nSavedParticlesTotal, toSave);
			particleIDOffset += saveSub(writerAscii, writerBinary, bucketArraysWater, _materialIDWater, particleIDOffset, nSavedParticlesTotal, toSave);
			
			// Parts are written in index order, matching the counting pass.
			if (_toUseBuildings) {
				for (int i=0; i<_nBuildingParts; i++) {
					if (bucketArraysBuildings[i] != null) {
						particleIDOffset += saveSub(writerAscii, writerBinary, bucketArraysBuildings[i], _materialIDBuildingParts[i], particleIDOffset, nSavedParticlesTotal, toSave);
					}
				}
			}
			
			// The estuary is written last, after buildings.
			if (_toExtrudeEstuary) {
				particleIDOffset += saveSub(writerAscii, writerBinary, bucketArraysEstuary, _materialIDGround, particleIDOffset, nSavedParticlesTotal, toSave);
				particleIDOffset += saveSub(writerAscii, writerBinary, bucketArraysEstuaryWater, _materialIDWater, particleIDOffset, nSavedParticlesTotal, toSave);
			}
		}
		catch (Exception ex) {
			// Errors are printed to standard error, not logged.
			ex.printStackTrace();
		}
		
		// Close file.
		if (writerAscii != null) {
			// Closing the buffered writer also flushes any pending text.
			try { writerAscii.close(); }
			catch (Exception ex) {_logger.info("Failed to close file : " + outputFile.getAbsolutePath());}
		}
		if (writerBinary != null) {
			try { writerBinary.close(); }
			catch (Exception ex) {_logger.info("Failed to close file : " + outputFile.getAbsolutePath());}
		}
		
		
		return;
	}
	
	/**
	 * Writes the particle count as one text line, or as a 4-byte int in the configured byte order.
	 * Counts above Integer.MAX_VALUE do not fit that field.
	 */
	private void saveNumParticles(BufferedWriter writerAscii, DataOutputStream writerBinary, long nSavedParticlesTotal) throws IOException {

		// ASCII wins when both writers are somehow set; with neither, nothing is written.
		if (writerAscii != null) {
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			sb.append(nSavedParticlesTotal).append(Common.EOL);
			writerAscii.write(sb.toString());	
		}
		else if (writerBinary != null) {
			// The header is exactly four bytes.
			int length = 4;
			ByteBuffer byteBuffer = ByteBuffer.allocate(length);
			byteBuffer.order(_byteOrderToSave);
			// The long count is narrowed to int for the header.
			byteBuffer.putInt((int)nSavedParticlesTotal);
			writerBinary.write(byteBuffer.array(), 0, length);
			byteBuffer.rewind();
		}
		
		return;
	}
	
	/**
	 * Walks every non-empty bucket in Z, Y, X order and returns the count. When toSave is true it
	 * also writes one record per particle, with IDs starting at particleIDOffset + 1. Velocities
	 * are always zero.
	 */
	private long saveSub(BufferedWriter writerAscii, DataOutputStream writerBinary,
			BucketArray3D[] bucketArrays, int volumdID, long particleIDOffset, long nTotalParticles, boolean toSave) throws IOException {
		
		// Returns number of particles. With "toSave" = false, particles are only counted.
		
		ByteBucketArray3D bucketArray = (ByteBucketArray3D) bucketArrays[0];
		// Elements 1 to 4 may be null, as for estuary arrays; null arrays give zero values.
		FloatBucketArray3D bucketDistance = (FloatBucketArray3D) bucketArrays[1];
		FloatBucketArray3D bucketNormalX = (FloatBucketArray3D) bucketArrays[2];
		FloatBucketArray3D bucketNormalY = (FloatBucketArray3D) bucketArrays[3];
		FloatBucketArray3D bucketNormalZ = (FloatBucketArray3D) bucketArrays[4];
		
		// Grid sizes come from the state array; the float arrays share its grid.
		int nBucketsX = bucketArray.getNumBucketsX();
		int nBucketsY = bucketArray.getNumBucketsY();
		int nBucketsZ = bucketArray.getNumBucketsZ();
		
		// Check position type.
		boolean positionTypeCenter = false;
		// Positions use bucket centers for type 1000 and lower corners for 2000.
		boolean positionTypeVertex = false;
		if (_particlePositionTypeInt == 1000) {
			positionTypeCenter = true;
		}
		else if (_particlePositionTypeInt == 2000) {
			positionTypeVertex = true;
	      }
		
		// Compute increment for log.
		long progressIncrement = 0;
		// Progress thresholds are computed only when writing.
		long progressThreshold = 0;
		// The increment is a tenth of the whole total, so logging is paced across all volumes
		// together.
		if (toSave) {
			// With a total of 1000 the step is 100. Fewer than 10 particles give 0, and then every
			// particle logs.
			progressIncrement = (long)(nTotalParticles * RATIO_TO_LOGGING);
			progressThreshold = progressIncrement;
			// The threshold moves past this call's offset, so logging resumes where the previous
			// volume stopped. For offset 250 it becomes 300.
			while (progressIncrement > 0 && particleIDOffset >= progressThreshold) {
				progressThreshold += progressIncrement;
			}
		}
		
		StringBuffer sb = null;
		StringBuffer sbLine = null;
		ByteBuffer byteBuffer = null;
		// Buffers are allocated even in the counting pass, but they stay empty there.
		if (writerAscii != null) {
			sb = new StringBuffer();
			sbLine = new StringBuffer();
		}
		else if (writerBinary != null) {
			// Each record is 2 ints and 10 floats, 48 bytes. Flushing once the position passes
			// 100000 leaves at most 100048 bytes, which fits in 100100.
			int length = 100100;
			byteBuffer = ByteBuffer.allocate(length);
			byteBuffer.order(_byteOrderToSave);
		}
		
		String EOL = Common.EOL;
		long nParticlesToSave = 0;
		// IDs continue from the previous volume, so they are unique in the file.
		long particleID = particleIDOffset + 1;
		for (int k=0; k<nBucketsZ; k++) {
			for (int j=0; j<nBucketsY; j++) {
				for (int i=0; i<nBucketsX; i++) {
					
					byte buckeState = bucketArray.getBucketState(i, j, k);
					// Empty buckets are neither written nor counted.
					if (buckeState == 11) continue;
					
					if (toSave) {
						
						// Log.
						boolean flgLog = false;
						// The log shows the ID, total and integer percent; when the ASCII line is
						// built it is logged too.
						if (particleID >= progressThreshold) {
							_logger.info("progress : " + particleID + " / " + nTotalParticles + " : " + (100 * particleID/nTotalParticles) + "%");
							progressThreshold += progressIncrement;
							flgLog = true;
						}
						
						float x = 0.0F;
						float y = 0.0F;
						float z = 0.0F;
						float vx = 0.0F;
						float vy = 0.0F;
						float vz = 0.0F;
						float distance = 0.0F;
						float nx = 0.0F;
						float ny = 0.0F;
						float nz = 0.0F;
						
						// Any other position type writes zero coordinates.
						if (positionTypeCenter) {
							x = bucketArray.getCoordinateXOfCenterOfBucket(i);
							y = bucketArray.getCoordinateYOfCenterOfBucket(j);
							z = bucketArray.getCoordinateZOfCenterOfBucket(k);
						}
						else if (positionTypeVertex) {
							x = bucketArray.getCoordinateXOfLowerCornerOfBucket(i);
							y = bucketArray.getCoordinateYOfLowerCornerOfBucket(j);
							z = bucketArray.getCoordinateZOfLowerCornerOfBucket(k);
						}
						// Missing float arrays leave distance or normals at zero.
						if (bucketDistance != null) {
							distance = bucketDistance.getBucketState(i, j, k);
						}
						if (bucketNormalX != null) {
							nx = bucketNormalX.getBucketState(i, j, k);
						}
						if (bucketNormalY != null) {
							ny = bucketNormalY.getBucketState(i, j, k);
						}
						if (bucketNormalZ != null) {
							nz = bucketNormalZ.getBucketState(i, j, k);
						}
							
						// Columns are right-aligned at their set widths; values wider than the
						// width push the later columns along.
						if (writerAscii != null) {
							sbLine.setLength(0);
							
							// Column order: ID, volume ID, x, y, z, vx, vy, vz, distance, nx, ny,
							// nz.
							sbLine.append(formatLong(particleID, _lengthParticleID));
							sbLine.append(formatInt(volumdID, _lengthVolumeID));
							sbLine.append(formatFloat(x, _formatCoordX, _lengthCoordX));
							sbLine.append(formatFloat(y, _formatCoordY, _lengthCoordY));
							sbLine.append(formatFloat(z, _formatCoordZ, _lengthCoordZ));
							// Velocity columns are always zero, formatted with their own patterns.
							sbLine.append(formatFloat(vx, _formatVelocityX, _lengthVelocityX));
							sbLine.append(formatFloat(vy, _formatVelocityY, _lengthVelocityY));
							sbLine.append(formatFloat(vz, _formatVelocityZ, _lengthVelocityZ));
							sbLine.append(formatFloat(distance, _formatDistance, _lengthDistance));
							sbLine.append(formatFloat(nx, _formatNormalX, _lengthNormalX));
							sbLine.append(formatFloat(ny, _formatNormalY, _lengthNormalY));
							sbLine.append(formatFloat(nz, _formatNormalZ, _lengthNormalZ));
							
							if (flgLog) {
								_logger.info("line=\"" + sbLine.toString() + "\"");
							}
							
							sb.append(sbLine);
							sb.append(EOL);
							// Text is flushed in chunks of just over 100000 characters to limit
							// memory.
							if (sb.length() > 100000) {
								writerAscii.write(sb.toString());
								sb.setLength(0);
							}
						}
						else if (writerBinary != null) {
							// Binary record order matches the ASCII columns, with IDs narrowed to
							// int.
							byteBuffer.putInt((int)particleID);
							byteBuffer.putInt((int)volumdID);
							byteBuffer.putFloat((float)x);
							byteBuffer.putFloat((float)y);
							byteBuffer.putFloat((float)z);							
							byteBuffer.putFloat((float)vx);
							byteBuffer.putFloat((float)vy);
							byteBuffer.putFloat((float)vz);
							byteBuffer.putFloat((float)distance);
							byteBuffer.putFloat((float)nx);
							byteBuffer.putFloat((float)ny);
							byteBuffer.putFloat((float)nz);
							
							// Only the filled part of the array is written.
							if (byteBuffer.position() > 100000) {
								writerBinary.write(byteBuffer.array(), 0, byteBuffer.position());
								// rewind resets the position to 0, so the next records overwrite
								// the flushed bytes.
								byteBuffer.rewind();
							}
						}
					} // if (toSave)

					// Increment number of saved particles.
					nParticlesToSave++;
					particleID++;
				}
			}
		}
		
		// Output rest data.
		if (writerAscii != null) {
			// The rest of the text buffer is flushed before returning.
			if (sb.length() > 0) {
				writerAscii.write(sb.toString());
				sb.setLength(0);
			}
		}
		else if (writerBinary != null) {
			// Bytes left in the buffer are written before returning.
			if (byteBuffer.position() > 0) {
				writerBinary.write(byteBuffer.array(), 0, byteBuffer.position());
				byteBuffer.rewind();
			}
		}

		// The count is the same in both passes, so the offsets in save follow it.
		return (long)nParticlesToSave;
	}
	
	/**
	 * Finds connected water regions, sorts them by size, and writes each region at least as large
	 * as the n-th largest to its own file. The water array is returned to state 1 labels
	 * afterwards.
	 */
	private void saveLargerWaterRegions(String fileNameStem, BucketArray3D[] bucketArraysWater) {
		_logger.info("Save larger water regions.");
		
		// Label connected water regions and save larger ones to separate files.
		byte BUCKET_LABEL_MARK = -100;
		// Regions are taken from the water state array, which at this point reflects duplicate
		// removal.
		ByteBucketArray3D bucketWater = (ByteBucketArray3D) bucketArraysWater[0];
		ByteBucketArrayEditor byteBucketEditor = new ByteBucketArrayEditor(bucketWater);
		
		int nBucketsXWater = bucketWater.getNumBucketsX();
		int nBucketsYWater = bucketWater.getNumBucketsY();
		int nBucketsZWater = bucketWater.getNumBucketsZ();
		
		// Each region is keyed by the serial ID of the first bucket met in the scan, which is
		// later used as the seed to refill it.
		HashMap<Long, Long> mapWaterRegions = new HashMap<Long, Long>();
		
		// Scan bucket array.
		long maxCount = 0;
		for (int kWater=0; kWater<nBucketsZWater; kWater++) {
			for (int jWater=0; jWater<nBucketsYWater; jWater++) {
				for (int iWater=0; iWater<nBucketsXWater; iWater++) {
					
					byte stateWater = bucketWater.getBucketState(iWater, jWater, kWater);
					if (stateWater == 11) continue;
					if (stateWater == BUCKET_LABEL_MARK) continue;
					
					// Buckets connected to the bucket.
					byte labelBefore = 11;
					byte labelAfter = BUCKET_LABEL_MARK;
					boolean toFillOther = true;
					// Water already marked was counted with an earlier region and is skipped.
					long tmpCount = byteBucketEditor.fill(iWater, jWater, kWater, labelBefore, labelAfter, toFillOther);
					if (maxCount < tmpCount) {
						maxCount = tmpCount;
					}
					
					// Set count data.
					long serialBucketID = bucketWater.getSerialBucketID(iWater, jWater, kWater);
					// Serial IDs are unique per bucket, so each region gets its own entry.
					mapWaterRegions.put(serialBucketID, tmpCount);
				}
			}
		}
		
		// Number of digits in final string.
		int nDigits_NumParticles = 0;
		// Digits of the largest count make the file names sort by size.
		if (maxCount > 0) {
			 // For 12345, log10 is about 4.09, so 5 digits and the pattern "00000".
			 nDigits_NumParticles = (int)(Math.log10(maxCount) + 1.0);
		}
		if (nDigits_NumParticles <= 0) {
			nDigits_NumParticles = 1;
		}
		String strFormatNumParticles = "";
		for (int i=0; i<nDigits_NumParticles; i++) {
			strFormatNumParticles += "0";
		}
		DecimalFormat formatNumParticles = new DecimalFormat(strFormatNumParticles);
		
		// Number of digits in final string.
		int nDigits_SerialID = 0;
		if (maxCount > 0) {
			 // Serial-ID width comes from the total bucket count, so every serial ID pads to the
			 // same length.
			 nDigits_SerialID = (int)(Math.log10(bucketWater.getNumBuckets()) + 1.0);
		}
		if (nDigits_SerialID <= 0) {
			nDigits_SerialID = 1;
		}
		String strFormatSerialID = "";
		for (int i=0; i<nDigits_SerialID; i++) {
			strFormatSerialID += "0";
		}
		// Both patterns give zero-padded integers of fixed width.
		DecimalFormat formatSerialID = new DecimalFormat(strFormatSerialID);
		
		// Recover data of mark label.
		bucketWater.replaceStateIfOnly(BUCKET_LABEL_MARK, (byte) 1);
		
		// Sorted largest first; Long.compareTo with the arguments swapped gives descending order.
		ArrayList<Map.Entry<Long, Long>> listWaterRegions = new ArrayList<Map.Entry<Long, Long>>(mapWaterRegions.entrySet());
		Collections.sort(listWaterRegions, new Comparator<Map.Entry<Long, Long>>() {
			// Sort by number of particles in descending order.
			@Override
			public int compare(Map.Entry<Long, Long> entry1, Map.Entry<Long, Long> entry2) {
		        return (entry2.getValue()).compareTo(entry1.getValue());
		    }
		});
		
		// The threshold is the size of the n-th largest region, or of the smallest region when
		// fewer than n exist.
		long thresholdNumParticles = 0;
		// n is at least 1 here, since the -n option only turns this on for positive counts.
		if (_nLargerWagerRegionstoOutput <= listWaterRegions.size()) {
			thresholdNumParticles = listWaterRegions.get(_nLargerWagerRegionstoOutput - 1).getValue(); // size of the n-th largest water region.
		}
		else if (!listWaterRegions.isEmpty()) {
			// With fewer regions than requested, every region passes the threshold.
			thresholdNumParticles = listWaterRegions.get(listWaterRegions.size() - 1).getValue(); // size of the smallest water region.
		}
		
		int[] indices = new int[3];
		// Regions are checked in size order; ties with the threshold are also written, so more
		// than n files may appear.
		for (Map.Entry<Long, Long> entry : listWaterRegions) {
			long serialID = entry.getKey();
			long nParticles = entry.getValue();
			// Regions below the threshold produce no file.
			if (nParticles >= thresholdNumParticles) {
				// The stored serial ID is turned back into indices to restart the fill from the
				// same bucket.
				bucketWater.getBucketIndicesFromSerialIndex(serialID, indices);
				byte labelBefore = 11;
				byte labelAfter = BUCKET_LABEL_MARK;
				boolean toFillOther = true;
				// Only this region is relabelled with the mark, so the writer below picks just its
				// buckets.
				byteBucketEditor.fill(indices[0], indices[1], indices[2], labelBefore, labelAfter, toFillOther);

				BufferedWriter writerAscii = null;
				DataOutputStream writerBinary = null;
				// The name joins the output path, "_water", the padded count, "_serialID", the
				// padded ID and ".dat".
				File outputFile = new File(fileNameStem + formatNumParticles.format(nParticles) + "_serialID" + formatSerialID.format(serialID) + ".dat");
				_logger.info("Save larger water region : nParticle=" + nParticles + " : file=" + outputFile.getAbsolutePath());
				// The same ASCII or binary choice as the main output file.
				if (_isSaveBinaryFileMode && _byteOrderToSave != null) {
					try { writerBinary = new DataOutputStream(new FileOutputStream(outputFile)); }
					catch (Exception ex) {_logger.info("Failed to open file : " + outputFile.getAbsolutePath());}
				}
				else {
					try {writerAscii = new BufferedWriter(new FileWriter(outputFile));}
					catch (Exception ex) {_logger.info("Failed to open file : " + outputFile.getAbsolutePath());}
				}
				
				try {
					// Save number of particles.
					saveNumParticles(writerAscii, writerBinary, nParticles);

					// Save water-particle information.
					saveLargerWaterRegionsSub(writerAscii, writerBinary, bucketArraysWater, _materialIDWater, BUCKET_LABEL_MARK);
				}
				catch (Exception ex) {
					// Errors are printed, and the file is still closed below.
					ex.printStackTrace();
				}
				
				// Close file.
				if (writerAscii != null) {
					try { writerAscii.close(); }
					catch (Exception ex) {_logger.info("Failed to close file : " + outputFile.getAbsolutePath());}
				}
				if (writerBinary != null) {
					try { writerBinary.close(); }
					catch (Exception ex) {_logger.info("Failed to close file : " + outputFile.getAbsolutePath());}
				}
				
				// Recover data of mark label.
				bucketWater.replaceStateIfOnly(BUCKET_LABEL_MARK, (byte) 1);
			}
		}
		
		return;
	}
	
	/**
	 * Writes only the buckets whose state equals stateToSave, with IDs starting at 1 in each file.
	 * The record layout matches saveSub, and velocities are zero.
	 */
	private void saveLargerWaterRegionsSub(BufferedWriter writerAscii, DataOutputStream writerBinary,
			BucketArray3D[] bucketArrays, int volumdID, byte stateToSave) throws IOException {
		
		// As in saveSub, null float arrays give zero distance or normals.
		ByteBucketArray3D bucketArray = (ByteBucketArray3D) bucketArrays[0];
		FloatBucketArray3D bucketDistance = (FloatBucketArray3D) bucketArrays[1];
		FloatBucketArray3D bucketNormalX = (FloatBucketArray3D) bucketArrays[2];
		FloatBucketArray3D bucketNormalY = (FloatBucketArray3D) bucketArrays[3];
		FloatBucketArray3D bucketNormalZ = (FloatBucketArray3D) bucketArrays[4];
		
		int nBucketsX = bucketArray.getNumBucketsX();
		int nBucketsY = bucketArray.getNumBucketsY();
		int nBucketsZ = bucketArray.getNumBucketsZ();
		
		// Check position type.
		boolean positionTypeCenter = false;
		boolean positionTypeVertex = false;
		if (_particlePositionTypeInt == 1000) {
			positionTypeCenter = true;
		}
		else if (_particlePositionTypeInt == 2000) {
			positionTypeVertex = true;
	      }
		
		StringBuffer sb = null;
		StringBuffer sbLine = null;
		ByteBuffer byteBuffer = null;
		if (writerAscii != null) {
			sb = new StringBuffer();
			sbLine = new StringBuffer();
		}
		else if (writerBinary != null) {
			int length = 100100;
			byteBuffer = ByteBuffer.allocate(length);
			byteBuffer.order(_byteOrderToSave);
		}
		
		String EOL = Common.EOL;
		// IDs restart at 1 for each region file.
		long particleID = 1;
		for (int k=0; k<nBucketsZ; k++) {
			for (int j=0; j<nBucketsY; j++) {
				for (int i=0; i<nBucketsX; i++) {
					
					byte buckeState = bucketArray.getBucketState(i, j, k);
					// Only the region's marked buckets are written; other water is skipped.
					if (buckeState == stateToSave) {

						// Log.
						boolean flgLog = false;
												
						float x = 0.0F;
						float y = 0.0F;
						float z = 0.0F;
						float vx = 0.0F;
						float vy = 0.0F;
						float vz = 0.0F;
						float distance = 0.0F;
						float nx = 0.0F;
						float ny = 0.0F;
						float nz = 0.0F;
						
						if (positionTypeCenter) {
							x = bucketArray.getCoordinateXOfCenterOfBucket(i);
							y = bucketArray.getCoordinateYOfCenterOfBucket(j);
							z = bucketArray.getCoordinateZOfCenterOfBucket(k);
						}
						else if (positionTypeVertex) {
							x = bucketArray.getCoordinateXOfLowerCornerOfBucket(i);
							y = bucketArray.getCoordinateYOfLowerCornerOfBucket(j);
							z = bucketArray.getCoordinateZOfLowerCornerOfBucket(k);
						}
						if (bucketDistance != null) {
							distance = bucketDistance.getBucketState(i, j, k);
						}
						if (bucketNormalX != null) {
							nx = bucketNormalX.getBucketState(i, j, k);
						}
						if (bucketNormalY != null) {
							ny = bucketNormalY.getBucketState(i, j, k);
						}
						if (bucketNormalZ != null) {
							nz = bucketNormalZ.getBucketState(i, j, k);
						}
							
						if (writerAscii != null) {
							sbLine.setLength(0);
							
							sbLine.append(formatLong(particleID, _lengthParticleID));
							sbLine.append(formatInt(volumdID, _lengthVolumeID));
							sbLine.append(formatFloat(x, _formatCoordX, _lengthCoordX));
							sbLine.append(formatFloat(y, _formatCoordY, _lengthCoordY));
							sbLine.append(formatFloat(z, _formatCoordZ, _lengthCoordZ));
							sbLine.append(formatFloat(vx, _formatVelocityX, _lengthVelocityX));
							sbLine.append(formatFloat(vy, _formatVelocityY, _lengthVelocityY));
							sbLine.append(formatFloat(vz, _formatVelocityZ, _lengthVelocityZ));
							sbLine.append(formatFloat(distance, _formatDistance, _lengthDistance));
							sbLine.append(formatFloat(nx, _formatNormalX, _lengthNormalX));
							sbLine.append(formatFloat(ny, _formatNormalY, _lengthNormalY));
							sbLine.append(formatFloat(nz, _formatNormalZ, _lengthNormalZ));
							
							if (flgLog) {
								_logger.info("line=\"" + sbLine.toString() + "\"");
							}
							
							sb.append(sbLine);
							sb.append(EOL);
							if (sb.length() > 100000) {
								writerAscii.write(sb.toString());
								sb.setLength(0);
							}
						}
						else if (writerBinary != null) {
							byteBuffer.putInt((int)particleID);
							byteBuffer.putInt((int)volumdID);
							byteBuffer.putFloat((float)x);
							byteBuffer.putFloat((float)y);
							byteBuffer.putFloat((float)z);
							byteBuffer.putFloat((float)vx);
							byteBuffer.putFloat((float)vy);
							byteBuffer.putFloat((float)vz);
							byteBuffer.putFloat((float)distance);
							byteBuffer.putFloat((float)nx);
							byteBuffer.putFloat((float)ny);
							byteBuffer.putFloat((float)nz);
							
							if (byteBuffer.position() > 100000) {
								writerBinary.write(byteBuffer.array(), 0, byteBuffer.position());
								byteBuffer.rewind();
							}
						}

						// Increment particle ID.
						particleID++;
					}
				}
			}
		}
		
		// Output rest data.
		if (writerAscii != null) {
			if (sb.length() > 0) {
				writerAscii.write(sb.toString());
				sb.setLength(0);
			}
		}
		else if (writerBinary != null) {
			if (byteBuffer.position() > 0) {
				writerBinary.write(byteBuffer.array(), 0, byteBuffer.position());
				byteBuffer.rewind();
			}
		}

		return;
	}
	
	private void printUsage(){
	}
	
	/**
	 * Pads on the left with spaces up to length and never truncates; formatInt(3, 3) gives "  3".
	 */
	private static String formatInt(int value, int length) {

		String str = Integer.toString(value);
		while(str.length() < length) {

			str = " " + str;
		}

		return str;
	}
	
	/**
	 * Same padding as formatInt, for the long particle IDs.
	 */
	private static String formatLong(long value, int length) {

		String str = Long.toString(value);
		while(str.length() < length) {

			str = " " + str;
		}

		return str;
	}
	
	/**
	 * Formats with the given DecimalFormat, which rounds half-even by default, then pads; 1.5 with
	 * "0.0000" and width 11 gives five spaces then "1.5000".
	 */
	private static String formatFloat(float value, DecimalFormat format, int length) {

		String str = format.format(value);
		// A value longer than length is left as is and widens its column.
		while(str.length() < length) {

			str = " " + str;
		}

		return str;
	}
}
