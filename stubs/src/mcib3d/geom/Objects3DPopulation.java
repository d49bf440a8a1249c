/* Stand-in for the 3D ImageJ Suite (mcib3d): only what TrackMaker_3D calls. */
package mcib3d.geom;

import ij.ImageStack;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import mcib3d.image3d.ImageInt;

public class Objects3DPopulation {
    private final ArrayList<Object3D> objects = new ArrayList<Object3D>();

    /** one object per label, in label order */
    public Objects3DPopulation(ImageInt labels) {
        ArrayList<LinkedList<Voxel3D>> voxels = new ArrayList<LinkedList<Voxel3D>>();
        ImageStack stack = labels.getImageStack();
        int w = stack.getWidth();
        for (int z = 0; z < stack.getSize(); z++) {
            // Only 16-bit label stacks are read here, so another pixel type fails at this cast,
            // unlike mcib3d, which also builds populations from 8-bit label images.
            short[] pixels = (short[]) stack.getPixels(z + 1);
            for (int i = 0; i < pixels.length; i++) {
                int label = pixels[i] & 0xffff;
                if (label > 0) {
                    while (voxels.size() < label) {
                        voxels.add(new LinkedList<Voxel3D>());
                    }
                    voxels.get(label - 1).add(new Voxel3D(i % w, i / w, z, label));
                }
            }
        }
        for (LinkedList<Voxel3D> object : voxels) {
            objects.add(new Object3DVoxels(object));
        }
    }

    public int getNbObjects() {
        return objects.size();
    }

    public Object3D getObject(int i) {
        return objects.get(i);
    }

    public int getIndexOf(Object3D obj) {
        return objects.indexOf(obj);
    }

    /** the k-th nearest object by distance between centres, k = 1 the nearest */
    public Object3D kClosestCenter(final Object3D obj, int k, boolean excludeInputObject) {
        ArrayList<Object3D> sorted = new ArrayList<Object3D>(objects);
        if (excludeInputObject) {
            sorted.remove(obj);
        }
        sorted.sort(Comparator.comparingDouble(o -> o.distCenter(obj)));
        return k <= sorted.size() ? sorted.get(k - 1) : null;
    }

    public Object3D closestCenter(Object3D obj, boolean excludeInputObject) {
        return kClosestCenter(obj, 1, excludeInputObject);
    }
}
