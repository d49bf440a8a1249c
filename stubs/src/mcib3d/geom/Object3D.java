/* Stand-in for the 3D ImageJ Suite (mcib3d): only what TrackMaker_3D calls. */
package mcib3d.geom;

public abstract class Object3D {
    double centerX, centerY, centerZ;

    public double getCenterX() {
        return centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    public double getCenterZ() {
        return centerZ;
    }

    double distCenter(Object3D other) {
        return Math.sqrt(Math.pow(centerX - other.centerX, 2) + Math.pow(centerY - other.centerY, 2) + Math.pow(centerZ - other.centerZ, 2));
    }
}
