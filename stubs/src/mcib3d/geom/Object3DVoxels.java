/* Stand-in for the 3D ImageJ Suite (mcib3d): only what TrackMaker_3D calls.
 * The convex hull hands on to quickhull3d. */
package mcib3d.geom;

import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;
import java.util.LinkedList;

public class Object3DVoxels extends Object3D {
    private final LinkedList<Voxel3D> voxels;
    private double volume;

    public Object3DVoxels(LinkedList<Voxel3D> voxels) {
        this.voxels = voxels;
        volume = voxels.size();
        for (Voxel3D v : voxels) {
            centerX += v.x / volume;
            centerY += v.y / volume;
            centerZ += v.z / volume;
        }
    }

    public LinkedList<Voxel3D> getVoxels() {
        return voxels;
    }

    /** each voxel a unit cube, no calibration */
    public double getVolumeUnit() {
        return volume;
    }

    /** the object whose volume is that of the convex hull of the voxels taken as unit cubes */
    public Object3DVoxels getConvexObject() {
        double[] corners = new double[voxels.size() * 24];
        int c = 0;
        for (Voxel3D v : voxels) {
            for (int k = 0; k < 8; k++) {
                corners[c++] = v.x + (k & 1) - 0.5;
                corners[c++] = v.y + (k >> 1 & 1) - 0.5;
                corners[c++] = v.z + (k >> 2 & 1) - 0.5;
            }
        }
        QuickHull3D hull = new QuickHull3D(corners);
        Point3d[] p = hull.getVertices();
        double sixfold = 0;
        for (int[] face : hull.getFaces()) {
            Point3d a = p[face[0]];
            for (int i = 1; i + 1 < face.length; i++) {
                Point3d b = p[face[i]], d = p[face[i + 1]];
                sixfold += a.x * (b.y * d.z - b.z * d.y) + a.y * (b.z * d.x - b.x * d.z) + a.z * (b.x * d.y - b.y * d.x);
            }
        }
        Object3DVoxels convex = new Object3DVoxels(voxels);
        convex.volume = Math.abs(sixfold) / 6;
        return convex;
    }
}
