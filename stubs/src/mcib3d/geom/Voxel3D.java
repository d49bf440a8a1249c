/* Stand-in for the 3D ImageJ Suite (mcib3d): only what TrackMaker_3D calls. */
package mcib3d.geom;

public class Voxel3D {
    public final double x, y, z, value;

    public Voxel3D(double x, double y, double z, double value) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.value = value;
    }
}
