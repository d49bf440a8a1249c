/* Stand-in for the 3D ImageJ Suite (mcib3d): only what TrackMaker_3D calls. */
package mcib3d.image3d;

import ij.ImagePlus;
import ij.ImageStack;

public class ImageInt {
    private final ImageStack stack;

    ImageInt(ImageStack stack) {
        this.stack = stack;
    }

    /** the image's 8 or 16 bit stack, not copied */
    public static ImageInt wrap(ImagePlus imp) {
        return new ImageInt(imp.getStack());
    }

    public ImageStack getImageStack() {
        return stack;
    }
}
