/*
 * Keeps fourteen on/off switches that say which elements a view draws, plus a few drawing modes,
 * each addressed by an integer type code. New instances and init() take their values from
 * class-wide defaults, which start from the DEFAULT_STATE constants and can be changed with
 * setDefaultVisibleState. Callers read and write single switches through isVisible and setVisible.
 * getConfigurations writes every switch out as a "Label=true" or "Label=false" string.
 * setParameters takes a label and a value back in, checks both, and optionally applies the value
 * through setVisible.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import java.util.ArrayList;

import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Each type code is matched in several parallel if-chains: isVisible, setVisible,
 * setDefaultVisibleState and the label-to-type chain in setParameters. A new switch also needs a
 * field, a default, a line in getCopy, init and getConfigurations, and a label in both checks of
 * setParameters, or it will be silently ignored somewhere.
 */
public class ViewConfiguration {

	/**
	 * Per-instance switch values, one for each RENDER_TYPE code below; the constructor fills them
	 * from the static defaults through init().
	 */
	private boolean _isParticleVisible;
	private boolean _isNodeVisible;
	private boolean _isEdgeVisible;
	private boolean _isFaceVisible;
	private boolean _isMainEdgeVisible;
	private boolean _isBarEdgeVisible;
	private boolean _isAxisVisible;
	private boolean _isColorBarVisible;
	private boolean _isMinMaxVisible;
	/**
	 * Read and written through the same isVisible/setVisible API as the others, under
	 * RENDER_TYPE_LIGHT.
	 */
	private boolean _isLightEnabled;
	private boolean _isReverseVisible;
	private boolean _isBothSideVisible;
	private boolean _isVectorArrowVisible;

	private boolean _isPlaneOfPartialViewVisible;

	/**
	 * Matches no branch in any chain, so isVisible returns false for it and setVisible ignores it;
	 * setParameters uses it only as the starting value before a label is matched.
	 */
	public static final int RENDER_TYPE_UNKNOWN = -1;

	/**
	 * Every method compares these codes with ==, so codes cannot be combined: 1 + 2 gives 3, which
	 * is read as RENDER_TYPE_FACE rather than particle plus edge.
	 */
	public static final int RENDER_TYPE_PARTICLE = 1;
	public static final int RENDER_TYPE_EDGE = 2;
	public static final int RENDER_TYPE_FACE = 3;
	public static final int RENDER_TYPE_MAIN_EDGE = 4;
	public static final int RENDER_TYPE_NODE = 5;
	public static final int RENDER_TYPE_BAR_EDGE = 6;

	public static final int RENDER_TYPE_AXIS = 10;

	public static final int RENDER_TYPE_COLORBAR = 100;
	public static final int RENDER_TYPE_MIN_MAX = 200;

	public static final int RENDER_TYPE_LIGHT = 300;
	public static final int RENDER_TYPE_REVERSE = 400;
	public static final int RENDER_TYPE_BOTH_SIDE = 500;
	public static final int RENDER_TYPE_VECTOR_ARROW = 1000;

	public static final int RENDER_TYPE_PLANE_OF_PARTIAL_VIEW = 10000;

	/* Default value */
	public static final boolean DEFAULT_STATE_PARTICLE_VISIBLE = true;
	public static final boolean DEFAULT_STATE_NODE_VISIBLE = false;
	public static final boolean DEFAULT_STATE_EDGE_VISIBLE = false;
	public static final boolean DEFAULT_STATE_FACE_VISIBLE = true;
	public static final boolean DEFAULT_STATE_MAIN_EDGE_VISIBLE = false;
	public static final boolean DEFAULT_STATE_BAR_EDGE_VISIBLE = true;
	public static final boolean DEFAULT_STATE_AXIS_VISIBLE = true;
	public static final boolean DEFAULT_STATE_COLORBAR_VISIBLE = true;
	public static final boolean DEFAULT_STATE_MIN_MAX_VISIBLE = false;
	public static final boolean DEFAULT_STATE_LIGHT = true;
	public static final boolean DEFAULT_STATE_REVERSE = false;
	public static final boolean DEFAULT_STATE_BOTH_SIDE = false;
	public static final boolean DEFAULT_STATE_VECTOR_ARROW = false;
	public static final boolean DEFAULT_STATE_PLANE_OF_PARTIAL_VIEW = true;

	/**
	 * Mutable class-wide defaults that init() actually reads. They start equal to the
	 * DEFAULT_STATE constants, and setDefaultVisibleState changes them for every later instance;
	 * the constants themselves never change, so they still hold the original defaults.
	 */
	private static boolean _isParticleVisible_default = DEFAULT_STATE_PARTICLE_VISIBLE;
	private static boolean _isNodeVisible_default = DEFAULT_STATE_NODE_VISIBLE;
	private static boolean _isEdgeVisible_default = DEFAULT_STATE_EDGE_VISIBLE;
	private static boolean _isFaceVisible_default = DEFAULT_STATE_FACE_VISIBLE;
	private static boolean _isMainEdgeVisible_default = DEFAULT_STATE_MAIN_EDGE_VISIBLE;
	private static boolean _isBarEdgeVisible_default = DEFAULT_STATE_BAR_EDGE_VISIBLE;
	private static boolean _isAxisVisible_default = DEFAULT_STATE_AXIS_VISIBLE;
	private static boolean _isColorBarVisible_default = DEFAULT_STATE_COLORBAR_VISIBLE;
	private static boolean _isMinMaxVisible_default = DEFAULT_STATE_MIN_MAX_VISIBLE;
	private static boolean _isLightEnabled_default = DEFAULT_STATE_LIGHT;
	private static boolean _isReverseVisible_default = DEFAULT_STATE_REVERSE;
	private static boolean _isBothSideVisible_default = DEFAULT_STATE_BOTH_SIDE;
	private static boolean _isVectorArrowVisible_default = DEFAULT_STATE_VECTOR_ARROW;
	private static boolean _isPlaneOfPartialViewVisible_default = DEFAULT_STATE_PLANE_OF_PARTIAL_VIEW;

	/**
	 * The new instance takes whatever the static defaults are at this moment, not necessarily the
	 * DEFAULT_STATE constants.
	 */
	public ViewConfiguration() {
		init();
	}

	/**
	 * The constructor first applies the current defaults, then every one of the fourteen switches
	 * is overwritten, so the copy matches this instance whatever the defaults are. Only booleans
	 * are held, so later changes to either object do not affect the other.
	 */
	public ViewConfiguration getCopy() {
		ViewConfiguration viewConfiguration = new ViewConfiguration();
		viewConfiguration._isParticleVisible = this._isParticleVisible;
		viewConfiguration._isNodeVisible = this._isNodeVisible;
		viewConfiguration._isEdgeVisible = this._isEdgeVisible;
		viewConfiguration._isFaceVisible = this._isFaceVisible;
		viewConfiguration._isMainEdgeVisible = this._isMainEdgeVisible;
		viewConfiguration._isBarEdgeVisible = this._isBarEdgeVisible;
		viewConfiguration._isAxisVisible = this._isAxisVisible;
		viewConfiguration._isColorBarVisible = this._isColorBarVisible;
		viewConfiguration._isMinMaxVisible = this._isMinMaxVisible;
		viewConfiguration._isLightEnabled = this._isLightEnabled;
		viewConfiguration._isReverseVisible = this._isReverseVisible;
		viewConfiguration._isBothSideVisible = this._isBothSideVisible;
		viewConfiguration._isVectorArrowVisible = this._isVectorArrowVisible;
		viewConfiguration._isPlaneOfPartialViewVisible = this._isPlaneOfPartialViewVisible;
		return viewConfiguration;
	}

	/**
	 * Resets to the current static defaults, not the constants. For example, after
	 * setDefaultVisibleState(RENDER_TYPE_AXIS, false), init() sets the axis switch to false even
	 * though DEFAULT_STATE_AXIS_VISIBLE is true.
	 */
	public void init() {
		_isParticleVisible = _isParticleVisible_default;
		_isNodeVisible = _isNodeVisible_default;
		_isEdgeVisible = _isEdgeVisible_default;
		_isFaceVisible = _isFaceVisible_default;
		_isMainEdgeVisible = _isMainEdgeVisible_default;
		_isBarEdgeVisible = _isBarEdgeVisible_default;
		_isAxisVisible = _isAxisVisible_default;
		_isColorBarVisible = _isColorBarVisible_default;
		_isMinMaxVisible = _isMinMaxVisible_default;
		_isLightEnabled = _isLightEnabled_default;
		_isReverseVisible = _isReverseVisible_default;
		_isBothSideVisible = _isBothSideVisible_default;
		_isVectorArrowVisible = _isVectorArrowVisible_default;
		_isPlaneOfPartialViewVisible = _isPlaneOfPartialViewVisible_default;
	}

	/**
	 * An unrecognised code falls through every branch and returns false. isVisible(7) is false,
	 * the same answer as a switch that is off, so callers cannot tell the two apart.
	 */
	public boolean isVisible(int type) {
		boolean isVisible = false;
		if (type == RENDER_TYPE_PARTICLE) isVisible = _isParticleVisible;
		else if (type == RENDER_TYPE_NODE) isVisible = _isNodeVisible;
		else if (type == RENDER_TYPE_EDGE) isVisible = _isEdgeVisible;
		else if (type == RENDER_TYPE_FACE) isVisible = _isFaceVisible;
		else if (type == RENDER_TYPE_MAIN_EDGE) isVisible = _isMainEdgeVisible;
		else if (type == RENDER_TYPE_BAR_EDGE) isVisible = _isBarEdgeVisible;
		else if (type == RENDER_TYPE_AXIS) isVisible = _isAxisVisible;
		else if (type == RENDER_TYPE_COLORBAR) isVisible = _isColorBarVisible;
		else if (type == RENDER_TYPE_MIN_MAX) isVisible = _isMinMaxVisible;
		else if (type == RENDER_TYPE_LIGHT) isVisible = _isLightEnabled;
		else if (type == RENDER_TYPE_REVERSE) isVisible = _isReverseVisible;
		else if (type == RENDER_TYPE_BOTH_SIDE) isVisible = _isBothSideVisible;
		else if (type == RENDER_TYPE_VECTOR_ARROW) isVisible = _isVectorArrowVisible;
		else if (type == RENDER_TYPE_PLANE_OF_PARTIAL_VIEW) isVisible = _isPlaneOfPartialViewVisible;
		return isVisible;
	}

	/**
	 * An unrecognised code matches no branch and changes nothing, with no error or return value to
	 * report it.
	 */
	public void setVisible(int type, boolean isVisible) {
		if (type == RENDER_TYPE_PARTICLE) _isParticleVisible = isVisible;
		else if (type == RENDER_TYPE_NODE) _isNodeVisible = isVisible;
		else if (type == RENDER_TYPE_EDGE) _isEdgeVisible = isVisible;
		else if (type == RENDER_TYPE_FACE) _isFaceVisible = isVisible;
		else if (type == RENDER_TYPE_MAIN_EDGE) _isMainEdgeVisible = isVisible;
		else if (type == RENDER_TYPE_BAR_EDGE) _isBarEdgeVisible = isVisible;
		else if (type == RENDER_TYPE_AXIS) _isAxisVisible = isVisible;
		else if (type == RENDER_TYPE_COLORBAR) _isColorBarVisible = isVisible;
		else if (type == RENDER_TYPE_MIN_MAX) _isMinMaxVisible = isVisible;
		else if (type == RENDER_TYPE_LIGHT) _isLightEnabled = isVisible;
		else if (type == RENDER_TYPE_REVERSE) _isReverseVisible = isVisible;
		else if (type == RENDER_TYPE_BOTH_SIDE) _isBothSideVisible = isVisible;
		else if (type == RENDER_TYPE_VECTOR_ARROW) _isVectorArrowVisible = isVisible;
		else if (type == RENDER_TYPE_PLANE_OF_PARTIAL_VIEW) _isPlaneOfPartialViewVisible = isVisible;
	}

	/**
	 * Static: it changes the default for the whole class. Instances already built keep their
	 * switches until init() is called on them; new instances pick up the change at construction.
	 */
	public static void setDefaultVisibleState(int type, boolean isVisible) {
		if (type == RENDER_TYPE_PARTICLE) _isParticleVisible_default = isVisible;
		else if (type == RENDER_TYPE_NODE) _isNodeVisible_default = isVisible;
		else if (type == RENDER_TYPE_EDGE) _isEdgeVisible_default = isVisible;
		else if (type == RENDER_TYPE_FACE) _isFaceVisible_default = isVisible;
		else if (type == RENDER_TYPE_MAIN_EDGE) _isMainEdgeVisible_default = isVisible;
		else if (type == RENDER_TYPE_BAR_EDGE) _isBarEdgeVisible_default = isVisible;
		else if (type == RENDER_TYPE_AXIS) _isAxisVisible_default = isVisible;
		else if (type == RENDER_TYPE_COLORBAR) _isColorBarVisible_default = isVisible;
		else if (type == RENDER_TYPE_MIN_MAX) _isMinMaxVisible_default = isVisible;
		else if (type == RENDER_TYPE_LIGHT) _isLightEnabled_default = isVisible;
		else if (type == RENDER_TYPE_REVERSE) _isReverseVisible_default = isVisible;
		else if (type == RENDER_TYPE_BOTH_SIDE) _isBothSideVisible_default = isVisible;
		else if (type == RENDER_TYPE_VECTOR_ARROW) _isVectorArrowVisible_default = isVisible;
		else if (type == RENDER_TYPE_PLANE_OF_PARTIAL_VIEW) _isPlaneOfPartialViewVisible_default = isVisible;
	}

	/**
	 * These strings are the keys written by getConfigurations and the command names accepted,
	 * case-insensitively, by setParameters. Renaming one changes both the output and what input is
	 * recognised.
	 */
	public static final String LABEL_CONFIGURATION_PARTICLE_VISIBLE = "ParticleVisible";
	public static final String LABEL_CONFIGURATION_NODE_VISIBLE = "NodeVisible";
	public static final String LABEL_CONFIGURATION_EDGE_VISIBLE = "EdgeVisible";
	public static final String LABEL_CONFIGURATION_FACE_VISIBLE = "FaceVisible";
	public static final String LABEL_CONFIGURATION_MAIN_EDGE_VISIBLE = "MainEdgeVisible";
	public static final String LABEL_CONFIGURATION_BAR_EDGE_VISIBLE = "BarEdgeVisible";
	public static final String LABEL_CONFIGURATION_AXIS_VISIBLE = "AxisVisible";
	public static final String LABEL_CONFIGURATION_COLORBAR_VISIBLE = "ColorBarVisible";
	public static final String LABEL_CONFIGURATION_MIN_MAX = "MinMaxVisible";
	public static final String LABEL_CONFIGURATION_LIGHT = "LightEnabled";
	public static final String LABEL_CONFIGURATION_REVERSE = "ReverseVisible";
	public static final String LABEL_CONFIGURATION_BOTH_SIDE = "BothSideVisible";
	public static final String LABEL_CONFIGURATION_VECTOR_ARROW = "VectorArrowVisible";
	public static final String LABEL_CONFIGURATION_PLANE_OF_PARTIAL_VIEW = "PlaneOfPartialView";

	/**
	 * Builds fourteen strings in a fixed order, each the label, "=", and "true" or "false". With
	 * the constant defaults, the first two entries are "ParticleVisible=true" and
	 * "NodeVisible=false". Once split at "=", each entry's label and value are accepted by
	 * setParameters.
	 */
	public String[] getConfigurations() {
		ArrayList<String> listConfigurations = new ArrayList<String>();
		String label = null;
		String configuration = null;
		final String SPACE = " ";
		final String EQUAL = "=";
		final String COMMA = ",";

		label = LABEL_CONFIGURATION_PARTICLE_VISIBLE;
		configuration = label + EQUAL + (_isParticleVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_NODE_VISIBLE;
		configuration = label + EQUAL + (_isNodeVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_EDGE_VISIBLE;
		configuration = label + EQUAL + (_isEdgeVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_FACE_VISIBLE;
		configuration = label + EQUAL + (_isFaceVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_MAIN_EDGE_VISIBLE;
		configuration = label + EQUAL + (_isMainEdgeVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_BAR_EDGE_VISIBLE;
		configuration = label + EQUAL + (_isBarEdgeVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_AXIS_VISIBLE;
		configuration = label + EQUAL + (_isAxisVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_COLORBAR_VISIBLE;
		configuration = label + EQUAL + (_isColorBarVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_MIN_MAX;
		configuration = label + EQUAL + (_isMinMaxVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_LIGHT;
		configuration = label + EQUAL + (_isLightEnabled ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_REVERSE;
		configuration = label + EQUAL + (_isReverseVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_BOTH_SIDE;
		configuration = label + EQUAL + (_isBothSideVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_VECTOR_ARROW;
		configuration = label + EQUAL + (_isVectorArrowVisible ? "true" : "false");
		listConfigurations.add(configuration);

		label = LABEL_CONFIGURATION_PLANE_OF_PARTIAL_VIEW;
		configuration = label + EQUAL + (_isPlaneOfPartialViewVisible ? "true" : "false");
		listConfigurations.add(configuration);

		// The list of fourteen entries is handed to Common.toStringArray, and its result is
		// returned as is.
		String[] viewConfigurations = Common.toStringArray(listConfigurations);
		return viewConfigurations;
	}

	/**
	 * Returns true only when the trimmed command matches one of the fourteen labels, ignoring
	 * case, and the trimmed first parameter is true, on, false or off, also ignoring case.
	 * Parameters after the first are not read. With toSetParams false the input is only checked
	 * and no switch changes.
	 */
	public boolean setParameters(String commandRaw, String[] params, boolean toSetParams) {
		boolean isOK = false;
		String command = null;
		// Trimming lets " axisvisible " match "AxisVisible"; a null command skips everything and
		// returns false.
		if (commandRaw != null) command = commandRaw.trim();
		if (command != null) {
			int paramsLength = 0;
			if (params != null) paramsLength = params.length;
			// An unknown command leaves isOK false and changes nothing.
			if (command.equalsIgnoreCase(LABEL_CONFIGURATION_PARTICLE_VISIBLE)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_NODE_VISIBLE)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_EDGE_VISIBLE)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_FACE_VISIBLE)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_MAIN_EDGE_VISIBLE)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_BAR_EDGE_VISIBLE)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_AXIS_VISIBLE)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_COLORBAR_VISIBLE)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_MIN_MAX)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_LIGHT)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_REVERSE)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_BOTH_SIDE)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_VECTOR_ARROW)
				|| command.equalsIgnoreCase(LABEL_CONFIGURATION_PLANE_OF_PARTIAL_VIEW)
					) {
				// A null or empty params array, or a null first entry, leaves isOK false.
				if (paramsLength >= 1 && params[0] != null) {
					String param = params[0].trim();
					boolean isVisible = false;
					// For params {" OFF "}, trimming gives "OFF", which matches "off", so
					// isVisible is false and isOK is true. A value such as "yes" or "1" matches
					// neither branch, so isOK stays false and nothing is set.
					if (param.equalsIgnoreCase("true")
							|| param.equalsIgnoreCase("on")) {
						isVisible = true;
						isOK = true;
					} else if (param.equalsIgnoreCase("false")
							|| param.equalsIgnoreCase("off")) {
						isVisible = false;
						isOK = true;
					}
					// The value is applied only when the caller asked for it and the value parsed.
					if (toSetParams && isOK) {
						// The label-to-type mapping repeats the list in the check above. If a
						// label is added there but not here, tmpIsOK stays false and nothing is
						// set, yet the method still returns true.
						int type = ViewConfiguration.RENDER_TYPE_UNKNOWN;
						boolean tmpIsOK = false;
						if (command.equalsIgnoreCase(LABEL_CONFIGURATION_PARTICLE_VISIBLE)) {
							type = ViewConfiguration.RENDER_TYPE_PARTICLE;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_NODE_VISIBLE)) {
							type = ViewConfiguration.RENDER_TYPE_NODE;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_EDGE_VISIBLE)) {
							type = ViewConfiguration.RENDER_TYPE_EDGE;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_FACE_VISIBLE)) {
							type = ViewConfiguration.RENDER_TYPE_FACE;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_MAIN_EDGE_VISIBLE)) {
							type = ViewConfiguration.RENDER_TYPE_MAIN_EDGE;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_BAR_EDGE_VISIBLE)) {
							type = ViewConfiguration.RENDER_TYPE_BAR_EDGE;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_AXIS_VISIBLE)) {
							type = ViewConfiguration.RENDER_TYPE_AXIS;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_COLORBAR_VISIBLE)) {
							type = ViewConfiguration.RENDER_TYPE_COLORBAR;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_MIN_MAX)) {
							type = ViewConfiguration.RENDER_TYPE_MIN_MAX;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_LIGHT)) {
							type = ViewConfiguration.RENDER_TYPE_LIGHT;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_REVERSE)) {
							type = ViewConfiguration.RENDER_TYPE_REVERSE;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_BOTH_SIDE)) {
							type = ViewConfiguration.RENDER_TYPE_BOTH_SIDE;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_VECTOR_ARROW)) {
							type = ViewConfiguration.RENDER_TYPE_VECTOR_ARROW;
							tmpIsOK = true;
						} else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_PLANE_OF_PARTIAL_VIEW)) {
							type = ViewConfiguration.RENDER_TYPE_PLANE_OF_PARTIAL_VIEW;
							tmpIsOK = true;
						}
						if (tmpIsOK) {
							setVisible(type, isVisible);
						}
					}
				}
			}
		}
		// The result reports only that the input was recognised and parsed, not that anything
		// changed. Setting a switch that is already on to "on" still returns true.
		return isOK;
	}
}
