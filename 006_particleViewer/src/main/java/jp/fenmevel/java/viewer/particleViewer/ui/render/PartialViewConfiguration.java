/*
 * Holds the settings that decide which part of a particle scene is drawn. These are a slice mode
 * and direction, with either a position along an axis or the four coefficients of an arbitrary
 * plane; a surface mode; how clipped particles are drawn; and a transparent view keyed on a
 * variable name and a list of integer values. Each mode is kept both as an int code and as a text
 * label, and the setters convert between the two with the private to... helpers, falling back to
 * the defaults on an unknown value. getConfigurations writes the state out as Label=value lines,
 * and setParameters reads one such command back, either only validating it or also applying it. A
 * nested ThresholdViewConfiguration is owned by this object: init resets it, getConfigurations
 * appends its lines last and setParameters offers each command to it first.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import java.util.ArrayList;

import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class PartialViewConfiguration {


	/**
	 * Each group of mode codes uses its own numeric range (1–4 for slice mode, 11–15 for
	 * direction, 21–22 for surface mode), so codes from different groups never coincide.
	 */
	public final static int SLICE_MODE_WHOLE = 1;
	public final static int SLICE_MODE_SLICE_ONLY = 2;
	public final static int SLICE_MODE_WITH_FORE = 3;
	public final static int SLICE_MODE_WITH_BACK = 4;

	public final static int SLICE_DIRECTION_X = 11;
	public final static int SLICE_DIRECTION_Y = 12;
	public final static int SLICE_DIRECTION_Z = 13;
	public final static int SLICE_DIRECTION_ARBITRARY = 15;

	public final static int SURFACE_MODE_WHOLE = 21;
	public final static int SURFACE_MODE_SURFACE_ONLY = 22;


	/**
	 * Keys used as the left side of the Label=value lines in getConfigurations; setParameters
	 * matches them as commands, ignoring case.
	 */
	public static final String LABEL_CONFIGURATION_SLICE_MODE = "SliceMode";
	public static final String LABEL_CONFIGURATION_SLICE_DIRECTION = "SliceDirection";
	public static final String LABEL_CONFIGURATION_SLICE_POSITION = "SlicePosition";
	public static final String LABEL_CONFIGURATION_SURFACE_MODE = "SurfaceMode";
	public static final String LABEL_CONFIGURATION_TO_RENDER_CLIPPED_PARTICLES = "ToRenderClippedParticles";
	public static final String LABEL_CONFIGURATION_TRANSPARENCY_FOR_CLIPPED_PARTICLES = "TransparencyForClippedParticles";
	public static final String LABEL_CONFIGURATION_TRANSPARENT_VIEW_ENABLED = "TransparentViewEnabled";
	public static final String LABEL_CONFIGURATION_TO_RENDER_ALL_OPAQUE_PARTICLES = "ToRenderAllOpaqueParticles";
	public static final String LABEL_CONFIGURATION_VARIABLE_NAME_FOR_TRANSPARENT_VIEW = "VariableNamesForTransparentView";
	public static final String LABEL_CONFIGURATION_INT_VALUES_FOR_TRANSPARENT_VIEW = "IntValuesForTransparentView";
	public static final String LABEL_CONFIGURATION_TRANSPARENCY_FOR_TRANSPARENT_VIEW = "TransparencyForTransparentView";

	public static final String LABEL_CONFIGURATION_PLANE_COEFFICIENT_A = "PlaneCoeffieicntA";
	public static final String LABEL_CONFIGURATION_PLANE_COEFFICIENT_B = "PlaneCoeffieicntB";
	public static final String LABEL_CONFIGURATION_PLANE_COEFFICIENT_C = "PlaneCoeffieicntC";
	public static final String LABEL_CONFIGURATION_PLANE_COEFFICIENT_D = "PlaneCoeffieicntD";


	/**
	 * Text forms of the slice mode codes; toSliceMode compares against them ignoring case.
	 */
	public static final String LABEL_SLICE_MODE_WHOLE = 					"Whole";
	public static final String LABEL_SLICE_MODE_SLICE_ONLY = 				"SliceOnly";
	public static final String LABEL_SLICE_MODE_WITH_FORE = 				"WithFore";
	public static final String LABEL_SLICE_MODE_WITH_BACK = 				"WithBack";

	public static final String LABEL_SLICE_DIRECTION_ARBITRARY = 			"DirectionArbitrary";
	public static final String LABEL_SLICE_DIRECTION_X = 					"DirectionX";
	public static final String LABEL_SLICE_DIRECTION_Y = 					"DirectionY";
	public static final String LABEL_SLICE_DIRECTION_Z = 					"DirectionZ";

	/**
	 * Same text as LABEL_SLICE_MODE_WHOLE; the two are told apart only by which command or setter
	 * receives them.
	 */
	public static final String LABEL_SURFACE_MODE_WHOLE = 					"Whole";
	public static final String LABEL_SURFACE_MODE_SURFACE_ONLY = 			"SurfaceOnly";


	/**
	 * Defaults applied by init and by any setter given an unknown code or label: whole slice mode,
	 * X direction, surface only.
	 */
	public static final int DEFAULT_SLICE_MODE = 							SLICE_MODE_WHOLE;
	public static final String DEFAULT_SLICE_MODE_LABEL =					LABEL_SLICE_MODE_WHOLE;
	public static final int DEFAULT_SLICE_DIRECTION = 						SLICE_DIRECTION_X;
	public static final String DEFAULT_SLICE_DIRECTION_LABEL = 				LABEL_SLICE_DIRECTION_X;
	public static final int DEFAULT_SURFACE_MODE = 							SURFACE_MODE_SURFACE_ONLY;
	public static final String DEFAULT_SURFACE_MODE_LABEL = 				LABEL_SURFACE_MODE_SURFACE_ONLY;

	private final static int COMPLEX_SLICE_VIEW_X = 						101;
	private final static int COMPLEX_SLICE_VIEW_Y = 						102;
	private final static int COMPLEX_SLICE_VIEW_Z = 						103;
	private final static int COMPLEX_SLICE_VIEW_X_AND_Y = 					104;
	private final static int COMPLEX_SLICE_VIEW_X_AND_Z = 					105;
	private final static int COMPLEX_SLICE_VIEW_Y_AND_Z = 					106;
	private final static int COMPLEX_SLICE_VIEW_X_AND_Y_AND_Z = 			107;
	private final static int COMPLEX_SLICE_VIEW_X_OR__Y = 					108;
	private final static int COMPLEX_SLICE_VIEW_X_OR__Z = 					109;
	private final static int COMPLEX_SLICE_VIEW_Y_OR__Z = 					110;
	private final static int COMPLEX_SLICE_VIEW_X_OR__Y_OR__Z = 			111;
	private final static int COMPLEX_SLICE_VIEW_X_AND_Y___OR__Z = 			112;
	private final static int COMPLEX_SLICE_VIEW_X_AND_Z___OR__Y = 			113;
	private final static int COMPLEX_SLICE_VIEW_Y_AND_Z___OR__X = 			114;
	private final static int COMPLEX_SLICE_VIEW_X_OR__Y___AND_Z = 			115;
	private final static int COMPLEX_SLICE_VIEW_X_OR__Z___AND_Y = 			116;
	private final static int COMPLEX_SLICE_VIEW_Y_OR__Z___AND_X = 			117;
	private final static String COMPLEX_SLICE_VIEW_X_STRING 				= "X";
	private final static String COMPLEX_SLICE_VIEW_Y_STRING 				= "Y";
	private final static String COMPLEX_SLICE_VIEW_Z_STRING 				= "Z";
	private final static String COMPLEX_SLICE_VIEW_X_AND_Y_STRING 			= "X&Y";
	private final static String COMPLEX_SLICE_VIEW_X_AND_Z_STRING 			= "X&Z";
	private final static String COMPLEX_SLICE_VIEW_Y_AND_Z_STRING 			= "Y&Z";
	private final static String COMPLEX_SLICE_VIEW_X_AND_Y_AND_Z_STRING 		= "X&Y&Z";
	private final static String COMPLEX_SLICE_VIEW_X_OR__Y_STRING 			= "X|Y";
	private final static String COMPLEX_SLICE_VIEW_X_OR__Z_STRING 			= "X|Z";
	private final static String COMPLEX_SLICE_VIEW_Y_OR__Z_STRING 			= "Y|Z";
	private final static String COMPLEX_SLICE_VIEW_X_OR__Y_OR__Z_STRING 		= "X|Y|Z";
	private final static String COMPLEX_SLICE_VIEW_X_AND_Y___OR__Z_STRING 	= "(X&Y)|Z";
	private final static String COMPLEX_SLICE_VIEW_X_AND_Z___OR__Y_STRING 	= "(X&Z)|Y";
	private final static String COMPLEX_SLICE_VIEW_Y_AND_Z___OR__X_STRING 	= "(Y&Z)|X";
	private final static String COMPLEX_SLICE_VIEW_X_OR__Y___AND_Z_STRING 	= "(X|Y)&Z";
	private final static String COMPLEX_SLICE_VIEW_X_OR__Z___AND_Y_STRING 	= "(X|Z)&Y";
	private final static String COMPLEX_SLICE_VIEW_Y_OR__Z___AND_X_STRING 	= "(Y|Z)&X";

	private final static int UNDEFINED = -1;



	/**
	 * Each mode code is paired with a label field, and the setters update both together so they
	 * name the same mode.
	 */
	private int _sliceMode;
	private String _sliceModeLabel;
	private int _sliceDirection;
	private String _sliceDirectionLabel;
	/**
	 * Used when the slice direction is X, Y or Z; getConfigurations writes it only for those
	 * directions.
	 */
	private float _slicePosition;
	/**
	 * Coefficients of the plane used with the arbitrary direction; they are written out only when
	 * that direction is set, and they are reset to zero together with the slice mode.
	 */
	private float _planeCoefficientA;
	private float _planeCoefficientB;
	private float _planeCoefficientC;
	private float _planeCoefficientD;
	private int _surfaceMode;
	private String _surfaceModeLabel;
	private boolean _toRenderClippedParticles;
	/**
	 * Starts at 1.0 from init; no range is enforced on either transparency in this class.
	 */
	private float _transparencyForClippedParticles;


	private boolean _isTransparentViewEnabled;
	private boolean _toRenderAllOpaqueParticles;
	private String _variableNameForTransparentView;
	/**
	 * Replaced wholesale by the IntValuesForTransparentView command and appended to by
	 * addIntValueForTransparentView; duplicates are kept.
	 */
	private ArrayList<Integer> _listIntValuesForTransparentView = new ArrayList<Integer>();
	private float _transparencyForTransparentView;




	/**
	 * Created once and never reassigned; setThresholdViewConfiguration copies into it through set.
	 */
	private ThresholdViewConfiguration _thresholdViewConfiguration = new ThresholdViewConfiguration();


	public PartialViewConfiguration() {
		// Every field gets its value through init, so a new object matches one that has just been
		// reset.
		init();
	}



	/**
	 * Resets all settings, including the owned threshold configuration, to their defaults; it can
	 * be called again to reuse the object.
	 */
	public void init() {
		_thresholdViewConfiguration.init();

		_transparencyForClippedParticles = 1.0f;
		_transparencyForTransparentView = 1.0f;
		// _transparencyForTransparentView is set here because setDefaultTransparentViewMode leaves
		// it alone.
		_toRenderClippedParticles = false;

		setDefaultSliceMode();
		setDefaultSliceDirection();
		setDefaultSurfaceMode();
		setDefaultTransparentViewMode();
	}

	/**
	 * Resets the slice position and all four plane coefficients along with the mode, so an invalid
	 * slice mode passed to a setter also clears them.
	 */
	private void setDefaultSliceMode() {
		_slicePosition = 0.0f;
		_sliceMode = DEFAULT_SLICE_MODE;
		_sliceModeLabel = DEFAULT_SLICE_MODE_LABEL;
		_planeCoefficientA = 0.0f;
		_planeCoefficientB = 0.0f;
		_planeCoefficientC = 0.0f;
		_planeCoefficientD = 0.0f;
	}

	private void setDefaultSliceDirection() {
		_sliceDirection = DEFAULT_SLICE_DIRECTION;
		_sliceDirectionLabel = DEFAULT_SLICE_DIRECTION_LABEL;
	}


	private void setDefaultSurfaceMode() {
		_surfaceMode = DEFAULT_SURFACE_MODE;
		_surfaceModeLabel = DEFAULT_SURFACE_MODE_LABEL;
	}

	/**
	 * Clears the list in place instead of reallocating it, so a reference obtained from
	 * getListOfIntValuesForTransparentView still points to the live, now empty, list.
	 */
	private void setDefaultTransparentViewMode() {
		_isTransparentViewEnabled = false;
		_toRenderAllOpaqueParticles = false;
		_variableNameForTransparentView = null;
		clearListOfIntValuesForTransparentView();
	}


	// Tool methods
	private static String toSliceModeLabel(int sliceMode) {
		// Returns null for any code outside 1–4, and callers treat null as an invalid code.
		String sliceModeLabel = null;
		if(sliceMode == SLICE_MODE_WHOLE) {
			sliceModeLabel = LABEL_SLICE_MODE_WHOLE;
		} else if (sliceMode == SLICE_MODE_SLICE_ONLY) {
			sliceModeLabel = LABEL_SLICE_MODE_SLICE_ONLY;
		} else if (sliceMode == SLICE_MODE_WITH_FORE) {
			sliceModeLabel = LABEL_SLICE_MODE_WITH_FORE;
		} else if (sliceMode == SLICE_MODE_WITH_BACK) {
			sliceModeLabel = LABEL_SLICE_MODE_WITH_BACK;
		}
		return sliceModeLabel;
	}



	/**
	 * Case-insensitive inverse of toSliceModeLabel that returns -1 for null or an unknown label,
	 * which the callers test for; for example "withback" gives 4.
	 */
	private static int toSliceMode(String sliceModeLabel) {
		int sliceMode = -1;
		if(sliceModeLabel != null) {
			if(sliceModeLabel.equalsIgnoreCase(LABEL_SLICE_MODE_WHOLE)) {
				sliceMode = SLICE_MODE_WHOLE;
			} else if (sliceModeLabel.equalsIgnoreCase(LABEL_SLICE_MODE_SLICE_ONLY)) {
				sliceMode = SLICE_MODE_SLICE_ONLY;
			} else if (sliceModeLabel.equalsIgnoreCase(LABEL_SLICE_MODE_WITH_FORE)) {
				sliceMode = SLICE_MODE_WITH_FORE;
			} else if (sliceModeLabel.equalsIgnoreCase(LABEL_SLICE_MODE_WITH_BACK)) {
				sliceMode = SLICE_MODE_WITH_BACK;
			}
		}
		return sliceMode;
	}

	/**
	 * Maps the four direction codes to labels; any other code, such as 14, gives null.
	 */
	private static String toSliceDirectionLabel(int sliceDirection) {
		String sliceDirectionLabel = null;
		if(sliceDirection == SLICE_DIRECTION_X) {
			sliceDirectionLabel = LABEL_SLICE_DIRECTION_X;
		} else if (sliceDirection == SLICE_DIRECTION_Y) {
			sliceDirectionLabel = LABEL_SLICE_DIRECTION_Y;
		} else if (sliceDirection == SLICE_DIRECTION_Z) {
			sliceDirectionLabel = LABEL_SLICE_DIRECTION_Z;
		} else if (sliceDirection == SLICE_DIRECTION_ARBITRARY) {
			sliceDirectionLabel = LABEL_SLICE_DIRECTION_ARBITRARY;
		}

		return sliceDirectionLabel;
	}



	/**
	 * Like toSliceMode, this ignores case and returns -1 for null or unmatched text.
	 */
	private static int toSliceDirection(String sliceDirectionLabel) {
		int sliceDirection = -1;
		if(sliceDirectionLabel != null) {
			if(sliceDirectionLabel.equalsIgnoreCase(LABEL_SLICE_DIRECTION_X)) {
				sliceDirection = SLICE_DIRECTION_X;
			} else if (sliceDirectionLabel.equalsIgnoreCase(LABEL_SLICE_DIRECTION_Y)) {
				sliceDirection = SLICE_DIRECTION_Y;
			} else if (sliceDirectionLabel.equalsIgnoreCase(LABEL_SLICE_DIRECTION_Z)) {
				sliceDirection = SLICE_DIRECTION_Z;
			} else if (sliceDirectionLabel.equalsIgnoreCase(LABEL_SLICE_DIRECTION_ARBITRARY)) {
				sliceDirection = SLICE_DIRECTION_ARBITRARY;
			}
		}
		return sliceDirection;
	}

	/**
	 * Only codes 21 and 22 have labels; any other code returns null.
	 */
	private static String toSurfaceModeLabel(int surfaceMode) {
		String surfaceModeLabel = null;
		if(surfaceMode == SURFACE_MODE_WHOLE) {
			surfaceModeLabel = LABEL_SURFACE_MODE_WHOLE;
		} else if (surfaceMode == SURFACE_MODE_SURFACE_ONLY) {
			surfaceModeLabel = LABEL_SURFACE_MODE_SURFACE_ONLY;
		}
		return surfaceModeLabel;
	}

	/**
	 * Because the slice and surface whole labels are both "Whole", "whole" maps to 21 here and to
	 * 1 in toSliceMode.
	 */
	private static int toSurfaceMode(String surfaceModeLabel) {
		int surfaceMode = -1;
		if(surfaceModeLabel != null) {
			if(surfaceModeLabel.equalsIgnoreCase(LABEL_SURFACE_MODE_WHOLE)) {
				surfaceMode = SURFACE_MODE_WHOLE;
			} else if (surfaceModeLabel.equalsIgnoreCase(LABEL_SURFACE_MODE_SURFACE_ONLY)) {
				surfaceMode = SURFACE_MODE_SURFACE_ONLY;
			}
		}
		return surfaceMode;
	}

	// Accessors

	public float getSlicePosition() {
		return _slicePosition;
	}

	public int getSliceMode() {
		return _sliceMode;
	}

	public String getSliceModeLabel() {
		return _sliceModeLabel;
	}

	public int getSliceDirection() {
		return _sliceDirection;
	}

	public String getSliceDirectionLabel() {
		return _sliceDirectionLabel;
	}

	public int getSurfaceMode() {
		return _surfaceMode;
	}

	public String getSurfaceModeLabel() {
		return _surfaceModeLabel;
	}


	public boolean toRenderClippedParticles() {
		return _toRenderClippedParticles;
	}

	public float getTransparencyForClippedParticles() {
		return _transparencyForClippedParticles;
	}

	public boolean isTransparentViewEnabled() {
		return _isTransparentViewEnabled;
	}

	public boolean toRenderAllOpaqueParticles() {
		return _toRenderAllOpaqueParticles;
	}



	public float getTransparencyForTransparentView() {
		return _transparencyForTransparentView;
	}

	public String getVariableNameForTransparentView() {
		return _variableNameForTransparentView;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller alter this configuration and
	 * are written out by getConfigurations.
	 */
	public ArrayList<Integer> getListOfIntValuesForTransparentView() {
		return _listIntValuesForTransparentView;
	}

	public void setSlicePosition(float position) {
		_slicePosition = position;
	}


	/**
	 * Validates the code by looking up its label. A known code stores both the code and the
	 * canonical label; an unknown one falls back to setDefaultSliceMode, which also zeroes the
	 * slice position and the plane coefficients.
	 */
	public void setSliceMode(int sliceMode) {
		String sliceModeLabel = toSliceModeLabel(sliceMode);
		if(sliceModeLabel != null) {
			_sliceMode = sliceMode;
			_sliceModeLabel = sliceModeLabel;
		} else {
			setDefaultSliceMode();
		}
	}



	/**
	 * Stores the label exactly as given, so after setSliceMode("sliceonly") the code is 2 but
	 * getSliceModeLabel returns "sliceonly"; null or unknown text resets to the default.
	 */
	public void setSliceMode(String sliceModeLabel) {
		int sliceMode = toSliceMode(sliceModeLabel);
		if(sliceMode != -1) {
			_sliceMode = sliceMode;
			_sliceModeLabel = sliceModeLabel;
		} else {
			setDefaultSliceMode();
		}
	}


	/**
	 * An unknown code restores only the X direction; the position and coefficients are left
	 * untouched.
	 */
	public void setSliceDirection(int sliceDirection) {
		String sliceDirectionLabel = toSliceDirectionLabel(sliceDirection);
		if(sliceDirectionLabel != null) {
			_sliceDirection = sliceDirection;
			_sliceDirectionLabel = sliceDirectionLabel;
		} else {
			setDefaultSliceDirection();
		}
	}



	/**
	 * Keeps the caller's spelling of the label, as setSliceMode(String) does, and resets to the
	 * default on null or unknown text.
	 */
	public void setSliceDirection(String sliceDirectionLabel) {
		int sliceDirection = toSliceDirection(sliceDirectionLabel);
		if(sliceDirection != -1) {
			_sliceDirection = sliceDirection;
			_sliceDirectionLabel = sliceDirectionLabel;
		} else {
			setDefaultSliceDirection();
		}
	}

	/**
	 * An unknown code restores SURFACE_MODE_SURFACE_ONLY instead of keeping the previous mode.
	 */
	public void setSurfaceMode(int surfaceMode) {
		String surfaceModeLabel = toSurfaceModeLabel(surfaceMode);
		if(surfaceModeLabel != null) {
			_surfaceMode = surfaceMode;
			_surfaceModeLabel = surfaceModeLabel;
		} else {
			setDefaultSurfaceMode();
		}
	}



	/**
	 * Like the other label setters, this keeps the caller's spelling and resets on null or unknown
	 * text.
	 */
	public void setSurfaceMode(String surfaceModeLabel) {
		int surfaceMode = toSurfaceMode(surfaceModeLabel);
		if(surfaceMode != -1) {
			_surfaceMode = surfaceMode;
			_surfaceModeLabel = surfaceModeLabel;
		} else {
			setDefaultSurfaceMode();
		}
	}

	public void setToRenderClippedParticles(boolean toRenderClippedParticles) {
		_toRenderClippedParticles = toRenderClippedParticles;
	}


	public void setTransparencyForClippedParticles(float transparency) {
		_transparencyForClippedParticles = transparency;
	}

	public void setTransparencyForTransparentView(float transparency) {
		_transparencyForTransparentView = transparency;
	}


	public void setTransparentViewEnabled(boolean isTransparentViewEnabled) {
		_isTransparentViewEnabled = isTransparentViewEnabled;
	}

	public void setToRenderAllOpaqueParticles(boolean toRenderAllOpaqueParticles) {
		_toRenderAllOpaqueParticles = toRenderAllOpaqueParticles;
	}


	/**
	 * Null is allowed and makes getConfigurations omit the VariableNamesForTransparentView line.
	 */
	public void setVariableNameForTransparentView(
			String variableNameForTransparentView) {
		_variableNameForTransparentView = variableNameForTransparentView;
	}


	public float getPlaneCoefficientA() {
		return _planeCoefficientA;
	}

	public float getPlaneCoefficientB() {
		return _planeCoefficientB;
	}

	public float getPlaneCoefficientC() {
		return _planeCoefficientC;
	}

	public float getPlaneCoefficientD() {
		return _planeCoefficientD;
	}


	public void setPlaneCoefficientA(float coefficient) {
		_planeCoefficientA = coefficient;
	}

	public void setPlaneCoefficientB(float coefficient) {
		_planeCoefficientB = coefficient;
	}

	public void setPlaneCoefficientC(float coefficient) {
		_planeCoefficientC = coefficient;
	}

	public void setPlaneCoefficientD(float coefficient) {
		_planeCoefficientD = coefficient;
	}



	/**
	 * The value is autoboxed and appended with no check for duplicates or order.
	 */
	public void addIntValueForTransparentView(int value) {
		_listIntValuesForTransparentView.add(value);
	}

	public void clearListOfIntValuesForTransparentView() {
		_listIntValuesForTransparentView.clear();
	}

	public ThresholdViewConfiguration getThresholdViewConfiguration() {
		return _thresholdViewConfiguration;
	}

	/**
	 * Copies the given settings into the owned instance through its set method instead of keeping
	 * the caller's object.
	 */
	public void setThresholdViewConfiguration(
			ThresholdViewConfiguration thresholdViewConfiguration) {
		_thresholdViewConfiguration.set(thresholdViewConfiguration);
	}



	/**
	 * Builds one Label=value string per setting in a fixed order, then adds the threshold
	 * configuration's lines through Common.joinStringArray. A mode whose code has no label is
	 * skipped, as are the variable name and value list when absent. Each label written here is
	 * accepted as a command by setParameters.
	 */
	public String[] getConfigurations() {
		ArrayList<String> listConfigurations = new ArrayList<String>();
		String label = null;
		String configuration = null;
		String SPACE = " ";
		String EQUAL = "=";
		String COMMA = ",";
		// The labels are recomputed from the codes, so the output uses the canonical spelling even
		// when a label setter stored another.
		String strSliceMode = toSliceModeLabel(_sliceMode);
		String strSliceDirection = toSliceDirectionLabel(_sliceDirection);
		String strSurfaceMode = toSurfaceModeLabel(_surfaceMode);

		if(strSliceMode != null) {
			label = LABEL_CONFIGURATION_SLICE_MODE;
			configuration = label + EQUAL + strSliceMode;
			listConfigurations.add(configuration);
		}

		if(strSliceDirection != null) {
			label = LABEL_CONFIGURATION_SLICE_DIRECTION;
			configuration = label + EQUAL + strSliceDirection;
			listConfigurations.add(configuration);
			// The arbitrary direction writes the four coefficients A to D in place of the slice
			// position.
			if(strSliceDirection.equalsIgnoreCase(LABEL_SLICE_DIRECTION_ARBITRARY)) {
				label = LABEL_CONFIGURATION_PLANE_COEFFICIENT_A;
				configuration = label + EQUAL + _planeCoefficientA;
				listConfigurations.add(configuration);

				label = LABEL_CONFIGURATION_PLANE_COEFFICIENT_B;
				configuration = label + EQUAL + _planeCoefficientB;
				listConfigurations.add(configuration);

				label = LABEL_CONFIGURATION_PLANE_COEFFICIENT_C;
				configuration = label + EQUAL + _planeCoefficientC;
				listConfigurations.add(configuration);

				label = LABEL_CONFIGURATION_PLANE_COEFFICIENT_D;
				configuration = label + EQUAL + _planeCoefficientD;
				listConfigurations.add(configuration);
			} else {
				// For example, direction X with position 0.5 gives SliceDirection=DirectionX
				// followed by SlicePosition=0.5.
				label = LABEL_CONFIGURATION_SLICE_POSITION;
				configuration = label + EQUAL + _slicePosition;
				listConfigurations.add(configuration);
			}
		}

		if (strSurfaceMode != null) {
			label = LABEL_CONFIGURATION_SURFACE_MODE;
			configuration = label + EQUAL + strSurfaceMode;
			listConfigurations.add(configuration);
		}

		label = LABEL_CONFIGURATION_TO_RENDER_CLIPPED_PARTICLES;
		// Booleans are written as true or false, which setParameters reads back, along with on and
		// off.
		configuration = label + EQUAL + (_toRenderClippedParticles ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_TRANSPARENCY_FOR_CLIPPED_PARTICLES;
		configuration = label + EQUAL + _transparencyForClippedParticles;
		listConfigurations.add(configuration);


		label = LABEL_CONFIGURATION_TRANSPARENT_VIEW_ENABLED;
		configuration = label + EQUAL + (_isTransparentViewEnabled ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_TO_RENDER_ALL_OPAQUE_PARTICLES;
		configuration = label + EQUAL + (_toRenderAllOpaqueParticles ? "true" : "false");
		listConfigurations.add(configuration);



		if (_variableNameForTransparentView != null) {
			label = LABEL_CONFIGURATION_VARIABLE_NAME_FOR_TRANSPARENT_VIEW;
			configuration = label + EQUAL + _variableNameForTransparentView;
			listConfigurations.add(configuration);
		}

		// Values are joined with commas and no spaces, so a list holding 2 and 5 gives
		// IntValuesForTransparentView=2,5; an empty list writes no line.
		if (_listIntValuesForTransparentView.size() > 0) {
			label = LABEL_CONFIGURATION_INT_VALUES_FOR_TRANSPARENT_VIEW;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < _listIntValuesForTransparentView.size(); i++) {
				// A comma goes before every value except the first; testing the buffer length
				// works because each appended integer adds at least one character.
				if (sb.length() > 0) {
					sb.append(COMMA);
				}
				sb.append(_listIntValuesForTransparentView.get(i));
			}
			configuration = label + EQUAL + sb.toString();
			listConfigurations.add(configuration);
		}

		label = LABEL_CONFIGURATION_TRANSPARENCY_FOR_TRANSPARENT_VIEW;
		configuration = label + EQUAL + _transparencyForTransparentView;
		listConfigurations.add(configuration);





		// The threshold lines come after all of this object's own lines.
		String[] conf = Common.toStringArray(listConfigurations);

		String[] thresholdViewConfigurations = _thresholdViewConfiguration.getConfigurations();
		String[] conf1 = Common.joinStringArray(conf, thresholdViewConfigurations);

		return conf1;
	}



	/**
	 * Handles one command with its parameters. The threshold configuration is asked first, and a
	 * true result from it is returned at once, so its commands take precedence. With toSetParams
	 * false the command is only checked, and the result says whether it would be accepted; with
	 * true it is also applied. Commands are trimmed and matched ignoring case, and a null or
	 * unknown command or unusable parameters return false.
	 */
	public boolean setParameters(String commandRaw, String[] params,
			                     boolean toSetParams) {
		boolean isOK = false;
		isOK = _thresholdViewConfiguration.setParameters(commandRaw, params, toSetParams);
		if(isOK) {
			return isOK;
		}
		String command = null;
		if(commandRaw != null) {
			command = commandRaw.trim();
		}
		if(command != null) {
			int paramsLength = 0;
			if(params != null) {
				paramsLength = params.length;
			}
			// Both conversions run for every command, and each branch then reads only the array it
			// needs.
			int[] paramValuesInt =  Common.toIntArrayFromStringArray(params);
			float[] paramValuesFloat = Common.toFloatArrayFromStringArray(params);

			if (command.equalsIgnoreCase(LABEL_CONFIGURATION_SLICE_MODE)) {
				if(paramsLength >= 1 && params[0] != null) {
					// For example, params {" withfore "} trims to "withfore" and maps to 3, and
					// setSliceMode(3) then stores the canonical label WithFore.
					int mode = toSliceMode(params[0].trim());
					if(mode != -1) {
						isOK = true;
						if(toSetParams && isOK) {
							setSliceMode(mode);
						}
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_SLICE_DIRECTION)) {
				if (paramsLength >= 1 && params[0] != null) {
					int direction = toSliceDirection(params[0].trim());
					if(direction != -1) {
						isOK = true;
						if(toSetParams && isOK) {
							setSliceDirection(direction);
						}
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_SURFACE_MODE)) {
				if (paramsLength >= 1 && params[0] != null) {
					int mode = toSurfaceMode(params[0].trim());
					if(mode != -1) {
						isOK = true;
						if(toSetParams && isOK) {
							setSurfaceMode(mode);
						}
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_SLICE_POSITION)) {
				// isOK depends only on the float array having an element, and the value is written
				// straight to the field without a setter.
				float position = 0.0f;
				if (paramValuesFloat != null && paramValuesFloat.length >= 1) {
					position = paramValuesFloat[0];
					isOK = true;
				}
				if(toSetParams && isOK) {
					_slicePosition = position;
				}
			} else if ((command.equalsIgnoreCase(LABEL_CONFIGURATION_PLANE_COEFFICIENT_A))
					|| (command.equalsIgnoreCase(LABEL_CONFIGURATION_PLANE_COEFFICIENT_B))
					|| (command.equalsIgnoreCase(LABEL_CONFIGURATION_PLANE_COEFFICIENT_C))
					|| (command.equalsIgnoreCase(LABEL_CONFIGURATION_PLANE_COEFFICIENT_D))) {
				float planeCoefficient = 0.0f;
				if (paramValuesFloat != null && paramValuesFloat.length >= 1) {
					planeCoefficient = paramValuesFloat[0];
					isOK = true;
				}
				// The command is matched again to choose which of the four coefficients receives
				// the value.
				if (toSetParams && isOK) {
					if(command.equalsIgnoreCase(LABEL_CONFIGURATION_PLANE_COEFFICIENT_A)) {
						setPlaneCoefficientA(planeCoefficient);
					} else if(command.equalsIgnoreCase(LABEL_CONFIGURATION_PLANE_COEFFICIENT_B)) {
						setPlaneCoefficientB(planeCoefficient);
					} else if(command.equalsIgnoreCase(LABEL_CONFIGURATION_PLANE_COEFFICIENT_C)) {
						setPlaneCoefficientC(planeCoefficient);
					} else if(command.equalsIgnoreCase(LABEL_CONFIGURATION_PLANE_COEFFICIENT_D)) {
						setPlaneCoefficientD(planeCoefficient);
					}
			    }
			} else if ((command.equalsIgnoreCase(LABEL_CONFIGURATION_TO_RENDER_CLIPPED_PARTICLES))
					|| (command.equalsIgnoreCase(LABEL_CONFIGURATION_TRANSPARENT_VIEW_ENABLED))
					|| (command.equalsIgnoreCase(LABEL_CONFIGURATION_TO_RENDER_ALL_OPAQUE_PARTICLES))) {
				if (paramsLength >= 1 && params[0] != null) {
					String param = params[0].trim();
					boolean flag = false;
					// Accepts true/on and false/off in any case; any other word leaves isOK false,
					// so the flag is not written.
					if (param.equalsIgnoreCase("true") ||
							param.equalsIgnoreCase("on")) {
						flag = true;
						isOK = true;
					} else if(param.equalsIgnoreCase("false") ||
							param.equalsIgnoreCase("off")) {
						flag = false;
						isOK = true;
					}
					if(toSetParams && isOK) {
						if(command.equalsIgnoreCase(LABEL_CONFIGURATION_TO_RENDER_CLIPPED_PARTICLES)) {
							_toRenderClippedParticles = flag;
						} else if(command.equalsIgnoreCase(LABEL_CONFIGURATION_TRANSPARENT_VIEW_ENABLED)) {
							_isTransparentViewEnabled = flag;
						} else if(command.equalsIgnoreCase(LABEL_CONFIGURATION_TO_RENDER_ALL_OPAQUE_PARTICLES)) {
							_toRenderAllOpaqueParticles = flag;
						}
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_TRANSPARENCY_FOR_CLIPPED_PARTICLES)) {
				float transparency = 0.0f;
				if (paramValuesFloat != null && paramValuesFloat.length >= 1) {
					transparency = paramValuesFloat[0];
					isOK = true;
				}
				if(toSetParams && isOK) {
					_transparencyForClippedParticles = transparency;
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_TRANSPARENCY_FOR_TRANSPARENT_VIEW)) {
				float transparency = 0.0f;
				if (paramValuesFloat != null && paramValuesFloat.length >= 1) {
					transparency = paramValuesFloat[0];
					isOK = true;
				}
				if(toSetParams && isOK) {
					_transparencyForTransparentView = transparency;
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_VARIABLE_NAME_FOR_TRANSPARENT_VIEW)) {
				// The name is trimmed before it is stored, and an empty string is accepted.
				if (paramsLength >= 1 && params[0] != null) {
					isOK = true;
					if(toSetParams && isOK) {
						_variableNameForTransparentView = params[0].trim();
					}
				}
			} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_INT_VALUES_FOR_TRANSPARENT_VIEW)) {
				// The existing list is cleared and refilled with all parsed values, so this
				// command sets the full list rather than adding to it.
				if (paramValuesInt != null && paramValuesInt.length > 0) {
					isOK = true;
					if(toSetParams && isOK) {
						clearListOfIntValuesForTransparentView();
						for (int i = 0; i < paramValuesInt.length; i++) {
							addIntValueForTransparentView(paramValuesInt[i]);
						}
					}
				}
			}
		}

		return isOK;
	}


}
