/*
 * Holds one RGBA float texture in memory and the OpenGL texture object made from it. bindTexture
 * generates a texture name, uploads the array and sets a bound flag. deleteTexture and useTexture
 * check that flag, so both do nothing before binding or after deletion. Every GL call uses the
 * context of the drawable passed in.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;

import java.nio.FloatBuffer;

/**
 * Class for texture RGBA
 * 
 */
public class TextureEntity {

	/**
	 * Row-major RGBA floats, four per texel, sized textureWidth * textureHeight * 4.
	 */
	private float[] _arrayFloat;

	private int _glID;

	/**
	 * True from bindTexture until deleteTexture.
	 */
	private boolean _isBounden;

	private int _textureWidth;

	private int _textureHeight;

	/**
	 * Constructor
	 * 
	 * @param array
	 *            Array of texture float
	 * @param textureWidth
	 *            Width of texture
	 * @param textureHeight
	 *            Height of texture
	 */
	public TextureEntity(float[] array, int textureWidth, int textureHeight) {
		init();
		_arrayFloat = array;
		_textureWidth = textureWidth;
		_textureHeight = textureHeight;
	}

	private void init() {
		_arrayFloat = null;
		_glID = 0;
		_isBounden = false;
	}

	/**
	 * Getter of glID
	 * 
	 * @return int
	 */
	public int getID() {
		return _glID;
	}

	/**
	 * Bind texture data
	 * 
	 * @param glAutoDrawable
	 *            GLAutoDrawable
	 */
	public void bindTexture(GLAutoDrawable glAutoDrawable) {
		GL2 gl = glAutoDrawable.getGL().getGL2();
		final int nTextures = 1;
		int[] textures = new int[nTextures];
		// A fresh texture name is generated on every call.
		gl.glGenTextures(nTextures, textures, 0);
		_glID = textures[0];

		gl.glBindTexture(GL2.GL_TEXTURE_2D, _glID);
		// Nearest filtering and clamping keep board pixels from blending with neighbours or
		// wrapping across edges.
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER,
				GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER,
				GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S,
				GL2.GL_CLAMP);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T,
				GL2.GL_CLAMP);

		FloatBuffer texture = FloatBuffer.wrap(_arrayFloat);
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, _textureWidth,
				_textureHeight, 0, GL2.GL_RGBA, GL2.GL_FLOAT, texture);
		_isBounden = true;
	}

	/**
	 * Delete texture data
	 * 
	 * @param glAutoDrawable
	 *            GLAutoDrawable
	 */
	public void deleteTexture(GLAutoDrawable glAutoDrawable) {
		if (_isBounden) {
			GL2 gl = glAutoDrawable.getGL().getGL2();
			final int nTextures = 1;
			int[] textures = new int[1];
			textures[0] = _glID;
			gl.glDeleteTextures(nTextures, textures, 0);
			_isBounden = false;
		}
	}

	/**
	 * Use texture
	 * 
	 * @param glAutoDrawable
	 *            GLAutoDrawable
	 */
	public void useTexture(GLAutoDrawable glAutoDrawable) {
		if (_isBounden) {
			GL2 gl = glAutoDrawable.getGL().getGL2();
			gl.glBindTexture(GL2.GL_TEXTURE_2D, _glID);
		}
	}
}
