/*
 * Wraps one byte, int or float array and uploads it through JOGL into a single OpenGL buffer,
 * keeping the generated id for drawing code and for later deletion. Each constructor sets exactly
 * one array. bindBuffer creates the buffer and uploads the data, and deleteBuffer frees it only
 * after a bind.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * 頂点バッファオブジェクト：EBO、VBO各オブジェクトを扱うクラス
 */
public class VBOEntity {
	
	private byte[] _arrayByte; // バイト配列
	private int[] _arrayInt; // 整数型配列
	private float[] _arrayFloat; // 実数型配列
	
	private int _glID; // VBOのID
	
	/**
	 * Set by bindBuffer and cleared by deleteBuffer; it guards deleteBuffer.
	 */
	private boolean _isBounden; // VBO設定済みフラグ
	
	/**
	 * コンストラクタ
	 * 
	 * @param array byte配列
	 */
	public VBOEntity(byte[] array) {
		init();
		_arrayByte = array;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param array 整数型配列
	 */
	public VBOEntity(int[] array) {
		init();
		_arrayInt = array;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param array 実数型配列
	 */
	public VBOEntity(float[] array) {
		init();
		_arrayFloat = array;
	}

	/**
	 * 初期化する
	 */
	private void init() {
		_arrayByte = null;
		_arrayInt = null;
		_arrayFloat = null;
		_glID = 0;
		_isBounden = false;
	}
	
	/**
	 * ID（VBOのID）を取得する
	 * 
	 * @return ID（VBOのID）
	 */
	public int getID() {
		return _glID;
	}
	
	/**
	 * 頂点バッファをバインドする
	 * 
	 * @param glAutoDrawable GLAutoDrawable
	 */
	public void bindBuffer(GLAutoDrawable glAutoDrawable) {
		
		// GL2インスタンスの設定
		GL2 gl = glAutoDrawable.getGL().getGL2();
		
		// VBO設定数
		int nVBOs = 1;
		
		//---頂点バッファのIDをセットする
		
		int [] VBOIDs = new int[nVBOs];
		
		// ID（VBOのID）を生成
		gl.glGenBuffers(nVBOs, VBOIDs, 0);
		
		// セットしたIDを記録する
		_glID = VBOIDs[0];
		
		// Set as soon as an id exists, before any upload, so deleteBuffer frees the id even if no
		// array was set.
		_isBounden = true;
		
		//---頂点バッファを設定する
		
		// byte配列を設定する
		if (_arrayByte != null) {
			ByteBuffer buffer = ByteBuffer.wrap(_arrayByte);
			buffer.rewind();
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, _glID);
			// The size is in bytes, element count times element size: 100 floats make 400 bytes.
			// GL_STATIC_DRAW means the data is uploaded once and drawn many times.
			gl.glBufferData(GL2.GL_ARRAY_BUFFER, buffer.capacity() * Buffers.SIZEOF_BYTE, buffer, GL2.GL_STATIC_DRAW);
		}
		
		// 整数配列データを設定する
		if (_arrayInt != null) {
			IntBuffer buffer = IntBuffer.wrap(_arrayInt);
			// メモ：IntBufferに対してはrewind()不要の様子
			gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, _glID);
			// Int data goes to the element-array target, so it is used as draw indices; byte and
			// float data go to the plain array target.
			gl.glBufferData(GL2.GL_ELEMENT_ARRAY_BUFFER, buffer.capacity() * Buffers.SIZEOF_INT, buffer, GL2.GL_STATIC_DRAW);
		}
		
		// 実数配列データを設定する
		if (_arrayFloat != null) {
			FloatBuffer buffer = FloatBuffer.wrap(_arrayFloat);
			buffer.rewind();
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, _glID);
			gl.glBufferData(GL2.GL_ARRAY_BUFFER, buffer.capacity() * Buffers.SIZEOF_FLOAT, buffer, GL2.GL_STATIC_DRAW);
		}
	}
	
	/**
	 * 頂点バッファを削除する
	 * 
	 * @param glAutoDrawable GLAutoDrawable
	 */
	public void deleteBuffer(GLAutoDrawable glAutoDrawable) {
		
		// Returns early if never bound or already deleted, so a second call does not delete the id
		// again.
		if (!_isBounden) return;
		
		// GL2インスタンスの設定
		GL2 gl = glAutoDrawable.getGL().getGL2();
		
		// VBO設定数
		int nVBOs = 1;
		
		//---頂点バッファのIDをセットする
		
		int [] VBOIDs = new int[nVBOs];
		
		// ID（VBOのID）を設定
		VBOIDs[0] = _glID;
		
		// _glID is not reset here, so getID still returns the old number after deletion.
		gl.glDeleteBuffers(nVBOs, VBOIDs, 0);
		
		_isBounden = false;
	}
}
