/* Stand-in for the 3D ImageJ Suite (mcib3d): only what TrackMaker_3D calls. */
package mcib3d.image3d;

import ij.ImageStack;
import ij.process.ShortProcessor;
import java.util.Arrays;

public class ImageLabeller {

    /** a 16-bit image in which each group of non-zero voxels connected in 3D (26 neighbours) carries its own number 1..n */
    public ImageInt getLabels(ImageInt img) {
        ImageStack in = img.getImageStack();
        int w = in.getWidth(), h = in.getHeight(), d = in.getSize(), wh = w * h;
        Object[] src = in.getImageArray();
        short[][] labels = new short[d][wh];
        int[] queue = new int[1024];
        int n = 0;
        for (int z = 0; z < d; z++) {
            for (int i = 0; i < wh; i++) {
                if (!on(src[z], i) || labels[z][i] != 0) {
                    continue;
                }
                n++;
                labels[z][i] = (short) n;
                queue[0] = z * wh + i;
                // breadth-first fill of the group from its first voxel
                for (int head = 0, size = 1; head < size; head++) {
                    int p = queue[head], pz = p / wh, py = p % wh / w, px = p % w;
                    for (int nz = Math.max(pz - 1, 0); nz <= Math.min(pz + 1, d - 1); nz++) {
                        for (int ny = Math.max(py - 1, 0); ny <= Math.min(py + 1, h - 1); ny++) {
                            for (int nx = Math.max(px - 1, 0); nx <= Math.min(px + 1, w - 1); nx++) {
                                int ni = ny * w + nx;
                                if (on(src[nz], ni) && labels[nz][ni] == 0) {
                                    labels[nz][ni] = (short) n;
                                    if (size == queue.length) {
                                        queue = Arrays.copyOf(queue, size * 2);
                                    }
                                    queue[size++] = nz * wh + ni;
                                }
                            }
                        }
                    }
                }
            }
        }
        ImageStack out = new ImageStack(w, h);
        for (int z = 0; z < d; z++) {
            out.addSlice(new ShortProcessor(w, h, labels[z], null));
        }
        return new ImageInt(out);
    }

    private static boolean on(Object pixels, int i) {
        return pixels instanceof byte[] ? ((byte[]) pixels)[i] != 0 : ((short[]) pixels)[i] != 0;
    }
}
