package jp.fenmevel.java.viewer.particleViewer.ui.render;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.Color;
import java.awt.Font;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import jp.fenmevel.java.geometry.geometryUtil.workingMemory.Point3f;
import jp.fenmevel.java.viewer.particleViewer.control.ModelControlListener;
import jp.fenmevel.java.viewer.particleViewer.control.ModelGenerationListener;
import jp.fenmevel.java.viewer.particleViewer.control.StatusLabelListener;
import jp.fenmevel.java.viewer.particleViewer.control.UserControl;
import jp.fenmevel.java.viewer.particleViewer.model.MeshModel;
import jp.fenmevel.java.viewer.particleViewer.model.Model;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.ui.View2D;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Renders models, color bar, axes and overlays into a GLJPanel and keeps their view state. GL
 * calls are made only inside the listener callbacks. Other methods only set flags (_toInitTexture,
 * _toInitializeVBO) or queue drawers (_modelDrawersToDelete) for display to act on. Type numbers
 * used with the view configuration are 1 particle, 2 edge, 3 face, 4 main edge and 5 mesh node.
 */
public class View3D implements GLEventListener {

	// Predefined colors
	public static final float[] COLOR_WHITE = {1f, 1f, 1f, 1f};
	public static final float[] COLOR_RED = {1f, 0f, 0f, 1f};
	public static final float[] COLOR_GREEN = {0f, 1f, 0f, 1f};
	public static final float[] COLOR_BLUE = {0f, 0f, 1f, 1f};
	public static final float[] COLOR_LIGHT_BLUE = {0f, 1f, 1f, 1f};
	public static final float[] COLOR_YELLOW = {1f, 1f, 0f, 1f};

	// Default colors
	public static final float[] DEFAULT_COLOR_BACK_GROUND = {1f, 1f, 1f, 1f};
	public static final float[] DEFAULT_COLOR_LABELS = {0f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_AXIS_X = {1f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_AXIS_Y = {0f, 1f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_AXIS_Z = {0f, 1f, 1f, 1f};
	public static final float[] DEFAULT_COLOR_PLATE_XY_1 = {0f, 0f, 1f, 1f};
	public static final float[] DEFAULT_COLOR_PLATE_XZ_1 = {0f, 0f, 1f, 1f};
	public static final float[] DEFAULT_COLOR_PLATE_YZ_1 = {0f, 0f, 1f, 1f};
	public static final float[] DEFAULT_COLOR_PLATE_XY_2 = {1f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_PLATE_XZ_2 = {1f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_PLATE_YZ_2 = {1f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_PARTICLE = {1f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_NODE = {1f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_EDGE = {0f, 1f, 1f, 1f};
	public static final float[] DEFAULT_COLOR_FACE = {0f, 0f, 1f, 1f};
	public static final float[] DEFAULT_COLOR_MAIN_EDGE = {0f, 1f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_BAR_EDGE = {0f, 0f, 1f, 1f};
	public static final float[] DEFAULT_COLOR_VECTOR_ARROW = {0f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_SELECTED_PARTICLE = {0f, 1f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_SELECTED_EDGE = {1f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_SELECTED_FACE = {1f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_LOWER_BOUND = {0.6f, 0.6f, 0.8f, 1f};
	public static final float[] DEFAULT_COLOR_UPPER_BOUND = {0.8f, 0.6f, 0.6f, 1f};
	public static final float DEFAULT_TEXTURE_COORD_FACE_COLOR = 0.0f;
	public static final float DEFAULT_TEXTURE_COORD_FACE_TRANSPARENCY = 1.0f;
	public static final float[] DEFAULT_COLOR_SIMPLE_FIGURE_POINT = {0.2f, 1f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_SIMPLE_FIGURE_EDGE = {1f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_SIMPLE_FIGURE_FACE = {0f, 0f, 1f, 1f};
	public static final float[] DEFAULT_COLOR_SLICE_PLANE = {1f, 0f, 0f, 1f};
	public static final float[] DEFAULT_COLOR_SLICE_PLANE_SUB = {0f, 1f, 1f, 0.3f};
	public static final float[] DEFAULT_COLOR_MIN_VALUE_PARTICLE = {0.6f, 0f, 1f, 1f};
	public static final float[] DEFAULT_COLOR_MAX_VALUE_PARTICLE = {1f, 0.3f, 0.7f, 1f};
	public static final float[] DEFAULT_COLOR_MIN_VALUE_ELEMENT = {0.6f, 0f, 1f, 1f};
	public static final float[] DEFAULT_COLOR_MAX_VALUE_ELEMENT = {1f, 0.3f, 0.7f, 1f};
	public static final String COLOR_NAME_BACK_GROUND = "color.backGround";
	public static final String COLOR_NAME_LOWER_BOUND = "color.lowerBound";
	public static final String COLOR_NAME_UPPER_BOUND = "color.upperBound";
	public static final String COLOR_NAME_PARTICLE = "color.particle";
	public static final String COLOR_NAME_NODE = "color.node";
	public static final String COLOR_NAME_EDGE = "color.edge";
	public static final String COLOR_NAME_FACE = "color.face";
	public static final String COLOR_NAME_MAIN_EDGE = "color.mainEdge";

	// Margins
	public static final int MARGIN_TOP = 10;
	public static final int MARGIN_BOTTOM = 10;
	public static final int MARGIN_LEFT = 10;
	public static final int MARGIN_RIGHT = 10;
	public static final int MARGIN_MODEL_INFO = 5;

	// Predefined styles
	public static final String PARTICLE_STYLE_SQUARE = "square";
	public static final String PARTICLE_STYLE_CIRCLE = "circle";

	// Defaults styles
	public static final String DEFAULT_PARTICLE_STYLE_REGULAR = PARTICLE_STYLE_SQUARE;
	public static final String DEFAULT_PARTICLE_STYLE_SPECIAL = PARTICLE_STYLE_SQUARE;

	// Special ID
	public static final int SELECTION_NOTHING = -1;

	// Particle size
	public static final int DEFAULT_SIZE_POINT = 4;
	public static final int DEFAULT_SIZE_SPECIAL_POINT = 10;
	public static final int DEFAULT_SIZE_SIMPLE_FIGURE_POINT = 8;

	// Thickness of lines
	public static final float DEFAULT_THICKNESS_LINE = 2.0f;
	public static final float DEFAULT_THICKNESS_LINE_OF_AXIS = 2.0f;
	public static final float DEFAULT_THICKNESS_LINE_OF_SCALE = 1.0f;
	public static final float DEFAULT_THICKNESS_LINE_OF_RECTANGLE = 1.0f;
	public static final float DEFAULT_THICKNESS_LINE_OF_VECTOR = 1.0f;

	// Modulus for displacement
	public static final float DEFAULT_MODULUS_FOR_DISPLACEMENT = 1.0f;

	// Parameter for textDrawer
	private static final int DEFAULT_NAME_SIZE = 5;

	// Number of memorized view points
	public static final int DEFAULT_NUM_MEMORY_VIEW_POINTS = 5;

	// Parameter for arrow of vectors
	public static final float RATIO_OF_ARROW_HEAD = 0.2f;
	public static final float RATIO_OF_ARROW_HEAD_SHARPNESS = 0.1f;

	// Picked dummy name
	private static final int NAME_DUMMY = -1;

	// Label for axis
	private static final String LABEL_AXIS_X = "X";
	private static final String LABEL_AXIS_Y = "Y";
	private static final String LABEL_AXIS_Z = "Z";

	// Constants
	public static final int NUM_SLICES_FOR_STL = 1000;		// Number of slices for stl model
	/**
	 * This size is counted in ints; display allocates 4 bytes for each.
	 */
	public static final int DEFAULT_SELECT_BUFFER_SIZE = 1000000;

	// Alpha value
	public static final float ALPHA_FOR_TRANSPARENT = 0.0f;
	public static final float ALPHA_FOR_OPAQUE = 1.0f;
	public static final byte ALPHA_FOR_TRANSPARENT_BYTE = (byte)0;
	public static final byte ALPHA_FOR_OPAQUE_BYTE = (byte)127;

	// Parameters
	private static final int NUMBER_OF_MODEL_INFO = 5;
	private static final int NUMBER_OF_MAX_SIMPLE_FIGURES = 30;
	/**
	 * Three x,y,z points, enough for a triangle.
	 */
	private static final int LENGTH_OF_BUFFER_FOR_SIMPLE_FIGURES = 9;
	public static final int SIMPLE_FIGURE_NOT_ALLOWED = -1;

	// Labels for configuration file
	public static final String LABEL_CONFIGURATION_RESET = "Reset";
	public static final String LABEL_CONFIGURATION_VARIABLE_NAME = "VariableName";
	public static final String LABEL_CONFIGURATION_COLORBAR_RANGE = "ColorBarRange";
	public static final String LABEL_CONFIGURATION_COLOR_BACK_GROUND = "ColorBackGround";
	public static final String LABEL_CONFIGURATION_MODULUS_FOR_DISPLACEMENT = "ModulusForDisplacement";

	// Instance of Logger
	private Logger _logger;

	// References to other instances
	private ResourceManager _rm;
	private GLJPanel _glJPanel;
	private StatusLabelListener _statusLabelListener;
	private ModelGenerationListener _modelGenerationListener;
	private ModelControlListener _modelControlListener;

	// Camera
	private Camera _camera;

	// Model and color bar
	private ModelDrawer[] _modelDrawers;
	private ModelDrawer[] _modelDrawersToDelete;
	private String _pointStyleRegular;
	private float _pointSizeRegular;
	private String _pointStyleSpecial;
	private float _pointSizeSpecial;

	// Drawer
	private TextDrawer[] _modelInfoDrawers;

	// Color bar manager
	private ColorBarManager _colorBarManager;

	// Texture
	private TextureEntity _textureForModel;
	private boolean _toInitTexture;

	// ColorBar
	private ColorBarDrawer _colorBarDrawer;

	// Color
	private float[] _colorBackGround;
	private float[] _colorLowerBound;
	private float[] _colorUpperBound;
	private float[] _colorParticle;
	private float[] _colorNode;
	private float[] _colorEdge;
	private float[] _colorFace;
	private float[] _colorMainEdge;

	// Buffer for Picking
	private IntBuffer _selectBuffer;
	private int _selectBufferSize;

	// Variables for accelerated rendering
	private boolean _toInitializeVBO = false;
	private boolean _isVBORendering = false;

	// FPS
	private long _time;
	private DecimalFormat _formatFPS;

	// Current variable name
	private String _currentVariableName;

	// Flag to fix current color range
	private boolean _fixColorRange;

	// Configuration
	private ViewConfiguration _viewConfiguration;
	private PartialViewConfiguration _partialViewConfiguration;
	private VectorArrowConfiguration _vectorArrowConfiguration;

	// Current configurations
	private float _currentModulusForDisplacement;

	// Labels of model information
	private String _strStepNumber;
	private String[] _strModelInfo;
	private String _strModulusForDisplacement;

	// Memorized view configuration
	private HashMap<String, String[]> _mapMemoryOfViewPoint;

	// Labels
	private TextDrawer _axisLabelDrawerX;
	private TextDrawer _axisLabelDrawerY;
	private TextDrawer _axisLabelDrawerZ;

	// _bufferVector
	private Point3f _bufferVector1;
	private Point3f _bufferVector2;
	private Point3f _bufferVector3;

	// Drawers for simple figures
	private int[] _simpleFigureTypes;
	private float[][] _simpleFigureCoords;

	/**
	 * The order matters. The camera, color bar drawer and info drawers must exist before
	 * addListener, initView and initModelInfo run at the end of the constructor. initModelInfo
	 * also reads the panel height.
	 */
	public View3D(StatusLabelListener statusLabelListener, ModelGenerationListener modelGenerationListener, ModelControlListener modelControlListener) {
		_logger = Logger.getLogger(getClass().getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		// Set references to other instances
		_rm = ResourceManager.getInstance();
		_statusLabelListener = statusLabelListener;
		_modelGenerationListener = modelGenerationListener;
		_modelControlListener = modelControlListener;

		// Initialize
		_selectBufferSize = DEFAULT_SELECT_BUFFER_SIZE;		// default value : 1000000
		// The colors are copies, so later color changes never write into the DEFAULT_ constants.
		_colorBackGround = Common.copyArrayFloat(DEFAULT_COLOR_BACK_GROUND);
		_colorLowerBound = Common.copyArrayFloat(DEFAULT_COLOR_LOWER_BOUND);
		_colorUpperBound = Common.copyArrayFloat(DEFAULT_COLOR_UPPER_BOUND);
		_colorParticle = Common.copyArrayFloat(DEFAULT_COLOR_PARTICLE);
		_colorNode = Common.copyArrayFloat(DEFAULT_COLOR_NODE);
		_colorEdge = Common.copyArrayFloat(DEFAULT_COLOR_EDGE);
		_colorFace = Common.copyArrayFloat(DEFAULT_COLOR_FACE);
		_colorMainEdge = Common.copyArrayFloat(DEFAULT_COLOR_MAIN_EDGE);

		// Generate view configurations
		_viewConfiguration = new ViewConfiguration();
		_partialViewConfiguration = new PartialViewConfiguration();
		_vectorArrowConfiguration = new VectorArrowConfiguration();
		_mapMemoryOfViewPoint = new HashMap<String, String[]>();

		// Generate model drawer
		_modelDrawers = null;
		_modelDrawersToDelete = null;

		// Generate color bar manager
		_colorBarManager = new ColorBarManager();
		setColorsToColorBarManager();
		// The texture is built on the first display, because a GL context exists only there.
		_toInitTexture = true;

		// Generate color bar drawer
		_colorBarDrawer = new ColorBarDrawer();
		_colorBarDrawer.setColorBarPositionAndSize(0, 30, 300);
		_colorBarDrawer.makeColorBar(_colorBarManager);
		_colorBarDrawer.makeMinMaxMarksAndLabels(_colorBarManager);
		_colorBarDrawer.setLabelColor(DEFAULT_COLOR_LABELS);

		// Generate text drawer for model information
		_modelInfoDrawers = new TextDrawer[NUMBER_OF_MODEL_INFO];
		for (int i=0; i<NUMBER_OF_MODEL_INFO; i++) {
			_modelInfoDrawers[i] = new TextDrawer();
		}

		// set parameters for axis label
		_axisLabelDrawerX = new TextDrawer();
		_axisLabelDrawerY = new TextDrawer();
		_axisLabelDrawerZ = new TextDrawer();
		_axisLabelDrawerX.setText(LABEL_AXIS_X);
		_axisLabelDrawerY.setText(LABEL_AXIS_Y);
		_axisLabelDrawerZ.setText(LABEL_AXIS_Z);
		_axisLabelDrawerX.setColor(DEFAULT_COLOR_AXIS_X);
		_axisLabelDrawerY.setColor(DEFAULT_COLOR_AXIS_Y);
		_axisLabelDrawerZ.setColor(DEFAULT_COLOR_AXIS_Z);

		// Drawer styles
		_pointStyleRegular = DEFAULT_PARTICLE_STYLE_REGULAR;
		_pointSizeRegular = DEFAULT_SIZE_POINT;
		_pointStyleSpecial = DEFAULT_PARTICLE_STYLE_SPECIAL;
		_pointSizeSpecial = DEFAULT_SIZE_SPECIAL_POINT;

		// Simple figures
		_simpleFigureTypes = new int[NUMBER_OF_MAX_SIMPLE_FIGURES];
		_simpleFigureCoords = new float[NUMBER_OF_MAX_SIMPLE_FIGURES][LENGTH_OF_BUFFER_FOR_SIMPLE_FIGURES];

		// BufferVector
		_bufferVector1 = new Point3f();
		_bufferVector2 = new Point3f();
		_bufferVector3 = new Point3f();

		// Generate glJPanel
		_glJPanel = new GLJPanel();

		// Add GLEventListener
		_glJPanel.addGLEventListener(this);

		// Generate Camera
		_camera = new Camera(this, 0.0f, 0.0f, -1f, 1f);

		// Time
		_time = System.nanoTime();

		// DecimalFormat for FPS
		_formatFPS = new DecimalFormat("0.00");

		// Add listener to edit view
		addListener();

		// Initialize view
		initView();

		// Initilize model information
		initModelInfo();
	}

	private void addListener() {
		// The camera handles all mouse and key input of the panel.
		_glJPanel.addMouseListener(_camera);
		_glJPanel.addMouseMotionListener(_camera);
		_glJPanel.addMouseWheelListener(_camera);
		_glJPanel.addKeyListener(_camera);
	}

	/**
	 * Set color to glAutoDrawable.
	 * @param glAutoDrawable
	 * @param r
	 * @param g
	 * @param b
	 * @param a
	 */
	private static void setColor(GLAutoDrawable glAutoDrawable, float r, float g, float b, float a) {
		GL2 gl = glAutoDrawable.getGL().getGL2();
		gl.glColor4f(r, g, b, a);
	}

	/**
	 * Set color to glAutoDrawable.
	 * @param glAutoDrawable
	 * @param color color of float values. ex. {1.0f, 0.0f, 0.0f, 1.0f}
	 */
	private static void setColor(GLAutoDrawable glAutoDrawable, float[] color) {
		setColor(glAutoDrawable, color[0], color[1], color[2], color[3]);
	}

	/**
	 * Setup viewport
	 * @param glAutoDrawable
	 * @param x 0
	 * @param y 0
	 * @param width Width of view
	 * @param height Height of view
	 * @return success or not
	 */
	private static boolean setupViewport(GLAutoDrawable glAutoDrawable, int x, int y, int width, int height) {
		GL2 gl = glAutoDrawable.getGL().getGL2();

		gl.glViewport(x, y, width, height);

		return true;
	}

	/**
	 * Setup regular rendering with writing of depth buffer.
	 * @param glAutoDrawable
	 */
	private static void setAlphaFunctionForRegularRendering(GLAutoDrawable glAutoDrawable) {
		GL2 gl = glAutoDrawable.getGL().getGL2();

		// Write depth buffer when rendering
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthMask(true);

		// Alpha values up to ALPHA_FOR_OPAQUE pass the alpha test
		gl.glAlphaFunc(GL2.GL_LEQUAL, ALPHA_FOR_OPAQUE);
	}

	/**
	 * Setup rendering of models. This is for Opaque model. All parts must have alfa = 1.0.
	 * @param glAutoDrawable
	 */
	private static void setAlphaFunctionForOpaqueRendering(GLAutoDrawable glAutoDrawable) {
		GL2 gl = glAutoDrawable.getGL().getGL2();

		// Write depth buffer when rendering
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthMask(true);

		// Only values which equal to ALPHA_FOR_OPAQUE are allowed in order to render opaque parts
		gl.glAlphaFunc(GL2.GL_EQUAL, ALPHA_FOR_OPAQUE);
	}

	/**
	 * Setup rendering of models. This is for Transparent model. Only parts with alfa < 1.0 are rendered.
	 * This is preparation for transparent rendering.
	 * @param glAutoDrawable
	 */
	private static void setAlphaFunctionForTransparentRenderingPre(GLAutoDrawable glAutoDrawable) {
		GL2 gl = glAutoDrawable.getGL().getGL2();

		// Do not write depth buffer when rendering
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDepthMask(false);

		// Only values which are less than ALPHA_FOR_OPAQUE are allowed in order to render transparent parts
		gl.glAlphaFunc(GL2.GL_LESS, ALPHA_FOR_OPAQUE);
	}

	/**
	 * Setup rendering of models. This is for Transparent model. Only parts with alfa < 1.0 are rendered.
	 * This is used after transparent rendering.
	 * @param glAutoDrawable
	 */
	private static void setAlphaFunctionForTransparentRenderingPost(GLAutoDrawable glAutoDrawable) {
		GL2 gl = glAutoDrawable.getGL().getGL2();

		// Enable depth test without writing depth buffer
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthMask(false);

		// Only values which are less than ALPHA_FOR_OPAQUE are allowed in order to render transparent parts
		gl.glAlphaFunc(GL2.GL_LESS, ALPHA_FOR_OPAQUE);
	}

	/**
	 * Gets GLJPanel.
	 * @return GLJPanel
	 */
	public GLJPanel getGLJPanel() {
		return _glJPanel;
	}

	/**
	 * Gets modelDrawer.
	 * @return modelDrawer
	 */
	public ModelDrawer[] getModelDrawers() {
		return _modelDrawers;
	}

	/**
	 * Gets colorBarManager.
	 * @return colorBarManager
	 */
	public ColorBarManager getColorBarManager() {
		return _colorBarManager;
	}

	/**
	 * Gets width of View3D.
	 * @return Width of View3D
	 */
	public int getWidth() {
		return _glJPanel.getWidth();
	}

	/**
	 * Gets height of View3D.
	 * @return Height of View3D
	 */
	public int getHeight() {
		return _glJPanel.getHeight();
	}

	/**
	 * Gets aspect ratio of View3D.
	 * @return Aspect ratio of View3D
	 */
	public float getAspectRatio() {
		// A height of zero gives infinity or NaN.
		return (1.0f * _glJPanel.getWidth()) / _glJPanel.getHeight();
	}

	/**
	 * Gets current variable name.
	 * @return Current variable name
	 */
	public String getCurrentVariableName() {
		return _currentVariableName;
	}

	/**
	 * Gets arrays of int values for all variables. If model drawer is null, this return null.
	 * @return 2D array of int values of all variables
	 */
	public int[][][] getVariablesInt() {
		// The result is indexed by drawer, that is, by volume; it is null when there are no
		// drawers.
		int[][][] variablesInt = null;

		if (_modelDrawers != null) {
			variablesInt = new int[_modelDrawers.length][][];
			for (int i=0; i<_modelDrawers.length; i++) {
				variablesInt[i] = _modelDrawers[i].getVariablesInt();
			}
		}

		return variablesInt;
	}

	/**
	 * Gets arrays of float values for all variables. If model drawer is null, this return null.
	 * @return 2D array of float values of all variables
	 */
	public float[][][] getVariablesFloat() {
		float[][][] variablesFloat = null;

		if (_modelDrawers != null) {
			variablesFloat = new float[_modelDrawers.length][][];
			for (int i=0; i<_modelDrawers.length; i++) {
				variablesFloat[i] = _modelDrawers[i].getVariablesFloat();
			}
		}

		return variablesFloat;
	}

	/**
	 * Gets labels of int values for all variables. If model drawer is null, this return null.
	 * @return 2D array of labels of int values for all variables
	 */
	public String[][] getLabelsInt() {
		String[][] labelsInt = null;

		if (_modelDrawers != null) {
			labelsInt = new String[_modelDrawers.length][];
			for (int i=0; i<_modelDrawers.length; i++) {
				labelsInt[i] = _modelDrawers[i].getLabelsInt();
			}
		}

		return labelsInt;
	}

	/**
	 * Gets labels of float values for all variables. If model drawer is null, this return null.
	 * @return 2D array of labels of float values for all variables
	 */
	public String[][] getLabelsFloat() {
		String[][] labelsFloat = null;

		if (_modelDrawers != null) {
			labelsFloat = new String[_modelDrawers.length][];
			for (int i=0; i<_modelDrawers.length; i++) {
				labelsFloat[i] = _modelDrawers[i].getLabelsFloat();
			}
		}

		return labelsFloat;
	}

	/**
	 * Gets Bounding box of models.
	 * @return min, max values of Bounding box
	 */
	public float[] getBoundingBoxOfModels() {
		// The layout is {minX, minY, minZ, maxX, maxY, maxZ}. The result is null without drawers,
		// and holds ±infinity entries for an empty drawer array.
		float[] array = null;

		if (_modelDrawers != null) {
			array = new float[6];
			array[0] = Float.POSITIVE_INFINITY;
			array[1] = Float.POSITIVE_INFINITY;
			array[2] = Float.POSITIVE_INFINITY;
			array[3] = Float.NEGATIVE_INFINITY;
			array[4] = Float.NEGATIVE_INFINITY;
			array[5] = Float.NEGATIVE_INFINITY;

			for (int i=0; i<_modelDrawers.length; i++) {
				Model model = _modelDrawers[i].getModel();
				float tmpMinX = model.getMinX();
				float tmpMinY = model.getMinY();
				float tmpMinZ = model.getMinZ();
				float tmpMaxX = model.getMaxX();
				float tmpMaxY = model.getMaxY();
				float tmpMaxZ = model.getMaxZ();

				// Get minimum value
				if (tmpMinX < array[0]) {
					array[0] = tmpMinX;
				}
				if (tmpMinY < array[1]) {
					array[1] = tmpMinY;
				}
				if (tmpMinZ < array[2]) {
					array[2] = tmpMinZ;
				}

				// Get maximum value
				if (tmpMaxX > array[3]) {
					array[3] = tmpMaxX;
				}
				if (tmpMaxY > array[4]) {
					array[4] = tmpMaxY;
				}
				if (tmpMaxZ > array[5]) {
					array[5] = tmpMaxZ;
				}
			}
		}

		return array;
	}

	/**
	 * Get distance.
	 * @return distance
	 */
	public float getDistance() {
		// Returns the smallest model distance. It is 0 without drawers and positive infinity for
		// an empty drawer array.
		float distance = 0.0f;

		if (_modelDrawers != null) {
			distance = Float.POSITIVE_INFINITY;

			for (int i=0; i<_modelDrawers.length; i++) {
				Model model = _modelDrawers[i].getModel();
				float tmp = model.getDistance();

				// Get minimum value
				if (distance > tmp) {
					distance = tmp;
				}
			}
		}

		return distance;
	}

	/**
	 * Gets nIDs of new ID's of simple figures.
	 * @param nIDs number of requesting IDs.
	 * @param buffer The buffer of int array, whose length should be larger than nIDs.
	 */
	public void getNewSimpleFigureID(int nIDs, int[] buffer) {
		// Fills buffer with the lowest free slot indexes. IDs are not reserved, so the same ones
		// come back until setSimpleFigureData takes them. Entries that find no free slot stay
		// SIMPLE_FIGURE_NOT_ALLOWED: with 2 free slots and nIDs 3, the last entry is -1. Invalid
		// arguments leave buffer unchanged.
		if (nIDs <= 0 || buffer == null || buffer.length <= 0 || nIDs > buffer.length) {
			return;
		}

		for (int i=0; i<nIDs; i++) {
			buffer[i] = SIMPLE_FIGURE_NOT_ALLOWED;
		}

		int count = 0;
		for (int i=0; i<NUMBER_OF_MAX_SIMPLE_FIGURES; i++) {
			if (_simpleFigureTypes[i] == SIMPLE_FIGURE_NOT_ALLOWED) {
				buffer[count] = i;
				if (++count >= nIDs) {
					break;
				}
			}
		}
	}

	/**
	 * Set coordinates and other informations to simple figure.
	 * @param id ID of simple figure.
	 * @param type Type of simple figure : POINT, LINE or FACE.
	 * @param data Float value array of coordinates. This must have length that enable copy to array of length 9.
	 */
	public void setSimpleFigureData(int id, int type, float[] data) {
		if (id == SIMPLE_FIGURE_NOT_ALLOWED || id < 0 || id >= NUMBER_OF_MAX_SIMPLE_FIGURES) {
			_logger.info("Invalid ID for simple figure : id=" + id);
			return;
		}

		if (data == null) {
			return;
		}

		// Any type value is stored, but only 1, 2 and 3 are drawn. At most 9 values are copied,
		// and shorter data leaves the earlier values in the tail of the slot.
		_simpleFigureTypes[id] = type;
		int length = data.length;
		if (length > LENGTH_OF_BUFFER_FOR_SIMPLE_FIGURES) {
			length = LENGTH_OF_BUFFER_FOR_SIMPLE_FIGURES;
		}
		for (int i=0; i<length; i++) {
			_simpleFigureCoords[id][i] = data[i];
		}
	}

	/**
	 * Disables simple figure for the id.
	 * @param id
	 */
	public void disableSimpleFigure(int id) {
		if (id == SIMPLE_FIGURE_NOT_ALLOWED || id < 0 || id >= NUMBER_OF_MAX_SIMPLE_FIGURES) {
			_logger.info("Invalid ID for simple figure : id=" + id);
			return;
		}

		// This frees the slot for getNewSimpleFigureID; the coordinates stay in place but are no
		// longer drawn.
		_simpleFigureTypes[id] = SIMPLE_FIGURE_NOT_ALLOWED;
	}

	/**
	 * Gets float array of current color of type.
	 * @param strType
	 * @return float array of current color of type.
	 */
	public float[] getColor(String strType) {
		// Returns the live field, so writing into the array changes the current color without the
		// rebuild that setColor performs. An unknown name gives null, and a null name throws.
		float[] color = null;

		if (strType.equalsIgnoreCase(COLOR_NAME_BACK_GROUND)) {
			color = _colorBackGround;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_LOWER_BOUND)) {
			color = _colorLowerBound;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_UPPER_BOUND)) {
			color = _colorUpperBound;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_PARTICLE)) {
			color = _colorParticle;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_NODE)) {
			color = _colorNode;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_EDGE)) {
			color = _colorEdge;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_FACE)) {
			color = _colorFace;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_MAIN_EDGE)) {
			color = _colorMainEdge;
		}

		return color;
	}

	/**
	 * Gets default color of type.
	 * @param strType
	 * @return default color of type.
	 */
	public float[] getDefaultColor(String strType) {
		// Returns the shared static array itself, so writing into it changes the default for every
		// caller.
		float[] color = null;

		if (strType.equalsIgnoreCase(COLOR_NAME_BACK_GROUND)) {
			color = DEFAULT_COLOR_BACK_GROUND;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_LOWER_BOUND)) {
			color = DEFAULT_COLOR_LOWER_BOUND;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_UPPER_BOUND)) {
			color = DEFAULT_COLOR_UPPER_BOUND;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_PARTICLE)) {
			color = DEFAULT_COLOR_PARTICLE;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_NODE)) {
			color = DEFAULT_COLOR_NODE;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_EDGE)) {
			color = DEFAULT_COLOR_EDGE;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_FACE)) {
			color = DEFAULT_COLOR_FACE;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_MAIN_EDGE)) {
			color = DEFAULT_COLOR_MAIN_EDGE;
		}

		return color;
	}

	/**
	 * Set a color of type.
	 * @param strType Type of color to set
	 * @param color Color to set
	 */
	public void setColor(String strType, Color color) {
		if (strType == null || color == null) {
			_logger.info("Failed to set color.");
			return;
		}

		_logger.info("Set color : name=" + strType + " : color=" + color.toString());

		// The background only recolors overlay text, using its complementary color; models, color
		// bar and texture are not rebuilt. Unknown names are logged and change nothing.
		boolean flgSetToModel = false;
		if (strType.equalsIgnoreCase(COLOR_NAME_BACK_GROUND)) {
			Common.copyColorToFloatArray(color, _colorBackGround);
			Color complementaryColor = Common.getComplementaryColor(color);
			_colorBarDrawer.setLabelColor(complementaryColor);
			for (int i=0; i<NUMBER_OF_MODEL_INFO; i++) {
				_modelInfoDrawers[i].setColor(complementaryColor);
			}
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_PARTICLE)) {
			Common.copyColorToFloatArray(color, _colorParticle);
			flgSetToModel = true;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_NODE)) {
			Common.copyColorToFloatArray(color, _colorNode);
			flgSetToModel = true;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_EDGE)) {
			Common.copyColorToFloatArray(color, _colorEdge);
			flgSetToModel = true;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_FACE)) {
			Common.copyColorToFloatArray(color, _colorFace);
			flgSetToModel = true;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_MAIN_EDGE)) {
			Common.copyColorToFloatArray(color, _colorMainEdge);
			flgSetToModel = true;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_LOWER_BOUND)) {
			Common.copyColorToFloatArray(color, _colorLowerBound);
			flgSetToModel = true;
		}
		else if (strType.equalsIgnoreCase(COLOR_NAME_UPPER_BOUND)) {
			Common.copyColorToFloatArray(color, _colorUpperBound);
			flgSetToModel = true;
		}

		// The order matters: the color bar manager gets its colors first, initModels recolors the
		// drawers from it, and the model texture is rebuilt from it on the next display.
		if (flgSetToModel) {
			// Set new colors to colorBarManager
			setColorsToColorBarManager();

			// Set colors to color drawer
			setColorToModelDrawers();

			// Reset colors of each model drawer
			initModels();

			// Set new texture
			_toInitTexture = true;
		}
	}

	/**
	 * Set colors to color drawer.
	 */
	public void setColorToModelDrawers() {
		// Face, lower-bound and upper-bound colors reach the drawers only through the color bar
		// manager.
		if (_modelDrawers != null) {
			for (int i=0; i<_modelDrawers.length; i++) {
				_modelDrawers[i].setColor(COLOR_NAME_PARTICLE, _colorParticle);
				_modelDrawers[i].setColor(COLOR_NAME_NODE, _colorNode);
				_modelDrawers[i].setColor(COLOR_NAME_EDGE, _colorEdge);
				_modelDrawers[i].setColor(COLOR_NAME_MAIN_EDGE, _colorMainEdge);
			}
		}
	}

	/**
	 * Set colors to colorBarManager.
	 */
	private void setColorsToColorBarManager() {
		// The face color is used as the base color of the color bar.
		_colorBarManager.setColorForBase(_colorFace);
		_colorBarManager.setColorForLowerBound(_colorLowerBound);
		_colorBarManager.setColorForUpperBound(_colorUpperBound);
	}

	/**
	 * Sets is perspective.
	 * @param isPerspective isPerspective
	 */
	public void setIsPerspective(boolean isPerspective) {
		_camera.setIsPerspective(isPerspective);
	}

	/**
	 * Sets key events are enabled.
	 * @param isEnabled
	 */
	public void setKeyEventEnabled(boolean isEnabled) {
		_camera.setKeyEventEnabled(isEnabled);
	}

	/**
	 * Sets mouse events are enabled.
	 * @param isEnabled
	 */
	public void setMouseEventEnabled(boolean isEnabled) {
		_camera.setMouseEventEnabled(isEnabled);
	}

	/**
	 * Sets rendering acceleration by VBO.
	 * @param flg
	 */
	public void setRenderingAcceleration(boolean flg) {
		_isVBORendering = flg;
	}

	/**
	 * Sets reserved view point.
	 * @param id
	 */
	public void setReservedViewPoint(int id) {
		_camera.setReservedViewPoint(id);
	}

	/**
	 * Gets selected ids as array.
	 * @param volumeID Volume ID
	 * @param type Type of object : Particle, Mesh Node...
	 * @return selected ids as array
	 */
	public int[] getSelectedIDs(int volumeID, int type) {
		// Returns null when there are no drawers or volumeID is out of range.
		int[] selectedPaticleID = null;

		if (_modelDrawers != null && volumeID >= 0 && volumeID < _modelDrawers.length) {
			selectedPaticleID = _modelDrawers[volumeID].getSelectedIDs(type);
		}

		return selectedPaticleID;
	}

	/**
	 * Clears selection.
	 */
	public void clearSelection() {
		if (_modelDrawers == null) {
			return;
		}

		for (int volumeID=0; volumeID<_modelDrawers.length; volumeID++) {
			_modelDrawers[volumeID].clearSelection();
		}
	}

	/**
	 * Sets particle id of selection.
	 * @param volumeID Volume ID
	 * @param type Type of object : Particle, Mesh Node...
	 * @param id id of particle
	 */
	public void setSelectedID(int volumeID, int type, int id) {
		// Only this volume's selection is cleared; other volumes keep theirs. The picked type also
		// becomes visible, and stays visible.
		if (_modelDrawers!=null && _modelDrawers.length >= 0 && volumeID >= 0 && _modelDrawers.length>volumeID) {
			_modelDrawers[volumeID].clearSelection();
			_modelDrawers[volumeID].setSelectedID(type, id);

			// Enable picking of type
			_viewConfiguration.setVisible(type, true);
			setViewConfigurationAfterPicking();

			// Set information to status bar
			StringBuffer sbSelectionInfo = new StringBuffer();
			getSelectionInfo(sbSelectionInfo, volumeID, id, type);
			_logger.info(sbSelectionInfo.toString());
			_statusLabelListener.setStatusText(0, sbSelectionInfo.toString());
		}
	}

	/**
	 * Sets buffer size for select view.
	 * @param size buffer size
	 */
	public void setSelectBufferSize(int size) {
		// Takes effect on the next picking frame, when the buffer is allocated again.
		_selectBufferSize = size;
	}

	/**
	 * Sets chart height.
	 * @param height height of chart
	 */
	public void setChartHeight(int height) {
		if (_modelDrawers != null) {
			for (int i=0; i<_modelDrawers.length; i++) {
				if (_modelDrawers[i] instanceof TextureBoardDrawer) {
					TextureBoardDrawer textureBoardDrawer = (TextureBoardDrawer)_modelDrawers[i];
					textureBoardDrawer.setChartHeight(height);
				}
			}

			// Initialize texture
			_toInitTexture = true;

			// Initialize model
			initModels();
		}
	}

	/**
	 * Checks if Particle or Node is selected
	 * @return true/false
	 */
	public boolean isParticleOrNodeSelected() {
		boolean isParticleOrNodeSelected = false;

		if (_modelDrawers != null) {
			for (int i=0; i<_modelDrawers.length; i++) {
				boolean isSelected_Particle = _modelDrawers[i].isSelectedType(1);	// particle
				boolean isSelected_Node = _modelDrawers[i].isSelectedType(5);		// mesh node
				if (isSelected_Particle||isSelected_Node) {
					isParticleOrNodeSelected = true;
					break;
				}
			}
		}

		return isParticleOrNodeSelected;
	}

	/**
	 * Shows context menu.
	 * @param x
	 * @param y
	 * @param mode
	 */
	public void showContextMenu(int x, int y, int mode) {
		if (_modelControlListener != null) {
			_modelControlListener.showContextMenu(x, y, mode);
		}
	}

	/**
	 * Edits coordinates.
	 */
	public void editCoordinates() {
		if (_modelDrawers==null || _modelControlListener==null) return;

		int[] selectedIDs = null;
		int volumeID = -1;
		float[] coords = null;

		// Uses the first volume that has a selection, and only the first id selected in it.
		for (int i=0; i<_modelDrawers.length; i++) {
			if (_modelDrawers[i] instanceof ParticleDrawer) {
				selectedIDs = _modelDrawers[i].getSelectedIDs(1);	// particle
			}
			else if (_modelDrawers[i] instanceof MeshDrawer) {
				selectedIDs = _modelDrawers[i].getSelectedIDs(5);	// mesh node
			}

			if (selectedIDs != null) {
				volumeID = i;
				coords = _modelDrawers[i].getModel().getCoords();
				break;
			}
		}

		if (selectedIDs != null) {
			int pointID = selectedIDs[0];
			if (pointID >= 0 && pointID*3 < coords.length) {
				float x = coords[pointID*3+0];
				float y = coords[pointID*3+1];
				float z = coords[pointID*3+2];
				_modelControlListener.editCoordinates(volumeID, pointID, x, y, z);
			}
		}
	}

	/**
	 * Sets coordinates of a point of volume.
	 * @param volumeID ID of volume
	 * @param pointID ID of point
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setPointCoordinates(int volumeID, int pointID, float x, float y, float z) {
		if (_modelDrawers == null) {
			return;
		}

		// Only the drawer at volumeID changes, and an out-of-range volumeID changes nothing. VBOs
		// are rebuilt on the next display.
		for (int i=0; i<_modelDrawers.length; i++) {
			if (i != volumeID) {
				continue;
			}

			_modelDrawers[i].setCoordinatesOfPoint(pointID, x, y, z);

			// Initialize VBO
			_toInitializeVBO = true;
		}
		// The surface and slice particles and the vector arrows are copies; they are made anew.
		setPartialViewConfiguration();
	}

	/**
	 * Save screen image.
	 * @param filePath
	 * @param imageType
	 */
	public void saveScreenImage(String filePath, String imageType) {
		boolean isSuccess = View2D.saveComponentToImageFile(filePath, _glJPanel, imageType);
		if (isSuccess) {
			_logger.info("Save screen image as " + imageType + " file to :" + filePath);
		}
		else {
			_logger.info("Failed to save screen image as " + imageType + " file to :" + filePath);
		}
	}

	/**
	 * Redraw models on view
	 */
	public void reDraw() {
		// The panel gets focus so that camera key events reach it.
		_glJPanel.display();
		_glJPanel.requestFocusInWindow();
	}

	/**
	 * Resets camera transform.
	 */
	public void resetCamera() {
		_camera.reset();
	}

	/**
	 * Rotates camera.
	 * @param axis
	 * @param radian
	 */
	public void rotate(int axis, float radian) {
		_camera.rotate(axis, radian);
	}

	/**
	 * Rotates camera.
	 * @param axis
	 * @param degree
	 */
	public void rotateByDegree(int axis, float degree) {
		float radian = Common.toRadianFromDegree(degree);
		_camera.rotate(axis, radian);
	}

	public void memorizeViewPoint(String command) {
		if (_modelDrawers == null) {
			return;
		}

		// The variable name is left out, so recalling a view point keeps the current variable.
		String[] cameraConfiguration = getViewConfigurationsExceptingVariableName();

		_mapMemoryOfViewPoint.put(command, cameraConfiguration);
	}

	/**
	 * Recall view point.
	 * @param command
	 */
	public void recallViewPoint(String command) {
		String[] cameraConfiguration = _mapMemoryOfViewPoint.get(command);

		if (cameraConfiguration != null) {
			// Each stored line is "command" or "command=p1,p2,...", and a line without "=" passes
			// null params. The first line is Reset, so the view is reset before the stored values
			// are applied.
			for (int i=0; i<cameraConfiguration.length; i++) {
				String line = cameraConfiguration[i];
				String[] lineSplit = line.split("=");
				if (lineSplit.length >= 1) {
					String strCommand = lineSplit[0].trim();
					String[] params = null;
					if (lineSplit.length >= 2) {
						params = lineSplit[1].split(",");
					}
					setViewParameters(strCommand, params);
				}
			}

			// The partial view is applied once, after all lines, so the drawers get the restored
			// settings together.
			setPartialViewConfiguration();
		}
	}

	/**
	 * Initialize view.
	 */
	public void initView() {
		_viewConfiguration.init();
		_partialViewConfiguration.init();
		_vectorArrowConfiguration.init();

		_currentVariableName = null;

		// If mesh drawer only, show face and main edge
		if (_modelDrawers != null) {
			// Face and main edge are switched on only when there is no particle drawer and at
			// least one mesh drawer.
			boolean isMeshDrawerOnly = false;
			for (int i=0; i<_modelDrawers.length; i++) {
				if (_modelDrawers[i] instanceof ParticleDrawer) {
					isMeshDrawerOnly = false;
					break;
				}
				else if (_modelDrawers[i] instanceof MeshDrawer) {
					isMeshDrawerOnly = true;
				}
			}
			if (isMeshDrawerOnly) {
				_viewConfiguration.setVisible(3, true);	// face
				_viewConfiguration.setVisible(4, true);	// main edge
			}
		}

		// A view reset drops all simple figures.
		Arrays.fill(_simpleFigureTypes, SIMPLE_FIGURE_NOT_ALLOWED);

		setViewConfiguration();
		resetCamera();
	}

	/**
	 * Initialize model information displayed on main view.
	 */
	private void initModelInfo() {
		_strStepNumber = null;
		_strModelInfo = null;
		_strModulusForDisplacement = null;

		_currentModulusForDisplacement = DEFAULT_MODULUS_FOR_DISPLACEMENT;

		setModelInfoLabel();
		setModelInfoPosition();
	}

	/**
	 * Initialize by range average distance between particles
	 */
	public void initByParticleDistance() {
		if (_modelDrawers != null) {
			for (int i=0; i<_modelDrawers.length; i++) {
				_modelDrawers[i].initByParticleDistance();
			}
		}

		setPartialViewConfiguration();
	}

	/**
	 * Set view configuration.
	 */
	public void setViewConfiguration() {
		setViewConfiguration(_viewConfiguration);
	}

	// Types : 1=particle, 2=edge, 3=face, 4=main edge, 5=mesh node
	private void setViewConfigurationForPicking() {
		// Works on a copy, so the user's visibility settings stay as they are. All pickable types
		// are hidden, then only those of the current picking mode are shown, so only they can
		// produce hits. For edges, both kinds are offered when the user hides both; otherwise only
		// the visible kind or kinds are offered.
		ViewConfiguration viewConfiguration = _viewConfiguration.getCopy();

		viewConfiguration.setVisible(1, false);
		viewConfiguration.setVisible(5, false);
		viewConfiguration.setVisible(2, false);
		viewConfiguration.setVisible(4, false);
		viewConfiguration.setVisible(3, false);

		if (_camera.isPicking_ParticleOrNode()) {
			viewConfiguration.setVisible(1, true);
			viewConfiguration.setVisible(5, true);
		}
		else if (_camera.isPicking_Edge()) {
			// Enable both edge and main edge only when neither edge nor main edge is visible.
			if (!_viewConfiguration.isVisible(2) && !_viewConfiguration.isVisible(4)) {
				viewConfiguration.setVisible(2, true);
				viewConfiguration.setVisible(4, true);
			}
			else {
				// If either edge or main edge is visible, make available with its setting.
				if (_viewConfiguration.isVisible(2)) {
					viewConfiguration.setVisible(2, true);
				}
				if (_viewConfiguration.isVisible(4)) {
					viewConfiguration.setVisible(4, true);
				}
			}
		}
		else if (_camera.isPicking_Face()) {
			viewConfiguration.setVisible(3, true);
		}
		setViewConfiguration(viewConfiguration);
	}

	/**
	 * Update setting of picking.
	 */
	private void setViewConfigurationAfterPicking() {
		// Unlike the picking copy, this changes the user's configuration: the picked types stay
		// visible afterwards, and the menus are updated to match.
		if (_camera.isPicking_ParticleOrNode()) {
			_viewConfiguration.setVisible(1, true);
			_viewConfiguration.setVisible(5, true);
		}
		else if (_camera.isPicking_Edge()) {
			// Enable both edge and main edge only when neither edge nor main edge is visible.
			if (!_viewConfiguration.isVisible(2) && !_viewConfiguration.isVisible(4)) {
				_viewConfiguration.setVisible(2, true);
				_viewConfiguration.setVisible(4, true);
			}
		}
		else if (_camera.isPicking_Face()) {
			_viewConfiguration.setVisible(3, true);
		}
		if(_modelControlListener!=null) {
			_modelControlListener.setStateOfVisibleMenus(_viewConfiguration);
		}
		setViewConfiguration(_viewConfiguration);
	}

	/**
	 * Set view configuration.
	 * @param viewConfiguration This determines which parts are visible.
	 */
	private void setViewConfiguration(ViewConfiguration viewConfiguration) {
		if (viewConfiguration != null) {
			if (_modelDrawers != null) {
				for (int i=0; i<_modelDrawers.length; i++) {
					_modelDrawers[i].setVisible(viewConfiguration);
				}
			}

			_colorBarDrawer.setVisible(viewConfiguration);

			// Set lighting
			boolean isLightEnabled = viewConfiguration.isVisible(300);
			_camera.setIsLightEnabled(isLightEnabled);

			// Showing edges or faces of a particle model needs its surface mesh.
			if (viewConfiguration.isVisible(2) || viewConfiguration.isVisible(3)) {
				generateMeshForParticleModel();
			}
		}
	}

	/**
	 * Generate mesh model for particle model.
	 */
	private void generateMeshForParticleModel() {
		if (_modelDrawers == null || _modelGenerationListener == null) {
			return;
		}

		// The listener is called once for all drawers, and only when some particle drawer still
		// lacks its surface mesh.
		int countToGenerate = 0;
		for (int i=0; i<_modelDrawers.length; i++) {
			ModelDrawer drawer = _modelDrawers[i];
			if (drawer instanceof ParticleDrawer) {
				ParticleDrawer particleDrawer = (ParticleDrawer)drawer;
				if (!particleDrawer.isSurfaceMeshGenerated()) {
					countToGenerate++;
				}
			}
		}

		if (countToGenerate > 0) {
			_modelGenerationListener.generateMeshForParticleModel(_modelDrawers);

			// Set colors to color drawer
			setColorToModelDrawers();
		}
	}

	/**
	 * Set partial view parameters.
	 */
	private void setPartialViewConfiguration() {
		if (_modelDrawers != null) {
			// Print out partial view configuration
			String[] confs = _partialViewConfiguration.getConfigurations();
			StringBuffer sb = new StringBuffer();
			sb.append("Configuration of partial view");
			for (int i=0; i<confs.length; i++) {
				sb.append(Common.EOL);
				sb.append(i).append(" : ");
				sb.append(confs[i]);
			}
			_logger.info(sb.toString());

			// Set partial view parameters to drawers
			for (int i=0; i<_modelDrawers.length; i++) {
				// The drawers use the current variable and color bar, so these must be set before
				// this call. VBOs are marked stale afterwards.
				_modelDrawers[i].setPartialViewConfiguration(_partialViewConfiguration, _currentVariableName, _colorBarManager);
			}

			// Initialize VBO
			_toInitializeVBO = true;

			// Reset arrow of vectors
			setVectorArrowConfiguration();
		}
	}

	/**
	 * Set partial view parameters.
	 * @param configuration Configuration of partial view
	 */
	public void setPartialViewConfiguration(PartialViewConfiguration configuration) {
		if (_modelDrawers != null && configuration != null) {
			// The caller's object itself is stored, so its later changes take effect the next time
			// it is applied. The color range may then narrow to the transparent-view particles.
			_partialViewConfiguration = configuration;
			setPartialViewConfiguration();
			setColorRangeByOpaqueParticles();
		}
	}

	/**
	 * Set vector arrow parameters.
	 */
	private void setVectorArrowConfiguration() {
		if (_modelDrawers != null && _vectorArrowConfiguration != null) {
			for (int i=0; i<_modelDrawers.length; i++) {
				_modelDrawers[i].setVectorArrowConfiguration(_vectorArrowConfiguration);
			}

			// Initialize VBO
			_toInitializeVBO = true;
		}
	}

	/**
	 * Set vector arrow parameters.
	 * @param configuration Configuration of vector arrow
	 */
	public void setVectorArrowConfiguration(VectorArrowConfiguration configuration) {
		if (_modelDrawers != null && configuration != null) {
			_vectorArrowConfiguration = configuration;
			setVectorArrowConfiguration();
		}
	}

	/**
	 * Set point styles to each modelDrawer
	 */
	public void setPoinstStyleToModelDrawers() {
		if (_modelDrawers != null) {
			for (int i=0; i<_modelDrawers.length; i++) {
				_modelDrawers[i].setPoinstStyleRegular(_pointStyleRegular, _pointSizeRegular);
				_modelDrawers[i].setPoinstStyleSpecial(_pointStyleSpecial, _pointSizeSpecial);
			}
		}
	}

	/**
	 * Set model information label.
	 */
	private void setModelInfoLabel() {
		// Slots fill in the order step number, modulus, then model info lines, up to 5 in all.
		// Extra model info lines are dropped and unused slots are cleared; with both step and
		// modulus set, only 3 model info lines show.
		int count = 0;

		// Set each parameter
		if (_strStepNumber != null) {
			_modelInfoDrawers[count].setText(_strStepNumber);
			count++;
		}

		if (_strModulusForDisplacement != null) {
			_modelInfoDrawers[count].setText(_strModulusForDisplacement);
			count++;
		}

		if (_strModelInfo != null) {
			for (int i=0; i<_strModelInfo.length; i++) {
				if (count < NUMBER_OF_MODEL_INFO) {
					_modelInfoDrawers[count].setText(_strModelInfo[i]);
					count++;
				}
			}
		}

		// Clear rest of parameters
		for (int i=count; i<NUMBER_OF_MODEL_INFO; i++) {
			_modelInfoDrawers[i].setText(null);
		}
	}

	/**
	 * Set model information position.
	 */
	private void setModelInfoPosition() {
		// Labels stack downward from the top, because GL's y runs upward. With height 600 and
		// labels 20 high, the first sits at y=570 and the second at y=545.
		int offsetHeight = getHeight() - MARGIN_TOP;
		for (int i=0; i<NUMBER_OF_MODEL_INFO; i++) {
			int tmpWidth = _modelInfoDrawers[i].getWidth();
			int tmpHeight = _modelInfoDrawers[i].getHeight();
			_modelInfoDrawers[i].setPosition(MARGIN_LEFT, offsetHeight - tmpHeight);
			offsetHeight -= tmpHeight + MARGIN_MODEL_INFO;
		}
	}

	/**
	 * Initialize model.
	 */
	public void initModels() {
		if (_modelDrawers != null) {
			for (int i=0; i<_modelDrawers.length; i++) {
				// Drawers are recolored from the current variable and color bar, then the partial
				// view is applied again, which also marks VBOs stale.
				_modelDrawers[i].initColors(_currentVariableName, _colorBarManager);
			}

			setPartialViewConfiguration();
		}
	}

	/**
	 * Set font for variable name.
	 * @param font
	 */
	public void setFontForVariableName(Font font) {
		_colorBarDrawer.setFontForVariableName(font);
		_colorBarDrawer.makeMinMaxMarksAndLabels(_colorBarManager);

		// Model info labels share this font, and their positions are recomputed because their
		// heights change.
		for (int i=0; i<NUMBER_OF_MODEL_INFO; i++) {
			_modelInfoDrawers[i].setFont(font);
		}
		setModelInfoPosition();
	}

	/**
	 * Set font for color bar.
	 * @param font
	 */
	public void setFontForColorBar(Font font) {
		_colorBarDrawer.setFontForColorBar(font);
		_colorBarDrawer.makeMinMaxMarksAndLabels(_colorBarManager);
	}

	/**
	 * Set font for texts of axis label.
	 * @param font
	 */
	public void setFontForAxisLabel(Font font) {
		_axisLabelDrawerX.setFont(font);
		_axisLabelDrawerY.setFont(font);
		_axisLabelDrawerZ.setFont(font);
	}

	/**
	 * Set point styles regular.
	 * @param style
	 * @param size
	 */
	public void setPoinstStyleRegular(String style, int size) {
		_pointStyleRegular = style;
		_pointSizeRegular = size;
		setPoinstStyleToModelDrawers();
	}

	/**
	 * Set point styles special.
	 * @param style
	 * @param size
	 */
	public void setPoinstStyleSpecial(String style, int size) {
		_pointStyleSpecial = style;
		_pointSizeSpecial = size;
		setPoinstStyleToModelDrawers();
	}

	/**
	 * Set color bar position and size.
	 * @param barPos
	 * @param barWidth
	 * @param barHeight
	 * @return updated position, width, height in an int array 
	 */
	public int[] setColorBarPositionAndSize(int barPos, int barWidth, int barHeight) {
		int[] widthHeight = _colorBarDrawer.setColorBarPositionAndSize(barPos, barWidth, barHeight);
		_colorBarDrawer.makeColorBar(_colorBarManager);
		_colorBarDrawer.makeMinMaxMarksAndLabels(_colorBarManager);

		this.reDraw();

		return widthHeight;
	}

	/**
	 * Set color distribution
	 * @param type Type of color distribution
	 * @param nDelimiters Number of delimiters
	 * @param delimitPositions Delimit positions
	 * @param delimitColors Delimit colors
	 */
	public void setColorDistribution(int type, int nDelimiters, float[] delimitPositions, float[][] delimitColors) {
		// The color bar image is rebuilt now, and the model texture on the next display.
		_colorBarManager.setParameters(type, nDelimiters, delimitPositions, delimitColors);
		_toInitTexture = true;
		_colorBarDrawer.makeColorBar(_colorBarManager);

		// Initialize model
		initModels();

		this.reDraw();
	}

	/**
	 * Set color range
	 * @param rangeMin Minimum value for coloring
	 * @param rangeMax Maximum value for coloring
	 * @param fixRange fix values are used. If this is false, adaptive value is used.
	 */
	public void setColorRange(float rangeMin, float rangeMax, boolean fixRange) {
		_colorBarManager.setRange(rangeMin, rangeMax);
		_toInitTexture = true;
		_colorBarDrawer.makeMinMaxMarksAndLabels(_colorBarManager);

		// Initialize model
		initModels();

		// The fixed flag is stored after the recolor. While it is set, setVariableName keeps this
		// range.
		_fixColorRange = fixRange;
	}

	/**
	 * Set color range
	 * @param rangeMin Minimum value for coloring
	 * @param rangeMax Maximum value for coloring
	 */
	public void setColorRange(float rangeMin, float rangeMax) {
		_colorBarManager.setRange(rangeMin, rangeMax);
		_toInitTexture = true;
		_colorBarDrawer.makeMinMaxMarksAndLabels(_colorBarManager);

		// Initialize model
		initModels();
	}

	/**
	 * Set color range to min, max of variable.
	 * @param fixRange whether the color range is fixed
	 */
	public void setColorRangeAuto(boolean fixRange) {
		// Uses the variable's min and max held by the color bar drawer, which setVariableName
		// sets.
		float minValue = _colorBarDrawer.getValueMin();
		float maxValue = _colorBarDrawer.getValueMax();
		_colorBarManager.setRange(minValue, maxValue);
		_toInitTexture = true;
		_colorBarDrawer.makeMinMaxMarksAndLabels(_colorBarManager);
		_fixColorRange = fixRange;

		// Initialize model
		initModels();
	}

	/**
	 * Set step number for model information.
	 * @param strStepNumber
	 */
	public void setStepNumber(String strStepNumber) {
		_strStepNumber = _rm.getString("Step Number") + " : " + strStepNumber;
		setModelInfoLabel();
		setModelInfoPosition();
	}

	/**
	 * Set labels for model information.
	 * @param modelInfo
	 */
	public void setModelInfo(String[] modelInfo) {
		_strModelInfo = modelInfo;
		setModelInfoLabel();
		setModelInfoPosition();
	}

	/**
	 * Set modulus for displacement.
	 * @param modulus
	 */
	public void setModulusForDisplacement(float modulus) {
		_logger.info("Modulus for displacement : " + modulus);
		// Without drawers nothing happens, not even the label update. Only displacement particle
		// drawers and mesh drawers take the modulus.
		if (_modelDrawers != null) {
			for (int i=0; i<_modelDrawers.length; i++) {
				if (_modelDrawers[i] instanceof ParticleWithDisplacementDrawer) {
					((ParticleWithDisplacementDrawer)_modelDrawers[i]).setModulusForDisplacement(modulus);
					_toInitializeVBO = true;
				}
				else if (_modelDrawers[i] instanceof MeshDrawer) {
					((MeshDrawer)_modelDrawers[i]).setModulusForDisplacement(modulus);
					_toInitializeVBO = true;
				}
			}

			setPartialViewConfiguration();

			// Set labels
			_currentModulusForDisplacement = modulus;
			// Once set, the modulus label appears in the model info and in saved configurations.
			_strModulusForDisplacement = _rm.getString("Modulus") + " : " + _currentModulusForDisplacement;
			setModelInfoLabel();
			setModelInfoPosition();
		}
	}

	/**
	 * Set current variable name.
	 * @param variableName
	 */
	public void setVariableName(String variableName) {
		_currentVariableName = variableName;

		if (_modelDrawers != null) {
			// set current min max values for all modelDrawere
			float[] minMax = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
			for (int i=0; i<_modelDrawers.length; i++) {
				_modelDrawers[i].getVariableMinMax(_currentVariableName, minMax);
				if (_modelDrawers[i] instanceof TextureBoardDrawer) {
					_toInitTexture = true;
				}
			}

			// Set min max values to color range if minMax values are valid
			if (minMax[0] != Float.POSITIVE_INFINITY && minMax[1] != Float.NEGATIVE_INFINITY) {
				// A fixed range is kept when the variable changes.
				if (!_fixColorRange) {
					_colorBarManager.setRange(minMax[0], minMax[1]);
					_toInitTexture = true;
				}
				for (int i=0; i<_modelDrawers.length; i++) {
					_modelDrawers[i].setVariableMinMax(_currentVariableName, minMax);
					if (_fixColorRange && _modelDrawers[i] instanceof TextureBoardDrawer) {
						TextureBoardDrawer textureBoardDrawer = ((TextureBoardDrawer)_modelDrawers[i]);
						textureBoardDrawer.setToRefineMinMax(false);
					}
				}
				_colorBarDrawer.setVariableName(_currentVariableName);
				_colorBarDrawer.setValueMinMax(_colorBarManager, minMax[0], minMax[1]);
			}
			_logger.info("MinMax of " + _currentVariableName + " : min " + minMax[0] + ", max " + minMax[1]);

			// Reset colors of each model drawer
			initModels();

			// Set labels
			for (int i=0; i<_modelDrawers.length; i++) {
				if (_modelDrawers[i] instanceof TextureBoardDrawer) {
					TextureBoardDrawer textureBoardDrawer = ((TextureBoardDrawer)_modelDrawers[i]);
					int processId = textureBoardDrawer.getProcessId();
					int stepId = textureBoardDrawer.getStepId();
					String label = textureBoardDrawer.getLabel();
					// For texture boards the model info is replaced by 5 lines; with several
					// boards, the last one wins.
					_strModelInfo = new String[NUMBER_OF_MODEL_INFO];
					_strModelInfo[0] = _rm.getString("Process Number") + " : " + processId;
					_strModelInfo[1] = _rm.getString("Step Number") + " : " + stepId;
					_strModelInfo[2] = _rm.getString("Item Label") + " : " + label;
					// %10.3E formats 123.456 as " 1.235E+02".
					_strModelInfo[3] = _rm.getString("Max Value") + " : " + String.format("%10.3E", minMax[1]);
					_strModelInfo[4] = _rm.getString("Min Value") + " : " + String.format("%10.3E", minMax[0]);
				}
			}
			setModelInfoLabel();
			setModelInfoPosition();

			// Initialize VBO
			if (_isVBORendering) {
				_toInitializeVBO = true;
			}
		}
	}

	/**
	 * Set color range by opaque particles.
	 */
	private void setColorRangeByOpaqueParticles() {
		boolean computeMinMaxByOpaqueParticles = UserControl.getInstance().getComputeMinMaxByOpaqueParticles();
		boolean isTransparentViewEnabled = _partialViewConfiguration.isTransparentViewEnabled();

		// This runs only with the user option on and transparent view enabled. Min and max come
		// from values whose transparent-view variable is one of the listed ints, and int values
		// are used before float values. If nothing matches, the range stays as it was.
		if (computeMinMaxByOpaqueParticles && isTransparentViewEnabled && _modelDrawers != null) {
			String variableNameForTransparentView = _partialViewConfiguration.getVariableNameForTransparentView();
			ArrayList<Integer> listIntValuesForTransparentView = _partialViewConfiguration.getListOfIntValuesForTransparentView();
			boolean isOK = false;
			float min = Float.POSITIVE_INFINITY;
			float max = Float.NEGATIVE_INFINITY;

			for (int i=0; i<_modelDrawers.length; i++) {
				int[] arrayForTransparenteView = _modelDrawers[i].getVariablesInt(variableNameForTransparentView);
				int[] arrayInt = _modelDrawers[i].getVariablesInt(_currentVariableName);
				float[] arrayFloat = _modelDrawers[i].getVariablesFloat(_currentVariableName);

				if (arrayForTransparenteView != null) {
					if (arrayInt != null) {
						// Index j is also used in arrayForTransparenteView, so both arrays must be
						// indexed by the same particles.
						for (int j=0; j<arrayInt.length; j++) {
							if (listIntValuesForTransparentView.contains(arrayForTransparenteView[j])) {
								int tmpValue = arrayInt[j];
								if (min > tmpValue) {
									min = tmpValue;
								}
								if (max < tmpValue) {
									max = tmpValue;
								}
								isOK = true;
							}
						}
					}
					else if (arrayFloat != null) {
						for (int j=0; j<arrayFloat.length; j++) {
							if (listIntValuesForTransparentView.contains(arrayForTransparenteView[j])) {
								float tmpValue = arrayFloat[j];
								if (min > tmpValue) {
									min = tmpValue;
								}
								if (max < tmpValue) {
									max = tmpValue;
								}
								isOK = true;
							}
						}
					}
				}
			}

			if (isOK) {
				setColorRange(min, max);
			}
		}
	}

	/**
	 * Sets whether or not to show the elements.
	 * @param type Type number defined in ModelDrawer.
	 * @param isVisible whether or not to show the elements.
	 */
	public void setVisible(int type, boolean isVisible) {
		_viewConfiguration.setVisible(type, isVisible);
		setViewConfiguration();
	}

	/**
	 * Clear model drawers as empty.
	 */
	public void clearModelDrawers() {
		if (_modelDrawers != null) {
			// The old drawers are kept so that display can free their GL resources.
			queueModelDrawersToDelete(_modelDrawers);
		}
		_modelDrawers = null;
	}

	/**
	 * Adds drawers to the queue whose GL resources display frees.
	 * @param drawers drawers to free
	 */
	private void queueModelDrawersToDelete(ModelDrawer[] drawers) {
		if (_modelDrawersToDelete == null) {
			_modelDrawersToDelete = drawers;
		}
		else {
			ModelDrawer[] merged = Arrays.copyOf(_modelDrawersToDelete, _modelDrawersToDelete.length + drawers.length);
			System.arraycopy(drawers, 0, merged, _modelDrawersToDelete.length, drawers.length);
			_modelDrawersToDelete = merged;
		}
	}

	/**
	 * Set model drawer.
	 * @param modelDrawers New ModelDrawer array
	 */
	public void setModelDrawers(ModelDrawer[] modelDrawers) {
		// A null array is ignored; clearModelDrawers removes models.
		if (modelDrawers == null) {
			return;
		}

		if (_modelDrawers != null) {
			queueModelDrawersToDelete(_modelDrawers);
		}
		_modelDrawers = modelDrawers;

		StringBuffer sb = new StringBuffer();
		String commaSpace = ", ";

		// Initialize VBO
		_toInitializeVBO = true;

		// Set point styles to each modelDrawer
		setPoinstStyleToModelDrawers();

		// Set colors to color drawer
		setColorToModelDrawers();

		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float minZ = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		float maxZ = Float.NEGATIVE_INFINITY;

		// Output bounding box for each volume
		sb.setLength(0);
		sb.append("Bounding box of volumes");
		for (int i=0; i<_modelDrawers.length; i++) {
			Model model = _modelDrawers[i].getModel();
			float tmpMinX = model.getMinX();
			float tmpMinY = model.getMinY();
			float tmpMinZ = model.getMinZ();
			float tmpMaxX = model.getMaxX();
			float tmpMaxY = model.getMaxY();
			float tmpMaxZ = model.getMaxZ();

			// Get minimum value
			if (tmpMinX < minX) {
				minX = tmpMinX;
			}
			if (tmpMinY < minY) {
				minY = tmpMinY;
			}
			if (tmpMinZ < minZ) {
				minZ = tmpMinZ;
			}

			// Get maximum value
			if (tmpMaxX > maxX) {
				maxX = tmpMaxX;
			}
			if (tmpMaxY > maxY) {
				maxY = tmpMaxY;
			}
			if (tmpMaxZ > maxZ) {
				maxZ = tmpMaxZ;
			}

			sb.append(Common.EOL);
			sb.append(i).append("th volume");
			sb.append(" : min=(");
			sb.append(tmpMinX).append(commaSpace);
			sb.append(tmpMinY).append(commaSpace);
			sb.append(tmpMinZ).append(")");
			sb.append(" : max=(");
			sb.append(tmpMaxX).append(commaSpace);
			sb.append(tmpMaxY).append(commaSpace);
			sb.append(tmpMaxZ).append(")");
		}
		_logger.info(sb.toString());

		// Center and radius come from the combined box, with the radius being half its diagonal. A
		// box from (0,0,0) to (2,2,1) gives center (1,1,0.5), diagonal 3 and radius 1.5.
		float centerX = (minX + maxX)/2f;
		float centerY = (minY + maxY)/2f;
		float centerZ = (minZ + maxZ)/2f;
		float radius = (maxX - minX)*(maxX - minX) + (maxY - minY)*(maxY - minY) + (maxZ - minZ)*(maxZ - minZ);
		radius = (float)Math.sqrt(radius)/2.0f;

		// Output bounding box of all volumes 
		sb.setLength(0);
		sb.append("Properties of models").append(Common.EOL);
		sb.append("min               : (").append(minX).append(commaSpace).append(minY).append(commaSpace);
		sb.append(minZ).append(")").append(Common.EOL);
		sb.append("max               : (").append(maxX).append(commaSpace).append(maxY).append(commaSpace);
		sb.append(maxZ).append(")").append(Common.EOL);
		sb.append("center            : (").append(centerX).append(commaSpace).append(centerY).append(commaSpace);
		sb.append(centerZ).append(")").append(Common.EOL);
		sb.append("radius            : ").append(radius);
		_logger.info(sb.toString());

		// Initialize camera
		_camera.init(centerX, centerY, centerZ, radius);

		// Initialize partial view configuration
		_partialViewConfiguration.init();

		// Initialize partial view
		setPartialViewConfiguration();

		// Initialize view
		initView();

		// Initalize modelInfo labels
		initModelInfo();

		// Set new model info label
		setModelInfoLabel();
		setModelInfoPosition();
	}

	/**
	 * Gets view configuration.
	 * @return viewConfiguration
	 */
	public ViewConfiguration getViewConfiguration() {
		return _viewConfiguration;
	}

	/**
	 * Gets partial view configuration.
	 * @return partial view configuration
	 */
	public PartialViewConfiguration getPartialViewConfiguration() {
		return _partialViewConfiguration;
	}

	/**
	 * Gets vector arrow configuration.
	 * @return vector arrow configuration
	 */
	public VectorArrowConfiguration getVectorArrowConfiguration() {
		return _vectorArrowConfiguration;
	}

	/**
	 * Get view configurations as String array.
	 * @return View configuration
	 */
	public String[] getViewConfigurations() {
		ArrayList<String> listConfigurations = new ArrayList<String>();
		String label = null;
		String configuration = null;
		String SPACE = " ";
		String EQUAL = "=";
		String COMMA = ",";

		// Resetter
		label = LABEL_CONFIGURATION_RESET;
		configuration = label;
		listConfigurations.add(configuration);

		// Variable name
		label = LABEL_CONFIGURATION_VARIABLE_NAME;
		configuration = label;
		if (_currentVariableName != null) {
			configuration = label + EQUAL + _currentVariableName;
		}
		listConfigurations.add(configuration);

		// Modulus for displacement
		if (_strModulusForDisplacement != null) {
			label = LABEL_CONFIGURATION_MODULUS_FOR_DISPLACEMENT;
			configuration = label + EQUAL + _currentModulusForDisplacement;
			listConfigurations.add(configuration);
		}

		String[] conf = Common.toStringArray(listConfigurations);
		String[] viewConfigurations = _viewConfiguration.getConfigurations();
		String[] cameraConfigurations = _camera.getConfigurations();
		String[] partialViewConfigurations = _partialViewConfiguration.getConfigurations();
		String[] vectorArrowConfigurations = _vectorArrowConfiguration.getConfigurations();

		String[] conf1 = Common.joinStringArray(conf, viewConfigurations);
		String[] conf2 = Common.joinStringArray(conf1, cameraConfigurations);
		String[] conf3 = Common.joinStringArray(conf2, partialViewConfigurations);
		String[] conf4 = Common.joinStringArray(conf3, vectorArrowConfigurations);

		return conf4;
	}

	/**
	 * Get view configurations as String array excepting variable name.
	 * @return View configuration
	 */
	public String[] getViewConfigurationsExceptingVariableName() {
		ArrayList<String> listConfigurations = new ArrayList<String>();
		String label = null;
		String configuration = null;
		String SPACE = " ";
		String EQUAL = "=";
		String COMMA = ",";

		// Resetter
		label = LABEL_CONFIGURATION_RESET;
		configuration = label;
		listConfigurations.add(configuration);

		// Modulus for displacement
		if (_strModulusForDisplacement != null) {
			label = LABEL_CONFIGURATION_MODULUS_FOR_DISPLACEMENT;
			configuration = label + EQUAL + _currentModulusForDisplacement;
			listConfigurations.add(configuration);
		}

		String[] conf = Common.toStringArray(listConfigurations);
		String[] viewConfigurations = _viewConfiguration.getConfigurations();
		String[] cameraConfigurations = _camera.getConfigurations();
		String[] partialViewConfigurations = _partialViewConfiguration.getConfigurations();
		String[] vectorArrowConfigurations = _vectorArrowConfiguration.getConfigurations();

		String[] conf1 = Common.joinStringArray(conf, viewConfigurations);
		String[] conf2 = Common.joinStringArray(conf1, cameraConfigurations);
		String[] conf3 = Common.joinStringArray(conf2, partialViewConfigurations);
		String[] conf4 = Common.joinStringArray(conf3, vectorArrowConfigurations);

		return conf4;
	}

	/**
	 * Check view parameters from command and parameters.
	 * @param command Command represent parameter : For example, ColorBarRange
	 * @param params Values of parameters : For example, min max
	 * @return OK=true
	 */
	public boolean checkViewParameters(String command, String[] params) {
		// Each handler checks without changing any state, and the first one that accepts the
		// command wins.
		boolean isOK = false;
		boolean toSetParams = false;

		// Check parameter of this class
		if (!isOK) {
			isOK = setViewParametersImpl(command, params, toSetParams);
		}

		// Check parameter in ViewConfiguration class
		if (!isOK) {
			isOK = _viewConfiguration.setParameters(command, params, toSetParams);
		}

		// Check parameter in Camera class
		if (!isOK) {
			isOK = _camera.setParameters(command, params, toSetParams);
		}

		// Check parameter in PartialViewConfiguration class
		if (!isOK) {
			isOK = _partialViewConfiguration.setParameters(command, params, toSetParams);
		}

		// Check parameter in VectorArrowConfiguration class
		if (!isOK) {
			isOK = _vectorArrowConfiguration.setParameters(command, params, toSetParams);
		}

		return isOK;
	}

	/**
	 * Set view parameters by command and parameters.
	 * @param command Command represent parameter : For example, ColorBarRange
	 * @param params Values of parameters : For example, min max
	 */
	public void setViewParameters(String command, String[] params) {
		// Every handler is offered the command, and the view configuration is applied once at the
		// end.
		boolean toSetParams = true;

		// Set parameter of this class
		setViewParametersImpl(command, params, toSetParams);

		// Set parameter in ViewConfiguration class
		_viewConfiguration.setParameters(command, params, toSetParams);

		// Set parameter in Camera class
		_camera.setParameters(command, params, toSetParams);

		// Set parameter in PartialViewConfiguration class
		_partialViewConfiguration.setParameters(command, params, toSetParams);

		// Set parameter in VectorArrowConfiguration class
		_vectorArrowConfiguration.setParameters(command, params, toSetParams);

		// Update view configurations
		setViewConfiguration();
	}

	/**
	 * Set or check view parameters from command and parameters.
	 * @param commandRaw Command represent parameter : For example, ColorBarRange 
	 * @param params Values of parameters : For example, min max
	 * @param toSetParams Specify the instance variables is changed or not. If true, instance variables are changed.
	 * @return OK=true
	 */
	private boolean setViewParametersImpl(String commandRaw, String[] params, boolean toSetParams) {
		boolean isOK = false;

		String command = null;
		if (commandRaw != null) {
			command = commandRaw.trim();
		}

		if (command != null) {
			int paramsLength = 0;
			if (params != null) {
				paramsLength = params.length;
			}

			if (command.equalsIgnoreCase(LABEL_CONFIGURATION_RESET)) {
				isOK = true;
				if (toSetParams && isOK) {
					initView();
				}
			}
			else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_VARIABLE_NAME)) {
				if (paramsLength >= 1 && params[0] != null) {
					isOK = true;
					if (toSetParams && isOK) {
						this.setVariableName(params[0].trim());
					}
				}
			}
			else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_COLORBAR_RANGE)) {
				// Two parseable numbers with min <= max are required. Missing or bad params raise
				// an exception, which is caught and gives false.
				float min = 0f;
				float max = 0f;
				try {
					min = Float.parseFloat(params[0].trim());
					max = Float.parseFloat(params[1].trim());
					if (min <= max) {
						isOK = true;
					}
				} catch (Exception e) {}

				if (toSetParams && isOK) {
					this.setColorRange(min, max);
				}
			}
			else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_MODULUS_FOR_DISPLACEMENT)) {
				float modulus = 0f;
				// Any parseable float is accepted, including zero and negative values.
				try {
					modulus = Float.parseFloat(params[0].trim());
					isOK = true;
				} catch (Exception e) {}

				if (toSetParams && isOK) {
					this.setModulusForDisplacement(modulus);
				}
			}
		}

		return isOK;
	}

	@Override
	public void init(GLAutoDrawable glAutoDrawable) {
		_logger.info("init view3D");

		GL2 gl = glAutoDrawable.getGL().getGL2();

		// Set background color
		gl.glClearColor(_colorBackGround[0], _colorBackGround[1], _colorBackGround[2], _colorBackGround[3]);

		// Enable face culling
		gl.glEnable(GL2.GL_CULL_FACE);

		// Enabling recording alpha 
		gl.glEnable(GL2.GL_BLEND);
		gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL2.GL_ALPHA_TEST);

		// Opaque mode stays in effect until renderScene switches between passes.
		setAlphaFunctionForOpaqueRendering(glAutoDrawable);

	}

	@Override
	public void reshape(GLAutoDrawable glAutoDrawable, int x, int y, int width, int height) {
		// Zero-sized panels are ignored, so the viewport, color bar and labels keep their last
		// size.
		if (width <= 0 || height <= 0) {
			return;
		}

		_logger.info("reshape view3D");

		// Initialize VBO
		_toInitializeVBO = true;

		// Set flag to initialize texture
		_toInitTexture = true;

		// Set view port for 3D rendering
		setupViewport(glAutoDrawable, 0, 0, width, height);

		// Set window size for color bar
		_colorBarDrawer.setWindowSize(width, height);
		_colorBarDrawer.makeMinMaxMarksAndLabels(_colorBarManager);

		// Set model info text position
		setModelInfoPosition();

		// Set flag to initialize light
		_camera.setToInitializeLight(true);
	}

	public void displayChanged(GLAutoDrawable glAutoDrawable, boolean modeChanged, boolean deviceChanged) {}

	@Override
	public void dispose(GLAutoDrawable glAutoDrawable) {}

	@Override
	public void display(GLAutoDrawable glAutoDrawable) {
		GL2 gl = glAutoDrawable.getGL().getGL2();

		// Delete past VBO memory
		if (_modelDrawersToDelete != null) {
			for (int i=0; i<_modelDrawersToDelete.length; i++) {
				_modelDrawersToDelete[i].clear(glAutoDrawable);
			}
			_modelDrawersToDelete = null;
		}

		// Set texture
		if (_toInitTexture) {
			if (_textureForModel != null) {
				_textureForModel.deleteTexture(glAutoDrawable);
			}
			float[] texture = _colorBarManager.makeTexture();
			_textureForModel = new TextureEntity(texture, 512, 512);
			_textureForModel.bindTexture(glAutoDrawable);
			_textureForModel.useTexture(glAutoDrawable);

			if (_modelDrawers != null) {
				for (int i=0; i<_modelDrawers.length; i++) {
					if (_modelDrawers[i] instanceof TextureBoardDrawer) {
						((TextureBoardDrawer)_modelDrawers[i]).bindTexture(glAutoDrawable);
					}
				}
			}

			_toInitTexture = false;
		}
		// _textureForModel is non-null from the first frame on, because the constructor sets
		// _toInitTexture.
		_textureForModel.useTexture(glAutoDrawable);

		float[] color = _colorBackGround;
		gl.glClearColor(color[0], color[1], color[2], color[3]);
		// The background color is read on every frame, so a background change needs nothing more
		// than a redraw.
		gl.glClear((GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT));

		// Enable depth test
		gl.glEnable(GL2.GL_DEPTH_TEST);

		// Buffer for Picking
		if (_camera.isPicking()) {
			// The buffer takes 4 bytes per int and must be direct and in native order, because GL
			// writes into it. The default of 1000000 ints needs 4,000,000 bytes, and the buffer is
			// allocated again on every picking frame.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4*_selectBufferSize);
			byteBuffer.order(ByteOrder.nativeOrder());
			_selectBuffer = byteBuffer.asIntBuffer();
			gl.glSelectBuffer(_selectBufferSize, _selectBuffer);
		}

		// Set picking mode
		if (_camera.isPicking()) {
			setViewConfigurationForPicking();
		}

		// Render 3D scene
		renderScene(glAutoDrawable);

		// Reset picking mode
		if (_camera.isPicking()) {
			setViewConfigurationAfterPicking();
		}

		// Clear only depth buffer
		gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);

		setAlphaFunctionForRegularRendering(glAutoDrawable);

		// Render axis, label texts and plates
		renderAxis(glAutoDrawable);

		// Note : Rendering 2D scene should be after processing of picking
		// by using gl.RenderMode(), because rendering mode is changed by gl.RenderMode() in processing picking. 
		if (_camera.isPicking()) {
			// Leaving select mode returns the number of hit records, or -1 when the records
			// overflowed the buffer. This must come after all drawing done in select mode,
			// including renderAxis.
			int hits = gl.glRenderMode(GL2.GL_RENDER);
			_logger.info("HITS:" + hits);
			if (hits == -1) {
				_logger.info("Pick buffer size is too small");
			}

			long tmpStart = System.nanoTime();

			processHits(hits, _selectBuffer);

			long tmpEnd = System.nanoTime();
			_logger.info("### elapse pick : " + (tmpEnd - tmpStart));

			// Picking frames end here, with no 2D overlay, no flush and no FPS update. The next
			// FPS reading therefore spans this frame as well.
			return;
		}

		// Render 2D scene
		renderScene2D(glAutoDrawable);

		gl.glFlush();

		// Compute fps
		long endTimeNano = System.nanoTime();
		long elapseTime = endTimeNano - _time;
		_time = endTimeNano;
		// This is the time in nanoseconds between two display calls; 16,666,667 ns shows as 60.00
		// fps.
		double fps = 1000000000.0/elapseTime;
		String strFPS = _formatFPS.format(fps);
		_statusLabelListener.setStatusText(1, strFPS+" fps");
	}

	/**
	 * Render scene.
	 * @param glAutoDrawable
	 */
	private void renderScene(GLAutoDrawable glAutoDrawable) {
		GL2 gl = glAutoDrawable.getGL().getGL2();

		// Set transformation of camera
		_camera.setTransformationForModel(glAutoDrawable);

		// Render models
		if (_modelDrawers != null) {
			boolean isPicking = _camera.isPicking();
			if (isPicking) {
				// This name sits at the bottom of the name stack; processHits reads it from every
				// record and throws it away.
				gl.glPushName(NAME_DUMMY);
			}

			final int loopTransparentPre = 0;
			final int loopOpaque = 1;
			final int loopTransparentPostre = 2;
			int loopStart = 1;
			int loopEnd = 1;
			if (_partialViewConfiguration != null) {
				int sliceMode = _partialViewConfiguration.getSliceMode();
				boolean flgSliceMode = (sliceMode == 2) || (sliceMode == 3) || (sliceMode == 4);
				boolean isTransparentViewEnabled = _partialViewConfiguration.isTransparentViewEnabled();
				float transparencyForTransparentViewFloat = _partialViewConfiguration.getTransparencyForTransparentView();
				// Extra passes are needed only when parts can be partly transparent. That is the
				// case in slice modes 2, 3 and 4, or in transparent view with a transparency other
				// than ALPHA_FOR_TRANSPARENT. Otherwise only the opaque pass 1 runs.
				if (flgSliceMode || (isTransparentViewEnabled && transparencyForTransparentViewFloat != ALPHA_FOR_TRANSPARENT)) {
					loopStart = 0;
					loopEnd = 2;
				}
			}

			// Pass 0 draws parts with alpha below 1 with no depth test. Pass 1 draws fully opaque
			// parts and writes depth, overwriting translucent parts behind them. Pass 2 draws the
			// translucent parts again, tested against the opaque depth, so they blend over what
			// they are in front of.
			for (int transparentLoop=loopStart; transparentLoop<=loopEnd; transparentLoop++) {
				// Set rendering mode
				if (transparentLoop == loopTransparentPre) {
					setAlphaFunctionForTransparentRenderingPre(glAutoDrawable);
				}
				else if (transparentLoop == loopOpaque) {
					setAlphaFunctionForOpaqueRendering(glAutoDrawable);
				}
				else if (transparentLoop == loopTransparentPostre) {
					setAlphaFunctionForTransparentRenderingPost(glAutoDrawable);
				}

				for (int i=0; i<_modelDrawers.length; i++) {
					// Set texture
					_textureForModel.useTexture(glAutoDrawable);
					// Picking always goes through draw, never the VBO path, so VBO state does not
					// affect which objects can be hit.
					if (isPicking) {
						// The second name is the drawer index, which processHits reads back as the
						// volume id.
						gl.glPushName(i);
						_modelDrawers[i].draw(glAutoDrawable, isPicking);
						gl.glPopName();
					}
					else {
						if (_isVBORendering) {
							// Draw model with VBO
							if (_toInitializeVBO) {
								_modelDrawers[i].initVBO(glAutoDrawable);
							}
							_modelDrawers[i].drawAccelerated(glAutoDrawable);
						}
						else {
							_modelDrawers[i].draw(glAutoDrawable, isPicking);
						}
					}
				}

				// The flag is cleared after the first pass that runs, so VBOs are rebuilt at most
				// once per frame even when three passes run. With VBO rendering off, the flag
				// stays set until VBO rendering is used.
				if (_isVBORendering) {
					_toInitializeVBO = false;
				}
			}

			if (isPicking) {
				gl.glPopName();
			}
		}

		// Set rendering mode
		setAlphaFunctionForRegularRendering(glAutoDrawable);

		// Render plane for partial view parameters
		renderPlaneOfPartialView(glAutoDrawable);

		// Set rendering mode
		setAlphaFunctionForRegularRendering(glAutoDrawable);

		// Render simple figures
		renderSimpleFigures(glAutoDrawable);
	}

	/**
	 * Render axis.
	 * @param glAutoDrawable
	 */
	private void renderAxis(GLAutoDrawable glAutoDrawable) {
		if (_viewConfiguration != null) {
			if (!_viewConfiguration.isVisible(10)) {	// axis and labels
				return;
			}
		}

		GL2 gl = glAutoDrawable.getGL().getGL2();

		// Set transformation of camera for axis
		_camera.setTransformationForAxisRendering(glAutoDrawable);

		// Set length of axis
		float widthLabelX = _axisLabelDrawerX.getWidth();
		float heightLabelX = _axisLabelDrawerX.getHeight();
		float widthLabelY = _axisLabelDrawerY.getWidth();
		float heightLabelY = _axisLabelDrawerY.getHeight();
		float widthLabelZ = _axisLabelDrawerZ.getWidth();
		float heightLabelZ = _axisLabelDrawerZ.getHeight();
		// The smallest of the six label widths and heights decides how far past the axis tips the
		// captions are placed.
		float sizeOfLabel = widthLabelX;
		if (sizeOfLabel > heightLabelX) {
			sizeOfLabel = heightLabelX;
		}
		if (sizeOfLabel > widthLabelY) {
			sizeOfLabel = widthLabelY;
		}
		if (sizeOfLabel > heightLabelY) {
			sizeOfLabel = heightLabelY;
		}
		if (sizeOfLabel > widthLabelZ) {
			sizeOfLabel = widthLabelZ;
		}
		if (sizeOfLabel > heightLabelZ) {
			sizeOfLabel = heightLabelZ;
		}
        float tmpUnit = 1.0f;
        float lengthAxis = tmpUnit;
        float lengthTriangle = lengthAxis * 0.8f;
        float positionCaption = lengthAxis + tmpUnit*0.15f;
        if (sizeOfLabel > 0) {
    		float coeff = Camera.getCoefficientForAxisLabel();
            // Captions start at 1 + label size / (view height * coeff) along each axis. Without a
            // measured label size they sit at 1.15.
            positionCaption = lengthAxis + (tmpUnit*sizeOfLabel)/(getHeight()*coeff);
        }

		// Draw axis
		gl.glLineWidth(DEFAULT_THICKNESS_LINE_OF_AXIS);
		gl.glDisable(GL2.GL_LIGHTING);
		// A line loop with two vertices draws a single segment.
		gl.glBegin(GL2.GL_LINE_LOOP);
		setColor(glAutoDrawable, DEFAULT_COLOR_AXIS_X);
		gl.glVertex3f(0.0f, 0.0f, 0.0f);
		gl.glVertex3f(lengthAxis, 0.0f, 0.0f);
		gl.glEnd();
		gl.glBegin(GL2.GL_LINE_LOOP);
		setColor(glAutoDrawable, DEFAULT_COLOR_AXIS_Y);
		gl.glVertex3f(0.0f, 0.0f, 0.0f);
		gl.glVertex3f(0.0f, lengthAxis, 0.0f);
		gl.glEnd();
		gl.glBegin(GL2.GL_LINE_LOOP);
		setColor(glAutoDrawable, DEFAULT_COLOR_AXIS_Z);
		gl.glVertex3f(0.0f, 0.0f, 0.0f);
		gl.glVertex3f(0.0f, 0.0f, lengthAxis);
		gl.glEnd();

		// Draw plates
		gl.glEnable(GL2.GL_LIGHTING);
		// Each plate is two triangles 0.01 apart, with opposite winding and opposite normals. With
		// face culling on, exactly one of them shows from each side, in the _1 or _2 color.
		float tmpEPS = 0.01f * tmpUnit ;
		gl.glBegin(GL2.GL_TRIANGLES);
		setColor(glAutoDrawable, DEFAULT_COLOR_PLATE_XY_1);
		gl.glNormal3f(0.0f, 0.0f, 1.0f);
		gl.glVertex3f(0.0f, 0.0f, -tmpEPS);
		gl.glVertex3f(lengthTriangle, 0.0f, -tmpEPS);
		gl.glVertex3f(0.0f, lengthTriangle, -tmpEPS);
		setColor(glAutoDrawable, DEFAULT_COLOR_PLATE_XY_2);
		gl.glNormal3f(0.0f, 0.0f, -1.0f);
		gl.glVertex3f(0.0f, 0.0f, tmpEPS);
		gl.glVertex3f(0.0f, lengthTriangle, tmpEPS);
		gl.glVertex3f(lengthTriangle, 0.0f, tmpEPS);
		setColor(glAutoDrawable, DEFAULT_COLOR_PLATE_XZ_1);
		gl.glNormal3f(0.0f, 1.0f, 0.0f);
		gl.glVertex3f(0.0f, -tmpEPS, 0.0f);
		gl.glVertex3f(0.0f, -tmpEPS, lengthTriangle);
		gl.glVertex3f(lengthTriangle, -tmpEPS, 0.0f);
		setColor(glAutoDrawable, DEFAULT_COLOR_PLATE_XZ_2);
		gl.glNormal3f(0.0f, -1.0f, 0.0f);
		gl.glVertex3f(0.0f, tmpEPS, 0.0f);
		gl.glVertex3f(lengthTriangle, tmpEPS, 0.0f);
		gl.glVertex3f(0.0f, tmpEPS, lengthTriangle);
		setColor(glAutoDrawable, DEFAULT_COLOR_PLATE_YZ_1);
		gl.glNormal3f(1.0f, 0.0f, 0.0f);
		gl.glVertex3f(-tmpEPS, 0.0f, 0.0f);
		gl.glVertex3f(-tmpEPS, lengthTriangle, 0.0f);
		gl.glVertex3f(-tmpEPS, 0.0f, lengthTriangle);
		setColor(glAutoDrawable, DEFAULT_COLOR_PLATE_YZ_2);
		gl.glNormal3f(-1.0f, 0.0f, 0.0f);
		gl.glVertex3f(tmpEPS, 0.0f, 0.0f);
		gl.glVertex3f(tmpEPS, 0.0f, lengthTriangle);
		gl.glVertex3f(tmpEPS, lengthTriangle, 0.0f);
		gl.glEnd();

		// Draw label texts
		// Prepare font
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glListBase(2000);

		// Render label texts
		_axisLabelDrawerX.setPosition3D(positionCaption, 0.0f, 0.0f);
		_axisLabelDrawerX.draw(glAutoDrawable);

		_axisLabelDrawerY.setPosition3D(0.0f, positionCaption, 0.0f);
		_axisLabelDrawerY.draw(glAutoDrawable);

		_axisLabelDrawerZ.setPosition3D(0.0f, 0.0f, positionCaption);
		_axisLabelDrawerZ.draw(glAutoDrawable);

		// Post process of 2D rendering
		gl.glPopAttrib();
	}

	/**
	 * Render scene2D.
	 * @param glAutoDrawable
	 */
	private void renderScene2D(GLAutoDrawable glAutoDrawable) {
		GL2 gl = glAutoDrawable.getGL().getGL2();

		// Set transformation of camera for 2D rendering
		_camera.setTransformationFor2DRendering(glAutoDrawable);

		// Set lighting
		gl.glDisable(GL2.GL_LIGHTING);

		// Draw color bar
		_colorBarDrawer.draw(glAutoDrawable);

		// Draw model info. labels
		for (int i=0; i<NUMBER_OF_MODEL_INFO; i++) {
			_modelInfoDrawers[i].draw(glAutoDrawable);
		}

		// Draw rubber band rectangle
		if (_camera.isSelectingRectangle()) {
			renderSelectedRectangle(glAutoDrawable);
		}
	}

	/**
	 * Render planes of partial view.
	 */
	private void renderPlaneOfPartialView(GLAutoDrawable glAutoDrawable) {
		if (_viewConfiguration != null) {
			if (!_viewConfiguration.isVisible(10000)) {	// plane of partial view
				return;
			}
		}

		GL2 gl = glAutoDrawable.getGL().getGL2();

		// Set lighting
		gl.glDisable(GL2.GL_LIGHTING);

		// Draw plane of partial view
		if (_partialViewConfiguration != null ) {
			int sliceMode = _partialViewConfiguration.getSliceMode();
			int sliceDirection = _partialViewConfiguration.getSliceDirection();
			float slicePosition = _partialViewConfiguration.getSlicePosition();

			// Check if the view is sliced or not. We render a plane only in slice modes 2, 3 and 4.
			boolean flgSliceMode = (sliceMode == 2) || (sliceMode == 3) || (sliceMode == 4);
			boolean flgSliceDirectionX = sliceDirection == 11;
			boolean flgSliceDirectionY = sliceDirection == 12;
			boolean flgSliceDirectionZ = sliceDirection == 13;
			boolean flgSliceDirectionArbitrary = sliceDirection == 15;

			// Check plane parameters with slice mode
			boolean isOK = true;
			float a = 0.0f;
			float b = 0.0f;
			float c = 0.0f;
			float d = 0.0f;
			// The plane is a*x + b*y + c*z + d = 0. Directions 11, 12 and 13 put it at x, y or z
			// equal to slicePosition, direction 15 uses stored coefficients, and any other
			// direction draws nothing.
			if (flgSliceMode) {
				if (flgSliceDirectionArbitrary) {
					a = _partialViewConfiguration.getPlaneCoefficientA();
					b = _partialViewConfiguration.getPlaneCoefficientB();
					c = _partialViewConfiguration.getPlaneCoefficientC();
					d = _partialViewConfiguration.getPlaneCoefficientD();
				}
				else if (flgSliceDirectionX) {
					a = 1f;
					d = -slicePosition;
				}
				else if (flgSliceDirectionY) {
					b = 1f;
					d = -slicePosition;
				}
				else if (flgSliceDirectionZ) {
					c = 1f;
					d = -slicePosition;
				}
				else {
					isOK = false;
				}

				// A zero normal describes no plane. The check also keeps lengthSQOfNormal from
				// being zero in the division below.
				if (a == 0.0f && b == 0.0f && c == 0.0f) {
					isOK = false;
				}

				if (isOK) {
					// We need the radius of model that fits into the camera and the center of rotation of camera
					float radius = _camera.getRadius();
					float centerOfModelX = _camera.getCenterOfModelX();
					float centerOfModelY = _camera.getCenterOfModelY();
					float centerOfModelZ = _camera.getCenterOfModelZ();

					// Compute origin of a plane that optimizes its position to display the model around the center
					// of rotation of camera. 
					float lengthSQOfNormal = a*a + b*b + c*c;	// Squared length of plane normal vector.
					float centerOfRectangleX = centerOfModelX;
					float centerOfRectangleY = centerOfModelY;
					float centerOfRectangleZ = centerOfModelZ;
					float s = -d/lengthSQOfNormal;
					float ip1 = lengthSQOfNormal;
					float ip2 = centerOfModelX * a + centerOfModelY * b + centerOfModelZ * c;	// inner product of plane normal and position of rotation center of camera
					// t moves the camera's rotation center along the plane normal onto the plane:
					// t = -(n·c + d)/|n|². For a slice along X at 2 (a=1, d=-2) with the center at
					// (5,0,0), s=2, ip2=5 and t=-3, so the rectangle center is (2,0,0).
					float t =  s - ip2/ip1;
					centerOfRectangleX += t * a;	// origin of plane
					centerOfRectangleY += t * b;	// origin of plane
					centerOfRectangleZ += t * c;	// origin of plane

					// Compute basis vector of plane rendered at above computed origin.
					computeBasisVectorOfPlaneOfPartialView(a, b, c, _bufferVector1, _bufferVector2, _bufferVector3);
					float v2x = _bufferVector2.x;
					float v2y = _bufferVector2.y;
					float v2z = _bufferVector2.z;
					float v3x = _bufferVector3.x;
					float v3y = _bufferVector3.y;
					float v3z = _bufferVector3.z;
					// Scaling by the camera radius gives a square with half-width radius around
					// the rectangle center, which covers the model the camera frames.
					v2x = radius * v2x;
					v2y = radius * v2y;
					v2z = radius * v2z;
					v3x = radius * v3x;
					v3y = radius * v3y;
					v3z = radius * v3z;

					// Compute vertices of plane
					float p0x = centerOfRectangleX + v2x + v3x;
					float p0y = centerOfRectangleY + v2y + v3y;
					float p0z = centerOfRectangleZ + v2z + v3z;
					float p1x = centerOfRectangleX - v2x + v3x;
					float p1y = centerOfRectangleY - v2y + v3y;
					float p1z = centerOfRectangleZ - v2z + v3z;
					float p2x = centerOfRectangleX - v2x - v3x;
					float p2y = centerOfRectangleY - v2y - v3y;
					float p2z = centerOfRectangleZ - v2z - v3z;
					float p3x = centerOfRectangleX + v2x - v3x;
					float p3y = centerOfRectangleY + v2y - v3y;
					float p3z = centerOfRectangleZ + v2z - v3z;

					gl.glLineWidth(DEFAULT_THICKNESS_LINE);
					setColor(glAutoDrawable, DEFAULT_COLOR_SLICE_PLANE);
					gl.glBegin(GL2.GL_LINES);
					gl.glVertex3f(p0x, p0y, p0z);
					gl.glVertex3f(p1x, p1y, p1z);
					gl.glVertex3f(p1x, p1y, p1z);
					gl.glVertex3f(p2x, p2y, p2z);
					gl.glVertex3f(p2x, p2y, p2z);
					gl.glVertex3f(p3x, p3y, p3z);
					gl.glVertex3f(p3x, p3y, p3z);
					gl.glVertex3f(p0x, p0y, p0z);
					gl.glEnd();

					// Render sub lines on the plane
					int nSubLines = 4;
					setColor(glAutoDrawable, DEFAULT_COLOR_SLICE_PLANE_SUB);
					gl.glBegin(GL2.GL_LINES);
					for (int i=0; i<nSubLines; i++) {
						float ratio = (1.0f*(i+1))/(nSubLines+1);
						float pax = (1-ratio)*p0x + ratio*p1x;
						float pay = (1-ratio)*p0y + ratio*p1y;
						float paz = (1-ratio)*p0z + ratio*p1z;
						float pbx = (1-ratio)*p3x + ratio*p2x;
						float pby = (1-ratio)*p3y + ratio*p2y;
						float pbz = (1-ratio)*p3z + ratio*p2z;
						gl.glVertex3f(pax, pay, paz);
						gl.glVertex3f(pbx, pby, pbz);
					}
					for (int i=0; i<nSubLines; i++) {
						float ratio = (1.0f*(i+1))/(nSubLines+1);
						float pax = (1-ratio)*p0x + ratio*p3x;
						float pay = (1-ratio)*p0y + ratio*p3y;
						float paz = (1-ratio)*p0z + ratio*p3z;
						float pbx = (1-ratio)*p1x + ratio*p2x;
						float pby = (1-ratio)*p1y + ratio*p2y;
						float pbz = (1-ratio)*p1z + ratio*p2z;
						gl.glVertex3f(pax, pay, paz);
						gl.glVertex3f(pbx, pby, pbz);
					}
					gl.glEnd();
				}
			}
		}
	}

	/**
	 * Render simple figures.
	 * @param glAutoDrawable
	 */
	private void renderSimpleFigures(GLAutoDrawable glAutoDrawable) {
		GL2 gl = glAutoDrawable.getGL().getGL2();

		// Disable lighting
		gl.glDisable(GL2.GL_LIGHTING);

		for (int i=0; i<NUMBER_OF_MAX_SIMPLE_FIGURES; i++) {
			// Types 1, 2 and 3 draw a point, a segment and a triangle from 3, 6 and 9 coordinates.
			// Every other value, SIMPLE_FIGURE_NOT_ALLOWED included, draws nothing.
			int type = _simpleFigureTypes[i];
			if (type == 1) {	// point
				float p0x = _simpleFigureCoords[i][0];
				float p0y = _simpleFigureCoords[i][1];
				float p0z = _simpleFigureCoords[i][2];
				gl.glPointSize(DEFAULT_SIZE_SIMPLE_FIGURE_POINT);
				setColor(glAutoDrawable, DEFAULT_COLOR_SIMPLE_FIGURE_POINT);
				gl.glBegin(GL2.GL_POINTS);
				gl.glVertex3f(p0x, p0y, p0z);
				gl.glEnd();
			}
			if (type == 2) {	// edge
				float p0x = _simpleFigureCoords[i][0];
				float p0y = _simpleFigureCoords[i][1];
				float p0z = _simpleFigureCoords[i][2];
				float p1x = _simpleFigureCoords[i][3];
				float p1y = _simpleFigureCoords[i][4];
				float p1z = _simpleFigureCoords[i][5];
				gl.glLineWidth(DEFAULT_THICKNESS_LINE);
				setColor(glAutoDrawable, DEFAULT_COLOR_SIMPLE_FIGURE_EDGE);
				gl.glBegin(GL2.GL_LINES);
				gl.glVertex3f(p0x, p0y, p0z);
				gl.glVertex3f(p1x, p1y, p1z);
				gl.glEnd();
			}
			if (type == 3) {	// face
				float p0x = _simpleFigureCoords[i][0];
				float p0y = _simpleFigureCoords[i][1];
				float p0z = _simpleFigureCoords[i][2];
				float p1x = _simpleFigureCoords[i][3];
				float p1y = _simpleFigureCoords[i][4];
				float p1z = _simpleFigureCoords[i][5];
				float p2x = _simpleFigureCoords[i][6];
				float p2y = _simpleFigureCoords[i][7];
				float p2z = _simpleFigureCoords[i][8];
				setColor(glAutoDrawable, DEFAULT_COLOR_SIMPLE_FIGURE_FACE);
				gl.glBegin(GL2.GL_TRIANGLES);
				gl.glVertex3f(p0x, p0y, p0z);
				gl.glVertex3f(p1x, p1y, p1z);
				gl.glVertex3f(p2x, p2y, p2z);
				gl.glEnd();
			}
		}
	}

	/**
	 * Render rectangle on rubber band selection.
	 * @param glAutoDrawable
	 */
	private void renderSelectedRectangle(GLAutoDrawable glAutoDrawable) {
		GL2 gl = glAutoDrawable.getGL().getGL2();
		int width = getWidth();
		int height = getHeight();

		// Get selected rectangle
		int[] rect = _camera.getSelectedRectangle();
		int x1 = rect[0];
		int y1 = rect[1];
		int x2 = rect[2];
		int y2 = rect[3];

		// Draw rectangle of rubber band
		gl.glLineWidth(DEFAULT_THICKNESS_LINE_OF_RECTANGLE);
		gl.glBegin(GL2.GL_LINES);
		setColor(glAutoDrawable, COLOR_LIGHT_BLUE);
		// The camera gives corners in window coordinates with y counted from the top. height - y
		// converts them to GL's bottom-up y for the 2D transform.
		gl.glVertex3f(x1, height-y1, 0.0f);
		gl.glVertex3f(x2, height-y1, 0.0f);
		gl.glVertex3f(x2, height-y1, 0.0f);
		gl.glVertex3f(x2, height-y2, 0.0f);
		gl.glVertex3f(x2, height-y2, 0.0f);
		gl.glVertex3f(x1, height-y2, 0.0f);
		gl.glVertex3f(x1, height-y2, 0.0f);
		gl.glVertex3f(x1, height-y1, 0.0f);
		gl.glEnd();
	}

	/**
	 * Computes basis vector of plane of partial view.
	 * @param a plane coefficient
	 * @param b plane coefficient
	 * @param c plane coefficient
	 * @param v1 The vector v1 is corresponding to an unit vector V1(A,B,C) of plane direction.
	 * @param v2 The vector v2 is corresponding to an unit vector in the XY plane.
	 * @param v3 The vector v3 is corresponding to an unit vector parallel to the plane.
	 */
	public static void computeBasisVectorOfPlaneOfPartialView(float a, float b, float c, Point3f v1, Point3f v2, Point3f v3) {
		// Corresponding to an unit vector of plane direction V1(A,B,C).
		float v1x = a;
		float v1y = b;
		float v1z = c;
		float v1Length = (float)Math.sqrt(v1x*v1x + v1y*v1y + v1z*v1z);
		// A zero normal gives zero v1 and therefore zero v3.
		if (v1Length > 0.0) {
			v1x = v1x / v1Length;
			v1y = v1y / v1Length;
			v1z = v1z / v1Length;
		}
		else {
			v1x = 0f;
			v1y = 0f;
			v1z = 0f;
		}

		// Corresponding to an unit vector in the XY plane.
		float v2x = b;
		float v2y = -a;
		float v2z = 0.0f;
		// (b, -a, 0) is perpendicular to the normal and lies in the XY plane, but it becomes zero
		// when the normal points along Z. In that case the X axis is used instead. For a=b=0 and
		// c=1 this gives v2=(1,0,0) and v3=(0,1,0).
		if (a == 0 && b == 0) {
			v2x = 1.0f;
			v2y = 0.0f;
			v2z = 0.0f;
		}
		else {
			float v2Length = (float)Math.sqrt(v2x*v2x + v2y*v2y + v2z*v2z);
			v2x = v2x / v2Length;
			v2y = v2y / v2Length;
			v2z = v2z / v2Length;
		}

		// Corresponding to an unit vector parallel to the plane, this is the cross product of the vectors v1 and v2.
		float v3x = v1y * v2z - v1z * v2y;
		float v3y = v1z * v2x - v1x * v2z;
		float v3z = v1x * v2y - v1y * v2x;

		v1.init(v1x, v1y, v1z);
		v2.init(v2x, v2y, v2z);
		v3.init(v3x, v3y, v3z);
	}

	/**
	 * Process information in selectBuf due to hits of picking.
	 * @param hits
	 * @param selectBuf
	 */
	private void processHits(int hits, IntBuffer selectBuf) {
		// Clear selection info
		clearSelection();

		// Clear status bar 
		_statusLabelListener.setStatusText(0, "");

		if (hits == 0) {
			return;
		}

		if (_camera.isMultiPicking()) {
			processHitsForMultiSelection(hits, selectBuf);
		}
		else {
			processHitsForSingleSelection(hits, selectBuf);
		}
	}

	/**
	 * Process information for multi select in selectBuf due to hits of picking.
	 * @param hits
	 * @param selectBuf
	 */
	private void processHitsForMultiSelection(int hits, IntBuffer selectBuf) {
		if (_modelDrawers == null) {
			return;
		}

		int lengthNames;
		int[] names = new int[5];

		// Nearest particles
		int volumeID;
		int type;
		int id;

		// List of particles
		ArrayList<Integer> listVolumeIDs = new ArrayList<Integer>();
		ArrayList<Integer> listParticleIDs = new ArrayList<Integer>();

		// We proces until selectBuf is used up. A hit record is organized as follows.
		// hits, name stack depth, minimum Z, maximum Z, name stack contents (one name for each stack level)
		selectBuf.rewind();
		// Each hit record holds the name count, the minimum depth, the maximum depth, then the
		// names. Because of the stack pushed in renderScene, the names are NAME_DUMMY, then the
		// drawer index, then what the drawer pushes, read here as type and id. For particle 42 of
		// volume 0 the record reads 4, zmin, zmax, -1, 0, 1, 42.
		for (int i = 0; i < hits; i++) {
			lengthNames = selectBuf.get();	// length of name stack.

			// Check length of selection buffer.
			if ((selectBuf.position() + 2 + lengthNames) >= _selectBufferSize) {
				_logger.info("!!! Exceed length of select buffer.");
				break;
			}

			selectBuf.get();	// Minimum depth of the objects
			selectBuf.get();	// Maximum depth of the objects

			// Set names to names array
			if (lengthNames > 0) {
				// set names
				selectBuf.get();	// dummy name
				lengthNames--;
				if (names.length < lengthNames) {
					names = new int[lengthNames];
				}
				for (int j=0; j<lengthNames; j++) {
					names[j] = selectBuf.get();
				}

				if (lengthNames >= 3) {		// at least volumeID, type, id are required.
					volumeID = names[0];
					type = names[1];
					// Multi-selection collects only particles; nodes, edges and faces are ignored.
					if (type == 1) {	// particle
						id = names[2];

						listVolumeIDs.add(volumeID);
						listParticleIDs.add(id);
					}
				}
			}
		}

		// Set information of picked particles to the log and status label
		if (listVolumeIDs.size() > 0 && listParticleIDs.size() > 0) {
			// Set color range by minimum and maximum value of elements
			boolean hasValue = false;
			float min = Float.POSITIVE_INFINITY;
			float max = Float.NEGATIVE_INFINITY;
			int nParticleHits = listParticleIDs.size();
			for (int i=0; i<nParticleHits; i++) {
				volumeID = listVolumeIDs.get(i);
				int particleID = listParticleIDs.get(i);
				int[] arrayInt = _modelDrawers[volumeID].getVariablesInt(_currentVariableName);
				float[] arrayFloat = _modelDrawers[volumeID].getVariablesFloat(_currentVariableName);
				if (arrayInt != null && particleID < arrayInt.length) {
					int tmpValue = arrayInt[particleID];
					if (min > tmpValue) {
						min = tmpValue;
					}
					if (max < tmpValue) {
						max = tmpValue;
					}
					hasValue = true;
				}
				else if (arrayFloat != null && particleID < arrayFloat.length) {
					float tmpValue = arrayFloat[particleID];
					if (min > tmpValue) {
						min = tmpValue;
					}
					if (max < tmpValue) {
						max = tmpValue;
					}
					hasValue = true;
				}
			}
			if (hasValue) {
				setColorRange(min, max);
			}

			// Generate log texts
			StringBuffer sb = new StringBuffer();
			StringBuffer sbSub = new StringBuffer();

			sb.append("Picked particle IDs.").append(Common.EOL);

			for (int i=0; i<_modelDrawers.length; i++) {
				sb.append(i).append("th volume.").append(Common.EOL);
				sbSub.setLength(0);
				for (int j=0; j<listVolumeIDs.size(); j++) {
					if (listVolumeIDs.get(j).equals(i)) {
						if (sbSub.length() > 0) {
							sbSub.append(",");
						}
						// Long id lists wrap once a line passes 50 characters.
						if (sbSub.length() > 50) {
							sb.append(sbSub).append(Common.EOL);
							sbSub.setLength(0);
						}
						sbSub.append(listParticleIDs.get(j));
					}
				}
				sb.append(sbSub).append(Common.EOL);
				sbSub.setLength(0);
			}

			// Show log
			boolean isModal = false;
			_statusLabelListener.showCopyableInformationDialog(sb.toString(), "Information of picked particles", isModal);
		}
	}

	/**
	 * Process information for single selection in selectBuf due to hits of picking.
	 * @param hits
	 * @param selectBuf
	 */
	private void processHitsForSingleSelection(int hits, IntBuffer selectBuf) {
		if (_modelDrawers == null) {
			return;
		}

		int hitTypeParticleOrNode = -1;
		int lengthNames;
		int[] names = new int[5];

		// Nearest particles
		int[] hitParticleOrNode = {Integer.MAX_VALUE, -1, -1};
		int[] hitEdge = {Integer.MAX_VALUE, -1, -1, -1};
		int[] hitFace = {Integer.MAX_VALUE, -1, -1};
		boolean flgHitParticleOrNode = false;
		boolean flgHitEdge = false;
		boolean flgHitFace = false;

		// We proces until selectBuf is used up. A hit record is organized as follows.
		// hits, name stack depth, minimum Z, maximum Z, name stack contents (one name for each stack level)
		selectBuf.rewind();
		StringBuffer sbDebug = new StringBuffer();
		sbDebug.append("All hit info :");
		// The record layout and the overflow check are the same as in
		// processHitsForMultiSelection. Records with fewer than three names after the dummy are
		// skipped, as are names of unknown types, apart from the debug log.
		for (int i = 0; i < hits; i++) {
			lengthNames = selectBuf.get();	// length of name stack.

			// Check length of selection buffer.
			if ((selectBuf.position() + 2 + lengthNames) >= _selectBufferSize) {
				_logger.info("!!! Exceed length of select buffer.");
				break;
			}

			// GL depths are unsigned; flipping the sign bit makes signed comparison follow their order.
			int minDepth = selectBuf.get() ^ Integer.MIN_VALUE;	// Minimum depth of the objects
			selectBuf.get();	// Maximum depth of the objects

			// Set names to names array
			if (lengthNames > 0) {
				// set names
				selectBuf.get();	// dummy name
				lengthNames--;
				if (names.length < lengthNames) {
					names = new int[lengthNames];
				}
				for (int j=0; j<lengthNames; j++) {
					names[j] = selectBuf.get();
				}

				if (lengthNames >= 3) {		// at least volumeID, type, id are required.
					int volumeID = names[0];
					int type = names[1];
					int id;
					if (type == 1 || type == 5) {	// particle or mesh node
						id = names[2];
						// The comparison is strict, so among records of equal depth the first one
						// read stays. After the scan only the nearest particle or node, the
						// nearest edge and the nearest face are kept.
						if (hitParticleOrNode[0] > minDepth) {
							hitParticleOrNode[0] = minDepth;
							hitParticleOrNode[1] = volumeID;
							hitParticleOrNode[2] = id;
							hitTypeParticleOrNode = type;
							flgHitParticleOrNode = true;
						}
						sbDebug.append(Common.EOL);
						sbDebug.append("Particle : volume=" + volumeID + " : type=" + type + " : id=" + id + " : depth=" + minDepth);
					}
					else if (type == 2 || type == 4) {	// edge or main edge
						id = names[2];
						if (hitEdge[0] > minDepth) {
							hitEdge[0] = minDepth;		// Depth
							hitEdge[1] = volumeID;		// volumeID
							hitEdge[2] = id;			// id
							hitEdge[3] = type;			// type
							flgHitEdge = true;
						}
						sbDebug.append(Common.EOL);
						sbDebug.append("Edge     : volume=" + volumeID + " : type=" + type + " : id=" + id + " : depth=" + minDepth);
					}
					else if (type == 3) {	// face
						id = names[2];
						if (hitFace[0] > minDepth) {
							hitFace[0] = minDepth;
							hitFace[1] = volumeID;
							hitFace[2] = id;
							flgHitFace = true;
						}
						sbDebug.append(Common.EOL);
						sbDebug.append("Face     : volume=" + volumeID + " : type=" + type + " : id=" + id + " : depth=" + minDepth);
					}
					else {
						sbDebug.append(Common.EOL);
						sbDebug.append("Other    : volume=" + volumeID + " : type=" + type + " : id=null : depth=" + minDepth);
					}
				}
			}
		}
		_logger.fine(sbDebug.toString());

		//////////////////////////////////////////////////////////////////////////
		// There is at least one object hit by picking range.
		//////////////////////////////////////////////////////////////////////////
		if (flgHitParticleOrNode || flgHitEdge || flgHitFace) {
			StringBuffer sbLog = new StringBuffer();
			sbLog.append("Hit info :");

			// Refine hits
			int pHitVolID = -1;
			int pHitID = -1;
			int eHitVolID = -1;
			int eHitID = -1;
			int eHitType = 4;	// main edge
			int fHitVolID = -1;
			int fHitID = -1;
			boolean dropParticleOrNode = false;
			boolean dropEdge = false;
			boolean dropFace = false;

			if (flgHitParticleOrNode) {
				pHitVolID = hitParticleOrNode[1];
				pHitID = hitParticleOrNode[2];
				if (sbLog.length() > 0) {
					sbLog.append(Common.EOL);
				}
				if (hitTypeParticleOrNode == 1) {
					sbLog.append("### Hit particle. VolumeID=" + pHitVolID + ", ParticleID=" + pHitID + ", Depth=" + hitParticleOrNode[0]);
				}
				else if (hitTypeParticleOrNode == 5) {
					sbLog.append("### Hit node.     VolumeID=" + pHitVolID + ", NodeID=" + pHitID + ", Depth=" + hitParticleOrNode[0]);
				}

			}
			if (flgHitEdge) {
				eHitVolID = hitEdge[1];
				eHitID = hitEdge[2];
				eHitType = hitEdge[3];
				if (sbLog.length() > 0) {
					sbLog.append(Common.EOL);
				}
				sbLog.append("### Hit edge.     VolumeID=" + eHitVolID + ",     EdgeID=" + eHitID + ", Depth=" + hitEdge[0] + ", type=" + eHitType);
			}
			if (flgHitFace) {
				fHitVolID = hitFace[1];
				fHitID = hitFace[2];
				if (sbLog.length() > 0) {
					sbLog.append(Common.EOL);
				}
				sbLog.append("### Hit face.     VolumeID=" + fHitVolID + ",     FaceID=" + fHitID + ", Depth=" + hitFace[0]);
			}

			// A node that is an end of the hit edge, or a corner of the hit face, in the same
			// volume wins over that edge or face. The edge or face is dropped before any depths
			// are compared.
			if (flgHitParticleOrNode && _modelDrawers[pHitVolID] instanceof MeshDrawer) {
				// Clear flgHitEdge and flgHitFace if conresponding edge is hit by particle.
				MeshDrawer meshDrawer = (MeshDrawer)(_modelDrawers[pHitVolID]);
				if (flgHitEdge&&pHitVolID==eHitVolID) {
					boolean tmpFlag = meshDrawer.isNodeOfEdge(pHitID, eHitID, eHitType);
					if (tmpFlag) {
						flgHitEdge = false;
						dropEdge = true;
					}
				}
				if (flgHitFace&&pHitVolID==fHitVolID) {
					boolean tmpFlag = meshDrawer.isNodeOfFace(pHitID, fHitID);
					if (tmpFlag) {
						flgHitFace = false;
						dropFace = true;
					}
				}
			}

			if (flgHitEdge && _modelDrawers[eHitVolID] instanceof MeshDrawer) {
				// Clear flgHitFace if conresponding face is hit by edge.
				MeshDrawer meshDrawer = (MeshDrawer)(_modelDrawers[eHitVolID]);
				if (flgHitFace&&eHitVolID==fHitVolID) {
					boolean tmpFlag = meshDrawer.isEdgeOfFace(eHitID, eHitType, fHitID);
					if (tmpFlag) {
						flgHitFace = false;
						dropFace = true;
					}
				}
			}

			// Drop objects which are far from camera.
			int tmpMinDepgth = Integer.MAX_VALUE;

			if (flgHitParticleOrNode) {
				int pMinDepgth = hitParticleOrNode[0];
				if (tmpMinDepgth > pMinDepgth) {
					tmpMinDepgth = pMinDepgth;
				}
				else {
					flgHitParticleOrNode = false;
					dropParticleOrNode = true;
				}
			}

			if (flgHitEdge) {
				int eMinDepgth = hitEdge[0];
				if (tmpMinDepgth > eMinDepgth) {
					tmpMinDepgth = eMinDepgth;
					flgHitParticleOrNode = false;
					dropParticleOrNode = true;
				}
				else {
					flgHitEdge = false;
					dropEdge = true;
				}
			}

			if (flgHitFace) {
				int fMinDepgth = hitFace[0];
				if (tmpMinDepgth > fMinDepgth) {
					tmpMinDepgth = fMinDepgth;
					flgHitParticleOrNode = false;
					flgHitEdge = false;
					dropParticleOrNode = true;
					dropEdge = true;
				}
				else {
					flgHitFace = false;
					dropFace = true;
				}
			}

			if (dropParticleOrNode) {
				if (sbLog.length() > 0) {
					sbLog.append(Common.EOL);
				}
				if (hitTypeParticleOrNode == 1) {
					sbLog.append("### Drop particle hit.");
				}
				else if (hitTypeParticleOrNode == 5) {
					sbLog.append("### Drop node hit.");
				}
			}
			if (dropEdge) {
				if (sbLog.length() > 0) {
					sbLog.append(Common.EOL);
				}
				sbLog.append("### Drop edge hit.");
			}
			if (dropFace) {
				if (sbLog.length() > 0) {
					sbLog.append(Common.EOL);
				}
				sbLog.append("### Drop face hit.");
			}

			//////////////////////////////////////////////////////////////////////////
			// Output hit info
			_logger.info(sbLog.toString());

			//////////////////////////////////////////////////////////////////////////
			// Set selection of remaining hits.
			StringBuffer sbSelectionInfo = new StringBuffer();
			sbSelectionInfo.append("Selection Info : ");
			if (flgHitParticleOrNode) {
				int volumeID = hitParticleOrNode[1];
				int id = hitParticleOrNode[2];
				int type = hitTypeParticleOrNode;

				// Set selection of hit particle/node
				_modelDrawers[volumeID].setSelectedID(type, id);

				// Set information
				getSelectionInfo(sbSelectionInfo, volumeID, id, type);

				// Move center of rotation to the selected point.
				int idx3 = id * 3;
				float[] tmpNodes = _modelDrawers[volumeID].getModel().getCoords();
				float x = tmpNodes[idx3];
				float y = tmpNodes[idx3+1];
				float z = tmpNodes[idx3+2];
				if (_camera.isToMoveCenterOfRotation()) {
					_camera.setCenterOfRotation(x, y, z);
					_logger.info("Move centerof rotation to : " + x + " " + y + " " + z);
				}
			}

			if (flgHitEdge) {
				int volumeID = hitEdge[1];
				int id = hitEdge[2];
				int type = hitEdge[3];

				// Set selection of hit edge
				_modelDrawers[volumeID].setSelectedID(type, id);

				// Set information
				getSelectionInfo(sbSelectionInfo, volumeID, id, type);
			}

			if (flgHitFace) {
				int volumeID = hitFace[1];
				int id = hitFace[2];
				int type = 3;	// face

				// Set selection of hit face
				_modelDrawers[volumeID].setSelectedID(type, id);

				// Set information
				getSelectionInfo(sbSelectionInfo, volumeID, id, type);
			}

			// Set selection to status label
			_logger.info(sbSelectionInfo.toString());
			_statusLabelListener.setStatusText(0, sbSelectionInfo.toString());
		}
	}

	/**
	 * @param hits
	 * @param selectBuf
	 */
	private void processHitsForSingleSelection_old(int hits, IntBuffer selectBuf) {
		if (_modelDrawers == null) {
			return;
		}
	}

	/**
	 * Get selection information string.
	 * @param sbSelectionInfo : StringBuffer to save selection info
	 * @param volumeID : ID of volume : index of ModelDrawer
	 * @param id : ID of point, edge or face
	 * @param type : Type of selection : see ModelDrawer or ParticleDrawer
	 */
	private void getSelectionInfo(StringBuffer sbSelectionInfo, int volumeID, int id, int type) {
		if (_modelDrawers == null) {
			return;
		}

		// Also marks the selection and may move the center of rotation, so callers do not need to
		// do either.
		if (type == 1 || type == 5) {	// particle or mesh node
			// Set new selection
			_modelDrawers[volumeID].setSelectedID(type, id);

			// Set information
			int idx3 = id * 3;
			float[] tmpNodes = _modelDrawers[volumeID].getModel().getCoords();
			int[] arrayInt = _modelDrawers[volumeID].getVariablesInt(_currentVariableName);
			float[] arrayFloat = _modelDrawers[volumeID].getVariablesFloat(_currentVariableName);
			float x = tmpNodes[idx3];
			float y = tmpNodes[idx3+1];
			float z = tmpNodes[idx3+2];
			if (type == 1) {
				sbSelectionInfo.append("Particle : ");
			}
			else if (type == 5) {
				sbSelectionInfo.append("Node : ");
			}
			sbSelectionInfo.append(volumeID + "th volume : ");
			sbSelectionInfo.append(id + "th node : ");
			sbSelectionInfo.append("(x,y,z)=(" + x + ", " + y + ", " + z+ ")");
			if (arrayInt != null && id < arrayInt.length) {
				sbSelectionInfo.append(" value=" + arrayInt[id]);
			}
			if (arrayFloat != null && id < arrayFloat.length) {
				sbSelectionInfo.append(" value=" + arrayFloat[id]);
			}

			// Move center of rotation to the selected point.
			if (_camera.isToMoveCenterOfRotation()) {
				_camera.setCenterOfRotation(x, y, z);
				_logger.info("Move centerof rotation to : " + x + " " + y + " " + z);
			}
		}
		else if (type == 2 || type == 4) {	// edge or main edge
			_modelDrawers[volumeID].setSelectedID(type, id);

			// Set information
			sbSelectionInfo.append("Edge : ");
			sbSelectionInfo.append(volumeID + "th volume : ");
			sbSelectionInfo.append(id + "th edge");

			if (_modelDrawers[volumeID] instanceof MeshDrawer) {
				MeshDrawer meshDrawer = (MeshDrawer)(_modelDrawers[volumeID]);
				MeshModel model = meshDrawer.getModel();
				int[] connectivitySurfaceEdge = null;
				int[] connectivityMainEdge = null;
				int node0 = -1;
				int node1 = -1;

				if (type == 2) {
					// Edge connectivity holds two node ids per edge, so edge 3 uses indexes 6 and
					// 7.
					connectivitySurfaceEdge = model.getConnectivityOfSurfaceEdges();
					if (connectivitySurfaceEdge != null) {
						if (id >= 0 && id*2 < connectivitySurfaceEdge.length) {
							node0 = connectivitySurfaceEdge[id*2+0];
							node1 = connectivitySurfaceEdge[id*2+1];
						}
					}
				}
				else if (type == 4) {
					connectivityMainEdge = model.getConnectivityOfMainEdges();
					if (connectivityMainEdge != null) {
						if (id >= 0 && id*2 < connectivityMainEdge.length) {
							node0 = connectivityMainEdge[id*2+0];
							node1 = connectivityMainEdge[id*2+1];
						}
					}
				}

				if (node0 != -1 && node1 != -1) {
					// Set both end of edge
					sbSelectionInfo.append(" : Both end of edge ");
					sbSelectionInfo.append("[");
					sbSelectionInfo.append(node0);
					sbSelectionInfo.append(", ");
					sbSelectionInfo.append(node1);
					sbSelectionInfo.append("]");

					// Set element id of the edge
					int[][] mapGlobalNodeToGlobalElement = model.getMapGlobalNodeToGlobalElement();
					if (mapGlobalNodeToGlobalElement != null) {
						int[] elementIds0 = mapGlobalNodeToGlobalElement[node0];
						int[] elementIds1 = mapGlobalNodeToGlobalElement[node1];
						// The elements that contain both end nodes are the ones sharing this edge.
						int[] commonElementIds = Common.getCommonItems_Int(elementIds0, elementIds1);
						sbSelectionInfo.append(" : Element ids [");
						for (int i=0; i<commonElementIds.length; i++) {
							if (i!=0) {
								sbSelectionInfo.append(", ");
							}
							sbSelectionInfo.append(commonElementIds[i]);
						}
						sbSelectionInfo.append("]");
					}
				}
			}
			else {
				sbSelectionInfo.append("Cannot get nodes ids of both end of edge.");
			}
		}
		else if (type == 3) {	// face
			_modelDrawers[volumeID].setSelectedID(type, id);

			// Set information
			sbSelectionInfo.append("Face : ");
			sbSelectionInfo.append(volumeID + "th volume : ");
			sbSelectionInfo.append(id + "th face");
		}
	}
}
