package jp.fenmevel.java.viewer.particleViewer.ui.render;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import jp.fenmevel.java.viewer.particleViewer.model.MeshModel;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.GeometryUtil;

/**
 * メッシュモデルを描画するクラス<br>
 * Draws the nodes (type 5), surface edges (2), main edges (4), bar edges (6) and surface faces (3)
 * of one MeshModel. The types are also the first picking name (View3D.processHitsForSingleSelection).
 * Faces are colored through the color bar texture that View3D binds before each drawer: texture s
 * is the value position (0 = base color, which View3D sets to the face color) and texture t the
 * alpha. Quadrangles are split into two triangles; second-order faces are drawn by their corner
 * nodes, which come first in each face.
 */
public class MeshDrawer implements ModelDrawer {

	private static final int TYPE_EDGE = 2;
	private static final int TYPE_FACE = 3;
	private static final int TYPE_MAIN_EDGE = 4;
	private static final int TYPE_NODE = 5;
	private static final int TYPE_BAR_EDGE = 6;

	/** Types drawn as lines or points; their index buffers follow the four face buffers in _vbos. */
	private static final int[] TYPES_OF_LINES_AND_POINTS = { TYPE_EDGE, TYPE_MAIN_EDGE, TYPE_BAR_EDGE, TYPE_NODE };
	/** Bar edges are not picked, because View3D does not decode them. */
	private static final int[] TYPES_FOR_PICKING = { TYPE_FACE, TYPE_EDGE, TYPE_MAIN_EDGE, TYPE_NODE };

	/** Corners of the triangles of one face: 0-1-2 for a triangle, 0-1-2 and 0-2-3 for a quadrangle. */
	private static final int[] CORNERS_OF_TRIANGLES = { 0, 1, 2, 0, 2, 3 };

	private Logger _logger;

	private MeshModel _model;

	private boolean _isVisible;
	private ViewConfiguration _viewConfiguration;

	/** Colors of nodes and edges, indexed by type. */
	private float[][] _colors = new float[7][];
	private String _pointStyleRegular;
	private float _pointSizeRegular = View3D.DEFAULT_SIZE_POINT;
	private String _pointStyleSpecial;
	private float _pointSizeSpecial = View3D.DEFAULT_SIZE_SPECIAL_POINT;

	/** The model's coordinates (displaced ones when a modulus is set). */
	private float[] _coords;

	/** Node ids per edge (2 per edge) for types 2, 4 and 6, and the drawn nodes (those on the surface, edges or bars) for type 5. */
	private int[][] _connectivities = new int[7][];
	/** Node ids of the edges and nodes inside the partial view, indexed by type. */
	private int[][] _indicesVisible = new int[7][];
	/** The index arrays uploaded by initVBO. */
	private int[][] _indicesInVBO;

	private int _nFaces;
	private int _nNodesPerFace;
	private int _nCorners;
	private int _nVerticesPerFace;

	/** Per triangle vertex: x, y, z. */
	private float[] _faceCoords;
	/** Per triangle vertex: the face normal as signed bytes (127 = 1). */
	private byte[] _faceNormals;
	/** Per triangle vertex: texture s (color) and t (alpha). */
	private float[] _faceTexCoords;
	/** Alpha per face from the partial view. */
	private float[] _faceAlphas;

	/** Per node, its side of the slice plane: 1 on, 2 above, 4 below. Null when no slice is set. */
	private byte[] _nodeRelations;
	private int _sliceMode;
	/** Alpha of faces outside the visible area of the slice. */
	private float _alphaForClipped;

	/** Undeformed coordinates, kept from the first setModulusForDisplacement on. */
	private float[] _coordsOfBaseModel;

	/** Selected entities as {type, id}. */
	private ArrayList<int[]> _selectedIDs = new ArrayList<int[]>();
	/** Nodes or faces holding the min (0) or max (1) value as {type, id, 0 or 1}. */
	private ArrayList<int[]> _minMaxIDs = new ArrayList<int[]>();

	/** Face coordinates, normals, texture coordinates, node coordinates, then the index buffers. */
	private VBOEntity[] _vbos;

	/**
	 * コンストラクタ
	 * 
	 * @param model メッシュモデル
	 */
	public MeshDrawer(MeshModel model) {
		_logger = Logger.getLogger(this.getClass().getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		_model = model;
		_isVisible = true;
		_viewConfiguration = new ViewConfiguration();
		_colors[TYPE_EDGE] = View3D.DEFAULT_COLOR_EDGE;
		_colors[TYPE_MAIN_EDGE] = View3D.DEFAULT_COLOR_MAIN_EDGE;
		_colors[TYPE_BAR_EDGE] = View3D.DEFAULT_COLOR_BAR_EDGE;
		_colors[TYPE_NODE] = View3D.DEFAULT_COLOR_NODE;

		// edges as node pairs; bars come as [2][nBars]
		_connectivities[TYPE_EDGE] = _model.getConnectivityOfSurfaceEdges();
		_connectivities[TYPE_MAIN_EDGE] = _model.getConnectivityOfMainEdges();
		int nBars = _model.getNumBarEdges();
		int[][] nodeIDForBarEdge = _model.getNodeIDForBarEdge();
		_connectivities[TYPE_BAR_EDGE] = new int[nBars * 2];
		for (int i = 0; i < nBars; i++) {
			_connectivities[TYPE_BAR_EDGE][i * 2] = nodeIDForBarEdge[0][i];
			_connectivities[TYPE_BAR_EDGE][i * 2 + 1] = nodeIDForBarEdge[1][i];
		}

		// Interior nodes of volume meshes are not drawn.
		int[] connectivityOfSurfaceMesh = _model.getConnectivityOfSurfaceMesh();
		boolean[] isDrawn = new boolean[_model.getNumNodes()];
		int nDrawn = 0;
		for (int[] connectivity : new int[][] { connectivityOfSurfaceMesh, _connectivities[TYPE_EDGE],
				_connectivities[TYPE_MAIN_EDGE], _connectivities[TYPE_BAR_EDGE] }) {
			for (int node : connectivity) {
				if (!isDrawn[node]) {
					isDrawn[node] = true;
					nDrawn++;
				}
			}
		}
		_connectivities[TYPE_NODE] = new int[nDrawn];
		for (int i = 0, count = 0; i < isDrawn.length; i++) {
			if (isDrawn[i]) _connectivities[TYPE_NODE][count++] = i;
		}

		_nFaces = _model.getNumSurfaceElements();
		_nNodesPerFace = _model.getNumNodesPerSurfaceElement();
		_nCorners = (_nNodesPerFace == 4 || _nNodesPerFace == 8) ? 4 : 3;
		_nVerticesPerFace = (_nCorners - 2) * 3;
		int nVertices = _nFaces * _nVerticesPerFace;
		_faceCoords = new float[nVertices * 3];
		_faceNormals = new byte[nVertices * 3];
		_faceTexCoords = new float[nVertices * 2];
		_faceAlphas = new float[_nFaces];
		Arrays.fill(_faceAlphas, 1f);
		// s = 0 is the base color and t = 1 is opaque until initColors and setPartialViewConfiguration run.
		for (int v = 0; v < nVertices; v++) {
			_faceTexCoords[v * 2 + 1] = 1f;
		}

		this.setCoordsAndNormals();
		this.updateVisibleIndices();

		StringBuffer sb = new StringBuffer();
		sb.append("Mesh drawer").append(Common.EOL);
		sb.append("Faces      : " + _nFaces).append(Common.EOL);
		sb.append("Edges      : " + _connectivities[TYPE_EDGE].length / 2).append(Common.EOL);
		sb.append("Main edges : " + _connectivities[TYPE_MAIN_EDGE].length / 2).append(Common.EOL);
		sb.append("Bar edges  : " + nBars).append(Common.EOL);
		sb.append("Nodes      : " + nDrawn);
		_logger.info(sb.toString());
	}

	/**
	 * Rebuilds the face coordinates and normals from the model's coordinates. The normals are
	 * computed here, so moved or displaced nodes shade right; a degenerate face gets a zero normal.
	 */
	public void setCoordsAndNormals() {
		_coords = _model.getCoords();
		int[] connectivity = _model.getConnectivityOfSurfaceMesh();
		int[] c = new int[4];
		for (int f = 0, v = 0; f < _nFaces; f++) {
			for (int k = 0; k < _nCorners; k++) {
				c[k] = connectivity[f * _nNodesPerFace + k] * 3;
			}
			// a triangle takes (p1 - p0) x (p2 - p0), a quadrangle its diagonals (p2 - p0) x (p3 - p1)
			float ax = _coords[c[_nCorners - 2]] - _coords[c[0]];
			float ay = _coords[c[_nCorners - 2] + 1] - _coords[c[0] + 1];
			float az = _coords[c[_nCorners - 2] + 2] - _coords[c[0] + 2];
			float bx = _coords[c[_nCorners - 1]] - _coords[c[_nCorners - 3]];
			float by = _coords[c[_nCorners - 1] + 1] - _coords[c[_nCorners - 3] + 1];
			float bz = _coords[c[_nCorners - 1] + 2] - _coords[c[_nCorners - 3] + 2];
			float nx = ay * bz - az * by;
			float ny = az * bx - ax * bz;
			float nz = ax * by - ay * bx;
			float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (length > 0) {
				nx /= length;
				ny /= length;
				nz /= length;
			}
			for (int k = 0; k < _nVerticesPerFace; k++, v++) {
				int p = c[CORNERS_OF_TRIANGLES[k]];
				_faceCoords[v * 3] = _coords[p];
				_faceCoords[v * 3 + 1] = _coords[p + 1];
				_faceCoords[v * 3 + 2] = _coords[p + 2];
				_faceNormals[v * 3] = (byte) (nx * 127);
				_faceNormals[v * 3 + 1] = (byte) (ny * 127);
				_faceNormals[v * 3 + 2] = (byte) (nz * 127);
			}
		}
	}

	/**
	 * Faces are colored by a nodal variable (as many values as nodes) or else by an elemental one,
	 * read through the surface face to element map. Without values they take the base color.
	 */
	@Override
	public void initColors(String variableName, ColorBarManager colorBarManager) {
		int[] arrayInt = _model.getValuesInt(variableName);
		float[] arrayFloat = _model.getValuesFloat(variableName);
		int length = (arrayInt != null) ? arrayInt.length : (arrayFloat != null) ? arrayFloat.length : 0;
		boolean isNodal = (length == _model.getNumNodes());
		int[] connectivity = _model.getConnectivityOfSurfaceMesh();
		for (int f = 0, v = 0; f < _nFaces; f++) {
			for (int k = 0; k < _nVerticesPerFace; k++, v++) {
				int index = isNodal ? connectivity[f * _nNodesPerFace + CORNERS_OF_TRIANGLES[k]] : this.getElementOfFace(f);
				float s = 0f;
				if (index < length) {
					s = colorBarManager.getTextureCoord(getValue(arrayInt, arrayFloat, index));
				}
				_faceTexCoords[v * 2] = s;
			}
		}
	}

	/**
	 * Slice modes 2 (slice only: faces, edges and nodes touching or crossing the plane), 3 (fore)
	 * and 4 (back) hide what lies outside; clipped faces may stay with their own transparency.
	 * Transparent view makes faces whose value of the chosen int variable is not listed
	 * translucent; a nodal value must be listed at every corner.
	 */
	@Override
	public void setPartialViewConfiguration(PartialViewConfiguration configuration, String variableName,
			ColorBarManager colorBarManager) {
		_sliceMode = configuration.getSliceMode();
		_nodeRelations = null;
		if (_sliceMode == 2 || _sliceMode == 3 || _sliceMode == 4) {
			// plane a*x + b*y + c*z + d = 0; directions 11, 12, 13 = X, Y, Z, 15 = arbitrary
			int direction = configuration.getSliceDirection();
			float[] plane = { 0f, 0f, 0f, -configuration.getSlicePosition() };
			if (direction == 15) {
				plane = new float[] { configuration.getPlaneCoefficientA(), configuration.getPlaneCoefficientB(),
						configuration.getPlaneCoefficientC(), configuration.getPlaneCoefficientD() };
			}
			else if (direction >= 11 && direction <= 13) {
				plane[direction - 11] = 1f;
			}
			float distance = _model.getDistance();
			_nodeRelations = new byte[_model.getNumNodes()];
			for (int i = 0, ix3 = 0; i < _nodeRelations.length; i++, ix3 += 3) {
				int relation = GeometryUtil.getRelationBetweenPlaneAndPoint(plane[0], plane[1], plane[2], plane[3],
						_coords[ix3], _coords[ix3 + 1], _coords[ix3 + 2], distance);
				_nodeRelations[i] = (byte) ((relation == 10) ? 1 : (relation == 20) ? 2 : (relation == 30) ? 4 : 0);
			}
		}
		_alphaForClipped = configuration.toRenderClippedParticles() ? configuration.getTransparencyForClippedParticles() : 0f;

		boolean isTransparentViewEnabled = configuration.isTransparentViewEnabled();
		ArrayList<Integer> listIntValues = configuration.getListOfIntValuesForTransparentView();
		int[] intValues = _model.getValuesInt(configuration.getVariableNameForTransparentView());
		boolean isNodal = (intValues != null && intValues.length == _model.getNumNodes());
		int[] connectivity = _model.getConnectivityOfSurfaceMesh();
		for (int f = 0, v = 0; f < _nFaces; f++) {
			boolean containedInList = (intValues != null);
			for (int k = 0; k < _nCorners && containedInList; k++) {
				int index = isNodal ? connectivity[f * _nNodesPerFace + k] : this.getElementOfFace(f);
				containedInList = (index < intValues.length) && listIntValues.contains(intValues[index]);
			}
			float alpha = (isTransparentViewEnabled && !containedInList) ? configuration.getTransparencyForTransparentView() : 1f;
			// A clipped face keeps the clipped transparency only if it was not already invisible.
			float alphaInSlice = this.getAlphaInSlice(TYPE_FACE, f);
			if (alphaInSlice < 1f && alpha > 0f) {
				alpha = alphaInSlice;
			}
			_faceAlphas[f] = alpha;
			float t = colorBarManager.getTextureCoordForTransparency(alpha);
			for (int k = 0; k < _nVerticesPerFace; k++, v++) {
				_faceTexCoords[v * 2 + 1] = t;
			}
		}
		this.updateVisibleIndices();
	}

	/**
	 * Edges and nodes are drawn only inside the visible area of the slice.
	 */
	private void updateVisibleIndices() {
		for (int type : TYPES_OF_LINES_AND_POINTS) {
			int[] connectivity = _connectivities[type];
			int nNodesOfEntity = (type == TYPE_NODE) ? 1 : 2;
			int[] indices = new int[connectivity.length];
			int count = 0;
			for (int i = 0; i < connectivity.length / nNodesOfEntity; i++) {
				int id = (type == TYPE_NODE) ? connectivity[i] : i;
				if (this.getAlphaInSlice(type, id) == 1f) {
					for (int k = 0; k < nNodesOfEntity; k++) {
						indices[count++] = connectivity[i * nNodesOfEntity + k];
					}
				}
			}
			_indicesVisible[type] = Arrays.copyOf(indices, count);
		}
	}

	/**
	 * 1 inside the visible area of the slice (or with no slice), else the clipped alpha.
	 */
	private float getAlphaInSlice(int type, int id) {
		if (_nodeRelations == null) return 1f;
		int mask = 0;
		if (type == TYPE_FACE) {
			int[] connectivity = _model.getConnectivityOfSurfaceMesh();
			for (int k = 0; k < _nCorners; k++) {
				mask |= _nodeRelations[connectivity[id * _nNodesPerFace + k]];
			}
		}
		else if (type == TYPE_NODE) {
			mask = _nodeRelations[id];
		}
		else {
			mask = _nodeRelations[_connectivities[type][id * 2]] | _nodeRelations[_connectivities[type][id * 2 + 1]];
		}
		// slice only: on or across the plane; fore: nothing above; back: nothing below
		boolean isInVisibleArea = (_sliceMode == 2 && ((mask & 1) != 0 || (mask & 6) == 6))
				|| (_sliceMode == 3 && (mask & 2) == 0)
				|| (_sliceMode == 4 && (mask & 4) == 0);
		return isInVisibleArea ? 1f : _alphaForClipped;
	}

	private float getAlpha(int type, int id) {
		return (type == TYPE_FACE) ? _faceAlphas[id] : this.getAlphaInSlice(type, id);
	}

	private int getElementOfFace(int faceID) {
		int[] map = _model.getMapSurfaceFaceToGlobalElement();
		return (map != null) ? map[faceID] : faceID;
	}

	private static float getValue(int[] arrayInt, float[] arrayFloat, int index) {
		return (arrayInt != null) ? arrayInt[index] : arrayFloat[index];
	}

	/**
	 * Number of ids of a type: faces, nodes of the model, or edges.
	 */
	private int getNumEntities(int type) {
		if (type == TYPE_FACE) return _nFaces;
		if (type == TYPE_NODE) return _model.getNumNodes();
		return _connectivities[type].length / 2;
	}

	@Override
	public void draw(GLAutoDrawable glAutoDrawable, boolean isPicking) {
		if (_isVisible == false) return;

		GL2 gl = glAutoDrawable.getGL().getGL2();

		if (isPicking) {
			// names [type, id] under View3D's [dummy, volumeID]; only opaque entities can be hit
			for (int type : TYPES_FOR_PICKING) {
				if (!_viewConfiguration.isVisible(type)) continue;
				if (type == TYPE_FACE) this.setStateForFaces(gl, true);
				else this.setStyle(gl, type, _colors[type], false);
				gl.glPushName(type);
				gl.glPushName(-1);
				int nEntities = (type == TYPE_FACE) ? _nFaces
						: _connectivities[type].length / ((type == TYPE_NODE) ? 1 : 2);
				for (int i = 0; i < nEntities; i++) {
					int id = (type == TYPE_NODE) ? _connectivities[type][i] : i;
					if (this.getAlpha(type, id) != 1f) continue;
					gl.glLoadName(id);
					this.drawEntity(gl, type, id, false);
				}
				gl.glPopName();
				gl.glPopName();
				if (type == TYPE_FACE) this.setStateForFaces(gl, false);
			}
			return;
		}

		this.drawSpecialEntities(gl);

		if (_viewConfiguration.isVisible(TYPE_FACE)) {
			this.setStateForFaces(gl, true);
			for (int f = 0; f < _nFaces; f++) {
				if (_faceAlphas[f] > 0f) this.drawEntity(gl, TYPE_FACE, f, true);
			}
			this.setStateForFaces(gl, false);
		}

		for (int type : TYPES_OF_LINES_AND_POINTS) {
			if (!_viewConfiguration.isVisible(type)) continue;
			gl.glBegin(this.setStyle(gl, type, _colors[type], false));
			for (int node : _indicesVisible[type]) {
				gl.glVertex3f(_coords[node * 3], _coords[node * 3 + 1], _coords[node * 3 + 2]);
			}
			gl.glEnd();
		}

		if (_viewConfiguration.isVisible(300)) gl.glEnable(GL2.GL_LIGHTING);
		else gl.glDisable(GL2.GL_LIGHTING);
	}

	@Override
	public void drawAccelerated(GLAutoDrawable glAutoDrawable) {
		// NOTE: initVBO must have run; this method is never called for picking.
		if (_isVisible == false || _vbos == null) return;

		GL2 gl = glAutoDrawable.getGL().getGL2();
		gl.glPushClientAttrib(GL2.GL_CLIENT_VERTEX_ARRAY_BIT);

		this.drawSpecialEntities(gl);

		if (_viewConfiguration.isVisible(TYPE_FACE)) {
			this.setStateForFaces(gl, true);
			gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, _vbos[0].getID());
			gl.glVertexPointer(3, GL2.GL_FLOAT, 0, 0);
			gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, _vbos[1].getID());
			gl.glNormalPointer(GL2.GL_BYTE, 0, 0);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, _vbos[2].getID());
			gl.glTexCoordPointer(2, GL2.GL_FLOAT, 0, 0);
			gl.glDrawArrays(GL2.GL_TRIANGLES, 0, _nFaces * _nVerticesPerFace);
			gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			this.setStateForFaces(gl, false);
		}

		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, _vbos[3].getID());
		gl.glVertexPointer(3, GL2.GL_FLOAT, 0, 0);
		for (int i = 0; i < TYPES_OF_LINES_AND_POINTS.length; i++) {
			int type = TYPES_OF_LINES_AND_POINTS[i];
			if (!_viewConfiguration.isVisible(type)) continue;
			int mode = this.setStyle(gl, type, _colors[type], false);
			gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, _vbos[4 + i].getID());
			gl.glDrawElements(mode, _indicesInVBO[type].length, GL2.GL_UNSIGNED_INT, 0);
		}
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glPopClientAttrib();

		if (_viewConfiguration.isVisible(300)) gl.glEnable(GL2.GL_LIGHTING);
		else gl.glDisable(GL2.GL_LIGHTING);
	}

	/**
	 * Faces are textured and pushed back a little, so edges on them stay visible. Reverse (400)
	 * shows the back sides and both sides (500) shows both; two-sided lighting negates the normals
	 * of back sides.
	 */
	private void setStateForFaces(GL2 gl, boolean toBegin) {
		boolean isReverse = _viewConfiguration.isVisible(400);
		boolean isBothSide = _viewConfiguration.isVisible(500);
		if (toBegin) {
			if (_viewConfiguration.isVisible(300)) gl.glEnable(GL2.GL_LIGHTING);
			else gl.glDisable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_TEXTURE_2D);
			gl.glColor4f(1f, 1f, 1f, 1f);
			gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
			gl.glPolygonOffset(1f, 1f);
			gl.glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, (isReverse || isBothSide) ? 1 : 0);
			gl.glFrontFace(isReverse ? GL2.GL_CW : GL2.GL_CCW);
			if (isBothSide) gl.glDisable(GL2.GL_CULL_FACE);
		}
		else {
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
			gl.glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, 0);
			gl.glFrontFace(GL2.GL_CCW);
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glDisable(GL2.GL_LIGHTING);
		}
	}

	/**
	 * Sets color, point style or line width for nodes or edges, and returns the GL mode to draw them.
	 */
	private int setStyle(GL2 gl, int type, float[] color, boolean isSpecial) {
		gl.glColor4f(color[0], color[1], color[2], color[3]);
		if (type == TYPE_NODE) {
			String style = isSpecial ? _pointStyleSpecial : _pointStyleRegular;
			if ("square".equalsIgnoreCase(style)) gl.glDisable(GL2.GL_POINT_SMOOTH);
			else if ("circle".equalsIgnoreCase(style)) gl.glEnable(GL2.GL_POINT_SMOOTH);
			gl.glPointSize(isSpecial ? _pointSizeSpecial : _pointSizeRegular);
			return GL2.GL_POINTS;
		}
		gl.glLineWidth(isSpecial ? View3D.DEFAULT_THICKNESS_LINE : 1f);
		return GL2.GL_LINES;
	}

	/**
	 * Draws one face, edge or node in immediate mode; faces with texture coordinates and normals
	 * when asked.
	 */
	private void drawEntity(GL2 gl, int type, int id, boolean withAttributes) {
		if (type == TYPE_FACE) {
			gl.glBegin(GL2.GL_TRIANGLES);
			for (int v = id * _nVerticesPerFace; v < (id + 1) * _nVerticesPerFace; v++) {
				if (withAttributes) {
					gl.glTexCoord2f(_faceTexCoords[v * 2], _faceTexCoords[v * 2 + 1]);
					gl.glNormal3b(_faceNormals[v * 3], _faceNormals[v * 3 + 1], _faceNormals[v * 3 + 2]);
				}
				gl.glVertex3f(_faceCoords[v * 3], _faceCoords[v * 3 + 1], _faceCoords[v * 3 + 2]);
			}
			gl.glEnd();
		}
		else {
			int nNodesOfEntity = (type == TYPE_NODE) ? 1 : 2;
			gl.glBegin((type == TYPE_NODE) ? GL2.GL_POINTS : GL2.GL_LINES);
			for (int k = 0; k < nNodesOfEntity; k++) {
				int node = (type == TYPE_NODE) ? id : _connectivities[type][id * 2 + k];
				gl.glVertex3f(_coords[node * 3], _coords[node * 3 + 1], _coords[node * 3 + 2]);
			}
			gl.glEnd();
		}
	}

	/**
	 * Selected entities and, when shown (200), the min and max nodes or faces, unlit and from both sides.
	 */
	private void drawSpecialEntities(GL2 gl) {
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		for (int[] selected : _selectedIDs) {
			int type = selected[0];
			// IDs are not checked on selection.
			if (selected[1] < 0 || selected[1] >= this.getNumEntities(type)) continue;
			float[] color = (type == TYPE_NODE) ? View3D.DEFAULT_COLOR_SELECTED_PARTICLE
					: (type == TYPE_FACE) ? View3D.DEFAULT_COLOR_SELECTED_FACE : View3D.DEFAULT_COLOR_SELECTED_EDGE;
			this.setStyle(gl, type, color, true);
			this.drawEntity(gl, type, selected[1], false);
		}
		if (_viewConfiguration.isVisible(200)) {
			for (int[] minMax : _minMaxIDs) {
				this.setStyle(gl, minMax[0], (minMax[2] == 0) ? View3D.DEFAULT_COLOR_MIN_VALUE_ELEMENT
						: View3D.DEFAULT_COLOR_MAX_VALUE_ELEMENT, true);
				this.drawEntity(gl, minMax[0], minMax[1], false);
			}
		}
		gl.glEnable(GL2.GL_CULL_FACE);
	}

	@Override
	public void initVBO(GLAutoDrawable glAutoDrawable) {
		// Old buffers are deleted first, so calling this again does not pile up buffers.
		this.deleteVBO(glAutoDrawable);

		_indicesInVBO = _indicesVisible.clone();
		_vbos = new VBOEntity[] { new VBOEntity(_faceCoords), new VBOEntity(_faceNormals),
				new VBOEntity(_faceTexCoords), new VBOEntity(_coords), new VBOEntity(_indicesInVBO[TYPE_EDGE]),
				new VBOEntity(_indicesInVBO[TYPE_MAIN_EDGE]), new VBOEntity(_indicesInVBO[TYPE_BAR_EDGE]),
				new VBOEntity(_indicesInVBO[TYPE_NODE]) };
		for (VBOEntity vbo : _vbos) {
			vbo.bindBuffer(glAutoDrawable);
		}
		glAutoDrawable.getGL().getGL2().glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
		glAutoDrawable.getGL().getGL2().glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
	}

	private void deleteVBO(GLAutoDrawable glAutoDrawable) {
		if (_vbos == null) return;
		for (VBOEntity vbo : _vbos) {
			vbo.deleteBuffer(glAutoDrawable);
		}
	}

	@Override
	public void clear(GLAutoDrawable glAutoDrawable) {
		this.deleteVBO(glAutoDrawable);
	}

	@Override
	public void clearSelection() {
		_selectedIDs.clear();
	}

	@Override
	public MeshModel getModel() {
		return _model;
	}

	@Override
	public void initByParticleDistance() {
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
	 * Targets "color.node", "color.edge" and "color.mainEdge"; the face color comes as the base
	 * color of the color bar.
	 */
	@Override
	public void setColor(String target, float[] color) {
		if (target == null || color == null) return;

		if (target.equalsIgnoreCase("color.node")) _colors[TYPE_NODE] = Common.copyArrayFloat(color);
		else if (target.equalsIgnoreCase("color.edge")) _colors[TYPE_EDGE] = Common.copyArrayFloat(color);
		else if (target.equalsIgnoreCase("color.mainEdge")) _colors[TYPE_MAIN_EDGE] = Common.copyArrayFloat(color);
	}

	/**
	 * Types 2 (edge), 3 (face), 4 (main edge) and 5 (node); others, such as particles, are ignored.
	 */
	@Override
	public void setSelectedID(int type, int id) {
		if (type >= TYPE_EDGE && type <= TYPE_NODE) {
			_selectedIDs.add(new int[] { type, id });
		}
	}

	@Override
	public void setVisible(boolean isVisible) {
		_isVisible = isVisible;
	}

	@Override
	public void setVisible(ViewConfiguration viewConfiguration) {
		if (viewConfiguration != null) {
			_viewConfiguration = viewConfiguration.getCopy();
		}
	}

	@Override
	public void setVectorArrowConfiguration(VectorArrowConfiguration configuration) {
	}

	/**
	 * Moves a node; with a displacement shown, the undeformed position moves by the same amount.
	 */
	@Override
	public void setCoordinatesOfPoint(int pointID, float x, float y, float z) {
		float[] coords = _model.getCoords();
		float[] xyz = { x, y, z };
		for (int k = 0; k < 3; k++) {
			if (_coordsOfBaseModel != null) {
				_coordsOfBaseModel[pointID * 3 + k] += xyz[k] - coords[pointID * 3 + k];
			}
			coords[pointID * 3 + k] = xyz[k];
		}
		this.setCoordsAndNormals();
	}

	/**
	 * Each node becomes its undeformed position + Displacement{X,Y,Z} * modulus, written into the
	 * model's coordinates. Modulus 0 restores the undeformed mesh. Without displacement variables
	 * nothing changes.
	 */
	public void setModulusForDisplacement(float modulus) {
		float[] displacementX = _model.getValuesFloat("DisplacementX");
		float[] displacementY = _model.getValuesFloat("DisplacementY");
		float[] displacementZ = _model.getValuesFloat("DisplacementZ");
		if (displacementX == null || displacementY == null || displacementZ == null) return;

		float[] coords = _model.getCoords();
		if (_coordsOfBaseModel == null) {
			_coordsOfBaseModel = Common.copyArrayFloat(coords);
		}
		for (int i = 0, ix3 = 0; i < displacementX.length; i++, ix3 += 3) {
			coords[ix3] = _coordsOfBaseModel[ix3] + displacementX[i] * modulus;
			coords[ix3 + 1] = _coordsOfBaseModel[ix3 + 1] + displacementY[i] * modulus;
			coords[ix3 + 2] = _coordsOfBaseModel[ix3 + 2] + displacementZ[i] * modulus;
		}
		this.setCoordsAndNormals();
	}

	/**
	 * Records the nodes (nodal variable) or faces (elemental variable) whose value equals the min
	 * or the max, shown when min/max (200) is visible.
	 */
	@Override
	public void setVariableMinMax(String variableName, float[] minMax) {
		if (variableName == null || minMax == null || minMax.length < 2) return;

		_minMaxIDs.clear();
		int[] arrayInt = _model.getValuesInt(variableName);
		float[] arrayFloat = _model.getValuesFloat(variableName);
		if (arrayInt == null && arrayFloat == null) return;

		int length = (arrayInt != null) ? arrayInt.length : arrayFloat.length;
		boolean isNodal = (length == _model.getNumNodes());
		int type = isNodal ? TYPE_NODE : TYPE_FACE;
		for (int i = 0; i < (isNodal ? length : _nFaces); i++) {
			int index = isNodal ? i : this.getElementOfFace(i);
			if (index >= length) continue;
			float value = getValue(arrayInt, arrayFloat, index);
			if (value == minMax[0]) _minMaxIDs.add(new int[] { type, i, 0 });
			if (value == minMax[1]) _minMaxIDs.add(new int[] { type, i, 1 });
		}
	}

	/**
	 * Widens minMax to the range of the variable; an unknown variable leaves it unchanged.
	 */
	@Override
	public void getVariableMinMax(String variableName, float[] minMax) {
		if (variableName == null || minMax == null || minMax.length < 2) return;

		int[] arrayInt = _model.getValuesInt(variableName);
		float[] arrayFloat = _model.getValuesFloat(variableName);
		if (arrayInt == null && arrayFloat == null) return;

		int length = (arrayInt != null) ? arrayInt.length : arrayFloat.length;
		for (int i = 0; i < length; i++) {
			float value = getValue(arrayInt, arrayFloat, i);
			if (minMax[0] > value) minMax[0] = value;
			if (minMax[1] < value) minMax[1] = value;
		}
	}

	@Override
	public int[] getVariablesInt(String variableName) {
		return _model.getValuesInt(variableName);
	}

	@Override
	public int[][] getVariablesInt() {
		return _model.getValuesInt();
	}

	@Override
	public float[] getVariablesFloat(String variableName) {
		return _model.getValuesFloat(variableName);
	}

	@Override
	public float[][] getVariablesFloat() {
		return _model.getValuesFloat();
	}

	@Override
	public String[] getLabelsInt() {
		return _model.getLabelsInt();
	}

	@Override
	public String[] getLabelsFloat() {
		return _model.getLabelsFloat();
	}

	@Override
	public String[] getLabelsRaw() {
		return _model.getLabelsRaw();
	}

	/**
	 * Selected IDs of a type (5 = node, 2 = edge, 4 = main edge, 3 = face), or null when there are none.
	 */
	@Override
	public int[] getSelectedIDs(int type) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int[] selected : _selectedIDs) {
			if (selected[0] == type) list.add(selected[1]);
		}
		if (list.isEmpty()) return null;

		int[] selectedIDs = new int[list.size()];
		for (int i = 0; i < selectedIDs.length; i++) {
			selectedIDs[i] = list.get(i);
		}
		return selectedIDs;
	}

	@Override
	public boolean isSelectedType(int type) {
		return this.getSelectedIDs(type) != null;
	}

	/**
	 * Whether a node is an end of a surface edge (edgeType 2) or main edge (4).
	 */
	public boolean isNodeOfEdge(int nodeID, int edgeID, int edgeType) {
		int[] connectivity = _connectivities[edgeType];
		return connectivity[edgeID * 2] == nodeID || connectivity[edgeID * 2 + 1] == nodeID;
	}

	/**
	 * Whether a node is one of the nodes of a surface face, mid-side nodes included.
	 */
	public boolean isNodeOfFace(int nodeID, int faceID) {
		int[] connectivity = _model.getConnectivityOfSurfaceMesh();
		for (int k = 0; k < _nNodesPerFace; k++) {
			if (connectivity[faceID * _nNodesPerFace + k] == nodeID) return true;
		}
		return false;
	}

	/**
	 * Whether both ends of a surface edge (edgeType 2) or main edge (4) are nodes of a face.
	 */
	public boolean isEdgeOfFace(int edgeID, int edgeType, int faceID) {
		int[] connectivity = _connectivities[edgeType];
		return this.isNodeOfFace(connectivity[edgeID * 2], faceID)
				&& this.isNodeOfFace(connectivity[edgeID * 2 + 1], faceID);
	}
}
