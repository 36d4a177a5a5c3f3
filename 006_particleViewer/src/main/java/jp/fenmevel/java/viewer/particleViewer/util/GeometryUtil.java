/*
 * Static geometry helpers for planes written as a*x + b*y + c*z + d = 0 and for signed volumes.
 * Point-plane classification, segment-plane crossing and normal checks work on floats. The
 * tetrahedron and pyramid volumes work on doubles, and the pyramid volume is built from four
 * tetrahedron volumes.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

public class GeometryUtil
{
    /**
     * Returned when all plane coefficients are zero, or when no comparison holds, as happens with
     * NaN input.
     */
    public static final int RELATION_INDETERMINATE = 0;

    public static final int RELATION_ON_PLANE = 10;

    public static final int RELATION_ABOVE_PLANE = 20;

    public static final int RELATION_BELOW_PLANE = 30;

    /**
     * Solves the plane for z when c is nonzero, else for y when b is nonzero, else for x, then
     * compares the point's coordinate on that axis with the plane's value. "Above" and "below"
     * thus refer to that axis, not to the direction of the normal. The on-plane band is one-sided:
     * it runs from the plane value up to, but not including, the plane value plus tolerance.
     * Example: a=0, b=0, c=1, d=-2 gives zOnPlane 2. With tolerance 0.1, z=2.05 is on the plane,
     * z=2.1 is above and z=1.99 is below.
     */
    public static int getRelationBetweenPlaneAndPoint(
        final float a,
        final float b,
        final float c,
        final float d,
        final float x,
        final float y,
        final float z,
        final float tolerance)
    {
        int relation = RELATION_INDETERMINATE;

        if (c != 0) {
            float zOnPlane = -(a * x + b * y + d) / c;
            if (z < zOnPlane) {
                relation = RELATION_BELOW_PLANE;
            }
            else if (z >= zOnPlane && z < zOnPlane + tolerance) {
                relation = RELATION_ON_PLANE;
            }
            else if (z >= zOnPlane + tolerance) {
                relation = RELATION_ABOVE_PLANE;
            }
            else {
                relation = RELATION_INDETERMINATE;
            }
        }
        else if (b != 0) {
            float yOnPlane = -(a * x + d) / b;
            if (y < yOnPlane) {
                relation = RELATION_BELOW_PLANE;
            }
            else if (y >= yOnPlane && y < yOnPlane + tolerance) {
                relation = RELATION_ON_PLANE;
            }
            else if (y >= yOnPlane + tolerance) {
                relation = RELATION_ABOVE_PLANE;
            }
            else {
                relation = RELATION_INDETERMINATE;
            }
        }
        else if (a != 0) {
            float xOnPlane = -d / a;
            if (x < xOnPlane) {
                relation = RELATION_BELOW_PLANE;
            }
            else if (x >= xOnPlane && x < xOnPlane + tolerance) {
                relation = RELATION_ON_PLANE;
            }
            else if (x >= xOnPlane + tolerance) {
                relation = RELATION_ABOVE_PLANE;
            }
            else {
                relation = RELATION_INDETERMINATE;
            }
        }
        else {
            relation = RELATION_INDETERMINATE;
        }

        return relation;
    }

    public static int getRelationBetweenPlaneAndPoint(
                                    final float a,
                                    final float b,
                                    final float c,
                                    final float d,
                                    final float x,
                                    final float y,
                                    final float z)
    {
        // With zero tolerance the on-plane band is empty, so a point exactly on the plane is
        // reported as above and RELATION_ON_PLANE is never returned.
        return getRelationBetweenPlaneAndPoint(a, b, c, d, x, y, z, 0.0f);
    }
    
    /**
     * This method computes the crossing point of a plane and the line through
     * a line segment, clamped to the segment. The method returns false when
     * the plane and the line segment are parallel.
     * @param a
     * @param b
     * @param c 
     * @param d The plane: a * x + b * y + c * z + d = 0
     * @param x0     
     * @param y0
     * @param z0
     * @param x1
     * @param y1
     * @param z1 The line segment: p0 = (x0, y0, z0), 
     *                             p1 = (x1, y1, z1)
     * @param buffer An array with a size of 4. The array will have the
     *               coordinates of the (clamped) crossing point and the
     *               parameter t along the segment.
     * @return False if the plane and the line segment are parallel.
     *         Otherwise true.
     */
    public static boolean getCrossingPointOfPlaneAndEdge(
        final float a,
        final float b,
        final float c,
        final float d,
        final float x0,
        final float y0,
        final float z0,
        final float x1,
        final float y1,
        final float z1,
        final float[] buffer)
    {
        boolean isOK = true;

        // calc edge vectors
        float v01x = x1 - x0;
        float v01y = y1 - y0;
        float v01z = z1 - z0;

        // calculate (v01.normal) and (p0.normal)
        float ip1 = a * x0 + b * y0 + c * z0;
        // ip2 is the normal dotted with the edge direction. Zero means the edge runs parallel to
        // the plane, which includes a zero-length edge.
        float ip2 = a * v01x + b * v01y + c * v01z;

        if (ip2 != 0) {
            // calc crossing point(xc, yc, zc)
            float t = -(d + ip1) / ip2;
            // Clamping moves a crossing outside the segment to the nearer end point, so true is
            // returned even when the segment does not reach the plane. A t of exactly 0 or 1 then
            // marks that case, though an end point lying on the plane gives the same values.
            if (t < 0) {
                t = 0;
            }
            if (t > 1) {
                t = 1;
            }
            buffer[0] = x0 + t * (x1 - x0);
            buffer[1] = y0 + t * (y1 - y0);
            buffer[2] = z0 + t * (z1 - z0);
            // set t
            buffer[3] = t;
        }
        else {
            isOK = false;
        }

        return isOK;
    }

    /**
     * Returns true when the first nonzero coefficient, checked in the order c, b, a, is negative;
     * all-zero coefficients give false. Example: (0, -2, 0, 5) needs a flip, while (1, -2, 0, 5)
     * does not.
     */
    public static boolean needToFlipNormalVectorOfPlane(
        final float a,
        final float b,
        final float c,
        final float d)
    {
        boolean toFlip = false;

        if (c < 0) {
            toFlip = true;
        }
        else if (c == 0) {
            if (b < 0) {
                toFlip = true;
            }
            else if (b == 0) {
                if (a < 0) {
                    toFlip = true;
                }
            }
        }

        return toFlip;
    }

    /**
     * Returns the signed volume as the triple product (p3-p0)·((p1-p0)×(p2-p0)) divided by 6. It
     * is positive when p3 lies on the side toward which (p1-p0)×(p2-p0) points, and swapping any
     * two points flips the sign. Example: the origin followed by the three unit axis points gives
     * 1/6.
     */
    public static double computeVolumeOfTetrahedron(
        final double x0,
        final double y0,
        final double z0,
        final double x1,
        final double y1,
        final double z1,
        final double x2,
        final double y2,
        final double z2,
        final double x3,
        final double y3,
        final double z3)
    {
        double volume = .0;

        final double v1x = x1 - x0;
        final double v1y = y1 - y0;
        final double v1z = z1 - z0;
        final double v2x = x2 - x0;
        final double v2y = y2 - y0;
        final double v2z = z2 - z0;
        final double v3x = x3 - x0;
        final double v3y = y3 - y0;
        final double v3z = z3 - z0;

        double v4x = v1y * v2z - v1z * v2y;
        double v4y = v1z * v2x - v1x * v2z;
        double v4z = v1x * v2y - v1y * v2x;

        volume = (v3x * v4x + v3y * v4y + v3z * v4z) / 6.0;

        return volume;
    }

    /**
     * Takes p0 as the apex and p1 to p4, in order, as the base quadrilateral. It splits the
     * pyramid into four tetrahedra that share the apex and the base centroid, each with one base
     * edge. The result is signed, so the base order and the side the apex is on decide its sign.
     * Example: apex (0,0,1) over the unit square (0,0,0), (1,0,0), (1,1,0), (0,1,0) gives 1/12 per
     * part and 1/3 in all.
     */
    public static double computeVolumeOfPyramid(
        final double x0,
        final double y0,
        final double z0,
        final double x1,
        final double y1,
        final double z1,
        final double x2,
        final double y2,
        final double z2,
        final double x3,
        final double y3,
        final double z3,
        final double x4,
        final double y4,
        final double z4)
    {
        final double xc = (x1 + x2 + x3 + x4) / 4.0;
        final double yc = (y1 + y2 + y3 + y4) / 4.0;
        final double zc = (z1 + z2 + z3 + z4) / 4.0;

        // Each part lists its edge points in reverse base order, p2 before p1, which is what makes
        // the example above come out positive.
        double volume12 = computeVolumeOfTetrahedron(
                                       x0,
                                       y0,
                                       z0,
                                       xc,
                                       yc,
                                       zc,
                                       x2,
                                       y2,
                                       z2,
                                       x1,
                                       y1,
                                       z1);
        
        double volume23 = computeVolumeOfTetrahedron(
                                       x0,
                                       y0,
                                       z0,
                                       xc,
                                       yc,
                                       zc,
                                       x3,
                                       y3,
                                       z3,
                                       x2,
                                       y2,
                                       z2);
        
        double volume34 = computeVolumeOfTetrahedron(
                                       x0,
                                       y0,
                                       z0,
                                       xc,
                                       yc,
                                       zc,
                                       x4,
                                       y4,
                                       z4,
                                       x3,
                                       y3,
                                       z3);
        
        double volume41 = computeVolumeOfTetrahedron(
                                       x0,
                                       y0,
                                       z0,
                                       xc,
                                       yc,
                                       zc,
                                       x1,
                                       y1,
                                       z1,
                                       x4,
                                       y4,
                                       z4);
        
        double volume = volume12 + volume23 + volume34 + volume41;
        
        return volume;
    }
}
