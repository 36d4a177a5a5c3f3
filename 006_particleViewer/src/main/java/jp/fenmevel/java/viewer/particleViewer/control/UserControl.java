package jp.fenmevel.java.viewer.particleViewer.control;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Controller for user specified information.
 */
public class UserControl {
	/** The file name for storing user settings. */
	private static final String PROPERIES_FILE_NAME = "userSetting.properties";
	/** Key: Whether to save and use point style. */
	private static final String KEY_DO_SAVE_POINT_STYLE = "doSavePointStyle";
	/** Key: Whether to save and use fonts. */
	private static final String KEY_DO_SAVE_FONT = "doSaveFont";
	/** Key: Style of particles whose alpha is 100. */
	private static final String KEY_POINT_STYLE_REGULAR = "pointStyleRegular";
	/** Key: Size of particles whose alpha is 100. */
	private static final String KEY_POINT_SIZE_REGULAR = "pointSizeRegular";
	/** Key: Style of particles whose alpha is not 100. */
	private static final String KEY_POINT_STYLE_SPECIAL = "pointStyleSpecial";
	/** Key: Size of particles whose alpha is not 100. */
	private static final String KEY_POINT_SIZE_SPECIAL = "pointSizeSpecial";
	/** Key: Font name used for the name of the variables (particle attribute) and colorbar ranges.*/
	private static final String KEY_FONT_NAME_FOR_VARIABLE_NAME = "fontNameForVariableName";
	/** Key: Font style used for the name of variables (particle attribute) and colorbar ranges. */
	private static final String KEY_FONT_STYLE_FOR_VARIABLE_NAME = "fontStyleForVariableName";
	/** Key: font size used for the name of the variables (particle attribute) and colorbar ranges. */
	private static final String KEY_FONT_SIZE_FOR_VARIABLE_NAME = "fontSizeForVariableName";
	/** Key: font name used for colorbar value. */
	private static final String KEY_FONT_NAME_FOR_COLORBAR = "fontNameForColorBar";
	/** Key: font style used for colorbar values. */
	private static final String KEY_FONT_STYLE_FOR_COLORBAR = "fontStyleForColorBar";
	/** Key: font size used for colorbar values. */
	private static final String KEY_FONT_SIZE_FOR_COLORBAR = "fontSizeForColorBar";
	/** Key: font name used for axis labels. */
	private static final String KEY_FONT_NAME_FOR_AXIS_LABEL = "fontNameForAxisLabel";
	/** Key: font style used for axis labels. */
	private static final String KEY_FONT_STYLE_FOR_AXIS_LABEL = "fontStyleForAxisLabel";
	/** Key: font size used for axis labels. */
	private static final String KEY_FONT_SIZE_FOR_AXIS_LABEL = "fontSizeForAxisLabel";
	/** Key: X coordinate of top-left position of the window on exit. */
	private static final String KEY_ON_EXIT_WINDOW_POSITION_X = "onExitWindowPositionX";
	/** Key: Y coordinate of top-left position of the window on exit. */
	private static final String KEY_ON_EXIT_WINDOW_POSITION_Y = "onExitWindowPositionY";
	/** Key: Window width on exit. */
	private static final String KEY_ON_EXIT_WINDOW_WIDTH = "onExitWindowWidth";
	/** Key: Window height on exit. */
	private static final String KEY_ON_EXIT_WINDOW_HEIGHT = "onExitWindowHeight";
	/** Key: Rotation degrees per key operation. */
	private static final String KEY_DEGREE_FOR_ROTATION = "degreeForRotation";
	/** Key: Flag showing whether to calculate min/max value using opaque particles. */
	private static final String KEY_COMPUTE_MIN_MAX_BY_OPAQUE_PARTICLES = "computeMinMaxByOpaqueParticles";
	/** Key: Number of viewpoint settings saved in memory. */
	private static final String KEY_NUM_MEMORY_VIEW_POINTS = "numMemoryViewPoints";
	/** Key: Path of user profile for the DAT file. */
	private static final String KEY_DAT_PROPERTIES_FILE_PATH = "DATPropertiesFilePath";
	/** Key: Path of user profile for the particle attribute file. */
	private static final String KEY_DAU_PROPERTIES_FILE_PATH = "DAUPropertiesFilePath";
	/** Key: Path of user profile for the arithmetic calculate. */
	private static final String KEY_VALUE_CALCULATION_PROPERTIES_FILE_PATH = "ValueCalculationPropertiesFilePath";
	
	/** Key: Program path for movie rendering. */
	private static final String KEY_PATH_FOR_MOVIE_RENDERING_PROGRAM = "PathForMovieRenderingProgram";
	/** Key: Option for movie rendering. */
	private static final String KEY_MOVIE_OPTION_INPUT = "MovieOptionInput";
	/** Key: Option for movie rendering. */
	private static final String KEY_MOVIE_OPTION_OUTPUT = "MovieOptionOutput";
	/** Key: Default interspace distance of particle. */
	private static final String KEY_DEFAULT_PARTICLE_DISTANCE = "defaultParticleDistance";
	
	/** Key: background color. */
	private static final String KEY_COLOR_BACK_GROUND = "colorBackGround";
	/** Key: color for minimum value condition. */
	private static final String KEY_COLOR_LOWER_BOUND = "colorLowerBound";
	/** Key: color for maximum value condition. */
	private static final String KEY_COLOR_UPPER_BOUND = "colorUpperBound";
	/** Key: particle color. */
	private static final String KEY_COLOR_PARTICLE = "colorParticle";
	/** Key: node color. */
	private static final String KEY_COLOR_NODE = "colorNode";
	/** Key: wireframe color. */
	private static final String KEY_COLOR_EDGE = "colorEdge";
	/** Key: face color. */
	private static final String KEY_COLOR_FACE = "colorFace";
	/** Key: recent files. */
	private static final String KEY_RECENT_FILES = "RecentFiles";
	/** Number of record of recent files. */
	public static final int NUM_RECENT_FILES = 20;
	
	/** Single instance of UserControl. */
	private static UserControl _instance = null;
	/** A logger output class. */
	private Logger _logger = Logger.getLogger(this.getClass().getName());
	/** A resource manager. */
	private ResourceManager _rm;
	/** Path of user profile for the DAT file.  */
	private String _DATPropertiesFilePath;
	/** Path of user profile for the particle attribute file. */
	private String _DAUPropertiesFilePath;
	/** Path of user profile for the arithmetic calculate. */
	private String _valueCalculationPropertiesFilePath;
	/** Whether to save and use point style. */
	private boolean _doSavePointStyle;
	/** Whether to save and use fonts. */
	private boolean _doSaveFont;
	/** Flag showing whether to calculate min/max value using opaque particles. */
	private boolean _computeMinMaxByOpaqueParticles;
	/** Style of particles whose alpha is 100. */
	private String _pointStyleRegular;
	/** Size of particles whose alpha is 100. */
	private int _pointSizeRegular;
	/** Style of particles whose alpha is not 100. */
	private String _pointStyleSpecial;
	/** Size of particles whose alpha is not 100. */
	private int _pointSizeSpecial;
	/** Font name used for the name of the variables (particle attribute) and colorbar ranges.*/
	private String _fontNameForVariableName;
	/** Font style used for the name of variables (particle attribute) and colorbar ranges. */
	private int _fontStyleForVariableName;
	/** Font size used for the name of the variables (particle attribute) and colorbar ranges. */
	private int _fontSizeForVariableName;
	/** font name used for colorbar values. */
	private String _fontNameForColorBar;
	/** font style used for colorbar values. */
	private int _fontStyleForColorBar;
	/** font size used for colorbar values. */
	private int _fontSizeForColorBar;
	/** font name used for axis labels. */
	private String _fontNameForAxisLabel;
	/** font style used for axis labels. */
	private int _fontStyleForAxisLabel;
	/** font size used for axis labels. */
	private int _fontSizeForAxisLabel;
	/** X coordinate of top-left position of the window on exit. */
	private int _onExitWindowPositionX;
	/** Y coordinate of top-left position of the window on exit. */
	private int _onExitWindowPositionY;
	/** Window width on exit. */
	private int _onExitWindowWidth;
	/** Window height on exit. */
	private int _onExitWindowHeight;
	/** Rotation degrees per key operation. */
	private float _degreeForRotation;
	/** Number of viewpoint settings saved in memory. */
	private int _nMemoryViewPoints;
	/** Program path for movie rendering. */
	private String _pathForMovieRenderingProgram;
	/** Option for movie rendering. */
	private String _movieOptionInput;
	/** Option for movie rendering. */
	private String _movieOptionOutput;
	
	/** Whether the default interspace distance of particle is enabled. */
	private boolean _isDefaultParticleDistanceEnabled;
	/** Default interspace distance of particle. */
	private float _defaultParticleDistance;
	
	/** background color. */
	private int[] _colorBackGround;
	/** color for minimum value condition. */
	private int[] _colorLowerBound;
	/** color for maximum value condition. */
	private int[] _colorUpperBound;
	/** particle color. */
	private int[] _colorParticle;
	/** node color. */
	private int[] _colorNode;
	/** wireframe color. */
	private int[] _colorEdge;
	/** face color. */
	private int[] _colorFace;
	/** recent files. */
	private ArrayList<String> _listRecentFilePaths;
	
	/**
	 * Single instance of UserControl.
	 * @return Single instance of UserControl
	 */
	public static UserControl getInstance() {
		// Lazily creates the single instance on first call, which also reads the user profile from
		// disk; every later call returns that same object.
		if(_instance == null) {
			_instance = new UserControl();
		}
		return _instance;
	}
	
	/**
	 * Constructor.  Initializes values and reads the profile. 
	 */
	private UserControl() {
		// Defaults are applied before the profile is read, so any key missing from the file, or
		// whose value fails its type check, keeps the value set here.
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		_rm = ResourceManager.getInstance();
		setDefault();
		loadProperties();
	}
	
	/**
	 * Initializes values. 
	 */
	private void setDefault() {
		// Values written here are the ones used when the profile cannot be read at all, for
		// example on the first run before any profile has been saved.
		_doSavePointStyle = false;
		_doSaveFont = false;
		_computeMinMaxByOpaqueParticles = false;
		_pointStyleRegular = "square";
		_pointSizeRegular = 4;
		_pointStyleSpecial = "square";
		_pointSizeSpecial = 10;
		// A null font name makes the matching font getter return null, so the caller decides the
		// font; the style 0 and size 1 here are only used if a name arrives from the profile
		// without a style or size.
		_fontNameForVariableName = null;
		_fontStyleForVariableName = 0;
		_fontSizeForVariableName = 1;
		_fontNameForColorBar = null;
		_fontStyleForColorBar = 0;
		_fontSizeForColorBar = 1;
		_fontNameForAxisLabel = null;
		_fontStyleForAxisLabel = 0;
		_fontSizeForAxisLabel = 1;
		// -1 for position and size is what gets written back by saveProperties when the window
		// values are never set.
		_onExitWindowPositionX = -1;
		_onExitWindowPositionY = -1;
		_onExitWindowWidth = -1;
		_onExitWindowHeight = -1;
		_degreeForRotation = 30.0f;
		_nMemoryViewPoints = 5;
		_pathForMovieRenderingProgram = MovieControl.DEFAULT_PATH_FOR_MOVIE_RENDERING_PROGRAM;
		_movieOptionInput = "-r 1";
		_movieOptionOutput = "-y -qscale 0";
		// Built from the user directory and a resource-supplied file name; a profile entry for the
		// same key replaces it.
		_DATPropertiesFilePath = Common.USER_DIR + Common.FILE_SEARATOR + _rm.getString("userControl.default.DATPropertiesFileName");
		_DAUPropertiesFilePath = Common.USER_DIR + Common.FILE_SEARATOR + _rm.getString("userControl.default.DAUPropertiesFileName");
		_valueCalculationPropertiesFilePath = "";
		
		// Whether the default interspace distance of particle is enabled and the default interspace distance of particle.
		_isDefaultParticleDistanceEnabled = false; 
		_defaultParticleDistance = 0.0f;
		// Null colors mean no color was chosen; saveProperties skips null colors, so they stay
		// unset in the profile.
		_colorBackGround = null;
        _colorLowerBound = null;
		_colorUpperBound = null;
		_colorParticle = null;
		_colorNode = null;
		_colorEdge = null;
		_colorFace = null;
		// recent files
		_listRecentFilePaths = new ArrayList<String>();
	}
	
	/**
	 * Reads the profile and overwrites values. 
	 */
	private void loadProperties() {
		Properties properties = new Properties();
		// The file name is appended to PATH_TMPDIR with no separator added, and saveProperties
		// builds the same path the same way; both must change together.
		String filePath = Common.PATH_TMPDIR + PROPERIES_FILE_NAME;
		File fileProperties = new File(filePath);
		boolean isSuccess = true;
		try {
			// Before reading the profile, create a directory in the temp directory. 
			fileProperties.getParentFile().mkdirs();
			// A missing or unreadable file lands in the catch below, so the viewer keeps running
			// on the defaults.
			FileInputStream inputStrem = new FileInputStream(fileProperties);
			try {
				properties.load(inputStrem);
			}
			finally {
				inputStrem.close();
			}
		}
		// Skip it if it fails to read (do not stop the program).
		catch(Exception e) {
			isSuccess = false;
			StringBuffer strbuff = new StringBuffer();
			strbuff.append("########################################").append(Common.EOL);
			strbuff.append("### Failed to load user profile.").append(Common.EOL);
			strbuff.append("### " + fileProperties.getAbsolutePath()).append(Common.EOL);
			strbuff.append("########################################");
			_logger.info(strbuff.toString());
		}
		// On a failed read, nothing below runs: every field keeps its default and the recent-file
		// list stays empty.
		if(!isSuccess) {
			return;
		}
		// Overwrites values based on the content of the user profile.
		Set<String> setPropertyNames = properties.stringPropertyNames();
		// Keys are matched case-insensitively. If the file holds two keys that differ only in
		// case, both match, and the set's iteration order decides which value is applied last.
		for(String key : setPropertyNames) {
			if(key != null) {
				String value = properties.getProperty(key);
				int valueInt = 0;
				int[] valueIntArray = null;
				float valueFloat = 0f;
				float[] valueFloatArray = null;
				boolean valueBoolean = false;
				boolean isOKInt = false;
				boolean isOKIntArray = false;
				boolean isOKFloat = false;
				boolean isOKFloatArray = false;
				boolean isOKBoolean = false;
				// Every value is tried as int, float, boolean, int array and float array up front;
				// each branch below then takes only the type it needs, and a key whose value fails
				// that type falls through with no effect. For example "4" passes both int and
				// float, while "4.5" passes only float.
				if(value != null) {
					String[] valueSplit = value.split(",");
					try {
						valueInt = Integer.parseInt(value);
						isOKInt = true;
					}
					catch(Exception e) {
					}
					try {
						valueFloat = Float.parseFloat(value);
						isOKFloat = true;
					}
					catch(Exception e) {
					}
					try {
						// Only true/on and false/off, in any case, count as booleans; any other
						// text leaves isOKBoolean false and the boolean setting unchanged.
						if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on")) {
							valueBoolean = true;
							isOKBoolean = true;
						}
						else if(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("off")) {
							valueBoolean = false;
							isOKBoolean = true;
						}
					}
					catch(Exception e) {
					}
					// The comma-split parts also feed the array parsers, so "255,0,0,255" gives a
					// four-element int array, and a single number such as "3" gives an array of
					// length one.
					valueIntArray = Common.toIntArrayFromStringArray(valueSplit);
					if(valueIntArray != null) {
						isOKIntArray = true;
					}
					valueFloatArray = Common.toFloatArrayFromStringArray(valueSplit);
					if(valueFloatArray != null) {
						isOKFloatArray = true;
					}
				}
				// ==================
				// Point
				// ==================
				if(key.equalsIgnoreCase(KEY_DO_SAVE_POINT_STYLE) && isOKBoolean) {
					_doSavePointStyle = valueBoolean;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_DO_SAVE_FONT) && isOKBoolean) {
					_doSaveFont = valueBoolean;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_POINT_STYLE_REGULAR)) {
					_pointStyleRegular = value;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_POINT_SIZE_REGULAR) && isOKInt) {
					_pointSizeRegular = valueInt;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_POINT_STYLE_SPECIAL)) {
					_pointStyleSpecial = value;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_POINT_SIZE_SPECIAL) && isOKInt) {
					_pointSizeSpecial = valueInt;
					continue;
				}
				// ==================
				// Font
				// ==================
				else if(key.equalsIgnoreCase(KEY_FONT_NAME_FOR_VARIABLE_NAME)) {
					_fontNameForVariableName = value;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_FONT_STYLE_FOR_VARIABLE_NAME) && isOKInt) {
					_fontStyleForVariableName = valueInt;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_FONT_SIZE_FOR_VARIABLE_NAME) && isOKInt) {
					_fontSizeForVariableName = valueInt;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_FONT_NAME_FOR_COLORBAR)) {
					_fontNameForColorBar = value;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_FONT_STYLE_FOR_COLORBAR) && isOKInt) {
					_fontStyleForColorBar = valueInt;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_FONT_SIZE_FOR_COLORBAR) && isOKInt) {
					_fontSizeForColorBar = valueInt;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_FONT_NAME_FOR_AXIS_LABEL)) {
					_fontNameForAxisLabel = value;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_FONT_STYLE_FOR_AXIS_LABEL) && isOKInt) {
					_fontStyleForAxisLabel = valueInt;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_FONT_SIZE_FOR_AXIS_LABEL) && isOKInt) {
					_fontSizeForAxisLabel = valueInt;
					continue;
				}
				// ==================
				// Window position and size on exit
				// ==================
				else if(key.equalsIgnoreCase(KEY_ON_EXIT_WINDOW_POSITION_X) && isOKInt) {
					_onExitWindowPositionX = valueInt;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_ON_EXIT_WINDOW_POSITION_Y) && isOKInt) {
					_onExitWindowPositionY = valueInt;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_ON_EXIT_WINDOW_WIDTH) && isOKInt) {
					_onExitWindowWidth = valueInt;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_ON_EXIT_WINDOW_HEIGHT) && isOKInt) {
					_onExitWindowHeight = valueInt;
					continue;
				}
				// ==================
				// Other
				// ==================
				else if(key.equalsIgnoreCase(KEY_DEGREE_FOR_ROTATION) && isOKFloat) {
					_degreeForRotation = valueFloat;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_COMPUTE_MIN_MAX_BY_OPAQUE_PARTICLES) && isOKBoolean) {
					_computeMinMaxByOpaqueParticles = valueBoolean;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_NUM_MEMORY_VIEW_POINTS) && isOKInt) {
					_nMemoryViewPoints = valueInt;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_DAT_PROPERTIES_FILE_PATH)) {
					_DATPropertiesFilePath = value;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_DAU_PROPERTIES_FILE_PATH)) {
					_DAUPropertiesFilePath = value;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_VALUE_CALCULATION_PROPERTIES_FILE_PATH)) {
					_valueCalculationPropertiesFilePath = value;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_PATH_FOR_MOVIE_RENDERING_PROGRAM)) {
					_pathForMovieRenderingProgram = value;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_MOVIE_OPTION_INPUT)) {
					_movieOptionInput = value;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_MOVIE_OPTION_OUTPUT)) {
					_movieOptionOutput = value;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_DEFAULT_PARTICLE_DISTANCE) && isOKFloat) {
					// Whether the default interspace distance of particle is enabled and the default interspace distance of particle.
					if(valueFloat > 0f) {
						_isDefaultParticleDistanceEnabled = true;
						_defaultParticleDistance = valueFloat;
					}
					continue;
				}
				// ==================
				// Color
				// ==================
				else if(key.equalsIgnoreCase(KEY_COLOR_BACK_GROUND) && isOKIntArray && valueIntArray.length >= 4) {
					_colorBackGround = valueIntArray;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_COLOR_LOWER_BOUND) && isOKIntArray && valueIntArray.length >= 4) {
					_colorLowerBound = valueIntArray;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_COLOR_UPPER_BOUND) && isOKIntArray && valueIntArray.length >= 4) {
					_colorUpperBound = valueIntArray;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_COLOR_PARTICLE) && isOKIntArray && valueIntArray.length >= 4) {
					_colorParticle = valueIntArray;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_COLOR_NODE) && isOKIntArray && valueIntArray.length >= 4) {
					_colorNode = valueIntArray;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_COLOR_EDGE) && isOKIntArray && valueIntArray.length >= 4) {
					_colorEdge = valueIntArray;
					continue;
				}
				else if(key.equalsIgnoreCase(KEY_COLOR_FACE) && isOKIntArray && valueIntArray.length >= 4) {
					_colorFace = valueIntArray;
					continue;
				}
			}
		}
		// Recent files are read by exact key name, "RecentFiles.0" to "RecentFiles.19", in index
		// order; the literal prefix must match KEY_RECENT_FILES used when saving. Missing indices
		// are skipped, so the list closes up any gaps.
		for(int i = 0; i < NUM_RECENT_FILES; i++) {
			String key = "RecentFiles." + i;
			String value = properties.getProperty(key);
			if(value != null) {
				_listRecentFilePaths.add(value);
			}
		}
	}
	
	/**
	 * Save the user specified configurations to the user profile. 
	 */
	public void saveProperties() {
		// A fresh Properties is filled and written over the whole file, so keys not set here, such
		// as an old recent-file index past the current list size, do not survive a save.
		Properties properties = new Properties();
		properties.setProperty(KEY_DO_SAVE_POINT_STYLE, Boolean.toString(_doSavePointStyle));
		// Point style and size are written only when the flag is on, and each style/size pair only
		// when the style is non-null and the size positive. Otherwise the keys are left out and
		// the next load falls back to the defaults.
		if(_doSavePointStyle) {
			if(_pointStyleRegular != null && _pointSizeRegular > 0) {
				properties.setProperty(KEY_POINT_STYLE_REGULAR, _pointStyleRegular);
				properties.setProperty(KEY_POINT_SIZE_REGULAR, Integer.toString(_pointSizeRegular));
			}
			if(_pointStyleSpecial != null && _pointSizeSpecial > 0) {
				properties.setProperty(KEY_POINT_STYLE_SPECIAL, _pointStyleSpecial);
				properties.setProperty(KEY_POINT_SIZE_SPECIAL, Integer.toString(_pointSizeSpecial));
			}
		}
		properties.setProperty(KEY_DO_SAVE_FONT, Boolean.toString(_doSaveFont));
		// With the font flag on, all three font names must be non-null: Properties rejects null
		// values, and this call sits outside the try below.
		if(_doSaveFont) {
			properties.setProperty(KEY_FONT_NAME_FOR_VARIABLE_NAME, _fontNameForVariableName );
			properties.setProperty(KEY_FONT_STYLE_FOR_VARIABLE_NAME, Integer.toString(_fontStyleForVariableName ) );
			properties.setProperty(KEY_FONT_SIZE_FOR_VARIABLE_NAME, Integer.toString(_fontSizeForVariableName ) );
			properties.setProperty(KEY_FONT_NAME_FOR_COLORBAR, _fontNameForColorBar);
			properties.setProperty(KEY_FONT_STYLE_FOR_COLORBAR,  Integer.toString(_fontStyleForColorBar) );
			properties.setProperty(KEY_FONT_SIZE_FOR_COLORBAR,  Integer.toString(_fontSizeForColorBar) );
			properties.setProperty(KEY_FONT_NAME_FOR_AXIS_LABEL, _fontNameForAxisLabel);
			properties.setProperty(KEY_FONT_STYLE_FOR_AXIS_LABEL,  Integer.toString(_fontStyleForAxisLabel) );
			properties.setProperty(KEY_FONT_SIZE_FOR_AXIS_LABEL,  Integer.toString(_fontSizeForAxisLabel) );
		}
		// Window bounds are always written, including the -1 defaults if they were never set.
		properties.setProperty(KEY_ON_EXIT_WINDOW_POSITION_X,  Integer.toString(_onExitWindowPositionX));
		properties.setProperty(KEY_ON_EXIT_WINDOW_POSITION_Y,  Integer.toString(_onExitWindowPositionY));
		properties.setProperty(KEY_ON_EXIT_WINDOW_WIDTH,  Integer.toString(_onExitWindowWidth));
		properties.setProperty(KEY_ON_EXIT_WINDOW_HEIGHT,  Integer.toString(_onExitWindowHeight));
		properties.setProperty(KEY_DEGREE_FOR_ROTATION,  Float.toString(_degreeForRotation));
		
		properties.setProperty(KEY_COMPUTE_MIN_MAX_BY_OPAQUE_PARTICLES,  Boolean.toString(_computeMinMaxByOpaqueParticles));
		// These paths and the two movie options must be non-null when saving, because Properties
		// rejects null values; only the movie program path is checked.
		properties.setProperty(KEY_DAT_PROPERTIES_FILE_PATH, _DATPropertiesFilePath);
		properties.setProperty(KEY_DAU_PROPERTIES_FILE_PATH, _DAUPropertiesFilePath);
		properties.setProperty(KEY_VALUE_CALCULATION_PROPERTIES_FILE_PATH, _valueCalculationPropertiesFilePath);
		if(_pathForMovieRenderingProgram != null) {
			properties.setProperty(KEY_PATH_FOR_MOVIE_RENDERING_PROGRAM, _pathForMovieRenderingProgram);
		}
		properties.setProperty(KEY_MOVIE_OPTION_INPUT, _movieOptionInput);
		properties.setProperty(KEY_MOVIE_OPTION_OUTPUT, _movieOptionOutput);
		
		// A non-positive view-point count is not written, so the next load returns to the default
		// of 5.
		if(_nMemoryViewPoints > 0) {
			properties.setProperty(KEY_NUM_MEMORY_VIEW_POINTS,  Integer.toString(_nMemoryViewPoints));
		}
		// Writing the distance only when enabled and positive keeps the saved file within what
		// loadProperties accepts; a disabled distance is simply omitted.
		if(_isDefaultParticleDistanceEnabled && _defaultParticleDistance > 0f) {
			properties.setProperty(KEY_DEFAULT_PARTICLE_DISTANCE,  Float.toString(_defaultParticleDistance));
		}
		
		if(_colorBackGround != null) {
			String strColor = Common.toStringFromIntArray(_colorBackGround);
			properties.setProperty(KEY_COLOR_BACK_GROUND, strColor);
		}
		if(_colorLowerBound != null) {
			String strColor = Common.toStringFromIntArray(_colorLowerBound);
			properties.setProperty(KEY_COLOR_LOWER_BOUND, strColor);
		}
		if(_colorUpperBound != null) {
			String strColor = Common.toStringFromIntArray(_colorUpperBound);
			properties.setProperty(KEY_COLOR_UPPER_BOUND, strColor);
		}
		if(_colorParticle != null) {
			String strColor = Common.toStringFromIntArray(_colorParticle);
			properties.setProperty(KEY_COLOR_PARTICLE, strColor);
		}
		if(_colorNode != null) {
			String strColor = Common.toStringFromIntArray(_colorNode);
			properties.setProperty(KEY_COLOR_NODE, strColor);
		}
		if(_colorEdge != null) {
			String strColor = Common.toStringFromIntArray(_colorEdge);
			properties.setProperty(KEY_COLOR_EDGE, strColor);
		}
		if(_colorFace != null) {
			String strColor = Common.toStringFromIntArray(_colorFace);
			properties.setProperty(KEY_COLOR_FACE, strColor);
		}
		
		// recent files
		for(int i = 0; i < NUM_RECENT_FILES; i++) {
			String key = KEY_RECENT_FILES + "." + i;
			if(i < _listRecentFilePaths.size()) {
				String filePath = _listRecentFilePaths.get(i);
				properties.setProperty(key, filePath);
			}
		}
		
		String filePath = Common.PATH_TMPDIR + PROPERIES_FILE_NAME;
		File fileProperties = new File(filePath);
		// A write failure is logged and swallowed so exiting or saving never stops the program;
		// the settings in memory are unaffected.
		try {
			FileOutputStream outputStrem = new FileOutputStream(fileProperties);
			try {
				properties.store(outputStrem, "");
			}
			finally {
				outputStrem.close();
			}
		}
		// Skip it if it fails to write (do not stop the program).
		catch(Exception e) {
			StringBuffer strbuff = new StringBuffer();
			strbuff.append("########################################").append(Common.EOL);
			strbuff.append("### Failed to save user profile.").append(Common.EOL);
			strbuff.append("### " + fileProperties.getAbsolutePath()).append(Common.EOL);
			strbuff.append("########################################");
			_logger.info(strbuff.toString());
		}
	}
	
	/**
	 * Returns whether to save and use point style.
	 * @return Whether to save and use point style
	 */
	public boolean getDoSavePointStyle() {
		return _doSavePointStyle;
	}

	/**
	 * Sets whether to save and use point style.
	 * @param flg Whether to save and use point style
	 */
	public void setDoSavePointStyle(boolean flg) {
		_doSavePointStyle = flg;
	}

	/**
	 * Returns whether to save and use fonts.
	 * @return Whether to save and use fonts
	 */
	public boolean getDoSaveFont() {
		return _doSaveFont;
	}

	/**
	 * Sets whether to save and use fonts.
	 * @param flg Whether to save and use fonts
	 */
	public void setDoSaveFont(boolean flg) {
		_doSaveFont = flg;
	}

	/**
	 * Returns style of particles whose alpha is 100.
	 * @return Style of particles whose alpha is 100
	 */
	public String getPointStyleRegular() {
		return _pointStyleRegular;
	}

	/**
	 * Sets style of particles whose alpha is 100.
	 * @param style Style of particles whose alpha is 100
	 */
	public void setPointStyleRegular(String style) {
		_pointStyleRegular = style;
	}

	/**
	 * Returns size of particles whose alpha is 100.
	 * @return Size of particles whose alpha is 100
	 */
	public int getPointSizeRegular() {
		return _pointSizeRegular;
	}

	/**
	 * Sets size of particles whose alpha is 100.
	 * @param size Size of particles whose alpha is 100
	 */
	public void setPointSizeRegular(int size) {
		_pointSizeRegular = size;
	}

	/**
	 * Returns style of particles whose alpha is not 100.
	 * @return Style of particles whose alpha is not 100
	 */
	public String getPointStyleSpecial() {
		return _pointStyleSpecial;
	}

	/**
	 * Sets style of particles whose alpha is not 100.
	 * @param style Style of particles whose alpha is not 100
	 */
	public void setPointStyleSpecial(String style) {
		_pointStyleSpecial = style;
	}

	/**
	 * Returns size of particles whose alpha is not 100.
	 * @return Size of particles whose alpha is not 100
	 */
	public int getPointSizeSpecial() {
		return _pointSizeSpecial;
	}

	/**
	 * Sets size of particles whose alpha is not 100.
	 * @param size Size of particles whose alpha is not 100
	 */
	public void setPointSizeSpecial(int size) {
		_pointSizeSpecial = size;
	}
	
	/**
	 * Returns font used for the name of the variables (particle attribute) and colorbar ranges.
	 * @return Font used for the name of the variables (particle attribute) and colorbar ranges
	 */
	public Font getFontForVariableName(){
		// Returns null until a font name has been set or loaded, so callers must supply their own
		// default.
		Font font = null;
		if(_fontNameForVariableName != null) {
			font = new Font(_fontNameForVariableName, _fontStyleForVariableName, _fontSizeForVariableName);
		}
		return font;
	}
	/**
	 * Sets font used for the name of the variables (particle attribute) and colorbar ranges.
	 * @param font Font used for the name of the variables (particle attribute) and colorbar ranges
	 */
	public void setFontForVariableName(Font font) {
		// A null font is ignored and the previous name, style and size are kept.
		if(font != null) {
			_fontNameForVariableName = font.getName();
			_fontStyleForVariableName = font.getStyle();
			_fontSizeForVariableName = font.getSize();
		}
	}
	/**
	 * Returns font used for colorbar values.
	 * @return Font used for colorbar values
	 */
	public Font getFontForColorBar(){
		Font font = null;
		if(_fontNameForColorBar != null) {
			font = new Font(_fontNameForColorBar, _fontStyleForColorBar, _fontSizeForColorBar);
		}
		return font;
	}
	/**
	 * Sets font used for colorbar values.
	 * @param font Font used for colorbar values
	 */
	public void setFontForColorBar(Font font) {
		if(font != null) {
			_fontNameForColorBar = font.getName();
			_fontStyleForColorBar = font.getStyle();
			_fontSizeForColorBar = font.getSize();
		}
	}
	/**
	 * Returns font used for axis labels.
	 * @return Font used for axis labels
	 */
	public Font getFontForAxisLabel(){
		Font font = null;
		if(_fontNameForAxisLabel != null) {
			font = new Font(_fontNameForAxisLabel, _fontStyleForAxisLabel, _fontSizeForAxisLabel);
		}
		return font;
	}
	/**
	 * Sets font used for axis labels.
	 * @param font Font used for axis labels
	 */
	public void setFontForAxisLabel(Font font) {
		if(font != null) {
			_fontNameForAxisLabel = font.getName();
			_fontStyleForAxisLabel = font.getStyle();
			_fontSizeForAxisLabel = font.getSize();
		}
	}

	/**
	 * Returns X coordinate of top-left position of the window on exit.
	 * @return X coordinate of top-left position of the window on exit
	 */
	public int getOnExitWindowPositionX() {
		return _onExitWindowPositionX;
	}

	/**
	 * Sets X coordinate of top-left position of the window on exit.
	 * @param onExitWindowPositionX X coordinate of top-left position of the window on exit
	 */
	public void setOnExitWindowPositionX(int onExitWindowPositionX) {
		this._onExitWindowPositionX = onExitWindowPositionX;
	}

	/**
	 * Returns Y coordinate of top-left position of the window on exit.
	 * @return Y coordinate of top-left position of the window on exit
	 */
	public int getOnExitWindowPositionY() {
		return _onExitWindowPositionY;
	}

	/**
	 * Sets Y coordinate of top-left position of the window on exit.
	 * @param onExitWindowPositionY Y coordinate of top-left position of the window on exit
	 */
	public void setOnExitWindowPositionY(int onExitWindowPositionY) {
		this._onExitWindowPositionY = onExitWindowPositionY;
	}

	/**
	 * Returns window width on exit.
	 * @return Window width on exit
	 */
	public int getOnExitWindowWidth() {
		return _onExitWindowWidth;
	}

	/**
	 * Sets window width on exit.
	 * @param onExitWindowWidth Window width on exit
	 */
	public void setOnExitWindowWidth(int onExitWindowWidth) {
		this._onExitWindowWidth = onExitWindowWidth;
	}

	/**
	 * Returns window height on exit.
	 * @return Window height on exit
	 */
	public int getOnExitWindowHeight() {
		return _onExitWindowHeight;
	}

	/**
	 * Sets window height on exit.
	 * @param onExitWindowHeight Window height on exit
	 */
	public void setOnExitWindowHeight(int onExitWindowHeight) {
		this._onExitWindowHeight = onExitWindowHeight;
	}

	/**
	 * Returns rotation degrees per key operation.
	 * @return Rotation degrees per key operation
	 */
	public float getDegreeForRotation() {
		return _degreeForRotation;
	}

	/**
	 * Sets rotation degrees per key operation.
	 * @param deg rotation degrees per key operation
	 */
	public void setDegreeForRotation(float deg) {
		this._degreeForRotation = deg;
	}

	/**
	 * Returns number of viewpoint settings saved in memory.
	 * @return Number of viewpoint settings saved in memory
	 */
	public int getNumMemoryViewPoints() {
		// Only the profile can change this value; nothing here sets it.
		return _nMemoryViewPoints;
	}
	
	/**
	 * Returns flag showing whether to calculate min/max value using opaque particles.
	 * @return The flag showing whether to calculate min/max value using opaque particles. 
	 */
	public boolean getComputeMinMaxByOpaqueParticles() {
		return _computeMinMaxByOpaqueParticles;
	}

	/**
	 * Sets flag showing whether to calculate min/max value using opaque particles.
	 * @param flg The flag showing whether to calculate min/max value using opaque particles.
	 */
	public void setComputeMinMaxByOpaqueParticles(boolean flg) {
		this._computeMinMaxByOpaqueParticles = flg;
	}

	/**
	 * Returns path of user profile for the DAT file.
	 * @return Path of user profile for the DAT file
	 */
	public String getDATPropertiesFilePath() {
		return _DATPropertiesFilePath;
	}

	/**
	 * Sets path of user profile for the DAT file.
	 * @param path Path of user profile for the DAT file.
	 */
	public void setDATPropertiesFilePath(String path) {
		this._DATPropertiesFilePath = path;
	}

	/**
	 * Returns path of user profile for the particle attribute file.
	 * @return Path of user profile for the particle attribute file
	 */
	public String getDAUPropertiesFilePath() {
		return _DAUPropertiesFilePath;
	}

	/**
	 * Sets path of user profile for the particle attribute file.
	 * @param path Path of user profile for the particle attribute file
	 */
	public void setDAUPropertiesFilePath(String path) {
		this._DAUPropertiesFilePath = path;
	}

	/**
	 * Returns path of user profile for the arithmetic calculate.
	 * @return Path of user profile for the arithmetic calculate
	 */
	public String getValueCalculationPropertiesFilePath() {
		return _valueCalculationPropertiesFilePath;
	}

	/**
	 * Sets path of user profile for the arithmetic calculate.
	 * @param path Path of user profile for the arithmetic calculate
	 */
	public void setValueCalculationPropertiesFilePath(String path) {
		this._valueCalculationPropertiesFilePath = path;
	}

	/**
	 * Returns program path for movie rendering.
	 * @return Program path for movie rendering
	 */
	public String getPathForMovieRenderingProgram() {
		return _pathForMovieRenderingProgram;
	}

	/**
	 * Sets program path for movie rendering.
	 * @param path Program path for movie rendering
	 */
	public void setPathForMovieRenderingProgram(String path) {
		_pathForMovieRenderingProgram = path;
	}

	/**
	 * Returns option for movie rendering.
	 * @return Option for movie rendering
	 */
	public String getMovieOptionInput() {
		return _movieOptionInput;
	}

	/**
	 * Sets option for movie rendering.
	 * @param option Option for movie rendering
	 */
	public void setMovieOptionInput(String option) {
		_movieOptionInput = option;
	}

	/**
	 * Returns option for movie rendering.
	 * @return Option for movie rendering
	 */
	public String getMovieOptionOutput() {
		return _movieOptionOutput;
	}

	/**
	 * Sets option for movie rendering.
	 * @param option Option for movie rendering
	 */
	public void setMovieOptionOutput(String option) {
		_movieOptionOutput = option;
	}
	
	/**
	 * Returns whether the default interspace distance of particle is enabled.
	 * @return Whether the default interspace distance of particle is enabled
	 */
	public boolean isDefaultParticleDistanceEnabled() {
		return _isDefaultParticleDistanceEnabled;
	}
	/**
	 * Returns default interspace distance of particle.
	 * @return Default interspace distance of particle
	 */
	public float getDefaultParticleDistance() {
		return _defaultParticleDistance;
	}
	/**
	 * Sets default interspace distance of particle.
	 * @param isEnabled Whether the default interspace distance of particle is enabled
	 * @param distance Default interspace distance of particle
	 */
	public void setDefaultParticleDistance(boolean isEnabled, float distance) {
		// Enabled only when requested and the distance is positive; any other call disables the
		// distance and resets it to 0, so the flag and the value never disagree.
		if(isEnabled && distance > 0f) {
			_isDefaultParticleDistanceEnabled = true;
			_defaultParticleDistance = distance;
		}
		else {
			_isDefaultParticleDistanceEnabled = false;
			_defaultParticleDistance = 0.0f;
		}
	}
	
	/**
	 * Returns whether it is required to initialize an array.
	 * @param color an array for color
	 * @return boolean whether it is required to initialize an array
	 */
	private static boolean needToCreateColorArray(int[] color) {
		boolean flgNeed = false;
		// A null array or one shorter than four entries is replaced. Anything of length four or
		// more, including a longer array read from the profile, is kept and reused.
		if(color == null || color.length < 4) {	
			flgNeed = true;
		}
		return flgNeed;
	}
	
	/**
	 * Returns background color.
	 * @return Background color
	 */
	public int[] getColorForBackGround() {
		// Returns the internal array itself, or null when no color has been set or loaded.
		return _colorBackGround;
	}
	/**
	 * Sets background color.
	 * @param color Background color
	 */
	public void setColorForBackGround(Color color) {
		// The existing array is reused when large enough, so a reference returned earlier by the
		// getter is the same array passed to copyColorToIntArray.
		if(needToCreateColorArray(_colorBackGround)) {
			_colorBackGround = new int[4];
		}
		Common.copyColorToIntArray(color, _colorBackGround);
	}
	
	/**
	 * Returns color for minimum value condition.
	 * @return Color for minimum value condition
	 */
	public int[] getColorForLowerBound() {
		return _colorLowerBound;
	}
	/**
	 * Sets color for minimum value condition.
	 * @param color Color for minimum value condition
	 */
	public void setColorForLowerBound(Color color) {
		if(needToCreateColorArray(_colorLowerBound)) {
			_colorLowerBound = new int[4];
		}
		Common.copyColorToIntArray(color, _colorLowerBound);
	}
	
	/**
	 * Returns color for maximum value condition.
	 * @return Color for maximum value condition
	 */
	public int[] getColorForUpperBound() {
		return _colorUpperBound;
	}
	/**
	 * Sets color for maximum value condition.
	 * @param color Color for maximum value condition
	 */
	public void setColorForUpperBound(Color color) {
		if(needToCreateColorArray(_colorUpperBound)) {
			_colorUpperBound = new int[4];
		}
		Common.copyColorToIntArray(color, _colorUpperBound);
	}
	
	/**
	 * Returns particle color.
	 * @return Particle color
	 */
	public int[] getColorForParticle() {
		return _colorParticle;
	}
	/**
	 * Sets particle color.
	 * @param color Particle color
	 */
	public void setColorForParticle(Color color) {
		if(needToCreateColorArray(_colorParticle)) {
			_colorParticle = new int[4];
		}
		Common.copyColorToIntArray(color, _colorParticle);
	}
	
	/**
	 * Returns node color.
	 * @return Node color
	 */
	public int[] getColorForNode() {
		return _colorNode;
	}
	/**
	 * Sets node color.
	 * @param color Node color
	 */
	public void setColorForNode(Color color) {
		if(needToCreateColorArray(_colorNode)) {
			_colorNode = new int[4];
		}
		Common.copyColorToIntArray(color, _colorNode);
	}
	
	/**
	 * Returns wireframe color.
	 * @return Wireframe color
	 */
	public int[] getColorForEdge() {
		return _colorEdge;
	}
	/**
	 * Sets wireframe color.
	 * @param color Wireframe color
	 */
	public void setColorForEdge(Color color) {
		if(needToCreateColorArray(_colorEdge)) {
			_colorEdge = new int[4];
		}
		Common.copyColorToIntArray(color, _colorEdge);
	}
	
	/**
	 * Returns face color.
	 * @return Face color
	 */
	public int[] getColorForFace() {
		return _colorFace;
	}
	/**
	 * Sets face color.
	 * @param color Face color
	 */
	public void setColorForFace(Color color) {
		if(needToCreateColorArray(_colorFace)) {
			_colorFace = new int[4];
		}
		Common.copyColorToIntArray(color, _colorFace);
	}
	
	/**
	 * Returns paths of recent files.
	 * @return Paths of recent files
	 */
	public ArrayList<String> getRecentFilePaths() {
		// Returns the live list, not a copy. Changes made through it are what saveProperties
		// writes, with the most recent path last.
		return _listRecentFilePaths;
	}

	/**
	 * Clears paths of recent files.
	 */
	public void clearRecentFilePaths() {
		_listRecentFilePaths.clear();
	}

	/**
	 * Adds path of recent file.
	 * @param filePath File path to be added
	 */
	public void addRecentFilePath(String filePath) {
		// The newest NUM_RECENT_FILES paths are kept, the newest last. A null path is ignored.
		if(filePath != null && _listRecentFilePaths != null) {
			// If the same file is opened in the past, delete it; null entries are removed as well.
			for(int i = 0; i < _listRecentFilePaths.size();) {
				String tmp = _listRecentFilePaths.get(i);
				if(tmp == null || filePath.equals(tmp)) {
					_listRecentFilePaths.remove(i);
				}
				else {
					i++;
				}
			}
			_listRecentFilePaths.add(filePath);
			while(_listRecentFilePaths.size() > NUM_RECENT_FILES) {
				_listRecentFilePaths.remove(0);
			}
		}
	}

}
