/*
 * Turns mouse, wheel and key input on a View3D into an orbiting, panning and zooming camera, and
 * writes the matching OpenGL projection and modelview matrices for the model, a corner axis gizmo
 * and a pixel-aligned 2D overlay. A press chooses a mode from the held key, the mouse button and
 * Shift; drags apply rotation, pan or zoom while that mode lasts; the release finishes a rectangle
 * zoom or a pick and sets the mode back to normal. Rotations build up in two 4x4 arrays: one turns
 * the model about the rotation center, the other is a pure rotation for the axes. Pan and zoom
 * live in a center-of-view offset and a scale that only shape the frustum. The same state can be
 * written out as text lines and then checked or rebuilt through named commands.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.glu.GLU;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import jp.fenmevel.java.geometry.geometryUtil.workingMemory.Point3f;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.MatrixUtils;

public class Camera implements
        MouseListener, MouseMotionListener, MouseWheelListener,
        KeyListener {

    /**
     * Ids accepted by setReservedViewPoint; each one maps to a fixed rotation applied to a reset
     * model matrix.
     */
    public static final int RESERVED_VIEW_POINT_X_FORE = 1;

    public static final int RESERVED_VIEW_POINT_X_BACK = 2;

    public static final int RESERVED_VIEW_POINT_Y_FORE = 3;

    public static final int RESERVED_VIEW_POINT_Y_BACK = 4;

    public static final int RESERVED_VIEW_POINT_Z_FORE = 5;

    public static final int RESERVED_VIEW_POINT_Z_BACK = 6;

    /**
     * Interaction states held in _mode; the press handler sets one, and drags and the release act
     * on it.
     */
    private static final int MODE_NORMAL = 10;
    private static final int MODE_ROTATE = 20;
    private static final int MODE_ROTATE_HORIZONTAL = 21;
    private static final int MODE_ROTATE_VERTICAL = 22;
    private static final int MODE_TRANSLATE = 30;
    private static final int MODE_SCALE = 40;
    private static final int MODE_SCALE_BY_SELECTED_RECTANGLE = 50;

    /**
     * Modes from 100 upward, apart from the pre-rectangle state, make isPicking true, so the next
     * model pass draws in OpenGL selection mode.
     */
    private static final int MODE_PICK_PARTICLE_OR_NODE = 100;
    private static final int MODE_PICK_EDGE = 110;
    private static final int MODE_PICK_FACE = 120;
    private static final int MODE_MOVE_CENTER_OF_ROTATION = 200;
    private static final int MODE_PICK_BY_SELECTED_RECTANGLE_PRE = 300;
    private static final int MODE_PICK_BY_SELECTED_RECTANGLE_POST = 350;

    /**
     * After reset the look-at point sits 5 radii in front of the eye, so the model center ends up
     * 5 radii deep; with near at 1 and far at 9 radii, a sphere of that radius (depth 4 to 6
     * radii) lies well inside both clipping planes.
     */
    private static final float RATIO_EYE_DISTANCE = 5f;

    private static final float RATIO_CLIPPING_PLANE_NEAR = 1f;

    private static final float RATIO_CLIPPING_PLANE_FAR = 9f;

    /**
     * Visible height, in radii at the model's depth, when scale is 1; heightOnNearClippingPlane
     * derives the near-plane height from it.
     */
    private static final float RATIO_HEIGHT = 4f;
    private static final float MOUSE_SENSITIVITY_ROTATE = 3f;
    private static final float MOUSE_SENSITIVITY_TRANSLATE = 1f;
    /**
     * Scale changes work on the logarithm, so one pixel of drag multiplies the scale by about
     * e^0.01, roughly 1 percent.
     */
    private static final float MOUSE_SENSITIVITY_SCALE = 1f / 100f;
    private static final float MOUSE_SENSITIVITY_SCALE_BY_WHEEL = 0.01f;
    private static final float SCALE_DEFAULT = 1f;

    /**
     * Bounds enforced by setScale; they also keep the scale positive, so the Math.log in
     * scale(float) stays finite.
     */
    private static final float SCALE_MINIMUM = 0.000001f;

    private static final float SCALE_MAXIMUM = 1000000f;

    public static final float AXIS_RENDERING_SIZE = 1f;
    /**
     * The axis gizmo is pushed 3 units away, between its near (1) and far (5) planes.
     */
    private static final float AXIS_RENDERING_DISTANCE = 3f;
    private static final float AXIS_RENDERING_RATIO_NEAR = 1f;

    private static final float AXIS_RENDERING_RATIO_FAR = 5f;

    private static final float AXIS_RENDERING_HEIGHT = 10f;
    /**
     * Left/right and bottom/top shares of the gizmo viewport: 1 of 8 parts left of the origin and
     * 1 of 5 below it, which puts the gizmo origin near the lower-left corner.
     */
    private static final float AXIS_RENDERING_RATIO_LEFT = 1f;

    private static final float AXIS_RENDERING_RATIO_RIGHT = 7f;

    private static final float AXIS_RENDERING_RATIO_BOTTOM = 1f;

    private static final float AXIS_RENDERING_RATIO_TOP = 4f;

    /**
     * Width and height in pixels of the pick region used for single-click picking.
     */
    private static final float SIZE_SELECTION_RECTANGLE_X = 10f;
    private static final float SIZE_SELECTION_RECTANGLE_Y = 10f;

    public static final float DEFAULT_DEGREE_FOR_ROTATION = 30f;

    /**
     * Command names used by getConfigurations and accepted case-insensitively by setParameters.
     */
    public static final String LABEL_CONFIGURATION_INIT = "Init";

    public static final String LABEL_CONFIGURATION_RESET_CAMERA = "ResetCamera";
    public static final String LABEL_CONFIGURATION_CENTER_OF_ROTATION = "CenterOfRotation";

    public static final String LABEL_CONFIGURATION_CENTER_OF_ROTATION_TO_RESTORE = "CenterOfRotationToRestore";
    public static final String LABEL_CONFIGURATION_CENTER_OF_VIEW = "CenterOfView";
    public static final String LABEL_CONFIGURATION_PERSPECTIVE = "Perspective";
    public static final String LABEL_CONFIGURATION_TRANSFORMATION_OF_MODEL = "TransformationOfModel";
    public static final String LABEL_CONFIGURATION_TRANSFORMATION_OF_AXIS = "TransformationOfAxis";
    public static final String LABEL_CONFIGURATION_SCALE = "Scale";
    public static final String LABEL_CONFIGURATION_TRANSLATE = "Translate";
    public static final String LABEL_CONFIGURATION_ROTATE_X = "RotateX";
    public static final String LABEL_CONFIGURATION_ROTATE_X_BY_DEGREE = "RotateXByDegree";
    public static final String LABEL_CONFIGURATION_ROTATE_Y = "RotateY";

    public static final String LABEL_CONFIGURATION_ROTATE_Y_BY_DEGREE = "RotateYByDegree";
    public static final String LABEL_CONFIGURATION_ROTATE_Z = "RotateZ";

    public static final String LABEL_CONFIGURATION_ROTATE_Z_BY_DEGREE = "RotateZByDegree";
    public static final String LABEL_CONFIGURATION_LIGHT = "Light";
    private Logger _logger;

    private Point3f _eyePosition;

    private Point3f _eyeLookAt;

    private Point3f _eyeUp;

    /**
     * Rotation pivot already carried through the current model matrix (see setCenterOfRotation),
     * so rotate can pivot on it directly.
     */
    private Point3f _centerOfRotation;

    /**
     * The same pivot in untransformed model coordinates; copying it into _centerOfRotation is only
     * exact while the model matrix is identity, which holds at each call of resetCenterOfRotation
     * in reset and setReservedViewPoint.
     */
    private Point3f _centerOfRotationToRestore;

    private Point3f _centerOfModel;

    /**
     * Offset subtracted from the gizmo modelview; with its z of 3 the axes land at depth 3 in eye
     * space.
     */
    private Point3f _moveForAxisRendering;
    private float _radius;

    /**
     * Zoom factor that multiplies the frustum size: a larger value shows more of the scene, a
     * smaller one zooms in.
     */
    private float _scale;
    private boolean _isPerspective;

    /**
     * Accumulated model rotation about the pivot; pan and zoom never touch it.
     */
    private float[] _currentModelTransformation;

    /**
     * Rotation-only counterpart fed to the axis gizmo, turned by every call to rotate.
     */
    private float[] _currentModelTransformationForAxisRendering;

    /**
     * Scratch matrix written and returned by both modelview getters, so each result must be loaded
     * into GL before the other getter runs.
     */
    private float[] _currentModelTransformationDummy;
    /**
     * Last known mouse position in AWT pixels (y grows downward), updated on press, drag and
     * release; single-click picking reads it.
     */
    private int _mouseX;
    private int _mouseY;
    private int _mousePressedX;

    private int _mousePressedY;

    /**
     * Pan offset of the frustum window, in units on the near plane in perspective and at any depth
     * in orthographic view.
     */
    private float _centerOfViewX;

    private float _centerOfViewY;

    /**
     * Rectangle as {startX, startY, endX, endY} in window pixels; the start is fixed on press and
     * the end follows drags and the release.
     */
    private int[] _selectedRect;

    private int _mode;

    /**
     * Set by init and setToInitializeLight; the next model pass sets up the lights and clears it.
     */
    private boolean _toInitializeLight;

    private View3D _view3D;

    /**
     * Key code of the most recently pressed key, or 0 once any key is released; only one held key
     * is tracked at a time.
     */
    private int _pressedKey;

    private boolean _isKeyEventEnabled;

    private boolean _isMouseEventEnabled;

    private boolean _isLightEnabled;


    /**
     * Leaves radius, center and matrices unset beyond identity defaults; getCopy fills them
     * through copy right after.
     */
    private Camera(View3D view3D) {
        init(view3D);
    }

    /**
     * Lighting is turned on only here; the private constructor leaves it off.
     */
    public Camera(View3D view3D, float centerx, float centery, float centerz,
            float radius) {
        init(view3D);
        init(centerx, centery, centerz, radius);
        setIsLightEnabled(true);
    }

    /**
     * Allocates all mutable points and arrays once; later resets and copies write into them in
     * place, so references handed out stay valid.
     */
    private void init(View3D view3D) {
        _logger = Logger.getLogger(this.getClass().getName());
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        this._view3D = view3D;
        this._centerOfModel = new Point3f();
        this._centerOfRotation = new Point3f();
        this._centerOfRotationToRestore = new Point3f();
        this._eyePosition = new Point3f();
        this._eyeLookAt = new Point3f();
        this._eyeUp = new Point3f();
        this._moveForAxisRendering = new Point3f(0f, 0f, AXIS_RENDERING_DISTANCE);

        this._isPerspective = true;
        this._pressedKey = 0;
        this._isKeyEventEnabled = true;
        this._isMouseEventEnabled = true;
        this._currentModelTransformation = new float[16];
        this._currentModelTransformationForAxisRendering = new float[16];
        this._currentModelTransformationDummy = new float[16];
        this._selectedRect = new int[4];
    }

    /**
     * Replaces the model bounds and discards all view changes through reset, and re-arms light
     * setup so the lights are placed for the new radius.
     */
    public void init(float centerx, float centery, float centerz, float radius) {
        this._radius = radius;
        this._centerOfModel.x = centerx;
        this._centerOfModel.y = centery;
        this._centerOfModel.z = centerz;
        this._toInitializeLight = true;
        reset();
    }

    public void setKeyEventEnabled(boolean isEnabled) {
        this._isKeyEventEnabled = isEnabled;
    }

    public void setMouseEventEnabled(boolean isEnabled) {
        this._isMouseEventEnabled = isEnabled;
    }

    public void setToInitializeLight(boolean toInit) {
        this._toInitializeLight = toInit;
    }

    /**
     * Puts back the untouched model matrices, pivot at the model center, unit scale and no pan.
     * The transformation must be reset before resetCenterOfRotation, because the restore copy is
     * only valid with an identity matrix.
     */
    public void reset() {
        resetTransformation();
        this._centerOfRotationToRestore.x = _centerOfModel.x;
        this._centerOfRotationToRestore.y = _centerOfModel.y;
        this._centerOfRotationToRestore.z = _centerOfModel.z;

        resetCenterOfRotation();

        this._eyePosition.x = 0f;
        this._eyePosition.y = 0f;
        this._eyePosition.z
                = 0f;

        // The look-at point 5 radii down -z is what pushes the model into the frustum in
        // getModelViewMatrix. Example: radius 2 gives a look-at z of -10.
        this._eyeLookAt.x = this._eyePosition.x;
        this._eyeLookAt.y = this._eyePosition.y;
        this._eyeLookAt.z = this._eyePosition.z - RATIO_EYE_DISTANCE
                * this._radius;

        this._eyeUp.x = 0f;
        this._eyeUp.y = 1f;
        this._eyeUp.z = 0f;

        this._scale = SCALE_DEFAULT;
        this._centerOfViewX = 0f;
        this._centerOfViewY = 0f;
    }

    private void resetTransformation() {
        MatrixUtils.setIdentityMatrix(this._currentModelTransformation);
        MatrixUtils
                .setIdentityMatrix(
                        this._currentModelTransformationForAxisRendering);
        MatrixUtils.setIdentityMatrix(this._currentModelTransformationDummy);
    }

    private void resetCenterOfRotation() {
        this._centerOfRotation.x = _centerOfRotationToRestore.x;
        this._centerOfRotation.y = _centerOfRotationToRestore.y;
        this._centerOfRotation.z = _centerOfRotationToRestore.z;
    }

    /**
     * Places two directional lights (w = 0) in eye coordinates. It runs right after the modelview
     * is set to identity, so the lights stay fixed relative to the viewer while the model turns.
     */
    private void initializeLight(GLAutoDrawable glAutoDrawable) {
        GL2 gl = glAutoDrawable.getGL().getGL2();

        // With the reset look-at (0, 0, -5r) this gives direction (0, 0, 5r): light from behind
        // the viewer.
        float[] pos0
                = {
                this._eyeLookAt.x,
                this._eyeLookAt.y,
                this._eyeLookAt.z + this._radius * RATIO_EYE_DISTANCE * 2f, 0f };

        // Gives (0, 8r, -5r): light from above the model's depth.
        float[] pos1
                = {
                this._eyeLookAt.x,
                this._eyeLookAt.y + this._radius * RATIO_HEIGHT * 2f,
                this._eyeLookAt.z, 0f };

        float[] spotDirection0 = { 0f, 0f, -1f };

        float[] spotDirection1 = { 0f, -1f, 0f };
        // GL_NORMALIZE keeps lighting correct when the modelview includes scaling; color material
        // lets vertex colors drive ambient and diffuse terms.
        gl.glEnable(GL2.GL_NORMALIZE);
        gl.glEnable(GL2.GL_COLOR_MATERIAL);
        gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);

        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, pos0, 0);

        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPOT_DIRECTION, spotDirection0, 0);

        gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_POSITION, pos1, 0);

        gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_SPOT_DIRECTION, spotDirection1, 0);

        gl.glEnable(GL2.GL_LIGHT0);

        gl.glEnable(GL2.GL_LIGHT1);

    }

    /**
     * The copy shares the same View3D but has its own points and arrays; _isLightEnabled is not
     * among the fields that copy transfers, so it stays at the private constructor's default.
     */
    public Camera getCopy() {
        Camera tmpCopy = new Camera(this._view3D);
        copy(this, tmpCopy);
        return tmpCopy;
    }

    /**
     * Copies field by field into the target's existing objects, so arrays held by the target keep
     * their identity. Either argument being null makes it a no-op.
     */
    public static void copy(Camera source, Camera target) {
        if (source == null || target == null) {
            return;
        }
        target._eyePosition.x = source._eyePosition.x;
        target._eyePosition.y = source._eyePosition.y;
        target._eyePosition.z = source._eyePosition.z;
        target._eyeLookAt.x = source._eyeLookAt.x;
        target._eyeLookAt.y = source._eyeLookAt.y;
        target._eyeLookAt.z = source._eyeLookAt.z;
        target._eyeUp.x = source._eyeUp.x;
        target._eyeUp.y = source._eyeUp.y;
        target._eyeUp.z = source._eyeUp.z;

        target._centerOfRotation.x = source._centerOfRotation.x;
        target._centerOfRotation.y = source._centerOfRotation.y;
        target._centerOfRotation.z = source._centerOfRotation.z;

        target._centerOfRotationToRestore.x = source
                ._centerOfRotationToRestore.x;
        target._centerOfRotationToRestore.y = source
                ._centerOfRotationToRestore.y;
        target._centerOfRotationToRestore.z = source
                ._centerOfRotationToRestore.z;

        target._centerOfModel.x = source._centerOfModel.x;
        target._centerOfModel.y = source._centerOfModel.y;
        target._centerOfModel.z = source._centerOfModel.z;

        target._moveForAxisRendering.x = source._moveForAxisRendering.x;
        target._moveForAxisRendering.y = source._moveForAxisRendering.y;
        target._moveForAxisRendering.z = source._moveForAxisRendering.z;
        target._radius = source._radius;
        target._scale = source._scale;

        target._isPerspective = source._isPerspective;

        MatrixUtils.copyArray(source._currentModelTransformation,
                target._currentModelTransformation);

        MatrixUtils
                .copyArray(source._currentModelTransformationForAxisRendering,
                        target._currentModelTransformationForAxisRendering);

        MatrixUtils.copyArray(source._currentModelTransformationDummy,
                target._currentModelTransformationDummy);

        target._mouseX = source._mouseX;

        target._mouseY = source._mouseY;
        target._mousePressedX = source._mousePressedX;

        target._mousePressedY = source._mousePressedY;

        target._centerOfViewX = source._centerOfViewX;
        target._centerOfViewY = source._centerOfViewY;

        // Element copy keeps the target's own rectangle array, which getSelectedRectangle may
        // already have handed out.
        target._selectedRect[0] = source._selectedRect[0];
        target._selectedRect[1] = source._selectedRect[1];
        target._selectedRect[2] = source._selectedRect[2];
        target._selectedRect[3] = source._selectedRect[3];

        target._mode = source._mode;

        target._toInitializeLight = source._toInitializeLight;

        target._pressedKey = source._pressedKey;

        target._isKeyEventEnabled = source._isKeyEventEnabled;

        target._isMouseEventEnabled = source._isMouseEventEnabled;
    }

    /**
     * Stores the given point as the model-space restore pivot, then carries a copy through the
     * current model matrix so later rotations pivot on the point where it now appears.
     */
    public void setCenterOfRotation(float x, float y, float z) {
        this._centerOfRotationToRestore.x = x;
        this._centerOfRotationToRestore.y = y;
        this._centerOfRotationToRestore.z = z;

        resetCenterOfRotation();
        MatrixUtils.transform(this._centerOfRotation,
                this._currentModelTransformation);
    }

    /**
     * The center-of-view offset is multiplied by 5 when leaving perspective and divided by 5 when
     * entering it, so toggling twice restores the same offset. Nothing changes when the requested
     * mode is already active.
     */
    public void setIsPerspective(boolean isPerspective) {
        // The ratio 5/1 comes from the near plane at 1 radius and the model center at 5 radii: an
        // offset on the near plane in perspective covers 5 times as much at the model's depth,
        // where the orthographic offset is measured.
        if (this._isPerspective != isPerspective) {
            if (this._isPerspective) {
                this._centerOfViewX *= RATIO_EYE_DISTANCE / RATIO_CLIPPING_PLANE_NEAR;
                this._centerOfViewY *= RATIO_EYE_DISTANCE / RATIO_CLIPPING_PLANE_NEAR;
            } else {
                this._centerOfViewX /= RATIO_EYE_DISTANCE / RATIO_CLIPPING_PLANE_NEAR;
                this._centerOfViewY /= RATIO_EYE_DISTANCE / RATIO_CLIPPING_PLANE_NEAR;
            }
        }
        this._isPerspective = isPerspective;
    }

    public void setIsLightEnabled(boolean isEnabled) {
        this._isLightEnabled = isEnabled;
    }

    /**
     * Starts from the identity matrix and restored pivot, then applies one turn. Scale and pan are
     * kept. Z_FORE and unknown ids leave the identity view.
     */
    public void setReservedViewPoint(int id) {
        resetTransformation();
        resetCenterOfRotation();

        if (id == RESERVED_VIEW_POINT_X_FORE) {
            rotate(2, -(float) (Math.PI / 2));

        } else if (id == RESERVED_VIEW_POINT_X_BACK) {

            rotate(2, (float) (Math.PI / 2));

        } else if (id == RESERVED_VIEW_POINT_Y_FORE) {
            rotate(1, (float) (Math.PI / 2));

        } else if (id == RESERVED_VIEW_POINT_Y_BACK) {

            rotate(1, -(float) (Math.PI / 2));

        } else if (id == RESERVED_VIEW_POINT_Z_FORE) {
        } else if (id == RESERVED_VIEW_POINT_Z_BACK) {

            // Resetting again here has no effect beyond the reset at the top, since nothing has
            // rotated yet in this branch.
            resetTransformation();
            rotate(2, (float) Math.PI);

        }

    }

    /**
     * Builds the projection from radius, scale and pan, optionally narrowed to a pick region, then
     * loads lights and the model modelview. It has to run before the model is drawn each frame.
     */
    public void setTransformationForModel(GLAutoDrawable glAutoDrawable) {
        GL2 gl = glAutoDrawable.getGL().getGL2();

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();

        // In pick modes the pick matrix goes on the identity projection first, so the frustum or
        // ortho matrix multiplied below is restricted to the pick region.
        if (isPicking()) {
            int[] viewport = new int[4];
            gl.glGetIntegerv(GL2.GL_VIEWPORT, viewport, 0);
            // Switches GL to selection mode; the caller's drawing then records hits instead of
            // pixels.
            gl.glRenderMode(GL2.GL_SELECT);
            gl.glInitNames();
            gl.glLoadIdentity();
            GLU glu = new GLU();

            float pickX = -1;
            float pickY = -1;
            float pickWidth = -1;
            float pickHeight = -1;
            // Rectangle picks center on the rectangle using integer averages. Example: (10,20) to
            // (50,60) gives center (30,40) and a 40 by 40 region.
            if (this._mode == MODE_PICK_BY_SELECTED_RECTANGLE_POST) {
                pickX = (_selectedRect[0] + _selectedRect[2]) / 2;
                pickY = (_selectedRect[1] + _selectedRect[3]) / 2;
                pickWidth = Math.abs(_selectedRect[0] - _selectedRect[2]);
                pickHeight = Math.abs(_selectedRect[1] - _selectedRect[3]);
            } else {
                pickX = getPickedX();
                pickY = getPickedY();
                pickWidth = SIZE_SELECTION_RECTANGLE_X;
                pickHeight = SIZE_SELECTION_RECTANGLE_Y;
            }

            // AWT y grows downward while GL window y grows upward, hence the height minus y flip.
            glu.gluPickMatrix(pickX,
                    viewport[3] - pickY,
                    pickWidth, pickHeight, viewport, 0);
        }

        float aspect = this._view3D.getAspectRatio();
        // The window is sized by scale and placed by the pan offset. Example: radius 2, scale 1,
        // aspect 1.5 in perspective gives half height 0.8 and half width 1.2 around the pan
        // offset.
        float tmpHeightHalf = heightOnNearClippingPlane()
                / 2;
        float tmpWidthHalf
                = tmpHeightHalf * aspect;

        float tmpNear
                = this._radius * RATIO_CLIPPING_PLANE_NEAR;

        float tmpFar = this._radius * RATIO_CLIPPING_PLANE_FAR;

        float tmpLeft
                = this._centerOfViewX - tmpWidthHalf;
        float tmpRight
                = this._centerOfViewX + tmpWidthHalf;
        float tmpBottom
                = this._centerOfViewY - tmpHeightHalf;
        float tmpTop
                = this._centerOfViewY + tmpHeightHalf;
        if (this._isPerspective) {

            gl.glFrustum(tmpLeft, tmpRight, tmpBottom, tmpTop,
                    tmpNear,
                    tmpFar);

        } else {

            // The depth range runs symmetrically from -far to +far, which keeps the model (about 5
            // radii deep) inside it.
            gl.glOrtho(tmpLeft, tmpRight, tmpBottom, tmpTop,
                    -tmpFar,
                    tmpFar);

        }


        gl.glMatrixMode(GL2.GL_MODELVIEW);

        gl.glLoadIdentity();

        // Done while the modelview is still identity; see initializeLight for why that order
        // matters.
        if (this._toInitializeLight) {

            initializeLight(glAutoDrawable);

            _toInitializeLight = false;

        }

        if (this._isLightEnabled) {

            gl.glEnable(GL2.GL_LIGHTING);

        } else {

            gl.glDisable(GL2.GL_LIGHTING);

        }

        // Replaces the identity with the model matrix, so anything drawn after this call uses the
        // camera view.
        gl.glLoadMatrixf(getModelViewMatrix(), 0);

    }

    /**
     * Gives the axis gizmo its own small projection, independent of radius, scale and pan, so it
     * keeps one size and corner and only follows rotation.
     */
    public void setTransformationForAxisRendering(
            GLAutoDrawable glAutoDrawable) {
        GL2 gl = glAutoDrawable.getGL().getGL2();

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();

        float aspect = this._view3D.getAspectRatio();
        float tmpHeight
                = AXIS_RENDERING_SIZE;
        if (this._isPerspective) {
            // In perspective the near-plane height is 10/3, so at the gizmo's depth 3 the view is
            // 10 units tall, the same as the orthographic height; switching modes keeps the
            // gizmo's size.
            tmpHeight
                    = AXIS_RENDERING_HEIGHT / (float) AXIS_RENDERING_DISTANCE;

        } else {
            tmpHeight = AXIS_RENDERING_HEIGHT;
        }
        float tmpWidth = tmpHeight * aspect;

        float ratioHorizontal = AXIS_RENDERING_RATIO_RIGHT
                + AXIS_RENDERING_RATIO_LEFT;

        float ratioVertical = AXIS_RENDERING_RATIO_TOP
                + AXIS_RENDERING_RATIO_BOTTOM;

        // Example: perspective, aspect 1.5: height 3.33, width 5, left -0.625, right 4.375, bottom
        // -0.667, top 2.667.
        float tmpLeft
                = -(tmpWidth * AXIS_RENDERING_RATIO_LEFT) / ratioHorizontal;
        float tmpRight

                = (tmpWidth * AXIS_RENDERING_RATIO_RIGHT) / ratioHorizontal;
        float tmpBottom
                = -(tmpHeight * AXIS_RENDERING_RATIO_BOTTOM)
                / ratioVertical;

        float tmpTop

                = (tmpHeight * AXIS_RENDERING_RATIO_TOP) / ratioVertical;

        float tmpNear
                = AXIS_RENDERING_RATIO_NEAR;

        float tmpFar
                = AXIS_RENDERING_RATIO_FAR;

        if (this._isPerspective) {
            gl.glFrustum(tmpLeft, tmpRight, tmpBottom, tmpTop, tmpNear, tmpFar);
        } else {
            gl.glOrtho(tmpLeft, tmpRight, tmpBottom, tmpTop, tmpNear, tmpFar);
        }

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadMatrixf(getModelViewMatrixForAxisRendering(), 0);

    }

    /**
     * Sets up a pixel-aligned overlay: the frustum's near plane spans 0..width by 0..height, and
     * the modelview shift of -1 puts z = 0 on that plane, so one unit is one pixel with the origin
     * at the bottom-left.
     */
    public void setTransformationFor2DRendering(GLAutoDrawable glAutoDrawable) {
        GL2 gl = glAutoDrawable.getGL().getGL2();


        int width = this._view3D.getWidth();

        int height = this._view3D.getHeight();

        float distanceNear = 1f;

        float distanceFar = 2f;

        gl.glMatrixMode(GL2.GL_PROJECTION);

        gl.glLoadIdentity();

        gl.glFrustum(0f, width, 0f, height, distanceNear, distanceFar);

        gl.glMatrixMode(GL2.GL_MODELVIEW);

        gl.glLoadIdentity();

        gl.glTranslatef(0f, 0f, -distanceNear);

    }

    /**
     * Constant 0.1, independent of the camera state.
     */
    public static float getCoefficientForAxisLabel() {
        float coeff
                = 3f / (float) 30f;
        return coeff;
    }

    /**
     * Hands out the live internal array, so callers see later drags and their writes change the
     * camera's rectangle.
     */
    public int[] getSelectedRectangle() {
        return this._selectedRect;
    }

    /**
     * Applies translations by the negated model center, the negated eye position and the look-at
     * point to a copy of the rotation matrix. After reset this centers the model and pushes it 5
     * radii away, inside the clipping planes.
     */
    private float[] getModelViewMatrix() {
        MatrixUtils
                .copyArray(this._currentModelTransformation,
                        this._currentModelTransformationDummy);

        MatrixUtils
                .translateMinus(this._currentModelTransformationDummy,
                        this._centerOfModel);

        MatrixUtils
                .translateMinus(this._currentModelTransformationDummy,
                        this._eyePosition);
        MatrixUtils
                .translatePlus(this._currentModelTransformationDummy,
                        this._eyeLookAt);

        return this._currentModelTransformationDummy;
    }

    /**
     * The gizmo's rotation with its fixed depth offset; it overwrites the same scratch array as
     * getModelViewMatrix.
     */
    private float[] getModelViewMatrixForAxisRendering() {

        MatrixUtils
                .copyArray(
                        this._currentModelTransformationForAxisRendering,
                        this._currentModelTransformationDummy);

        MatrixUtils
                .translateMinus(this._currentModelTransformationDummy,
                        this._moveForAxisRendering);

        return this._currentModelTransformationDummy;
    }

    /**
     * Single-click picks use the last recorded mouse position, which on release is the release
     * point.
     */
    private int getPickedX() {
        return this._mouseX;
    }

    private int getPickedY() {
        return this._mouseY;
    }

    public float getRadius() {
        return this._radius;
    }

    public float getCenterOfModelX() {
        return this._centerOfModel.x;
    }

    public float getCenterOfModelY() {
        return this._centerOfModel.y;
    }

    public float getCenterOfModelZ() {
        return this._centerOfModel.z;
    }

    /**
     * True while the rubber band is being dragged, either for zoom or before a multi-pick.
     */
    public boolean isSelectingRectangle() {
        return this._mode == MODE_SCALE_BY_SELECTED_RECTANGLE
                || this._mode == MODE_PICK_BY_SELECTED_RECTANGLE_PRE;
    }

    public boolean isPicking() {
        return this._mode == MODE_PICK_PARTICLE_OR_NODE
                || this._mode == MODE_PICK_EDGE
                || this._mode == MODE_PICK_FACE
                || this._mode == MODE_MOVE_CENTER_OF_ROTATION
                || this._mode == MODE_PICK_BY_SELECTED_RECTANGLE_POST;
    }

    /**
     * Moving the rotation center also picks a particle or node, which callers can tell apart with
     * isToMoveCenterOfRotation.
     */
    public boolean isPicking_ParticleOrNode() {
        return this._mode == MODE_PICK_PARTICLE_OR_NODE
                || this._mode == MODE_MOVE_CENTER_OF_ROTATION;
    }

    public boolean isPicking_Edge() {
        return this._mode == MODE_PICK_EDGE;
    }

    public boolean isPicking_Face() {
        return this._mode == MODE_PICK_FACE;
    }

    public boolean isMultiPicking() {
        return this._mode == MODE_PICK_BY_SELECTED_RECTANGLE_POST;
    }

    public boolean isToMoveCenterOfRotation() {
        return this._mode == MODE_MOVE_CENTER_OF_ROTATION;
    }

    /**
     * Clamps the end corner to the window and shrinks the longer side so width/height equals the
     * view aspect, keeping the start corner and drag direction. A zero width or height collapses
     * the rectangle to its start point.
     */
    private void reformSelectedRectangle() {
        int x1 = this._selectedRect[0];
        int y1 = this._selectedRect[1];
        int x2 = this._selectedRect[2];
        int y2 = this._selectedRect[3];

        if (x1 == x2 || y1 == y2) {
            _selectedRect[2] = _selectedRect[0];
            _selectedRect[3] = _selectedRect[1];

            return;
        }

        int width = this._view3D.getWidth();
        int height = this._view3D.getHeight();

        float aspect = this._view3D.getAspectRatio();

        // Only the end corner is clamped; the start corner came from a press inside the component.
        if (x2 < 0) {
            x2 = 0;
        }

        if (x2 >= width) {
            x2 = width - 1;
        }

        if (y2 < 0) {
            y2 = 0;
        }

        if (y2 >= height) {
            y2 = height - 1;
        }

        int lengthX = x2 - x1;
        int signX = 1;
        if (x1 > x2) {

            lengthX = x1 - x2;
            signX = -1;
        }
        int lengthY = y2 - y1;
        int signY = 1;
        if (y1 > y2) {

            lengthY = y1 - y2;
            signY = -1;
        }

        // Example: aspect 1.5, start (100,100), end (300,150): lengthX 200 exceeds 1.5 times 50,
        // so it becomes 75 and the end is (175,150).
        if (lengthX > aspect * lengthY) {

            lengthX = (int) (lengthY * aspect);

        } else if (lengthX < aspect * lengthY) {
            lengthY = (int) (lengthX / aspect);
        }
        // Rebuilt from the start corner with the signs, so a leftward or upward drag keeps its
        // direction.
        _selectedRect[2] = _selectedRect[0] + lengthX * signX;
        _selectedRect[3] = _selectedRect[1] + lengthY * signY;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (!this._isMouseEventEnabled) {
            return;
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {

        if (!this._isMouseEventEnabled) {

            return;
        }

        // The press point is kept separately because the release compares against it to tell a
        // right click from a drag.
        this._mouseX = e.getX();

        this._mouseY = e.getY();

        this._mousePressedX = this._mouseX;

        this._mousePressedY = this._mouseY;

        if (SwingUtilities.isLeftMouseButton(e)) {

            // Held letter keys take priority over Shift; with no key held, left-drag rotates and
            // Shift+left picks.
            if (this._pressedKey == KeyEvent.VK_C) {

                this._mode = MODE_MOVE_CENTER_OF_ROTATION;
            } else if (this._pressedKey == KeyEvent.VK_M) {

                this._mode = MODE_PICK_BY_SELECTED_RECTANGLE_PRE;
                // The start corner is recorded now; drags and the release fill in the end corner.
                this._selectedRect[0] = this._mouseX;
                this._selectedRect[1] = this._mouseY;
            } else if (this._pressedKey == KeyEvent.VK_P) {
                this._mode = MODE_PICK_PARTICLE_OR_NODE;
            } else if (this._pressedKey == KeyEvent.VK_E) {

                this._mode = MODE_PICK_EDGE;
            } else if (this._pressedKey == KeyEvent.VK_F) {

                this._mode = MODE_PICK_FACE;
            } else if (this._pressedKey == KeyEvent.VK_R) {

                this._mode = MODE_SCALE_BY_SELECTED_RECTANGLE;
                this._selectedRect[0] = this._mouseX;
                this._selectedRect[1] = this._mouseY;
            } else if (this._pressedKey == KeyEvent.VK_S) {

                this._mode = MODE_SCALE;
            } else if (this._pressedKey == KeyEvent.VK_T) {

                this._mode = MODE_TRANSLATE;
            } else if (this._pressedKey == KeyEvent.VK_H) {

                this._mode = MODE_ROTATE_HORIZONTAL;
            } else if (this._pressedKey == KeyEvent.VK_V) {

                this._mode = MODE_ROTATE_VERTICAL;
            } else if (e.isShiftDown()) {

                this._mode = MODE_PICK_PARTICLE_OR_NODE;
            } else {

                this._mode = MODE_ROTATE;
            }
        } else if (SwingUtilities.isRightMouseButton(e)) {

            // Right button: Shift moves the rotation pivot through a pick, otherwise it pans.
            if (e.isShiftDown()) {

                this._mode = MODE_MOVE_CENTER_OF_ROTATION;
            } else {

                this._mode = MODE_TRANSLATE;
            }
        } else {

            // Any other button (such as the middle one): Shift starts a zoom rectangle, otherwise
            // it zooms.
            if (e.isShiftDown()) {

                this._mode = MODE_SCALE_BY_SELECTED_RECTANGLE;
                this._selectedRect[0] = this._mouseX;
                this._selectedRect[1] = this._mouseY;
            } else {

                this._mode = MODE_SCALE;
            }
        }
    }

    /**
     * Finishes the gesture the press started, then always goes back to normal mode, so no drag
     * mode outlives the button.
     */
    @Override
    public void mouseReleased(MouseEvent e) {

        if (!this._isMouseEventEnabled) {

            return;
        }

        this._mouseX = e.getX();

        this._mouseY = e.getY();

        // Rectangle zoom: the rectangle is fitted to the aspect first, because
        // scaleBySelectedRectangle uses only its height to set the new scale.
        if (this._mode == MODE_SCALE_BY_SELECTED_RECTANGLE) {

            this._mode = MODE_NORMAL;

            this._selectedRect[2] = e.getX();

            this._selectedRect[3] = e.getY();
            reformSelectedRectangle();
            scaleBySelectedRectangle();

            this._view3D.reDraw();
        } else if (this._mode == MODE_PICK_BY_SELECTED_RECTANGLE_PRE) {
            // The post-rectangle mode is set before reDraw so that isPicking and isMultiPicking
            // hold while the pick pass is drawn; a collapsed rectangle skips that pass.
            this._mode = MODE_PICK_BY_SELECTED_RECTANGLE_POST;
            this._selectedRect[2] = e.getX();

            this._selectedRect[3] = e.getY();
            reformSelectedRectangle();
            if (_selectedRect[0] != _selectedRect[2]
                    && _selectedRect[1] != _selectedRect[3]) {
                this._view3D.reDraw();
            }
            // After the pick the view is also zoomed onto the rectangle and redrawn in normal
            // mode.
            this._mode = MODE_NORMAL;
            scaleBySelectedRectangle();

            this._view3D.reDraw();
        } else if (isPicking()) {
            // One redraw in pick mode to collect hits, then a normal redraw.
            this._view3D.reDraw();
            this._mode = MODE_NORMAL;

            this._view3D.reDraw();
        } else if (this._mousePressedX == _mouseX
                && this._mousePressedY == _mouseY
                && SwingUtilities.isRightMouseButton(e)) {

            // A right click without movement opens the context menu, but only when something is
            // selected.
            boolean isParticleOrNodeSelected = this._view3D
                    .isParticleOrNodeSelected();

            if (isParticleOrNodeSelected) {
                int tmpMode = MODE_NORMAL;

                this._view3D
                        .showContextMenu(_mousePressedX,
                                _mousePressedY, tmpMode);
            }
        }

        this._mode = MODE_NORMAL;
    }

    @Override
    public void mouseEntered(MouseEvent e) {

        if (!this._isMouseEventEnabled) {

            return;
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (!this._isMouseEventEnabled) {
            return;
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!this._isMouseEventEnabled) {
            return;
        }
        int tmpX = e.getX();

        int tmpY = e.getY();

        // Deltas are taken from the previous drag position, not the press point, so each event
        // applies only the new motion.
        int moveX = tmpX - this._mouseX;

        // Screen y grows downward; flipping makes an upward drag positive.
        int moveY = (this._mouseY - tmpY);
        if (this._mode == MODE_ROTATE
                || this._mode == MODE_ROTATE_HORIZONTAL
                || this._mode == MODE_ROTATE_VERTICAL) {
            rotateConsideringScale(moveX, moveY, this._mode);

            this._view3D.reDraw();
        } else if (this._mode == MODE_SCALE) {
            scale(moveX, moveY);
            this._view3D.reDraw();
        } else if (this._mode == MODE_TRANSLATE) {
            translate(moveX, moveY);
            this._view3D.reDraw();
        } else if (isSelectingRectangle()) {
            this._selectedRect[2] = tmpX;

            this._selectedRect[3] = tmpY;
            reformSelectedRectangle();
            this._view3D.reDraw();
        }

        // Stored after acting so the next drag measures from here.
        this._mouseX = tmpX;
        this._mouseY = tmpY;
    }

    @Override
    public void mouseMoved(MouseEvent e) {

        if (!this._isMouseEventEnabled) {

            return;
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (!this._isMouseEventEnabled) {
            return;
        }
        // Wheel zoom only applies when no button gesture is running.
        if (this._mode == MODE_NORMAL) {
            int tmpScroll = e.getUnitsToScroll();
            // Scrolling toward the user (positive units) lowers the scale and zooms in. Example: 3
            // units multiply the scale by e^-0.03, about 0.97.
            scale(-tmpScroll * MOUSE_SENSITIVITY_SCALE_BY_WHEEL);
            this._view3D.reDraw();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
        if (_isKeyEventEnabled) {
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (this._isKeyEventEnabled) {
            // A second key pressed replaces the first.
            _pressedKey = e.getKeyCode();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (_isKeyEventEnabled) {
            // Releasing any key clears the state, even if another key is still held.
            _pressedKey = 0;
        }
    }

    /**
     * Converts pixel deltas to angles scaled by the current zoom, so a zoomed-in view rotates more
     * finely. Vertical motion turns about axis 1 and horizontal motion about axis 2.
     */
    private void rotateConsideringScale(int x, int y, int mode) {
        int width = this._view3D.getWidth();
        int height = this._view3D.getHeight();

        // Example: height 600, scale 1: 100 pixels give 100 times 2π/600 times 3, which is π
        // radians.
        float tmpCoefficient
                = (float) (_scale / height
                * Math.PI * 2);

        if (mode == MODE_ROTATE
                || this._mode == MODE_ROTATE_VERTICAL) {
            rotate(1, -y * tmpCoefficient
                    * MOUSE_SENSITIVITY_ROTATE);

        }

        if (mode == MODE_ROTATE
                || this._mode == MODE_ROTATE_HORIZONTAL) {
            rotate(2, x * tmpCoefficient
                    * MOUSE_SENSITIVITY_ROTATE);
        }
    }

    /**
     * Axis index 1, 2 or 3, as used by the RotateX, RotateY and RotateZ commands. Translating by
     * the negated pivot, rotating and translating back turns the model about _centerOfRotation.
     */
    public void rotate(int axis, float radian) {
        MatrixUtils
                .translateMinus(this._currentModelTransformation,
                        this._centerOfRotation);

        MatrixUtils
                .rotate(this._currentModelTransformation, axis, radian);

        MatrixUtils
                .translatePlus(this._currentModelTransformation,
                        this._centerOfRotation);

        // The gizmo matrix gets the same rotation without the pivot shift, so it always shows pure
        // orientation.
        MatrixUtils.rotate(this._currentModelTransformationForAxisRendering,
                axis, radian);
    }

    /**
     * Right and up drags add to the log scale and zoom out. Example: 100 pixels right multiply the
     * scale by e, about 2.72.
     */
    private void scale(int x, int y) {
        scale((x + y) * MOUSE_SENSITIVITY_SCALE);
    }

    /**
     * Adding in log space makes each step a fixed ratio whatever the current scale.
     */
    private void scale(float scale) {
        double tmpLog = Math.log(this._scale);
        tmpLog += scale;
        setScale((float) Math.exp(tmpLog));
    }

    /**
     * Out-of-range values are clamped, not rejected.
     */
    private void setScale(float scale) {
        this._scale = scale;

        if (this._scale < SCALE_MINIMUM) {
            this._scale = SCALE_MINIMUM;
        }
        if (this._scale > SCALE_MAXIMUM) {
            this._scale = SCALE_MAXIMUM;
        }
    }

    /**
     * Pans so the rectangle center becomes the view center, then shrinks the scale by the
     * rectangle height over the window height. The pan is computed first because its
     * pixel-to-world unit depends on the old scale.
     */
    private void scaleBySelectedRectangle() {
        _logger.info("Scale by selected rectangle.");

        int x1 = this._selectedRect[0];

        int y1 = this._selectedRect[1];

        int x2 = this._selectedRect[2];

        int y2 = this._selectedRect[3];

        // A collapsed rectangle (from reformSelectedRectangle) leaves the view unchanged.
        if (x1 == x2 || y1 == y2) {
            return;

        }

        int width = this._view3D.getWidth();

        int height = this._view3D.getHeight();

        int centerWindowX = width / 2;

        int centerWindowY = height / 2;

        int centetRectX = (x1 + x2) / 2;

        int centetRectY = (y1 + y2) / 2;

        // World size of one pixel on the near plane at the current scale.
        float tmpUnit = heightOnNearClippingPlane()
                / height;

        float moveX = (centetRectX - centerWindowX) * tmpUnit;

        // The pixel y axis points down and the view y axis up, hence the sign flip.
        float moveY = (-centetRectY + centerWindowY) * tmpUnit;

        _logger
                .info("Center of view : before : (" + this._centerOfViewX + ", "
                        + this._centerOfViewY + ")");

        translateX(moveX);
        translateY(moveY);

        _logger
                .info("Center of view : after  : (" + this._centerOfViewX + ", "
                        + this._centerOfViewY + ")");

        int rectWidth = x1 < x2 ? x2 - x1 : x1 - x2;

        int rectHeight = y1 < y2 ? y2 - y1 : y1 - y2;

        _logger.info("Scale          : before : " + this._scale);

        // Example: window height 600, rectangle height 150, scale 1 gives 0.25, a fourfold zoom.
        float tmpScale = (this._scale * 1f * rectHeight)
                / height;

        setScale(tmpScale);

        _logger.info("Scale          : after  : " + this._scale);


    }

    /**
     * Pan by pixel deltas with y already positive upward. The offset moves opposite to the mouse,
     * so the model follows the cursor.
     */
    private void translate(int x, int y) {
        int width = this._view3D.getWidth();

        int height = this._view3D.getHeight();

        float tmpUnit = heightOnNearClippingPlane()
                / height;

        // Example: perspective, radius 2, scale 1, height 600: unit 1.6/600; a 300-pixel drag
        // right moves the offset by -0.8.
        translateX(-x * MOUSE_SENSITIVITY_TRANSLATE * tmpUnit);
        translateY(-y * MOUSE_SENSITIVITY_TRANSLATE * tmpUnit);
    }

    private void translateX(float moveX) {
        this._centerOfViewX += moveX;
    }

    private void translateY(float moveY) {
        this._centerOfViewY += moveY;

    }

    /**
     * Near-plane height of the view window. In perspective, 4 radii at depth 5 scale to 0.8 radii
     * at depth 1; orthographic uses 4 radii directly. Both times the scale.
     */
    private float heightOnNearClippingPlane() {
        float tmpUnit
                = SCALE_DEFAULT;

        if (this._isPerspective) {
            tmpUnit = (this._radius * RATIO_HEIGHT
                    / RATIO_EYE_DISTANCE * SCALE_DEFAULT * this._scale);

        } else {
            tmpUnit = (this._radius * RATIO_HEIGHT * this._scale);

        }
        return tmpUnit;
    }

    /**
     * Validation only: runs the same parsing as setParameters without changing state.
     */
    public boolean checkParameters(String command, String[] params) {
        boolean toSetParams = false;
        return setParameters(command, params, toSetParams);
    }

    /**
     * Writes the camera state as Label=value lines. Init and ResetCamera come first, so if the
     * lines are applied in list order their full resets happen before the later lines restore
     * scale, perspective, pivots, pan and matrices. Lighting is not included.
     */
    public String[] getConfigurations() {
        ArrayList<String> listConfigurations = new ArrayList<String>();
        String label = null;
        String configuration = null;
        String SPACE = " ";
        String EQUAL = "=";
        String COMMA = ",";

        label = LABEL_CONFIGURATION_INIT;
        configuration = label + EQUAL + this._centerOfModel.x + COMMA
                + this._centerOfModel.y + COMMA + this._centerOfModel.z;
        configuration += COMMA + this._radius;
        listConfigurations.add(configuration);

        label = LABEL_CONFIGURATION_RESET_CAMERA;
        configuration = label;
        listConfigurations.add(configuration);

        label = LABEL_CONFIGURATION_SCALE;
        configuration = label + EQUAL + this._scale;
        listConfigurations.add(configuration);

        label = LABEL_CONFIGURATION_PERSPECTIVE;
        configuration = label + EQUAL
                + (this._isPerspective ? "true" : "false");
        listConfigurations.add(configuration);

        label = LABEL_CONFIGURATION_CENTER_OF_ROTATION;
        configuration = label + EQUAL + this._centerOfRotation.x + COMMA
                + this._centerOfRotation.y + COMMA + this._centerOfRotation.z;
        listConfigurations.add(configuration);

        label = LABEL_CONFIGURATION_CENTER_OF_ROTATION_TO_RESTORE;
        configuration = label + EQUAL + this._centerOfRotationToRestore.x
                + COMMA + this._centerOfRotationToRestore.y + COMMA
                + this._centerOfRotationToRestore.z;
        listConfigurations.add(configuration);

        label = LABEL_CONFIGURATION_CENTER_OF_VIEW;
        configuration = label + EQUAL + this._centerOfViewX + COMMA
                + this._centerOfViewY;
        listConfigurations.add(configuration);

        // The 16 matrix values are written by MatrixUtils.toStringFromMarix; the matching command
        // expects at least 16 parameters.
        label = LABEL_CONFIGURATION_TRANSFORMATION_OF_MODEL;
        configuration = label + EQUAL + MatrixUtils
                .toStringFromMarix(this._currentModelTransformation);
        listConfigurations.add(configuration);

        label = LABEL_CONFIGURATION_TRANSFORMATION_OF_AXIS;
        configuration = label + EQUAL + MatrixUtils
                .toStringFromMarix(this
                        ._currentModelTransformationForAxisRendering);
        listConfigurations.add(configuration);

        String[] configurations = Common.toStringArray(listConfigurations);
        return configurations;
    }

    /**
     * Dispatches a command name, compared case-insensitively after trimming. isOK reports whether
     * the parameters are acceptable, and state changes only when toSetParams is also true. Unknown
     * or null commands return false.
     */
    public boolean setParameters(String commandRaw, String[] params,
            boolean toSetParams) {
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
            // Both numeric views are built up front; each command reads the one it needs.
            int[] paramValuesInt = Common.toIntArrayFromStringArray(params);
            float[] paramValuesFloat = Common.toFloatArrayFromStringArray(params);

            if (command.equalsIgnoreCase(LABEL_CONFIGURATION_INIT)) {

                float x = 0;
                float y = 0;
                float z = 0;
                float r = 0;
                if (paramValuesFloat != null && paramValuesFloat.length >= 4) {
                    x = paramValuesFloat[0];
                    y = paramValuesFloat[1];
                    z = paramValuesFloat[2];
                    r = paramValuesFloat[3];
                    // A zero or negative radius is rejected, since it would give a degenerate
                    // frustum.
                    if (r > 0) {
                        isOK = true;
                    }
                }
                if (toSetParams && isOK) {
                    init(x, y, z, r);
                }
            } else if (command
                    .equalsIgnoreCase(LABEL_CONFIGURATION_RESET_CAMERA)) {

                // Needs no parameters; extra ones are ignored.
                isOK = true;
                if (toSetParams && isOK) {
                    reset();
                }
            } else if (command
                    .equalsIgnoreCase(LABEL_CONFIGURATION_PERSPECTIVE)) {

                // Accepts true/on or false/off; any other word leaves isOK false.
                if (paramsLength >= 1 && params[0] != null) {
                    String param = params[0].trim();
                    boolean isPerspective = false;
                    if (param.equalsIgnoreCase("true")
                            || param.equalsIgnoreCase("on")) {
                        isPerspective = true;
                        isOK = true;
                    } else if (param.equalsIgnoreCase("false")
                            || param.equalsIgnoreCase("off")) {
                        isPerspective = false;
                        isOK = true;
                    }
                    if (toSetParams && isOK) {
                        // Assigned directly, without the center-of-view rescaling that
                        // setIsPerspective applies.
                        this._isPerspective = isPerspective;
                    }
                }
            } else if (command
                    .equalsIgnoreCase(LABEL_CONFIGURATION_LIGHT)) {

                if (paramsLength >= 1 && params[0] != null) {
                    String param = params[0].trim();
                    boolean isLightEnabled = false;
                    if (param.equalsIgnoreCase("true")
                            || param.equalsIgnoreCase("on")) {
                        isLightEnabled = true;
                        isOK = true;
                    } else if (param.equalsIgnoreCase("false")
                            || param.equalsIgnoreCase("off")) {
                        isLightEnabled = false;
                        isOK = true;
                    }
                    if (toSetParams && isOK) {
                        setIsLightEnabled(isLightEnabled);
                    }
                }
            } else if (command
                    .equalsIgnoreCase(LABEL_CONFIGURATION_CENTER_OF_ROTATION)) {

                // Written straight into the transformed pivot, without going through the model
                // matrix as setCenterOfRotation does.
                float x = 0;
                float y = 0;
                float z = 0;
                if (paramValuesFloat != null && paramValuesFloat.length >= 3) {
                    x = paramValuesFloat[0];
                    y = paramValuesFloat[1];
                    z = paramValuesFloat[2];
                    isOK = true;
                }
                if (toSetParams && isOK) {
                    this._centerOfRotation.x = x;
                    this._centerOfRotation.y = y;
                    this._centerOfRotation.z = z;
                }
            } else if (command
                    .equalsIgnoreCase(LABEL_CONFIGURATION_CENTER_OF_ROTATION_TO_RESTORE)) {

                float x = 0;
                float y = 0;
                float z = 0;
                if (paramValuesFloat != null && paramValuesFloat.length >= 3) {
                    x = paramValuesFloat[0];
                    y = paramValuesFloat[1];
                    z = paramValuesFloat[2];
                    isOK = true;
                }
                if (toSetParams && isOK) {
                    this._centerOfRotationToRestore.x = x;
                    this._centerOfRotationToRestore.y = y;
                    this._centerOfRotationToRestore.z = z;
                }
            } else if (command
                    .equalsIgnoreCase(LABEL_CONFIGURATION_CENTER_OF_VIEW)) {

                float x = 0;
                float y = 0;
                if (paramValuesFloat != null && paramValuesFloat.length >= 2) {
                    x = paramValuesFloat[0];
                    y = paramValuesFloat[1];
                    isOK = true;
                }
                if (toSetParams && isOK) {
                    this._centerOfViewX = x;
                    this._centerOfViewY = y;
                }
            } else if (command
                    .equalsIgnoreCase(LABEL_CONFIGURATION_TRANSFORMATION_OF_MODEL)) {
                // Needs at least 16 raw parameters and 16 parsed floats; only the first 16 are
                // used.
                if (paramsLength >= 16) {
                    if (paramValuesFloat != null
                            && paramValuesFloat.length >= 16) {
                        isOK = true;
                    }
                    if (toSetParams && isOK) {
                        for (int i = 0; i < 16; i++) {
                            this._currentModelTransformation[i]
                                    = paramValuesFloat[i];
                        }
                    }
                }
            } else if (command
                    .equalsIgnoreCase(LABEL_CONFIGURATION_TRANSFORMATION_OF_AXIS)) {
                if (paramsLength >= 16) {
                    if (paramValuesFloat != null
                            && paramValuesFloat.length >= 16) {
                        isOK = true;
                    }
                    if (toSetParams && isOK) {
                        for (int i = 0; i < 16; i++) {
                            this._currentModelTransformationForAxisRendering[i]
                                    = paramValuesFloat[i];
                        }
                    }
                }
            } else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_X)
                    || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_X_BY_DEGREE)
                    || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Y)
                    || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Y_BY_DEGREE)
                    || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Z)
                    || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Z_BY_DEGREE)) {

                // Plain names take radians, ...ByDegree names take degrees; only the first
                // parameter is read.
                float radian = 0;
                if (paramValuesFloat != null && paramValuesFloat.length >= 1) {
                    if (command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_X)
                            || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Y)
                            || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Z)) {

                        radian = paramValuesFloat[0];
                        isOK = true;
                    } else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_X_BY_DEGREE)
                            || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Y_BY_DEGREE)
                            || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Z_BY_DEGREE)) {

                        radian = Common.toRadianFromDegree(paramValuesFloat[0]);
                        isOK = true;
                    }
                }
                if (toSetParams && isOK) {
                    if (command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_X)
                            || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_X_BY_DEGREE)) {

                        // X maps to axis 1, Y to axis 2 and Z to axis 3, and the turn is applied
                        // on top of the current matrices, not absolutely.
                        rotate(1, radian);
                    } else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Y)
                            || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Y_BY_DEGREE)) {

                        rotate(2, radian);
                    } else if (command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Z)
                            || command.equalsIgnoreCase(LABEL_CONFIGURATION_ROTATE_Z_BY_DEGREE)) {

                        rotate(3, radian);
                    }
                }
            } else if (command
                    .equalsIgnoreCase(LABEL_CONFIGURATION_SCALE)) {
                // Must be positive; setScale then clamps it into range.
                float scale = 0;
                if (paramValuesFloat != null && paramValuesFloat.length >= 1) {
                    scale = paramValuesFloat[0];
                    if (scale > 0) {
                        isOK = true;
                    }
                }
                if (toSetParams && isOK) {
                    setScale(scale);
                }
            } else if (command
                    .equalsIgnoreCase(LABEL_CONFIGURATION_TRANSLATE)) {
                // Pixel deltas, parsed as integers and applied like a drag of that many pixels
                // with y up.
                int moveX = 0;
                int moveY = 0;
                if (paramValuesInt != null && paramValuesInt.length >= 2) {
                    moveX = paramValuesInt[0];
                    moveY = paramValuesInt[1];
                    isOK = true;
                }
                if (toSetParams && isOK) {
                    translate(moveX, moveY);
                }
            }
        }
        // In validation mode this is the only result; nothing has been changed.
        return isOK;
    }
}
