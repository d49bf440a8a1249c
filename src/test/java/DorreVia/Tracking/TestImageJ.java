package DorreVia.Tracking;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/* ImageJ started once for all tests, its folder (plugins/, luts/) a temporary one. */
class TestImageJ {
    static File dir;

    static File start() throws IOException {
        // Guarded so that every test class shares one ImageJ and one folder, however often it is
        // called.
        if (dir == null) {
            dir = Files.createTempDirectory("TrackMaker").toFile();
            new File(dir, "plugins").mkdir();
            new File(dir, "luts").mkdir();
            // The path is relative, so the tests must run from the project root.
            Files.copy(Paths.get("stubs/luts/glasbey.lut"), new File(dir, "luts/glasbey.lut").toPath());
            // Set before ImageJ is created, so IJ.getDirectory("plugins") and the settings file
            // point into the temporary folder.
            System.setProperty("plugins.dir", new File(dir, "plugins").getPath());
            new ImageJ(ImageJ.NO_SHOW);
        }
        return dir;
    }

    /** fills the Settings dialog through macro options, as a macro running TrackMaker 3D Menu does */
    static boolean saveSettings(String options) {
        // Deleted first so that no file left by an earlier test takes part.
        new File(IJ.getDirectory("plugins") + "Dorrevia/Tracking/TrackMakerSettings.csv").delete();
        Macro.setOptions(Thread.currentThread(), options);
        boolean ok = TrackMaker_3D.Menu(true);
        Macro.setOptions(Thread.currentThread(), null);
        return ok;
    }

    /** a 64x64x8 hyperstack, white 3x3x3 dots on black at dots[frame][dot] = {x, y, z}, null where missing */
    static ImagePlus dots(int[][][] dots) {
        ImagePlus imp = IJ.createImage("dots", "8-bit black", 64, 64, 1, 8, dots.length);
        for (int t = 0; t < dots.length; t++) {
            for (int[] d : dots[t]) {
                if (d == null) {
                    continue;
                }
                // z is a 0-based centre over 8 slices, so only centres 1 to 6 keep all three
                // layers inside the stack.
                for (int z = d[2] - 1; z <= d[2] + 1; z++) {
                    ImageProcessor ip = imp.getStack().getProcessor(imp.getStackIndex(1, z + 1, t + 1));
                    ip.setValue(255);
                    ip.setRoi(d[0] - 1, d[1] - 1, 3, 3);
                    ip.fill();
                }
            }
        }
        return imp;
    }
}
