/*
 * Runs Load_Microtubule_Ends in a headless ImageJ and checks the image it opens under the window
 * title Microtubules: 8-bit, more than one frame, and the first slice of each frame reaching
 * exactly 255.
 */
package DorreVia.Tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;

import org.junit.Test;

public class LoadMicrotubuleEndsTest {

    @Test
    public void showsTheBundledExampleStack() throws Exception {
        TestImageJ.start();
        new Load_Microtubule_Ends().run("");
        ImagePlus imp = WindowManager.getImage("Microtubules");
        assertNotNull(imp);
        assertEquals(8, imp.getBitDepth());
        assertTrue(imp.getNFrames() > 1);
        for (int t = 1; t <= imp.getNFrames(); t++) {
            assertEquals(255, imp.getStack().getProcessor(imp.getStackIndex(1, 1, t)).getStatistics().max, 0);
        }
    }
}
