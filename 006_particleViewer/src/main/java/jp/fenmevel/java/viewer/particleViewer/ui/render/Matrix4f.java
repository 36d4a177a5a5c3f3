/*
 * Holds a 4x4 float matrix as sixteen public fields and multiplies two matrices into the receiver.
 * Each field name gives its row first and then its column, and the fields are declared one column
 * at a time.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

/**
 * The fields are public, so callers read and write entries directly.
 */
public class Matrix4f {
	public float m00, m10, m20, m30; 		//1列め
	public float m01, m11, m21, m31;		//2列め
	public float m02, m12, m22, m32;		//3列め
	public float m03, m13, m23, m33;		//4列め
	
	/**
	 * Starts as the zero matrix, not the identity, so any other matrix must be filled in by the
	 * caller.
	 */
	public Matrix4f(){
		m00 = 0f; m10 = 0f; m20 = 0f; m30 = 0f;
		m01 = 0f; m11 = 0f; m21 = 0f; m31 = 0f;
		m02 = 0f; m12 = 0f; m22 = 0f; m32 = 0f;
		m03 = 0f; m13 = 0f; m23 = 0f; m33 = 0f;
	}
	
	/**
	 * Stores mtx1 × mtx2 in this object. Each entry is the dot product of a row of mtx1 and a
	 * column of mtx2. Each field is written as soon as it is computed while later sums still read
	 * the operands, so the receiver must be a separate object from both arguments.
	 */
	public void mul(Matrix4f mtx1, Matrix4f mtx2){
		m00 = mtx1.m00 * mtx2.m00 + mtx1.m01 * mtx2.m10 + mtx1.m02 * mtx2.m20 + mtx1.m03 * mtx2.m30;
		m10 = mtx1.m10 * mtx2.m00 + mtx1.m11 * mtx2.m10 + mtx1.m12 * mtx2.m20 + mtx1.m13 * mtx2.m30;
		m20 = mtx1.m20 * mtx2.m00 + mtx1.m21 * mtx2.m10 + mtx1.m22 * mtx2.m20 + mtx1.m23 * mtx2.m30;
		m30 = mtx1.m30 * mtx2.m00 + mtx1.m31 * mtx2.m10 + mtx1.m32 * mtx2.m20 + mtx1.m33 * mtx2.m30;
	
		m01 = mtx1.m00 * mtx2.m01 + mtx1.m01 * mtx2.m11 + mtx1.m02 * mtx2.m21 + mtx1.m03 * mtx2.m31;
		m11 = mtx1.m10 * mtx2.m01 + mtx1.m11 * mtx2.m11 + mtx1.m12 * mtx2.m21 + mtx1.m13 * mtx2.m31;
		m21 = mtx1.m20 * mtx2.m01 + mtx1.m21 * mtx2.m11 + mtx1.m22 * mtx2.m21 + mtx1.m23 * mtx2.m31;
		m31 = mtx1.m30 * mtx2.m01 + mtx1.m31 * mtx2.m11 + mtx1.m32 * mtx2.m21 + mtx1.m33 * mtx2.m31;
		
		m02 = mtx1.m00 * mtx2.m02 + mtx1.m01 * mtx2.m12 + mtx1.m02 * mtx2.m22 + mtx1.m03 * mtx2.m32;
		m12 = mtx1.m10 * mtx2.m02 + mtx1.m11 * mtx2.m12 + mtx1.m12 * mtx2.m22 + mtx1.m13 * mtx2.m32;
		m22 = mtx1.m20 * mtx2.m02 + mtx1.m21 * mtx2.m12 + mtx1.m22 * mtx2.m22 + mtx1.m23 * mtx2.m32;
		m32 = mtx1.m30 * mtx2.m02 + mtx1.m31 * mtx2.m12 + mtx1.m32 * mtx2.m22 + mtx1.m33 * mtx2.m32;
		
		m03 = mtx1.m00 * mtx2.m03 + mtx1.m01 * mtx2.m13 + mtx1.m02 * mtx2.m23 + mtx1.m03 * mtx2.m33;
		m13 = mtx1.m10 * mtx2.m03 + mtx1.m11 * mtx2.m13 + mtx1.m12 * mtx2.m23 + mtx1.m13 * mtx2.m33;
		m23 = mtx1.m20 * mtx2.m03 + mtx1.m21 * mtx2.m13 + mtx1.m22 * mtx2.m23 + mtx1.m23 * mtx2.m33;
		m33 = mtx1.m30 * mtx2.m03 + mtx1.m31 * mtx2.m13 + mtx1.m32 * mtx2.m23 + mtx1.m33 * mtx2.m33;
	}
}
