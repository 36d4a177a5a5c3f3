package jp.fenmevel.java.viewer.particleViewer.ui.render;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.GeometryUtil;

/**
 * The class which can draw particle models.
 * 
 */
public class ParticleDrawer implements ModelDrawer {

    /**
     * Surface level value that marks a particle as lying on the surface.
     */
    public static final int LABEL_SURFACE_PARTICLE = 0;

    // If number of particles which has min or max value > THRESHOLD, further IDs are not recorded.
    private final static int THRESHOLD_FOR_MINMAX_PARTICLES = 1000000;

    /** Logger. */
    private Logger _logger;

    /** ParticleModel model corresponding to this object. */
    protected ParticleModel _model;

    /** IDs of selected particles. */
    private ArrayList<Integer> _selectedParticleIDs;

    /**
     * IDs of min value particles.
     * 
     * <b>NOTE</b><br/>
     * It is possible that there are more than one of min/max value particles.
     */
    private ArrayList<Integer> _minValueParticleIDs;
    /**
     * IDs of max value particles.
     * 
     * <b>NOTE</b>
     * It is possible that there are more than one of min/max value particles.
     */
    private ArrayList<Integer> _maxValueParticleIDs;

    private boolean _isVisible; // visible sign of this class.
    private boolean _isParticleVisible; // visible sign of this class.
    private boolean _isMinMaxVisible;
    private boolean _isReverseVisible;

    private boolean _isVectorArrowVisible; // visible sign of vector arrow.
    private boolean _isLightEnabled;

    private String _pointStyleRegular;
    private float _pointSizeRegular;
    private String _pointStyleSpecial;
    private float _pointSizeSpecial;

    /**
     * A flattened array of particle coordinates.<br>
     * Each 3 values in the array means a {x, y, z} position of a particle.<br>
     * size = (3 * particle number)
     */
    protected float[] _particleCoords;
    /**
     * A flattened array of particle normals.<br>
     * Each 3 values in the array means the {x, y, z} directions of the (outer) normal for one particle.<br>
     * size = (3 * particle number)
     */
    private byte[] _particleNormals;
    /**
     * Information of surface levels of particles.<br>
     * The value is following:<br>
     * 0: surface particle<br>
     * 1: one-stepped deep particle from surface particles<br>
     * 2: two-stepped... <br>
     * (...so on.)
     */
    private byte[] _particleSurfaceLevels;
    /**
     * A flattened array of RGBA values.<br>
     * Each 4 values in the array means a RGBA color of a particle.<br>
     * size = (4 * particle number)
     */
    private byte[] _particleColors;

    /**
     * Particle spacing; it sets the slice thickness and the cell size used to size the slice
     * arrays.
     */
    private float _particleDistance;

    /**
     * the number of particles.<br>
     * _nParticles = _model.getNumParticles();
     */
    private int _nParticles;
    /** The number of surface particles */
    private int _nParticlesOnSurface;
    /** The max of number of particles on slice */
    private int _nParticlesOnSliceMax;
    /** The actual number of particles on slice. (<= _nParticlesOnSliceMax) */
    private int _nParticlesOnSlice;

    /**
     * Choose which of the three particle sets are drawn; they also decide which buffers initVBO
     * uploads.
     */
    private boolean _isVisibleWhole;
    private boolean _isVisibleOnSurface;
    private boolean _isVisibleOnSlice;

    private float[] _particleCoordsOnSurface;
    private byte[] _particleNormalsOnSurface;
    private byte[] _particleColorsOnSurface;

    private float[] _particleCoordsOnSlice;
    private byte[] _particleNormalsOnSlice;
    private byte[] _particleColorsOnSlice;

    /**
     * Four edges per arrow; zero means there is nothing to draw.
     */
    private int _nEdgesForVectorArrow;
    private float[] _coordsForVectorArrow;
    private int[] _connectivityForVectorArrow;

    // the followings are used in drawing accelerated by VBO.
    // ->  Id Object
    private VBOEntity _vboParticleCoords;
    private VBOEntity _vboParticleNormals;
    private VBOEntity _vboParticleColors;

    private VBOEntity _vboParticleCoordsOnSurface;
    private VBOEntity _vboParticleNormalsOnSurface;
    private VBOEntity _vboParticleColorsOnSurface;

    private VBOEntity _vboParticleCoordsOnSlice;
    private VBOEntity _vboParticleNormalsOnSlice;
    private VBOEntity _vboParticleColorsOnSlice;

    private VBOEntity _vboVectorCoords;
    private VBOEntity _vboVectorConnectivity;

    /** The color of all particles (set).<br>
     * whose size is 4 (RGBA). */
    private float[] _colorParticle;

    /** Drawer of surface mesh. */
    private MeshDrawer _surfaceMeshDrawer;

    /**
     * Constructor with a model.
     * 
     * @param "model" is the ParticleModel model corresponding to this object.
     */
    public ParticleDrawer(ParticleModel model) {
        this.init(model, true);
    }

    /**
     * Constructor with a model and whether the log is displayed or not.
     * 
     * @param "model" is the ParticleModel model corresponding to this object.
     * @param "isLoggerEnabled" is the flag whether the log is displayed or not.
     */
    public ParticleDrawer(ParticleModel model, boolean isLoggerEnabled) {
        this.init(model, isLoggerEnabled);
    }

    /**
     * The method to initialize this object.
     * 
     * @param "model" is the ParticleModel model corresponding to this object.
     * @param "isLoggerEnabled" is the flag whether the log is displayed or not.
     */
    private void init(ParticleModel model, boolean isLoggerEnabled) {
        // initialize logger
        _logger = Logger.getLogger(this.getClass().getName());
        // enableLogger below sets the final level; this first call only matters before it.
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        _model = model;
        this.enableLogger(isLoggerEnabled);

        // initialize the list of selected particles
        // and flags
        this.initArrays();
        // Flags are reset after the arrays, so nothing set while building the arrays is kept.
        this.initViewConfiguration();
    }

    /**
     * This method enables/disables the log.
     * 
     * @param "isEnabled" determines whether the log is displayed or not.
     */
    public void enableLogger(boolean isEnabled) {
        if (isEnabled) {
            _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        }
        else {
            // A disabled logger still lets warnings through, such as the one about too many
            // particles on a slice.
            _logger.setLevel(Level.WARNING);
        }

        if (_model != null) {
            _model.enableLogger(isEnabled);
        }
    }

    private void initViewConfiguration() {
        _selectedParticleIDs = new ArrayList<Integer>();

        _minValueParticleIDs = new ArrayList<Integer>();
        _maxValueParticleIDs = new ArrayList<Integer>();

        _isVisible = true;
        _isParticleVisible = true;
        _isMinMaxVisible = false;
        _isReverseVisible = false;

        _isLightEnabled = true;
        _isVectorArrowVisible = false;
        _nEdgesForVectorArrow = 0;
        _coordsForVectorArrow = null;
        _connectivityForVectorArrow = null;
        _isVisibleWhole = true;
        _isVisibleOnSurface = false;
        _isVisibleOnSlice = false;
        _pointStyleRegular = null;
        _pointSizeRegular = 0;
        _pointStyleSpecial = null;
        _pointSizeSpecial = 0;
    }

    /**
     * This method clears the selected IDs.
     */
    @Override
    public void clearSelection() {
        _selectedParticleIDs.clear();
    }

    @Override
    public void clear(GLAutoDrawable glAutoDrawable) {
        this.deleteVBO(glAutoDrawable);
    }

    /**
     * This method gets the model corresponding to this object.
     * 
     * @return the model corresponding to this object.
     */
    @Override
    public ParticleModel getModel() {
        return _model;
    }

    /**
     * Coordinates, normals and surface levels are the model's own arrays, not copies; only colors
     * are owned here.
     */
    private void initArrays() {
        _nParticles = _model.getNumParticles();

        // set references to coordinates, normals and surface levels.
        // initialize color array and VBO objects.
        _particleCoords = _model.getCoords();
        _particleNormals = _model.getNormals();
        _particleSurfaceLevels = _model.getSurfaceLevels();
        this.allocateColor();

        _vboParticleCoords = new VBOEntity(_particleCoords);
        _vboParticleNormals = new VBOEntity(_particleNormals);
        // Each buffer entity wraps the array built above; the array must be allocated first.
        _vboParticleColors = new VBOEntity(_particleColors);

        // As allocateOnSurface() must be called after computing surface level in ParticleModel,
        // allocateOnSurface() is called on the following method.
        this.initByParticleDistance();

        // put the log
        StringBuffer sb = new StringBuffer();
        sb.append("Number of particles").append(Common.EOL);
        sb.append("Total particles        : " + _nParticles).append(Common.EOL);
        sb.append("Surface particles      : " + _nParticlesOnSurface).append(Common.EOL);
        sb.append("Max of slice particles : " + _nParticlesOnSliceMax);
        _logger.info(sb.toString());
    }

    private void initArraysForVectorArrow() {
        _nEdgesForVectorArrow = 0;
        // 15 floats per particle are five vertices of three coordinates; 8 ints are four edges of
        // two vertex numbers.
        _coordsForVectorArrow = new float[_nParticles * 3 * 5];
        _connectivityForVectorArrow = new int[_nParticles * 4 * 2];

        _vboVectorCoords = new VBOEntity(_coordsForVectorArrow);
        _vboVectorConnectivity = new VBOEntity(_connectivityForVectorArrow);
    }

    @Override
    public void initByParticleDistance() {
        _particleDistance = _model.getDistance();
        // Surface and slice arrays depend on the particle distance and surface levels, so they are
        // rebuilt whenever the distance changes.
        this.allocateOnSurface();
        this.allocateOnSlice();
    }

    /**
     * This method allocates the arrays of RGBA color.
     */
    private void allocateColor() {
        _particleColors = new byte[_nParticles * 4];

        this.initParticleColorArray();
    }

    private void initParticleColorArray() {
        // set the color of all particles in the case that color of all particles has been set beforehand.
        if (_colorParticle != null) {
            float colorR = _colorParticle[0];
            float colorG = _colorParticle[1];
            float colorB = _colorParticle[2];
            float colorA = _colorParticle[3];
            for (int i = 0, ix4 = 0; i < _nParticles; i++, ix4 += 4) {
                _particleColors[ix4 + 0] = Common.toByteColorFromFloatColor(colorR);
                _particleColors[ix4 + 1] = Common.toByteColorFromFloatColor(colorG);
                _particleColors[ix4 + 2] = Common.toByteColorFromFloatColor(colorB);
                _particleColors[ix4 + 3] = Common.toByteColorFromFloatColor(colorA);
            }
        }
    }

    private void allocateOnSurface() {
        // count the number of surface particles
        _nParticlesOnSurface = 0;
        // The same surface test is used when filling, so the surface arrays are always exactly
        // large enough. Surface levels must not change without calling this again.
        for (int i = 0; i < _nParticles; i++) {
            if (_particleSurfaceLevels[i] == LABEL_SURFACE_PARTICLE) {
                _nParticlesOnSurface++;
            }
        }

        // allocate the arrays
        _particleCoordsOnSurface = new float[_nParticlesOnSurface * 3];
        _particleNormalsOnSurface = new byte[_nParticlesOnSurface * 3];
        _particleColorsOnSurface = new byte[_nParticlesOnSurface * 4];

        _vboParticleCoordsOnSurface = new VBOEntity(_particleCoordsOnSurface);
        _vboParticleNormalsOnSurface = new VBOEntity(_particleNormalsOnSurface);
        _vboParticleColorsOnSurface = new VBOEntity(_particleColorsOnSurface);
    }

    private void allocateOnSlice() {

        float minX = _model.getMinX();
        float maxX = _model.getMaxX();
        float minY = _model.getMinY();
        float maxY = _model.getMaxY();
        float minZ = _model.getMinZ();
        float maxZ = _model.getMaxZ();

        float rangeX = maxX - minX;
        float rangeY = maxY - minY;
        float rangeZ = maxZ - minZ;

        // Each axis is cut into cells of one particle distance; a range of 10 with distance 1
        // gives 11 cells. The distance must be positive, since it is the divisor for every cell
        // index.
        int[] countX = new int[(int) (rangeX / _particleDistance) + 1];
        int[] countY = new int[(int) (rangeY / _particleDistance) + 1];
        int[] countZ = new int[(int) (rangeZ / _particleDistance) + 1];

        Arrays.fill(countX, 0);
        Arrays.fill(countY, 0);
        Arrays.fill(countZ, 0);

        // count the number of particles on points which can have the maximum number of particles on slice.
        for (int i = 0, ix3 = 0; i < _nParticles; i++, ix3 += 3) {
            float tmpX = _particleCoords[ix3 + 0];
            float tmpY = _particleCoords[ix3 + 1];
            float tmpZ = _particleCoords[ix3 + 2];

            // Compute the range of cube where a point on slice can exists.
            float rangeXMin = tmpX - _particleDistance;
            float rangeYMin = tmpY - _particleDistance;
            float rangeZMin = tmpZ - _particleDistance;

            float rangeXMax = tmpX + _particleDistance;
            float rangeYMax = tmpY + _particleDistance;
            float rangeZMax = tmpZ + _particleDistance;

            if (rangeXMin < minX) rangeXMin = minX;
            if (rangeYMin < minY) rangeYMin = minY;
            if (rangeZMin < minZ) rangeZMin = minZ;

            if (rangeXMax > maxX) rangeXMax = maxX;
            if (rangeYMax > maxY) rangeYMax = maxY;
            if (rangeZMax > maxZ) rangeZMax = maxZ;

            // Each particle counts once in every cell within one distance of it. A particle at
            // 3.5, with minimum 0 and distance 1, covers 2.5..4.5 and so counts in cells 2, 3 and
            // 4. Clamping to the model bounds keeps every index within the count arrays.
            int rangeXMinInt = (int) ((rangeXMin - minX) / _particleDistance);
            int rangeYMinInt = (int) ((rangeYMin - minY) / _particleDistance);
            int rangeZMinInt = (int) ((rangeZMin - minZ) / _particleDistance);

            int rangeXMaxInt = (int) ((rangeXMax - minX) / _particleDistance);
            int rangeYMaxInt = (int) ((rangeYMax - minY) / _particleDistance);
            int rangeZMaxInt = (int) ((rangeZMax - minZ) / _particleDistance);

            for (int iX = rangeXMinInt; iX <= rangeXMaxInt; iX++) {
                countX[iX]++;
            }
            for (int iY = rangeYMinInt; iY <= rangeYMaxInt; iY++) {
                countY[iY]++;
            }
            for (int iZ = rangeZMinInt; iZ <= rangeZMaxInt; iZ++) {
                countZ[iZ]++;
            }
        }

        // The largest cell count on any axis bounds how many particles an axis-aligned slice can
        // catch. The slice arrays are sized from it, so an arbitrary plane can catch more, which
        // setPartialViewConfiguration guards against.
        _nParticlesOnSliceMax = 0;
        for (int index = 0; index < countX.length; index++) {
            int tmpNParticles = countX[index];
            if (_nParticlesOnSliceMax < tmpNParticles) {
                _nParticlesOnSliceMax = tmpNParticles;
            }
        }

        for (int index = 0; index < countY.length; index++) {
            int tmpNParticles = countY[index];
            if (_nParticlesOnSliceMax < tmpNParticles) {
                _nParticlesOnSliceMax = tmpNParticles;
            }
        }

        for (int index = 0; index < countZ.length; index++) {
            int tmpNParticles = countZ[index];
            if (_nParticlesOnSliceMax < tmpNParticles) {
                _nParticlesOnSliceMax = tmpNParticles;
            }
        }

        // failsafe.
        // _nParticlesOnSliceMax must be below or equal to _nParticles. 
        if (_nParticlesOnSliceMax > _nParticles) {
            _nParticlesOnSliceMax = _nParticles;
        }

        _logger.info("Max of number of particles on slice : " + _nParticlesOnSliceMax);

        // allocate the arrays according to the computed max number of particles on slice.
        _particleCoordsOnSlice = new float[_nParticlesOnSliceMax * 3];
        _particleNormalsOnSlice = new byte[_nParticlesOnSliceMax * 3];
        _particleColorsOnSlice = new byte[_nParticlesOnSliceMax * 4];

        _vboParticleCoordsOnSlice = new VBOEntity(_particleCoordsOnSlice);
        _vboParticleNormalsOnSlice = new VBOEntity(_particleNormalsOnSlice);
        _vboParticleColorsOnSlice = new VBOEntity(_particleColorsOnSlice);
    }

    /**
     * This method initializes particle colors by the given outlook information.
     * 
     * @param "variableName" is the name of variable which is used to initialize particle colors.
     * @param "colorBarManager" is the object which contains the information to initialize particle colors.
     * 
     */
    @Override
    public void initColors(String variableName, ColorBarManager colorBarManager) {
        int[] arrayInt = _model.getValuesInt(variableName);
        float[] arrayFloat = _model.getValuesFloat(variableName);

        // NOTE: Return immediately because there is nothing to do if there is no particle value.
        if (arrayInt == null && arrayFloat == null) return;

        // The loop length comes from the variable array, so it must not hold more values than
        // there are particles. The color bar must return at least four components.
        int nParticles = 0;
        if (arrayInt != null) nParticles = arrayInt.length;
        else if (arrayFloat != null) nParticles = arrayFloat.length;

        for (int i = 0, ix4 = 0; i < nParticles; i++, ix4 += 4) {

            if (arrayInt != null) {
                int value = arrayInt[i];
                float[] color = colorBarManager.getColor(value);
                // Alpha comes from the color bar here; setPartialViewConfiguration later
                // overwrites it, so call this first.
                _particleColors[ix4 + 0] = Common.toByteColorFromFloatColor(color[0]);
                _particleColors[ix4 + 1] = Common.toByteColorFromFloatColor(color[1]);
                _particleColors[ix4 + 2] = Common.toByteColorFromFloatColor(color[2]);
                _particleColors[ix4 + 3] = Common.toByteColorFromFloatColor(color[3]);
            }
            else if (arrayFloat != null) {
                float value = arrayFloat[i];
                float[] color = colorBarManager.getColor(value);
                _particleColors[ix4 + 0] = Common.toByteColorFromFloatColor(color[0]);
                _particleColors[ix4 + 1] = Common.toByteColorFromFloatColor(color[1]);
                _particleColors[ix4 + 2] = Common.toByteColorFromFloatColor(color[2]);
                _particleColors[ix4 + 3] = Common.toByteColorFromFloatColor(color[3]);
            }
        }

        // initialize the color of mesh.
        if (_surfaceMeshDrawer != null) {
            _surfaceMeshDrawer.initColors(variableName, colorBarManager);
        }
    }

    /**
     * This method sets the particle view configuration like how to visualize particles by slice or transparent render or so on.
     * 
     * @param "configuration" is the object which has configurations for partial view.
     * @param "variableName" is the name of variable used in transparent view.
     * @param "colorBarManager" is the outlook information of color.
     */
    @Override
    public void setPartialViewConfiguration(PartialViewConfiguration configuration, String variableName, ColorBarManager colorBarManager) {

        boolean isOK = true;

        if (_surfaceMeshDrawer != null) {
            _surfaceMeshDrawer.setPartialViewConfiguration(configuration, variableName, colorBarManager);
        }

        int sliceMode = configuration.getSliceMode();
        int sliceDirection = configuration.getSliceDirection();
        int surfaceMode = configuration.getSurfaceMode();
        float slicePosition = configuration.getSlicePosition();

        boolean toRenderClippedParticles = configuration.toRenderClippedParticles();
        float transparencyForClippedParticlesFloat = configuration.getTransparencyForClippedParticles();

        boolean isTransparentViewEnabled = configuration.isTransparentViewEnabled();
        boolean toRenderAllOpaqueParticles = configuration.toRenderAllOpaqueParticles();
        float transparencyForTransparentViewFloat = configuration.getTransparencyForTransparentView();

        String variableNameForTransparentView = configuration.getVariableNameForTransparentView();
        ArrayList<Integer> listIntValues = configuration.getListOfIntValuesForTransparentView();
        int[] intValues = _model.getValuesInt(variableNameForTransparentView);
        ThresholdViewConfiguration thresholdViewConfiguration = configuration.getThresholdViewConfiguration();

        // 0x7f is the largest signed byte. OpenGL maps a signed byte color of 127 to 1.0, so it
        // stands for full opacity; 0x00 stands for none.
        byte transparencyOpaque = 0x7f;
        byte transparencyTransparent = 0x00;
        byte transparencyForClippedParticles = Common.toByteColorFromFloatColor(transparencyForClippedParticlesFloat);
        byte transparencyForTransparentView = Common.toByteColorFromFloatColor(transparencyForTransparentViewFloat);

        // surface modes: 21 = whole, 22 = on surface only
        boolean flgSurfaceModeWhole = (surfaceMode == 21);
        boolean flgSurfaceModeSurfaceOnly = (surfaceMode == 22);

        // slice modes: 1 = whole, 2 = on slice only, 3 = fore, 4 = back
        boolean flgSliceMode = (sliceMode == 2 ||
                sliceMode == 3 ||
                sliceMode == 4);
        boolean flgSliceModeSliceOnly = (sliceMode == 2);
        boolean flgSliceModeFore = (sliceMode == 3);
        boolean flgSliceModeBack = (sliceMode == 4);
        boolean flgSliceModeSliceWhole = (sliceMode == 1);

        // slice directions: 11 = X, 12 = Y, 13 = Z, 15 = arbitrary
        boolean flgSliceDirectionX = (sliceDirection == 11);
        boolean flgSliceDirectionY = (sliceDirection == 12);
        boolean flgSliceDirectionZ = (sliceDirection == 13);
        boolean flgSliceDirectionArbitrary = (sliceDirection == 15);

        float planeA = 0, planeB = 0, planeC = 0, planeD = 0;

        // plane for slicing.
        if (flgSliceDirectionArbitrary) {
            planeA = configuration.getPlaneCoefficientA();
            planeB = configuration.getPlaneCoefficientB();
            planeC = configuration.getPlaneCoefficientC();
            planeD = configuration.getPlaneCoefficientD();
        }
        else if (flgSliceDirectionX) {
            slicePosition = configuration.getSlicePosition();
            planeA = (float) 1.0; planeD = -slicePosition;
        }
        else if (flgSliceDirectionY) {
            slicePosition = configuration.getSlicePosition();
            planeB = (float) 1.0; planeD = -slicePosition;
        }
        else if (flgSliceDirectionZ) {
            slicePosition = configuration.getSlicePosition();
            planeC = (float) 1.0; planeD = -slicePosition;
        }
        else {
            isOK = false;
        }

        // An all-zero plane normal leaves length 0. Normalisation is then skipped and the slice
        // normals stay zero.
        if (planeA == 0 && planeB == 0 && planeC == 0) {
            isOK = false;
        }

        // compute normalized normal vector of plane
        float nxFloat = planeA;
        float nyFloat = planeB;
        float nzFloat = planeC;

        float length = (float) Math.sqrt(nxFloat * nxFloat + nyFloat * nyFloat + nzFloat * nzFloat);
        if (length > 0) {
            nxFloat /= length;
            nyFloat /= length;
            nzFloat /= length;
        }

        // Invert the direction of normal vector if needed (and once more for back mode).
        boolean flgFlip = GeometryUtil.needToFlipNormalVectorOfPlane(planeA, planeB, planeC, planeD);
        if (flgSliceModeBack) {
            flgFlip = !flgFlip;
        }
        if (flgFlip) {
            nxFloat = -nxFloat;
            nyFloat = -nyFloat;
            nzFloat = -nzFloat;
        }

        // base of normal vector for particles on slice.
        byte normalXOfPlane = (byte) (nxFloat * 127);
        byte normalYOfPlane = (byte) (nyFloat * 127);
        byte normalZOfPlane = (byte) (nzFloat * 127);

        if (flgSurfaceModeWhole) {
            _isVisibleWhole = true;
            _isVisibleOnSurface = false;
        }
        else if (flgSurfaceModeSurfaceOnly) {
            _isVisibleWhole = false;
            _isVisibleOnSurface = true;
        }

        // Transparent view with all particles opaque always draws the whole array, whatever the
        // surface mode.
        if (isTransparentViewEnabled && toRenderAllOpaqueParticles) {
            _isVisibleWhole = true;
            _isVisibleOnSurface = false;
        }

        if (flgSliceMode) {
            _isVisibleOnSlice = true;
        }
        else if (flgSliceModeSliceWhole) {
            _isVisibleOnSlice = false;
        }

        // Slice-only mode without clipped particles leaves only the slice array to draw.
        if (flgSliceModeSliceOnly && toRenderClippedParticles == false) {
            _isVisibleWhole = false;
            _isVisibleOnSurface = false;
        }

        int ix3 = 0;
        int ix4 = 0;
        int countSurface = 0;
        int countSurfaceX3 = 0;
        int countSurfaceX4 = 0;
        int countSlice = 0;
        int countSliceX3 = 0;
        int countSliceX4 = 0;
        boolean flgExceedIndexForSlice = false;

        for (int iParticle = 0; iParticle < _nParticles; iParticle++) {
            float x = _particleCoords[ix3 + 0];
            float y = _particleCoords[ix3 + 1];
            float z = _particleCoords[ix3 + 2];
            byte normalx = _particleNormals[ix3 + 0];
            byte normaly = _particleNormals[ix3 + 1];
            byte normalz = _particleNormals[ix3 + 2];
            byte colorR = _particleColors[ix4 + 0];
            byte colorG = _particleColors[ix4 + 1];
            byte colorB = _particleColors[ix4 + 2];
            byte colorA = transparencyTransparent;

            int surfaceLevel = _particleSurfaceLevels[iParticle];

            boolean onSurface = false;
            boolean onSlice = false;
            boolean isInVisibleAreaOfSliceMode = false;

            boolean containedInList = false;

            // on surface or not
            onSurface = (surfaceLevel == LABEL_SURFACE_PARTICLE);

            // for slice mode
            // relations: 10 = on plane, 20 and 30 = either side of plane
            if (flgSliceMode) {
                int relation = GeometryUtil.getRelationBetweenPlaneAndPoint(planeA, planeB, planeC, planeD, x, y, z, _particleDistance);
                if (relation == 10) {
                    onSlice = true;
                }

                // evaluate whether this particle can be displayed or not.
                if (flgSliceModeSliceOnly) {
                    if (relation == 10) {
                        isInVisibleAreaOfSliceMode = true;
                    }
                }
                else if (flgSliceModeFore) {
                    if (relation == 10 ||
                        relation == 30) {
                        isInVisibleAreaOfSliceMode = true;
                    }
                }
                else if (flgSliceModeBack) {
                    if (relation == 10 ||
                        relation == 20) {
                        isInVisibleAreaOfSliceMode = true;
                    }
                }
            }

            // for transparent mode
            if (intValues != null) {
                int value = intValues[iParticle];
                containedInList = listIntValues.contains(value);
            }

            //
            // set alpha.
            //
            if (flgSurfaceModeWhole) {
                if (isTransparentViewEnabled == false) {
                    colorA = transparencyOpaque;
                }
                else {
                    if (containedInList) {
                        colorA = transparencyOpaque;
                    }
                    else {
                        colorA = transparencyForTransparentView;
                    }
                }

            }
            else if (flgSurfaceModeSurfaceOnly) {
                if (isTransparentViewEnabled == false) {
                    if (onSurface) {
                        colorA = transparencyOpaque;
                    }
                    else {
                        colorA = transparencyTransparent;
                    }
                }
                else {
                    if (containedInList) {
                        colorA = transparencyOpaque;
                    }
                    else {
                        if (onSurface) {
                            colorA = transparencyForTransparentView;
                        }
                        else {
                            colorA = transparencyTransparent;
                        }
                    }
                }
            }

            if (flgSliceMode) {
                if (isInVisibleAreaOfSliceMode) {
                    if (onSlice && isTransparentViewEnabled == false) {
                        colorA = transparencyOpaque;
                    }
                }
                else {
                    // A clipped particle gets the clipped transparency only if the surface and
                    // transparent rules had left it visible; otherwise it stays fully transparent.
                    if (toRenderClippedParticles && colorA != transparencyTransparent) {
                        colorA = transparencyForClippedParticles;
                    }
                    else {
                        colorA = transparencyTransparent;
                    }
                }
            }

            // for threshold
            if (thresholdViewConfiguration != null) {
                if (thresholdViewConfiguration.isVisible(_model, iParticle) == false) {
                    colorA = transparencyTransparent;
                }
            }

            // Only the alpha of the whole-particle color array is rewritten here; RGB keeps the
            // value set by initColors or setColor.
            _particleColors[ix4 + 3] = colorA;

            // set data to target array
            if (onSurface) {
                _particleCoordsOnSurface[countSurfaceX3 + 0] = x;
                _particleCoordsOnSurface[countSurfaceX3 + 1] = y;
                _particleCoordsOnSurface[countSurfaceX3 + 2] = z;
                _particleNormalsOnSurface[countSurfaceX3 + 0] = normalx;
                _particleNormalsOnSurface[countSurfaceX3 + 1] = normaly;
                _particleNormalsOnSurface[countSurfaceX3 + 2] = normalz;
                _particleColorsOnSurface[countSurfaceX4 + 0] = colorR;
                _particleColorsOnSurface[countSurfaceX4 + 1] = colorG;
                _particleColorsOnSurface[countSurfaceX4 + 2] = colorB;
                _particleColorsOnSurface[countSurfaceX4 + 3] = colorA;

                countSurface++;
                countSurfaceX3 += 3;
                countSurfaceX4 += 4;
            }

            if (onSlice) {
                // Particles beyond the preallocated slice capacity are dropped and reported once
                // in the warning below, instead of writing past the array end.
                if (countSlice < _nParticlesOnSliceMax) {
                    _particleCoordsOnSlice[countSliceX3 + 0] = x;
                    _particleCoordsOnSlice[countSliceX3 + 1] = y;
                    _particleCoordsOnSlice[countSliceX3 + 2] = z;
                    // Slice particles are lit with the plane normal, not their own normal, so the
                    // cut face shades as a flat surface.
                    _particleNormalsOnSlice[countSliceX3 + 0] = normalXOfPlane;
                    _particleNormalsOnSlice[countSliceX3 + 1] = normalYOfPlane;
                    _particleNormalsOnSlice[countSliceX3 + 2] = normalZOfPlane;
                    _particleColorsOnSlice[countSliceX4 + 0] = colorR;
                    _particleColorsOnSlice[countSliceX4 + 1] = colorG;
                    _particleColorsOnSlice[countSliceX4 + 2] = colorB;
                    _particleColorsOnSlice[countSliceX4 + 3] = colorA;

                    countSlice++;
                    countSliceX3 += 3;
                    countSliceX4 += 4;
                }
                else {
                    flgExceedIndexForSlice = true;
                }
            }

            ix3 += 3;
            ix4 += 4;
        }

        _nParticlesOnSlice = countSlice;
        _logger.info("Number of particles on slice : " + _nParticlesOnSlice);

        if (flgExceedIndexForSlice) {
            String message = "######################" + Common.EOL;
            message += "!!! too many particles on slice !!!" + Common.EOL;
            message += "######################" + Common.EOL;

            _logger.warning(message);
        }
    }

    @Override
    public void setVectorArrowConfiguration(VectorArrowConfiguration configuration) {

        // proceed only when the parameter has some value.
        // Reason: allocation of large size of arrays is needed. (see initArraysForVectorArrow() method)
        if (configuration == null) return;
        // The arrow arrays hold 15 floats and 8 ints per particle, so they are allocated on first
        // use and only while arrows are shown. A million particles need 60 MB of coordinates and
        // 32 MB of indices.
        if (_coordsForVectorArrow == null || _connectivityForVectorArrow == null) {
            if (_isVectorArrowVisible == false) return;

            // initialize the arrays.
            this.initArraysForVectorArrow();
        }

        double angleForArrowHead1 = 0;
        // The three head points sit at 0, 120 and 240 degrees around the shaft, so the head is
        // evenly spread.
        double angleForArrowHead2 = 2.0943951023931953;
        double angleForArrowHead3 = 4.1887902047863905;
        float ratioOfArrowHead = (float) 0.2;
        float ratioOfSharpness = (float) 0.1;

        byte alphaForOpaque = 0x7f;

        String variableLabelX = configuration.getVariableLabelForX();
        String variableLabelY = configuration.getVariableLabelForY();
        String variableLabelZ = configuration.getVariableLabelForZ();

        float ratio = configuration.getRatioOfArrow();
        float interval = configuration.getInterval();
        boolean isUniformedLength = configuration.getIsUniformedLength();

        float[] variablesFloatForX = _model.getValuesFloat(variableLabelX);
        float[] variablesFloatForY = _model.getValuesFloat(variableLabelY);
        float[] variablesFloatForZ = _model.getValuesFloat(variableLabelZ);

        int[] variablesIntForX = _model.getValuesInt(variableLabelX);
        int[] variablesIntForY = _model.getValuesInt(variableLabelY);
        int[] variablesIntForZ = _model.getValuesInt(variableLabelZ);

        // input parameter check
        boolean isOK = true;
        if (variablesIntForX == null && variablesFloatForX == null &&
            variablesIntForY == null && variablesFloatForY == null &&
            variablesIntForZ == null && variablesFloatForZ == null) {
            isOK = false;
        }
        if (ratio <= 0) {
            isOK = false;
        }
        if (interval <= 0) {
            isOK = false;
        }

        // return immediately because there is nothing to do if parameter check was NG.
        if (isOK == false) {
            _nEdgesForVectorArrow = 0;
            return;
        }

        float distance = _model.getDistance();
        // Thinning into buckets is used only when the interval is at least the particle distance;
        // finer intervals would keep nearly every particle anyway.
        boolean isBucketEnabled = (interval >= distance);

        // compute maximum of all lengths and
        // compute distance of diagonal direction of the 3-dimensional area.
        float minX = _model.getMinX();
        float maxX = _model.getMaxX();
        float minY = _model.getMinY();
        float maxY = _model.getMaxY();
        float minZ = _model.getMinZ();
        float maxZ = _model.getMaxZ();

        float sizeOfModel = (float) Math.sqrt((maxX - minX) * (maxX - minX) + (maxY - minY) * (maxY - minY) + (maxZ - minZ) * (maxZ - minZ));
        float maxSizeOfVectorToDraw = sizeOfModel * ratio;

        float[][][] bucketsLengthOfVector = null;
        int nBucketsX = (int) ((maxX - minX) / interval) + 1;
        int nBucketsY = (int) ((maxY - minY) / interval) + 1;
        int nBucketsZ = (int) ((maxZ - minZ) / interval) + 1;
        if (isBucketEnabled == true) {
            bucketsLengthOfVector = new float[nBucketsX][nBucketsY][nBucketsZ];
            for (int i = 0; i < nBucketsX; i++) {
                for (int j = 0; j < nBucketsY; j++) {
                    for (int k = 0; k < nBucketsZ; k++) {
                        bucketsLengthOfVector[i][j][k] = -1;
                    }
                }
            }
        }
        float superiorLength = 0;
        float maxLength = 0;
        for (int i = 0, ix3 = 0; i < _nParticles; i++, ix3 += 3) {
            float x = _particleCoords[ix3 + 0];
            float y = _particleCoords[ix3 + 1];
            float z = _particleCoords[ix3 + 2];

            float vx = 0, vy = 0, vz = 0;
            if (variablesFloatForX != null) vx = variablesFloatForX[i];
            // When a label has both an int and a float array, the int value is assigned last and
            // so wins.
            if (variablesIntForX != null) vx = variablesIntForX[i];
            if (variablesFloatForY != null) vy = variablesFloatForY[i];
            if (variablesIntForY != null) vy = variablesIntForY[i];
            if (variablesFloatForZ != null) vz = variablesFloatForZ[i];
            if (variablesIntForZ != null) vz = variablesIntForZ[i];

            float length = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (maxLength < length) maxLength = length;

            if (isBucketEnabled == true) {
                int xInt = (int) ((x - minX) / interval);
                int yInt = (int) ((y - minY) / interval);
                int zInt = (int) ((z - minZ) / interval);

                // Each bucket keeps the longest vector among its particles. Coordinates must lie
                // within the model bounds for the bucket index to be in range.
                if (bucketsLengthOfVector[xInt][yInt][zInt] < length) {
                    bucketsLengthOfVector[xInt][yInt][zInt] = length;
                }
            }
        }
        // Any value above every real length marks a bucket as already used.
        superiorLength = maxLength + 1f;

        // When every vector is zero there is no direction to draw and no scale to divide by, so no
        // arrows are built.
        if (maxLength == 0) {
            _nEdgesForVectorArrow = 0;
            return;
        }

        // create arrays for display.
        int offset1ForVectorArrow = 0;
        int offset2ForVectorArrow = 0;
        int countParticleForVectorArrow = 0;
        _nEdgesForVectorArrow = 0;
        for (int iParticle = 0, particleOffset3 = 0; iParticle < _nParticles; iParticle++, particleOffset3 += 3) {
            float x0 = _particleCoords[particleOffset3 + 0];
            float y0 = _particleCoords[particleOffset3 + 1];
            float z0 = _particleCoords[particleOffset3 + 2];

            float vx = 0, vy = 0, vz = 0;
            if (variablesFloatForX != null) vx = variablesFloatForX[iParticle];
            if (variablesIntForX != null) vx = variablesIntForX[iParticle];
            if (variablesFloatForY != null) vy = variablesFloatForY[iParticle];
            if (variablesIntForY != null) vy = variablesIntForY[iParticle];
            if (variablesFloatForZ != null) vz = variablesFloatForZ[iParticle];
            if (variablesIntForZ != null) vz = variablesIntForZ[iParticle];

            float length = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);

            if (isBucketEnabled == true) {
                int x0Int = (int) ((x0 - minX) / interval);
                int y0Int = (int) ((y0 - minY) / interval);
                int z0Int = (int) ((z0 - minZ) / interval);

                // skip particle except one with maximum length per bucket.
                if (bucketsLengthOfVector[x0Int][y0Int][z0Int] != length) continue;
                bucketsLengthOfVector[x0Int][y0Int][z0Int] = superiorLength;
            }

            byte tmpAlpha = _particleColors[iParticle * 4 + 3];
            // Arrows are drawn only for fully opaque particles, so they follow the partial-view
            // alpha set by setPartialViewConfiguration.
            if (tmpAlpha != alphaForOpaque) continue;
            if (length == 0) continue;

            float vxUnit = vx / length;
            float vyUnit = vy / length;
            float vzUnit = vz / length;

            // vector length to draw.
            float lengthToDraw = maxSizeOfVectorToDraw;
            if (isUniformedLength == false) {
                lengthToDraw = (length / maxLength) * maxSizeOfVectorToDraw;
            }

            float vxToDraw = vxUnit * lengthToDraw;
            float vyToDraw = vyUnit * lengthToDraw;
            float vzToDraw = vzUnit * lengthToDraw;

            //
            // compute two vectors of orthogonal with (vxUnit, vyUnit, vzUnit).
            //
            float vx1 = vxUnit;
            float vy1 = vyUnit;
            float vz1 = vzUnit;

            // find other than possible parallel axis.
            float vx2 = -vy1;
            float vy2 = vx1;
            float vz2 = 0;
            if (Math.abs(vx2) < 1.0e-6 && Math.abs(vy2) < 1.0e-6) {
                vx2 = -vz1;
                vy2 = 0;
                vz2 = vx1;
            }
            float lengthV2 = (float) Math.sqrt(vx2 * vx2 + vy2 * vy2 + vz2 * vz2);
            // normalization of v2
            vx2 /= lengthV2;
            vy2 /= lengthV2;
            vz2 /= lengthV2;

            // compute V3 = V1 X V2
            float vx3 = vy1 * vz2 - vz1 * vy2;
            float vy3 = vz1 * vx2 - vx1 * vz2;
            float vz3 = vx1 * vy2 - vy1 * vx2;
            //
            // END
            //

            float vxArrowHead = -(ratioOfArrowHead * vxToDraw);
            float vyArrowHead = -(ratioOfArrowHead * vyToDraw);
            float vzArrowHead = -(ratioOfArrowHead * vzToDraw);

            float tmpSharpness = lengthToDraw * ratioOfSharpness;

            float cos2 = (float) Math.cos(angleForArrowHead1) * tmpSharpness;
            float sin2 = (float) Math.sin(angleForArrowHead1) * tmpSharpness;
            float cos3 = (float) Math.cos(angleForArrowHead2) * tmpSharpness;
            float sin3 = (float) Math.sin(angleForArrowHead2) * tmpSharpness;
            float cos4 = (float) Math.cos(angleForArrowHead3) * tmpSharpness;
            float sin4 = (float) Math.sin(angleForArrowHead3) * tmpSharpness;

            float x1 = x0 + vxToDraw;
            float y1 = y0 + vyToDraw;
            float z1 = z0 + vzToDraw;
            float x2 = x1 + cos2 * vx2 + sin2 * vx3 + vxArrowHead;
            float y2 = y1 + cos2 * vy2 + sin2 * vy3 + vyArrowHead;
            float z2 = z1 + cos2 * vz2 + sin2 * vz3 + vzArrowHead;
            float x3 = x1 + cos3 * vx2 + sin3 * vx3 + vxArrowHead;
            float y3 = y1 + cos3 * vy2 + sin3 * vy3 + vyArrowHead;
            float z3 = z1 + cos3 * vz2 + sin3 * vz3 + vzArrowHead;
            float x4 = x1 + cos4 * vx2 + sin4 * vx3 + vxArrowHead;
            float y4 = y1 + cos4 * vy2 + sin4 * vy3 + vyArrowHead;
            float z4 = z1 + cos4 * vz2 + sin4 * vz3 + vzArrowHead;

            // Five vertices per arrow: tail, tip, and three head points.
            _coordsForVectorArrow[offset1ForVectorArrow + 0] = x0;
            _coordsForVectorArrow[offset1ForVectorArrow + 1] = y0;
            _coordsForVectorArrow[offset1ForVectorArrow + 2] = z0;
            _coordsForVectorArrow[offset1ForVectorArrow + 3] = x1;
            _coordsForVectorArrow[offset1ForVectorArrow + 4] = y1;
            _coordsForVectorArrow[offset1ForVectorArrow + 5] = z1;
            _coordsForVectorArrow[offset1ForVectorArrow + 6] = x2;
            _coordsForVectorArrow[offset1ForVectorArrow + 7] = y2;
            _coordsForVectorArrow[offset1ForVectorArrow + 8] = z2;
            _coordsForVectorArrow[offset1ForVectorArrow + 9] = x3;
            _coordsForVectorArrow[offset1ForVectorArrow + 10] = y3;
            _coordsForVectorArrow[offset1ForVectorArrow + 11] = z3;
            _coordsForVectorArrow[offset1ForVectorArrow + 12] = x4;
            _coordsForVectorArrow[offset1ForVectorArrow + 13] = y4;
            _coordsForVectorArrow[offset1ForVectorArrow + 14] = z4;

            // The indices are vertex numbers, not float offsets. Four edges per arrow: the shaft,
            // then the tip to each head point. drawVectorArrow multiplies each by 3, and
            // glDrawElements reads them directly.
            _connectivityForVectorArrow[offset2ForVectorArrow + 0] = countParticleForVectorArrow;
            _connectivityForVectorArrow[offset2ForVectorArrow + 1] = countParticleForVectorArrow + 1;
            _connectivityForVectorArrow[offset2ForVectorArrow + 2] = countParticleForVectorArrow + 1;
            _connectivityForVectorArrow[offset2ForVectorArrow + 3] = countParticleForVectorArrow + 2;
            _connectivityForVectorArrow[offset2ForVectorArrow + 4] = countParticleForVectorArrow + 1;
            _connectivityForVectorArrow[offset2ForVectorArrow + 5] = countParticleForVectorArrow + 3;
            _connectivityForVectorArrow[offset2ForVectorArrow + 6] = countParticleForVectorArrow + 1;
            _connectivityForVectorArrow[offset2ForVectorArrow + 7] = countParticleForVectorArrow + 4;

            offset1ForVectorArrow += 15;
            offset2ForVectorArrow += 8;
            countParticleForVectorArrow += 5;
            _nEdgesForVectorArrow += 4;
        }
    }

    @Override
    public void setSelectedID(int type, int id) {
        // see ModelDrawerManager.setSelectedID()

        if (_surfaceMeshDrawer != null) {
            _surfaceMeshDrawer.setSelectedID(type, id);
        }

        // type 1: particle
        if (type == 1) {
            // Duplicates are kept, so the same ID selected twice is listed twice.
            _selectedParticleIDs.add(id);
        }
    }

    /**
     * This method sets the visible sign of this particle object.
     * 
     * @param "isVisible" determines whether this object is visible or not.
     * 
     */
    @Override
    public void setVisible(boolean isVisible) {
        _isVisible = isVisible;
    }

    /**
     * This method sets the visible sign of this particle object.
     * 
     * @param "viewConfiguration" is the configurations which sign of this particle object belongs to.
     * 
     */
    @Override
    public void setVisible(ViewConfiguration viewConfiguration) {
        if (viewConfiguration != null) {
            _isParticleVisible = viewConfiguration.isVisible(1);
            _isMinMaxVisible = viewConfiguration.isVisible(200);
            _isReverseVisible = viewConfiguration.isVisible(400);
            _isVectorArrowVisible = viewConfiguration.isVisible(1000);
            _isLightEnabled = viewConfiguration.isVisible(300);

            // change the visible sign of particle of surface mesh object.
            if (_surfaceMeshDrawer != null) {
                // A copy is handed on with key 1 turned off, so the mesh drawer never draws the
                // particles itself; this object's own configuration stays as given.
                ViewConfiguration copyViewConfiguration = viewConfiguration.getCopy();
                copyViewConfiguration.setVisible(1, false);

                _surfaceMeshDrawer.setVisible(copyViewConfiguration);
            }
        }
    }

    @Override
    public void setPoinstStyleRegular(String style, float size) {
        _pointStyleRegular = style;
        _pointSizeRegular = size;
    }

    @Override
    public void setPoinstStyleSpecial(String style, float size) {
        _pointStyleSpecial = style;
        _pointSizeSpecial = size;
    }

    /**
     * This method sets the color of this particle object.
     * 
     * @param "target" is the target which the given color is set.
     * @param "color" is the color to set.
     * 
     */
    @Override
    public void setColor(String target, float[] color) {
        if (target == null || color == null) return;

        // Setting the particle color rewrites RGB and alpha of every particle, replacing any alpha
        // set by setPartialViewConfiguration until that runs again.
        if (target.equalsIgnoreCase("color.particle")) {
            _colorParticle = Common.copyArrayFloat(color);

            // change particle color.
            this.initParticleColorArray();
        }

        // change mesh color.
        if (_surfaceMeshDrawer != null) {
            _surfaceMeshDrawer.setColor(target, color);
        }
    }

    @Override
    public void setCoordinatesOfPoint(int pointID, float x, float y, float z) {
        // The coordinates are the model's own array, so the model moves too.
        _particleCoords[pointID * 3 + 0] = x;
        _particleCoords[pointID * 3 + 1] = y;
        _particleCoords[pointID * 3 + 2] = z;

        this.setCoordinatesToMesh();
    }

    /**
     * This method sets the min & max value of target variable.
     * 
     * @param "variableName" is the name of target variable.
     * @param "minMax" is the min & max value to set.
     * 
     */
    @Override
    public void setVariableMinMax(String variableName, float[] minMax) {
        if (variableName == null || minMax == null || minMax.length < 2) return;

        _minValueParticleIDs.clear();
        _maxValueParticleIDs.clear();

        int[] arrayInt = _model.getValuesInt(variableName);
        float[] arrayFloat = _model.getValuesFloat(variableName);
        boolean flgTooManyMin = false;
        boolean flgTooManyMax = false;

        // NOTE: Return immediately because there are no particle value.
        if (arrayInt == null && arrayFloat == null) return;

        float min = minMax[0];
        float max = minMax[1];

        int nParticles = 0;
        if (arrayInt != null) nParticles = arrayInt.length;
        else if (arrayFloat != null) nParticles = arrayFloat.length;

        for (int i = 0; i < nParticles; i++) {

            if (arrayInt != null) {
                int value = arrayInt[i];
                // Matching is exact equality; an int value is promoted to float before comparison.
                if (value == min) {
                    // Up to one more than the threshold IDs are stored, because the test is "<=".
                    // Further matches only set the flag for the log message.
                    if (_minValueParticleIDs.size() <= THRESHOLD_FOR_MINMAX_PARTICLES) {
                        _minValueParticleIDs.add(i);
                    }
                    else flgTooManyMin = true;
                }

                if (value == max) {
                    if (_maxValueParticleIDs.size() <= THRESHOLD_FOR_MINMAX_PARTICLES) {
                        _maxValueParticleIDs.add(i);
                    }
                    else flgTooManyMax = true;
                }
            }
            else if (arrayFloat != null) {
                float value = arrayFloat[i];
                if (value == min) {
                    if (_minValueParticleIDs.size() <= THRESHOLD_FOR_MINMAX_PARTICLES) {
                        _minValueParticleIDs.add(i);
                    }
                    else flgTooManyMin = true;
                }

                if (value == max) {
                    if (_maxValueParticleIDs.size() <= THRESHOLD_FOR_MINMAX_PARTICLES) {
                        _maxValueParticleIDs.add(i);
                    }
                    else flgTooManyMax = true;
                }
            }
        }

        // set min & max value of target variable of mesh.
        if (_surfaceMeshDrawer != null) {
            _surfaceMeshDrawer.setVariableMinMax(variableName, minMax);
        }

        if (flgTooManyMin) {
            _logger.info("There are too many particles which has min value.");
        }

        if (flgTooManyMax) {
            _logger.info("There are too many particles which has max value.");
        }
    }

    /**
     * This method gets the min & max value of target variable.
     * 
     * @param "variableName" is the name of target variable.
     * @param "minMax" is the min & max value to get.
     * 
     */
    @Override
    public void getVariableMinMax(String variableName, float[] minMax) {
        if (variableName == null || minMax == null || minMax.length < 2) return;

        int[] arrayInt = _model.getValuesInt(variableName);
        float[] arrayFloat = _model.getValuesFloat(variableName);

        // NOTE: Return immediately there are no particle value.
        if (arrayInt == null && arrayFloat == null) return;

        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;

        int nParticles = 0;
        if (arrayInt != null) nParticles = arrayInt.length;
        else if (arrayFloat != null) nParticles = arrayFloat.length;

        for (int i = 0; i < nParticles; i++) {

            if (arrayInt != null) {
                int value = arrayInt[i];
                if (value < min) min = value;
                if (value > max) max = value;
            }
            else if (arrayFloat != null) {
                float value = arrayFloat[i];
                if (value < min) min = value;
                if (value > max) max = value;
            }
        }

        // The caller's range is only widened, never narrowed, so a caller combining several
        // drawers should start with +infinity and -infinity. An empty variable leaves it
        // unchanged.
        if (minMax[0] > min) minMax[0] = min;
        if (minMax[1] < max) minMax[1] = max;
    }

    /**
     * This method gets an array of a target variable with integer type.
     * 
     * @param "variableName" is the name of target variable.
     * @return an array of the target variable.
     */
    @Override
    public int[] getVariablesInt(String variableName) {
        return _model.getValuesInt(variableName);
    }

    /**
     * This method gets an array of all variables with integer type.
     * 
     * @return a 2-dimensional array of all variables.
     */
    @Override
    public int[][] getVariablesInt() {
        return _model.getValuesInt();
    }

    /**
     * This method gets an array of a target variable with float type.
     * 
     * @param "variableName" is the name of target variable.
     * @return an array of the target variable.
     */
    @Override
    public float[] getVariablesFloat(String variableName) {
        return _model.getValuesFloat(variableName);
    }

    /**
     * This method gets an array of all variables with float type.
     * 
     * @return a 2-dimensional array of all variables.
     */
    @Override
    public float[][] getVariablesFloat() {
        return _model.getValuesFloat();
    }

    /**
     * This method gets the labels of all integer variables.
     * 
     * @return the labels of all integer variables.
     */
    @Override
    public String[] getLabelsInt() {
        return _model.getLabelsInt();
    }

    /**
     * This method gets the labels of all float variables.
     * 
     * @return the labels of all float variables.
     */
    @Override
    public String[] getLabelsFloat() {
        return _model.getLabelsFloat();
    }

    /**
     * This method gets the all labels of all variables.
     * 
     * @return the labels of all variables.
     */
    @Override
    public String[] getLabelsRaw() {
        return _model.getLabelsRaw();
    }

    /**
     * This method judges whether the particle specified by the "id" is opaque particle or not.
     * 
     * @param "id" is the ID of target particle.
     * @return "true" means that the particle is opaque particle, otherwise "false".
     */
    public boolean isOpaqueParticle(int id) {
        boolean isOpaque = false;
        if (id >= 0 && id < _nParticles) {
            // Opaque means exactly 0x7f, the value setPartialViewConfiguration writes for fully
            // visible particles.
            isOpaque = (_particleColors[id * 4 + 3] == 0x7f); // OPAQUE
        }

        return isOpaque;
    }

    @Override
    public int[] getSelectedIDs(int type) {
        int[] selectedIDs = null;

        // only particle of ID (type 1) is supported.
        if (type == 1) {
            // With no selection this returns null, not an empty array.
            if (_selectedParticleIDs.size() > 0) {
                selectedIDs = new int[_selectedParticleIDs.size()];

                for (int i = 0; i < _selectedParticleIDs.size(); i++) {
                    selectedIDs[i] = _selectedParticleIDs.get(i);
                }
            }
        }

        return selectedIDs;
    }

    @Override
    public boolean isSelectedType(int type) {

        boolean isSelected = false;

        if (type == 1) {
            isSelected = (_selectedParticleIDs.size() > 0);
        }

        return isSelected;
    }

    /**
     * This method judges whether surface mesh is generated or not.
     * 
     * @return boolean value whether surface mesh is generated or not.
     */
    public boolean isSurfaceMeshGenerated() {
        boolean isGenerated = false;

        if (_surfaceMeshDrawer != null) {
            isGenerated = true;
        }

        return isGenerated;
    }

    /**
     * This method gets drawer of surface mesh.
     * 
     * @return drawer of surface mesh.
     */
    public MeshDrawer getSurfaceMeshDrawer() {
        return _surfaceMeshDrawer;
    }

    /**
     * This method sets drawer of surface mesh.
     * 
     * @param surfaceMeshDrawer is the drawer of surface mesh to set.
     */
    public void setSurfaceMeshDrawer(MeshDrawer surfaceMeshDrawer) {
        _surfaceMeshDrawer = surfaceMeshDrawer;
    }

    /**
     * This method sets the coordinates of this object to surface mesh object.
     */
    public void setCoordinatesToMesh() {

        if (_surfaceMeshDrawer != null) {
            float[] coordsOfMesh = _surfaceMeshDrawer.getModel().getCoords();

            // Coordinates are copied only when the mesh has exactly one point per particle, and
            // they are written into the array returned by the mesh model.
            if (coordsOfMesh != null && _particleCoords != null && coordsOfMesh.length == _particleCoords.length) {
                for (int i = 0; i < _particleCoords.length; i++) {
                    coordsOfMesh[i] = _particleCoords[i];
                }
                // the mesh drawer's faces are rebuilt from the copied coordinates.
                _surfaceMeshDrawer.setCoordsAndNormals();
            }
            else {
                _logger.info("Failed to set coordinates to mesh model.");
            }
        }
    }

    /**
     * This method draws this particle object.
     * @param "glAutoDrawable" is the GL pipeline go generated by GLAutoDrawable object.
     * @param "isPicking" determines whether this function is called for picking or not.
     * 
     */
    @Override
    public void draw(GLAutoDrawable glAutoDrawable, boolean isPicking) {
        if (_isVisible == false) return;

        // first draw mesh.
        if (_surfaceMeshDrawer != null) {
            _surfaceMeshDrawer.draw(glAutoDrawable, isPicking);
        }

        // Whether particle is not visible, finish drawing immediately.
        if (_isParticleVisible == false) return;

        GL2 gl = glAutoDrawable.getGL().getGL2();

        if (isPicking) {
            // name 1: particle object
            gl.glPushName(1);
        }

        // Special particles and arrows are drawn without lighting so their colors show as set;
        // lighting is restored afterwards from the user setting.
        gl.glDisable(GL2.GL_LIGHTING);

        this.drawSelectedParticles(glAutoDrawable, isPicking);
        if (_isMinMaxVisible) {
            this.drawMinValueParticles(glAutoDrawable, isPicking);
            this.drawMaxValueParticles(glAutoDrawable, isPicking);
        }

        if (_isVectorArrowVisible) {
            drawVectorArrow(glAutoDrawable);
        }

        if (_isLightEnabled) gl.glEnable(GL2.GL_LIGHTING);
        else gl.glDisable(GL2.GL_LIGHTING);

        // The regular point style and size are applied after the special particles, which set
        // their own.
        if (_pointStyleRegular != null) {
            if (_pointStyleRegular.equalsIgnoreCase("square")) {
                gl.glDisable(GL2.GL_POINT_SMOOTH);
            }
            else if (_pointStyleRegular.equalsIgnoreCase("circle")) {
                gl.glEnable(GL2.GL_POINT_SMOOTH);
            }
        }

        float sizePoint = _pointSizeRegular;

        gl.glPointSize(sizePoint);

        // for picking, it is necessary to display selectable entities, such as particle ID.
        if (!isPicking && _isVisibleOnSlice) {
            this.drawSub(glAutoDrawable, _nParticlesOnSlice, _particleCoordsOnSlice, _particleNormalsOnSlice, _particleColorsOnSlice, isPicking, _isReverseVisible);
        }

        if (!isPicking && _isVisibleOnSurface) {
            this.drawSub(glAutoDrawable, _nParticlesOnSurface, _particleCoordsOnSurface, _particleNormalsOnSurface, _particleColorsOnSurface, isPicking, _isReverseVisible);
        }

        if (isPicking || _isVisibleWhole) {
            this.drawSub(glAutoDrawable, _nParticles, _particleCoords, _particleNormals, _particleColors, isPicking, _isReverseVisible);
        }

        if (isPicking) {
            gl.glPopName();
        }
    }

    /** 
     * This method draws particles specified by coordinates, normals, and colors.
     * @param "glAutoDrawable" is the GL pipeline go generated by GLAutoDrawable object.
     * @param "isPicking" specifies whether this function is called for picking or not.
     * @param "coords" is the coordinates of particles.
     * @param "normals" is the normals of particles.
     * @param "colors" is the colors of particles.
     */
    private static void drawSub(GLAutoDrawable glAutoDrawable, int nParticles, float[] coords, byte[] normals, byte[] colors, boolean isPicking, boolean isReverseVisible) {
        GL2 gl = glAutoDrawable.getGL().getGL2();

        byte colorR = 0;
        byte colorG = 0;
        byte colorB = 0;
        byte colorA = 0;

        byte colorOpaque = 0x7f;
        byte colorTransparent = 0x00;

        for (int i = 0, ix3 = 0, ix4 = 0; i < nParticles; i++, ix3 += 3, ix4 += 4) {
            float coordX = coords[ix3 + 0];
            float coordY = coords[ix3 + 1];
            float coordZ = coords[ix3 + 2];
            byte normalX = 0;
            byte normalY = 0;
            byte normalZ = 0;

            // Picking draws only fully opaque points, each under its own name, so hidden or faded
            // particles cannot be picked.
            if (isPicking) {
                colorA = colors[ix4 + 3];
                if (colorA == colorOpaque) {
                    gl.glPushName(i);
                    gl.glBegin(GL2.GL_POINTS);
                    gl.glVertex3f(coordX, coordY, coordZ);
                    gl.glEnd();
                    gl.glPopName();
                }
            }
            else {
                normalX = normals[ix3 + 0];
                normalY = normals[ix3 + 1];
                normalZ = normals[ix3 + 2];
                // With no color array the previous color values are kept; they start at zero,
                // which is transparent, so nothing is drawn.
                if (colors != null) {
                    colorR = colors[ix4];
                    colorG = colors[ix4 + 1];
                    colorB = colors[ix4 + 2];
                    colorA = colors[ix4 + 3];
                }

                // Fully transparent points are skipped rather than drawn with zero alpha.
                if (colorA != colorTransparent) {
                    gl.glBegin(GL2.GL_POINTS);
                    gl.glColor4b(colorR, colorG, colorB, colorA);
                    if (isReverseVisible == false) {
                        gl.glNormal3f(normalX, normalY, normalZ);
                    }
                    else {
                        gl.glNormal3f(-normalX, -normalY, -normalZ);
                    }
                    gl.glVertex3f(coordX, coordY, coordZ);
                    gl.glEnd();
                }
            }
        }
    }

    private void drawSelectedParticles(GLAutoDrawable glAutoDrawable, boolean isPicking) {
        this.drawSpecialParticles(glAutoDrawable, _selectedParticleIDs, View3D.DEFAULT_COLOR_SELECTED_PARTICLE, isPicking);
    }

    private void drawMinValueParticles(GLAutoDrawable glAutoDrawable, boolean isPicking) {
        this.drawSpecialParticles(glAutoDrawable, _minValueParticleIDs, View3D.DEFAULT_COLOR_MIN_VALUE_PARTICLE, isPicking);
    }

    private void drawMaxValueParticles(GLAutoDrawable glAutoDrawable, boolean isPicking) {
        this.drawSpecialParticles(glAutoDrawable, _maxValueParticleIDs, View3D.DEFAULT_COLOR_MAX_VALUE_PARTICLE, isPicking);
    }

    private void drawSpecialParticles(GLAutoDrawable glAutoDrawable, ArrayList<Integer> list, float[] color, boolean isPicking) {
        if (list.isEmpty()) return;

        GL2 gl = glAutoDrawable.getGL().getGL2();

        byte colorR = Common.toByteColorFromFloatColor(color[0]);
        byte colorG = Common.toByteColorFromFloatColor(color[1]);
        byte colorB = Common.toByteColorFromFloatColor(color[2]);
        byte colorA = Common.toByteColorFromFloatColor(color[3]);

        if (_pointStyleSpecial != null) {
            if (_pointStyleSpecial.equalsIgnoreCase("square")) {
                gl.glDisable(GL2.GL_POINT_SMOOTH);
            }
            else if (_pointStyleSpecial.equalsIgnoreCase("circle")) {
                gl.glEnable(GL2.GL_POINT_SMOOTH);
            }
        }

        float sizePoint = _pointSizeSpecial;

        gl.glPointSize(sizePoint);

        for (int i = 0; i < list.size(); i++) {
            int id = list.get(i);
            // IDs outside the particle range are skipped, since the selection and min/max lists
            // are not checked on insertion.
            if (id < 0 || id >= _nParticles) continue;

            int idx3 = id * 3;
            float tmpX = _particleCoords[idx3 + 0];
            float tmpY = _particleCoords[idx3 + 1];
            float tmpZ = _particleCoords[idx3 + 2];

            // In picking each special point is named by its particle ID, matching the names used
            // by drawSub for the whole array.
            if (isPicking) gl.glPushName(id);

            gl.glBegin(GL2.GL_POINTS);

            if (isPicking == false) gl.glColor4b(colorR, colorG, colorB, colorA);

            if (isPicking == false) {
                if (_isReverseVisible == false) {
                    gl.glNormal3f(_particleNormals[idx3 + 0],
                            _particleNormals[idx3 + 1],
                            _particleNormals[idx3 + 2]);
                }
                else {
                    gl.glNormal3f(-_particleNormals[idx3 + 0],
                            -_particleNormals[idx3 + 1],
                            -_particleNormals[idx3 + 2]);
                }
            }

            gl.glVertex3f(tmpX, tmpY, tmpZ);

            gl.glEnd();

            if (isPicking) gl.glPopName();
        }
    }

    private void drawVectorArrow(GLAutoDrawable glAutoDrawable) {
        if (_nEdgesForVectorArrow <= 0) return;

        // draw each edge of the arrows as a line in immediate mode.
        GL2 gl = glAutoDrawable.getGL().getGL2();
        gl.glLineWidth(1.0f);

        float[] colorEdge = View3D.DEFAULT_COLOR_VECTOR_ARROW;
        gl.glColor4f(colorEdge[0], colorEdge[1], colorEdge[2], colorEdge[3]);

        for (int i = 0, ix2 = 0; i < _nEdgesForVectorArrow; i++, ix2 += 2) {
            // The connectivity holds vertex numbers; times 3 gives the float offset of x.
            int startIndex3 = _connectivityForVectorArrow[ix2 + 0] * 3;
            int endIndex3 = _connectivityForVectorArrow[ix2 + 1] * 3;

            float x0 = _coordsForVectorArrow[startIndex3 + 0];
            float y0 = _coordsForVectorArrow[startIndex3 + 1];
            float z0 = _coordsForVectorArrow[startIndex3 + 2];
            float x1 = _coordsForVectorArrow[endIndex3 + 0];
            float y1 = _coordsForVectorArrow[endIndex3 + 1];
            float z1 = _coordsForVectorArrow[endIndex3 + 2];

            gl.glBegin(GL2.GL_LINES);
            gl.glVertex3f(x0, y0, z0);
            gl.glVertex3f(x1, y1, z1);
            gl.glEnd();
        }
    }

    @Override
    public void initVBO(GLAutoDrawable glAutoDrawable) {
        glAutoDrawable.getGL().getGL2();

        // call mesh initialization.
        if (_surfaceMeshDrawer != null) {
            // The mesh needs its coordinates and normals set before its own buffers are built.
            _surfaceMeshDrawer.setCoordsAndNormals();

            _surfaceMeshDrawer.initVBO(glAutoDrawable);
        }

        // Old buffers are deleted before binding, so calling this again does not pile up buffers.
        this.deleteVBO(glAutoDrawable);

        // bind VBO.
        if (_isVisibleOnSlice) {
            _vboParticleCoordsOnSlice.bindBuffer(glAutoDrawable);
            _vboParticleNormalsOnSlice.bindBuffer(glAutoDrawable);
            _vboParticleColorsOnSlice.bindBuffer(glAutoDrawable);
        }

        if (_isVisibleOnSurface) {
            _vboParticleCoordsOnSurface.bindBuffer(glAutoDrawable);
            _vboParticleNormalsOnSurface.bindBuffer(glAutoDrawable);
            _vboParticleColorsOnSurface.bindBuffer(glAutoDrawable);
        }

        if (_isVisibleWhole) {
            _vboParticleCoords.bindBuffer(glAutoDrawable);
            _vboParticleNormals.bindBuffer(glAutoDrawable);
            _vboParticleColors.bindBuffer(glAutoDrawable);
        }

        // Vector buffers exist only after initArraysForVectorArrow. A positive edge count implies
        // they were allocated.
        if (_nEdgesForVectorArrow > 0) {
            _vboVectorCoords.bindBuffer(glAutoDrawable);
            _vboVectorConnectivity.bindBuffer(glAutoDrawable);
        }
    }

    /**
     * Vector buffers are deleted only when their entities exist, since they are created on first
     * use.
     */
    private void deleteVBO(GLAutoDrawable glAutoDrawable) {
        // delete buffer objects.
        _vboParticleCoords.deleteBuffer(glAutoDrawable);
        _vboParticleNormals.deleteBuffer(glAutoDrawable);
        _vboParticleColors.deleteBuffer(glAutoDrawable);

        _vboParticleCoordsOnSurface.deleteBuffer(glAutoDrawable);
        _vboParticleNormalsOnSurface.deleteBuffer(glAutoDrawable);
        _vboParticleColorsOnSurface.deleteBuffer(glAutoDrawable);

        _vboParticleCoordsOnSlice.deleteBuffer(glAutoDrawable);
        _vboParticleNormalsOnSlice.deleteBuffer(glAutoDrawable);
        _vboParticleColorsOnSlice.deleteBuffer(glAutoDrawable);

        if (_vboVectorCoords != null && _vboVectorConnectivity != null) {
            _vboVectorCoords.deleteBuffer(glAutoDrawable);
            _vboVectorConnectivity.deleteBuffer(glAutoDrawable);
        }
    }

    @Override
    public void drawAccelerated(GLAutoDrawable glAutoDrawable) {
        if (_isVisible == false) return;

        GL2 gl = glAutoDrawable.getGL().getGL2();

        // first draw mesh.
        if (_surfaceMeshDrawer != null) {
            _surfaceMeshDrawer.drawAccelerated(glAutoDrawable);
        }
        if (_isParticleVisible == false) return;

        // Client array states enabled below are restored by the matching pop at the end.
        gl.glPushClientAttrib(GL2.GL_CLIENT_VERTEX_ARRAY_BIT);
        gl.glDisable(GL2.GL_LIGHTING);

        boolean isPicking = false;
        // NOTE: This method must not be called for picking.
        
        this.drawSelectedParticles(glAutoDrawable, isPicking);

        if (_isMinMaxVisible) {
            this.drawMinValueParticles(glAutoDrawable, isPicking);
            this.drawMaxValueParticles(glAutoDrawable, isPicking);
        }

        if (_isVectorArrowVisible && _nEdgesForVectorArrow > 0) {
            float[] colorEdge = View3D.DEFAULT_COLOR_VECTOR_ARROW;
            gl.glColor4f(colorEdge[0], colorEdge[1], colorEdge[2], colorEdge[3]);
            gl.glLineWidth(1.0f);

            gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);

            // set pointer of buffer for vertices.
            gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, _vboVectorCoords.getID());
            gl.glVertexPointer(3, GL2.GL_FLOAT, 0, 0); // param: size, type, stride, offset in bytes.

            gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, _vboVectorConnectivity.getID());
            // The count is in indices, two per edge; indices are 32-bit, matching the int
            // connectivity array.
            gl.glDrawElements(GL2.GL_LINES, _nEdgesForVectorArrow * 2, GL2.GL_UNSIGNED_INT, 0);  // param: mode, count, type, offset in bytes.

            gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
        }

        if (_isLightEnabled) gl.glEnable(GL2.GL_LIGHTING);
        else gl.glDisable(GL2.GL_LIGHTING);

        if (_pointStyleRegular != null) {
            if (_pointStyleRegular.equalsIgnoreCase("square")) {
                gl.glDisable(GL2.GL_POINT_SMOOTH);
            }
            else if (_pointStyleRegular.equalsIgnoreCase("circle")) {
                gl.glEnable(GL2.GL_POINT_SMOOTH);
            }
        }

        float sizePoint = _pointSizeRegular;
        gl.glPointSize(sizePoint);

        if (_isVisibleOnSlice) {
            int idCoord = _vboParticleCoordsOnSlice.getID();
            int idNormal = _vboParticleNormalsOnSlice.getID();
            int idColor = _vboParticleColorsOnSlice.getID();

            // Only the filled part of the slice buffer is drawn, using the actual count rather
            // than the capacity.
            this.drawAcceleratedParticle(glAutoDrawable, _nParticlesOnSlice, idCoord, idNormal, idColor);
        }

        if (_isVisibleOnSurface) {
            int idCoord = _vboParticleCoordsOnSurface.getID();
            int idNormal = _vboParticleNormalsOnSurface.getID();
            int idColor = _vboParticleColorsOnSurface.getID();

            this.drawAcceleratedParticle(glAutoDrawable, _nParticlesOnSurface, idCoord, idNormal, idColor);
        }

        if (_isVisibleWhole) {
            int idCoord = _vboParticleCoords.getID();
            int idNormal = _vboParticleNormals.getID();
            int idColor = _vboParticleColors.getID();

            this.drawAcceleratedParticle(glAutoDrawable, _nParticles, idCoord, idNormal, idColor);
        }

        // restore the client vertex array state pushed above.
        gl.glPopClientAttrib();
    }

    private void drawAcceleratedParticle(GLAutoDrawable glAutoDrawable, int nParticles, int idCoord, int idNormal, int idColor) {
        GL2 gl = glAutoDrawable.getGL().getGL2();
        gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);

        // set pointer of buffer for vertices.
        gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, idCoord);
        gl.glVertexPointer(3, GL2.GL_FLOAT, 0, 0); // param: size, type, stride, offset in bytes.

        gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
        gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, idNormal);
        // Byte normals in an array are scaled by OpenGL so that 127 becomes 1.0.
        gl.glNormalPointer(GL2.GL_BYTE, 0, 0);  // param: type, stride, offset in bytes.

        gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
        gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, idColor);
        // Colors are signed bytes, so 0x7f is full intensity, the same convention used for alpha
        // elsewhere.
        gl.glColorPointer(4, GL2.GL_BYTE, 0, 0);   // param: size, type, stride, offset in bytes.

        gl.glDrawArrays(GL2.GL_POINTS, 0, nParticles); // param: mode, first, count.

        gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
    }

}
