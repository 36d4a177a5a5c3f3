package jp.fenmevel.java.viewer.particleViewer.ui.render;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Draws one line of text into the GL view through JOGL's TextRenderer. The position is either in
 * window pixels (origin bottom-left, y up) and marks the bottom-left corner of the text, or a 3D
 * point under the current matrices, from which the text is drawn flat in window pixels.
 */
public class TextDrawer {
	private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

	// Same antialiasing and fractional metrics as the TextRenderers, so sizes are known before a
	// GL context exists.
	private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(null, true, true);

	// TextRenderers hold GL textures, so they are shared per GL context and font instead of made
	// for every (often short-lived) drawer.
	private static final Map<GLContext, Map<Font, TextRenderer>> RENDERERS =
		new WeakHashMap<GLContext, Map<Font, TextRenderer>>();

	private static final GLU GLU_FOR_PROJECTION = new GLU();

	private String _text;
	private Font _font = DEFAULT_FONT;
	private Color _color = Color.BLACK;

	private int _positionX;
	private int _positionY;
	// null: the 2D position is used
	private float[] _position3D;

	private int _width;
	private int _height;
	private int _descent;

	/**
	 * @param text null or "" draws nothing and has size 0
	 */
	public void setText(String text) {
		_text = text;
		updateSize();
	}

	/**
	 * @param font null keeps the current font
	 */
	public void setFont(Font font) {
		if (font != null) {
			_font = font;
			updateSize();
		}
	}

	/**
	 * @param color null keeps the current color
	 */
	public void setColor(Color color) {
		if (color != null) {
			_color = color;
		}
	}

	/**
	 * @param color r, g, b, a in 0..1; unusable arrays keep the current color
	 */
	public void setColor(float[] color) {
		setColor(Common.getColorFromFloatArray(color));
	}

	/**
	 * Bottom-left corner of the text in window pixels, y up.
	 */
	public void setPosition(int x, int y) {
		_positionX = x;
		_positionY = y;
		_position3D = null;
	}

	/**
	 * A point under the modelview and projection current at draw time.
	 */
	public void setPosition3D(float x, float y, float z) {
		_position3D = new float[] {x, y, z};
	}

	/** Width in pixels. */
	public int getWidth() {
		return _width;
	}

	/** Height in pixels. */
	public int getHeight() {
		return _height;
	}

	private void updateSize() {
		if (_text == null || _text.length() == 0) {
			_width = 0;
			_height = 0;
			_descent = 0;
		}
		else {
			Rectangle2D bounds = _font.getStringBounds(_text, FONT_RENDER_CONTEXT);
			_width = (int) Math.ceil(bounds.getWidth());
			_height = (int) Math.ceil(bounds.getHeight());
			// part below the baseline
			_descent = (int) Math.ceil(bounds.getMaxY());
		}
	}

	public void draw(GLAutoDrawable glAutoDrawable) {
		if (_text == null || _text.length() == 0) {
			return;
		}
		GL2 gl = glAutoDrawable.getGL().getGL2();

		int x = _positionX;
		int y = _positionY;
		if (_position3D != null) {
			// Like glRasterPos: the point is projected to window coordinates with the current
			// matrices and viewport.
			float[] modelview = new float[16];
			float[] projection = new float[16];
			int[] viewport = new int[4];
			float[] window = new float[3];
			gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelview, 0);
			gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, projection, 0);
			gl.glGetIntegerv(GL2.GL_VIEWPORT, viewport, 0);
			if (!GLU_FOR_PROJECTION.gluProject(_position3D[0], _position3D[1], _position3D[2],
					modelview, 0, projection, 0, viewport, 0, window, 0)) {
				return;
			}
			x = Math.round(window[0]);
			y = Math.round(window[1]);
		}

		TextRenderer renderer = getRenderer(glAutoDrawable.getContext(), _font);
		// beginRendering sets its own pixel projection and restores the GL state in endRendering.
		renderer.beginRendering(glAutoDrawable.getSurfaceWidth(), glAutoDrawable.getSurfaceHeight());
		renderer.setColor(_color);
		// TextRenderer draws from the baseline.
		renderer.draw(_text, x, y + _descent);
		renderer.endRendering();
	}

	private static TextRenderer getRenderer(GLContext context, Font font) {
		Map<Font, TextRenderer> renderers = RENDERERS.get(context);
		if (renderers == null) {
			renderers = new HashMap<Font, TextRenderer>();
			RENDERERS.put(context, renderers);
		}
		TextRenderer renderer = renderers.get(font);
		if (renderer == null) {
			renderer = new TextRenderer(font, true, true);
			renderers.put(font, renderer);
		}
		return renderer;
	}
}
