/*
 * Helpers for 4x4 transforms stored as 16-float arrays in column-major order, at index column*4 +
 * row, and for moving them to and from Matrix4f, whose mRC fields name row R and column C. rotate
 * converts the array to a Matrix4f, combines it with a rotation through Matrix4f.mul and writes
 * the result back. transform and the translate methods work on the array directly.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import jp.fenmevel.java.geometry.geometryUtil.workingMemory.Point3f;
import jp.fenmevel.java.viewer.particleViewer.ui.render.Matrix4f;

public class MatrixUtils
{
    public static final int   ROTATE_X               = 1;

    public static final int   ROTATE_Y               = 2;

    public static final int   ROTATE_Z               = 3;

    public static final int   LENGTH_OF_MATRIX_AS_ARRAY = 16;

    /**
     * The three static matrices are working storage reused by every rotate call, which overwrites
     * their contents.
     */
    private static Matrix4f   _matrix1               = new Matrix4f();

    private static Matrix4f   _matrix2               = new Matrix4f();

    private static Matrix4f   _matrix3               = new Matrix4f();

    /**
     * Copies source.length entries, so target must be at least that long; any extra target entries
     * are left unchanged.
     */
    public static void copyArray(float[] source, float[] target)
    {
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i];
        }
    }

    /**
     * Each group of four consecutive array entries fills one matrix column, so source[12..14] land
     * in m03, m13 and m23, the translation column.
     */
    public static void toMatrixFromArray(float[] source, Matrix4f target)
    {
        target.m00 = source[0];
        target.m10 = source[1];
        target.m20 = source[2];
        target.m30 = source[3];

        target.m01 = source[4];
        target.m11 = source[5];
        target.m21 = source[6];
        target.m31 = source[7];

        target.m02 = source[8];
        target.m12 = source[9];
        target.m22 = source[10];
        target.m32 = source[11];

        target.m03 = source[12];
        target.m13 = source[13];
        target.m23 = source[14];
        target.m33 = source[15];
    }

    public static void toArrayFromMatrix(Matrix4f source, float[] target)
    {
        target[0] = source.m00;
        target[1] = source.m10;
        target[2] = source.m20;
        target[3] = source.m30;

        target[4] = source.m01;
        target[5] = source.m11;
        target[6] = source.m21;
        target[7] = source.m31;

        target[8] = source.m02;
        target[9] = source.m12;
        target[10] = source.m22;
        target[11] = source.m32;

        target[12] = source.m03;
        target[13] = source.m13;
        target[14] = source.m23;
        target[15] = source.m33;
    }

    public static void setIdentityMatrix(Matrix4f target)
    {
        target.m00 = 1;
        target.m10 = 0;
        target.m20 = 0;
        target.m30 = 0;

        target.m01 = 0;
        target.m11 = 1;
        target.m21 = 0;
        target.m31 = 0;

        target.m02 = 0;
        target.m12 = 0;
        target.m22 = 1;
        target.m32 = 0;

        target.m03 = 0;
        target.m13 = 0;
        target.m23 = 0;
        target.m33 = 1;
    }

    public static void setIdentityMatrix(float[] target)
    {
        target[0] = 1;
        target[1] = 0;
        target[2] = 0;
        target[3] = 0;

        target[4] = 0;
        target[5] = 1;
        target[6] = 0;
        target[7] = 0;

        target[8] = 0;
        target[9] = 0;
        target[10] = 1;
        target[11] = 0;

        target[12] = 0;
        target[13] = 0;
        target[14] = 0;
        target[15] = 1;
    }

    /**
     * Applies the upper three rows of the column-major matrix to the point, treating it as having
     * w = 1 and doing no division by the fourth row. Example: with the identity plus translation
     * (5, 0, 0) in entries 12..14, the point (1, 2, 3) becomes (6, 2, 3).
     */
    public static void transform(Point3f target, float[] matrix)
    {
        float tmpX = target.x * matrix[0] + target.y * matrix[4]
                     + target.z * matrix[8] + matrix[12];
        float tmpY = target.x * matrix[1] + target.y * matrix[5]
                     + target.z * matrix[9] + matrix[13];
        float tmpZ = target.x * matrix[2] + target.y * matrix[6]
                     + target.z * matrix[10] + matrix[14];

        // The results go through temporaries because each new coordinate needs all three old ones.
        target.x = tmpX;
        target.y = tmpY;
        target.z = tmpZ;
    }

    public static void translatePlus(float[] target, Point3f point)
    {
        // When the bottom row is 0, 0, 0, 1, adding to the translation column is the same as
        // translating after the existing transform.
        target[12] += point.x;
        target[13] += point.y;
        target[14] += point.z;
    }

    public static void translateMinus(float[] target, Point3f point)
    {
        target[12] -= point.x;
        target[13] -= point.y;
        target[14] -= point.z;
    }

    /**
     * axis takes the ROTATE_X, ROTATE_Y or ROTATE_Z values 1 to 3; any other value leaves the
     * rotation as the identity. The entries set below form the standard right-handed rotation by
     * radian about that axis.
     */
    public static void rotate(float[] target, int axis, float radian)
    {
        toMatrixFromArray(target, _matrix1);
        setIdentityMatrix(_matrix2);

        float cos = (float) Math.cos(radian);
        float sin = (float) Math.sin(radian);

        if (axis == 1) {
            _matrix2.m11 = cos;
            _matrix2.m22 = cos;
            _matrix2.m21 = sin;
            _matrix2.m12 = -sin;
        }
        else if (axis == 2) {
            _matrix2.m22 = cos;
            _matrix2.m00 = cos;
            _matrix2.m02 = sin;
            _matrix2.m20 = -sin;
        }
        else if (axis == 3) {
            _matrix2.m00 = cos;
            _matrix2.m11 = cos;
            _matrix2.m10 = sin;
            _matrix2.m01 = -sin;
        }

        // Matrix4f.mul gets the rotation first and the current matrix second, and the product
        // replaces the array's contents.
        _matrix3.mul(_matrix2, _matrix1);
        toArrayFromMatrix(_matrix3, target);
    }

    /**
     * Always prints exactly 16 entries, separated by commas with no spaces, so an array shorter
     * than 16 throws ArrayIndexOutOfBoundsException.
     */
    public static String toStringFromMarix(float[] target)
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < LENGTH_OF_MATRIX_AS_ARRAY; i++) 
        {
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(target[i]);
        }

        return sb.toString();
    }
}
