/*
 * Draws one textured board per bar of a TextureBoardModel with OpenGL. The constructor derives
 * each bar's base edge from P0 to P1 and a sign-normalized side direction from V1, then sets every
 * board's height to a fraction of the longest base edge. initColors parses the variable name, has
 * the model render the images, and builds one RGBA TextureEntity per bar. It has no GL context, so
 * bindTexture must run afterwards to upload them and delete the replaced ones. Per-label min/max
 * ranges sit in a map shared by the constructor, setVariableMinMax, getVariableMinMax and
 * initColors.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.fenmevel.java.viewer.particleViewer.model.Model;
import jp.fenmevel.java.viewer.particleViewer.model.TextureBoardModel;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Class for drawing bars
 * 
 */
public class TextureBoardDrawer implements ModelDrawer {

	/**
	 * Starting side length of the power-of-two texture size search in createTextureEntity; each
	 * side doubles by TEXTURE_MODULUS until it covers the image.
	 */
	private static final int INITIAL_TEXTURE_SIZE = 2;

	private static final int TEXTURE_MODULUS = 2;

	/**
	 * Board height as a fraction of the longest base edge; setChartHeight scales it by chartHeight
	 * / 600.
	 */
	private static final float DEFAULT_RATIO_HEIGHT = 0.3f;

	/**
	 * A component of e1 whose magnitude is at or below this is treated as zero when choosing the
	 * sign of e1.
	 */
	private static final float THRESHOLD_REVERSE_E1 = 1.0e-6f;

	/**
	 * Process, step and image index of the image on show; initColors sets them from the variable
	 * name.
	 */
	private int _processId;

	private int _stepId;

	private int _imageId;

	private String _label;

	private float _p0[][];

	/**
	 * Unit direction from P0 to P1 for each bar.
	 */
	private float _e0[][];

	private float _length0[];

	/**
	 * Unit side direction from V1, flipped so that V1 and -V1 give the same board.
	 */
	private float _e1[][];

	/**
	 * Side length per bar; computed from V1 but then overwritten by setChartTextureHeight.
	 */
	private float _length1[];

	private TextureEntity _textureEntity[];

	/**
	 * Entities replaced by initColors, waiting for bindTexture to free their GL textures in a
	 * context.
	 */
	private TextureEntity _textureEntityToDelete[];

	private Map<String, float[]> _variableMinMax;

	/**
	 * Passed to model.createImage on the next initColors, then cleared there.
	 */
	private boolean _toRefineMinMax;

	private float _maxLength0;

	private boolean _isLightEnabled;

	/**
	 * Per-bar texture coordinate rectangle that covers only the image part of the padded
	 * power-of-two texture.
	 */
	private float _texCoordXMin[];

	private float _texCoordYMin[];

	private float _texCoordXMax[];

	private float _texCoordYMax[];

	private TextureBoardModel _model;

	/**
	 * Constructor
	 * 
	 * @param tbm
	 *            TextureBoardModel
	 */
	public TextureBoardDrawer(TextureBoardModel tbm) {

		_model = tbm;

		// initialize
		final int nBars = _model.getNumBars();
		float[][] p0 = _model.getP0();
		_p0 = p0;
		_length0 = new float[nBars];
		_length1 = new float[nBars];
		_e0 = new float[nBars][3];
		_e1 = new float[nBars][3];
		// computeCoordinates must run first: it sets _maxLength0, which setChartTextureHeight
		// reads.
		computeCoordinates();
		setChartTextureHeight(DEFAULT_RATIO_HEIGHT);

		// texture entities are created later in initColors
		_textureEntity = null;
		_textureEntityToDelete = null;
		_texCoordXMin = new float[nBars];
		_texCoordYMin = new float[nBars];
		_texCoordXMax = new float[nBars];
		_texCoordYMax = new float[nBars];

		// collect minMax of each image variable
		_variableMinMax = new HashMap<String, float[]>();
		final int nProcesses = _model.getNumProcesses();
		final int[] nSteps = _model.getNumSteps();
		final int nImages = _model.getNumImages();
		final float[][][] dataMin = _model.getDataMin();
		final float[][][] dataMax = _model.getDataMax();
		final String[][][] labelForImage = _model.getLabelForImage();
		for (int iProcess = 0; iProcess < nProcesses; iProcess++) {
			for (int iStep = 0; iStep < nSteps[iProcess]; iStep++) {
				for (int iImage = 0; iImage < nImages; iImage++) {
					// The data min/max arrays are offset by one from the image index.
					int iLabel = iImage + 1;
					float[] minMax = new float[] {
							dataMin[iProcess][iStep][iLabel],
							dataMax[iProcess][iStep][iLabel] };
					// If a label repeats across processes or steps, the later loop entry
					// overwrites the earlier range.
					_variableMinMax.put(labelForImage[iProcess][iStep][iImage],
							minMax);
				}
			}
		}
		_toRefineMinMax = true;

	}

	/**
	 * Fills _length0/_e0 from P1 - P0 and _length1/_e1 from V1, and records the longest base edge.
	 */
	private void computeCoordinates() {

		final int nBars = _model.getNumBars();
		final float[][] p1 = _model.getP1();
		final float[][] v1 = _model.getV1();

		_maxLength0 = 0.f;
		for (int i = 0; i < nBars; i++) {
			float vx = p1[i][0] - _p0[i][0];
			float vy = p1[i][1] - _p0[i][1];
			float vz = p1[i][2] - _p0[i][2];
			_length0[i] = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
			_length1[i] = (float) Math.sqrt(v1[i][0] * v1[i][0] + v1[i][1]
					* v1[i][1] + v1[i][2] * v1[i][2]);

			_e0[i][0] = vx / _length0[i];
			_e0[i][1] = vy / _length0[i];
			_e0[i][2] = vz / _length0[i];
			_e1[i][0] = v1[i][0] / _length1[i];
			_e1[i][1] = v1[i][1] / _length1[i];
			_e1[i][2] = v1[i][2] / _length1[i];

			// make the first non-negligible component of e1 (z, y, x) positive
			boolean toReverseE1 = false;
			// Checks z, then y, then x. Example: e1 = (0.6, -0.8, 0) has z at zero and y negative,
			// so it becomes (-0.6, 0.8, 0).
			if (Math.abs(_e1[i][2]) > THRESHOLD_REVERSE_E1) {
				toReverseE1 = (_e1[i][2] < 0.f) ? true : false;
			} else if (Math.abs(_e1[i][1]) > THRESHOLD_REVERSE_E1) {
				toReverseE1 = (_e1[i][1] < 0.f) ? true : false;
			} else if (Math.abs(_e1[i][0]) > THRESHOLD_REVERSE_E1) {
				toReverseE1 = (_e1[i][0] < 0.f) ? true : false;
			}
			if (toReverseE1) {
				_e1[i][0] *= -1.f;
				_e1[i][1] *= -1.f;
				_e1[i][2] *= -1.f;
			}

			if (_maxLength0 < _length0[i]) {
				_maxLength0 = _length0[i];
			}
		}
	}

	/**
	 * Gives every board the same height, e.g. _maxLength0 10 and ratio 0.3 make each _length1
	 * equal to 3.
	 */
	private void setChartTextureHeight(float ratioHeight) {
		final int nBars = _model.getNumBars();
		for (int i = 0; i < nBars; i++) {
			_length1[i] = _maxLength0 * ratioHeight;
		}
	}

	@Override
	public void draw(GLAutoDrawable glAutoDrawable, boolean isPicking) {
		// Nothing is drawn until initColors has created entities.
		if (_textureEntity == null) {
			return;
		}
		GL2 gl = glAutoDrawable.getGL().getGL2();

		// start texturing
		if (_isLightEnabled) {
			gl.glEnable(GL2.GL_LIGHTING);
		} else {
			gl.glDisable(GL2.GL_LIGHTING);
		}
		gl.glColor4f(1.f, 1.f, 1.f, 1.f);
		gl.glEnable(GL2.GL_TEXTURE_2D);

		// draw all boards
		final int nBars = _model.getNumBars();
		for (int iBar = 0; iBar < nBars; ++iBar) {
			if (_textureEntity[iBar] == null) {
				continue;
			}
			// compute coordinates of each corner
			float p0x = _p0[iBar][0];
			float p0y = _p0[iBar][1];
			float p0z = _p0[iBar][2];
			float e0x = _e0[iBar][0];
			float e0y = _e0[iBar][1];
			float e0z = _e0[iBar][2];
			float e1x = _e1[iBar][0];
			float e1y = _e1[iBar][1];
			float e1z = _e1[iBar][2];
			float length0 = _length0[iBar];
			float length1 = _length1[iBar];
			// The corners are x0 = P0, x1 = P0 + length0*e0, x2 = x1 + length1*e1 and x3 = P0 +
			// length1*e1. The image's bottom row maps onto the edge x0 to x1.
			float x0 = p0x;
			float y0 = p0y;
			float z0 = p0z;
			float x1 = x0 + length0 * e0x;
			float y1 = y0 + length0 * e0y;
			float z1 = z0 + length0 * e0z;
			float x2 = x1 + length1 * e1x;
			float y2 = y1 + length1 * e1y;
			float z2 = z1 + length1 * e1z;
			float x3 = x0 + length1 * e1x;
			float y3 = y0 + length1 * e1y;
			float z3 = z0 + length1 * e1z;

			// use texture
			_textureEntity[iBar].useTexture(glAutoDrawable);
			gl.glBegin(GL2.GL_TRIANGLES);

			// front1
			computeNormalVector(glAutoDrawable, x0, y0, z0, x1, y1, z1, x3, y3,
					z3);
			gl.glTexCoord2f(_texCoordXMin[iBar], _texCoordYMin[iBar]);
			gl.glVertex3f(x0, y0, z0);
			gl.glTexCoord2f(_texCoordXMax[iBar], _texCoordYMin[iBar]);
			gl.glVertex3f(x1, y1, z1);
			gl.glTexCoord2f(_texCoordXMax[iBar], _texCoordYMax[iBar]);
			gl.glVertex3f(x2, y2, z2);
			// front2
			gl.glTexCoord2f(_texCoordXMax[iBar], _texCoordYMax[iBar]);
			gl.glVertex3f(x2, y2, z2);
			gl.glTexCoord2f(_texCoordXMin[iBar], _texCoordYMax[iBar]);
			gl.glVertex3f(x3, y3, z3);
			gl.glTexCoord2f(_texCoordXMin[iBar], _texCoordYMin[iBar]);
			gl.glVertex3f(x0, y0, z0);

			// back1
			computeNormalVector(glAutoDrawable, x0, y0, z0, x3, y3, z3, x1, y1,
					z1);
			gl.glTexCoord2f(_texCoordXMin[iBar], _texCoordYMin[iBar]);
			gl.glVertex3f(x0, y0, z0);
			gl.glTexCoord2f(_texCoordXMax[iBar], _texCoordYMax[iBar]);
			gl.glVertex3f(x2, y2, z2);
			gl.glTexCoord2f(_texCoordXMax[iBar], _texCoordYMin[iBar]);
			gl.glVertex3f(x1, y1, z1);
			// back2
			gl.glTexCoord2f(_texCoordXMax[iBar], _texCoordYMax[iBar]);
			gl.glVertex3f(x2, y2, z2);
			gl.glTexCoord2f(_texCoordXMin[iBar], _texCoordYMin[iBar]);
			gl.glVertex3f(x0, y0, z0);
			gl.glTexCoord2f(_texCoordXMin[iBar], _texCoordYMax[iBar]);
			gl.glVertex3f(x3, y3, z3);

			gl.glEnd();
		}

		// end texturing
		gl.glDisable(GL2.GL_TEXTURE_2D);
	}

	/**
	 * Emits the unit normal of the triangle for the following vertices. A degenerate triangle
	 * whose cross product is zero emits a zero normal instead.
	 */
	private static void computeNormalVector(GLAutoDrawable glAutoDrawable,
			float x0, float y0, float z0, float x1, float y1, float z1,
			float x2, float y2, float z2) {
		GL2 gl = glAutoDrawable.getGL().getGL2();

		// compute vectors of two edges
		float v1x = x1 - x0;
		float v1y = y1 - y0;
		float v1z = z1 - z0;
		float v2x = x2 - x0;
		float v2y = y2 - y0;
		float v2z = z2 - z0;

		// compute outer product
		float vx = v1y * v2z - v1z * v2y;
		float vy = v1z * v2x - v1x * v2z;
		float vz = v1x * v2y - v1y * v2x;

		// normalize
		float length = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
		if (length > 0.f) {
			vx /= length;
			vy /= length;
			vz /= length;
		} else {
			vx = 0.f;
			vy = 0.f;
			vz = 0.f;
		}
		gl.glNormal3f(vx, vy, vz);
	}

	@Override
	public void clear(GLAutoDrawable glAutoDrawable) {
	}

	@Override
	public void clearSelection() {
	}

	@Override
	public int[] getSelectedIDs(int type) {
		return null;
	}

	@Override
	public boolean isSelectedType(int type) {
		return false;
	}

	@Override
	public void drawAccelerated(GLAutoDrawable glAutoDrawable) {
		draw(glAutoDrawable, false);
	}

	@Override
	public void initByParticleDistance() {
	}

	@Override
	public void initVBO(GLAutoDrawable glAutoDrawable) {
	}

	@Override
	public void setPoinstStyleRegular(String pointType, float pointSize) {
	}

	@Override
	public void setPoinstStyleSpecial(String pointType, float pointSize) {
	}

	@Override
	public void setColor(String target, float[] rgba) {
	}

	@Override
	public void setSelectedID(int type, int id) {
	}

	@Override
	public void setCoordinatesOfPoint(int pointID, float x, float y, float z) {
	}

	/**
	 * Bind texture
	 * 
	 * @param glAutoDrawable GLAutoDrawable
	 */
	public void bindTexture(GLAutoDrawable glAutoDrawable) {
		// Requires initColors to have run, since it reads every current entity. Queued old
		// textures are freed first, then each current entity is uploaded.
		final int nBars = _model.getNumBars();
		if (_textureEntityToDelete != null) {
			for (int i = 0; i < _textureEntityToDelete.length; i++) {
				_textureEntityToDelete[i].deleteTexture(glAutoDrawable);
			}
			_textureEntityToDelete = null;
		}
		for (int i = 0; i < nBars; i++) {
			_textureEntity[i].bindTexture(glAutoDrawable);
		}
	}

	/**
	 * Delete texture
	 * 
	 * @param glAutoDrawable GLAutoDrawable
	 */
	public void deleteTexture(GLAutoDrawable glAutoDrawable) {
		// Entities that were never bound ignore the call.
		final int nBars = _model.getNumBars();
		for (int i = 0; i < nBars; i++) {
			_textureEntity[i].deleteTexture(glAutoDrawable);
		}
	}

	@Override
	public void setVisible(boolean isVisible) {
	}

	@Override
	public void setVisible(ViewConfiguration viewConfig) {
		// A null configuration leaves the lighting flag as it was.
		if (viewConfig != null) {
			// 300: lighting flag
			_isLightEnabled = viewConfig.isVisible(300);
		}
	}

	@Override
	public void setPartialViewConfiguration(
			PartialViewConfiguration partialViewConfig, String label,
			ColorBarManager colorMemory) {
	}

	@Override
	public void setVariableMinMax(String label, float[] minMax) {
		_variableMinMax.put(label, minMax);
		// The new range is applied to the image at the next initColors.
		_toRefineMinMax = true;
	}

	/**
	 * Set whether to refine MinMax
	 * 
	 * @param toRefineMinMax
	 *            True if to refine MinMax
	 */
	public void setToRefineMinMax(boolean toRefineMinMax) {
		_toRefineMinMax = toRefineMinMax;
	}

	/**
	 * Widens the caller's range to include the stored one; an unknown label counts as {0, 1}.
	 * Example: caller {0.5, 2} with stored {0, 1} becomes {0, 2}.
	 */
	@Override
	public void getVariableMinMax(String label, float[] minMax) {
		float[] tmpMinMax = new float[] { 0.f, 1.f };
		if (_variableMinMax.containsKey(label)) {
			tmpMinMax = _variableMinMax.get(label);
		}
		if (minMax[0] > tmpMinMax[0]) {
			minMax[0] = tmpMinMax[0];
		}
		if (minMax[1] < tmpMinMax[1]) {
			minMax[1] = tmpMinMax[1];
		}
	}

	@Override
	public int[][] getVariablesInt() {
		return null;
	}

	@Override
	public void setVectorArrowConfiguration(
			VectorArrowConfiguration vectorConfig) {
	}

	/**
	 * Pads the image into a power-of-two RGBA float array and records the texture coordinates of
	 * the used part for this bar.
	 */
	private TextureEntity createTextureEntity(BufferedImage image, int iBar) {
		int width = image.getWidth();
		int height = image.getHeight();
		// The minimum size is 2, so even a 1-pixel image gets a 2-wide texture.
		int textureWidth = INITIAL_TEXTURE_SIZE;
		int textureHeight = INITIAL_TEXTURE_SIZE;
		while (textureWidth < width) {
			textureWidth *= TEXTURE_MODULUS;
		}
		while (textureHeight < height) {
			textureHeight *= TEXTURE_MODULUS;
		}

		_texCoordXMin[iBar] = 0.f;
		_texCoordYMin[iBar] = 0.f;
		// Example: a 100-pixel-wide image gets textureWidth 128, so the coordinate maximum is 100
		// / 128 = 0.78125.
		_texCoordXMax[iBar] = 1.f * width / textureWidth;
		_texCoordYMax[iBar] = 1.f * height / textureHeight;

		float[] texture = new float[textureWidth * textureHeight * 4];
		// Padding texels stay transparent black.
		Arrays.fill(texture, 0.f);
		float[] buffer = new float[4];

		for (int iY = 0; iY < height; iY++) {
			for (int iX = 0; iX < width; iX++) {
				// Rows are read bottom-up, so texture row 0 holds the image's last row, matching
				// OpenGL's bottom-origin texture rows.
				int colorRGBInt = image.getRGB(iX, height - 1 - iY);
				boolean hasAlpha = true;
				Color color = new Color(colorRGBInt, hasAlpha);
				color.getRGBComponents(buffer);
				int r = color.getRed();
				int g = color.getGreen();
				int b = color.getBlue();
				int a = color.getAlpha();
				buffer[0] = Common.toFloatColorFromIntColor(r);
				buffer[1] = Common.toFloatColorFromIntColor(g);
				buffer[2] = Common.toFloatColorFromIntColor(b);
				buffer[3] = Common.toFloatColorFromIntColor(a);
				// Row-major with textureWidth as the stride. Example: iX 3, iY 2, width 128 gives
				// (3 + 256) * 4 = 1036.
				int offset = (iX + iY * textureWidth) * 4;
				for (int iColor = 0; iColor < 4; iColor++) {
					texture[offset + iColor] = buffer[iColor];
				}
			}
		}
		return new TextureEntity(texture, textureWidth, textureHeight);
	}

	/**
	 * Getter of processId
	 * 
	 * @return int
	 */
	public int getProcessId() {
		return _processId;
	}

	/**
	 * Getter of stepId
	 * 
	 * @return int
	 */
	public int getStepId() {
		return _stepId;
	}

	/**
	 * Getter of label
	 * 
	 * @return String
	 */
	public String getLabel() {
		return _label;
	}

	/**
	 * Setting chart height
	 * 
	 * @param chartHeight
	 *            Chart height
	 */
	public void setChartHeight(int chartHeight) {
		_model.setChartHeight(chartHeight);
		// Example: chartHeight 600 keeps ratio 0.3, while 1200 gives 0.6.
		setChartTextureHeight(DEFAULT_RATIO_HEIGHT * chartHeight
				/ 600.f);
	}

	@Override
	public void initColors(String variableName, ColorBarManager colorBarManager) {
		// Expects four dash-separated parts, e.g. "x-temp-2-5" gives label temp, process 2, step
		// 5. A name that does not match keeps the previous ids, and a number beyond the int range
		// makes parseInt throw NumberFormatException.
		final Pattern p = Pattern.compile("^\\w+-(\\w+)-(\\d+)-(\\d+)$");
		final Matcher m = p.matcher(variableName);
		if (m.find()) {
			_label = m.group(1);
			_processId = Integer.parseInt(m.group(2));
			_stepId = Integer.parseInt(m.group(3));
			final int nImages = _model.getNumImages();
			// The first matching image wins; if none matches, _imageId keeps its previous value.
			for (int iImage = 0; iImage < nImages; iImage++) {
				if (_model.isSameLabel(variableName, _processId, _stepId,
						iImage)) {
					_imageId = iImage;
					break;
				}
			}
		}

		// The color bar range is passed to the model for rendering the images.
		float min = colorBarManager.getRangeMin();
		float max = colorBarManager.getRangeMax();
		_model.createImage(_processId, _stepId, _imageId, min, max,
				_toRefineMinMax);
		_toRefineMinMax = false;
		final int nBars = _model.getNumBars();
		// Indexed as [process][step][bar][image].
		BufferedImage image[][][][] = _model.getImage();
		// Old entities are only queued here because this method has no GL context. bindTexture
		// deletes them.
		// Entities created by an earlier call that bindTexture never reached were never bound, so
		// the older queue is kept.
		if (_textureEntityToDelete == null) {
			_textureEntityToDelete = _textureEntity;
		}
		// A new array is made on every call, so the queued array above still refers to the old
		// entities.
		_textureEntity = new TextureEntity[nBars];
		for (int iBar = 0; iBar < nBars; iBar++) {
			_textureEntity[iBar] = createTextureEntity(
					image[_processId][_stepId][iBar][_imageId], iBar);
		}
	}

	@Override
	public int[] getVariablesInt(String label) {
		return null;
	}

	@Override
	public String[] getLabelsInt() {
		return null;
	}

	@Override
	public float[][] getVariablesFloat() {
		return null;
	}

	@Override
	public float[] getVariablesFloat(String label) {
		return null;
	}

	@Override
	public String[] getLabelsFloat() {
		return null;
	}

	@Override
	public String[] getLabelsRaw() {
		return null;
	}

	@Override
	public Model getModel() {
		return _model;
	}
}
