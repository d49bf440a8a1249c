/*
 * Checks the settings round trip of TrackMaker_3D.Menu. Menu(true), fed by macro options, writes
 * the settings file, and Menu(false) reads it back into the static fields without a dialog. A file
 * that lacks columns sends Menu(false) to the defaults dialog instead, and that dialog's answers
 * are then written to the file. Macro options belong to the current thread, so they are cleared
 * after the call they feed.
 */
package DorreVia.Tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.Macro;
import ij.measure.ResultsTable;

import java.io.PrintWriter;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsMenuTest {

    @BeforeClass
    public static void startImageJ() throws Exception {
        TestImageJ.start();
    }

    @Test
    public void savedSettingsAreReadBackWithoutAsking() {
        assertTrue(TestImageJ.saveSettings("maximum=12.5 maximum_0=3 time=1.5 line=2 steps mean_0 tortuosity total_0 number=6 save show keep"));
        // Every field is first set to the opposite of what the saved options give (named
        // checkboxes false, unnamed ones true, numbers 0), so each assertion below can only pass
        // if Menu(false) loaded that value from the file.
        TrackMaker_3D.maxDistance = TrackMaker_3D.distPenalty = 0;
        TrackMaker_3D.maxTSkipped = TrackMaker_3D.lineThickness = TrackMaker_3D.LCHlen = 0;
        TrackMaker_3D.speed = TrackMaker_3D.MME = TrackMaker_3D.Tort = TrackMaker_3D.THV = false;
        TrackMaker_3D.saveTracks = TrackMaker_3D.showData = TrackMaker_3D.Keep = false;
        TrackMaker_3D.Total = TrackMaker_3D.MSD = TrackMaker_3D.EUD = TrackMaker_3D.Angles = TrackMaker_3D.CHV = true;
        TrackMaker_3D.averages = TrackMaker_3D.saveData = TrackMaker_3D.plot = true;

        // saveSettings has already cleared the macro options, so nothing here can answer a dialog
        // and the values must come from the file.
        assertTrue(TrackMaker_3D.Menu(false));

        assertEquals(12.5, TrackMaker_3D.maxDistance, 1e-9);
        assertEquals(3, TrackMaker_3D.maxTSkipped);
        assertEquals(1.5, TrackMaker_3D.distPenalty, 1e-9);
        assertEquals(2, TrackMaker_3D.lineThickness);
        assertEquals(6, TrackMaker_3D.LCHlen);
        assertTrue(TrackMaker_3D.speed && TrackMaker_3D.MME && TrackMaker_3D.Tort && TrackMaker_3D.THV);
        assertTrue(TrackMaker_3D.saveTracks && TrackMaker_3D.showData && TrackMaker_3D.Keep);
        assertFalse(TrackMaker_3D.Total || TrackMaker_3D.MSD || TrackMaker_3D.EUD || TrackMaker_3D.Angles || TrackMaker_3D.CHV);
        assertFalse(TrackMaker_3D.averages || TrackMaker_3D.saveData || TrackMaker_3D.plot);
    }

    @Test
    public void incompleteSettingsFallBackToTheDefaultsDialog() throws Exception {
        String path = IJ.getDirectory("plugins") + "Dorrevia/Tracking/TrackMakerSettings.csv";
        assertTrue(TestImageJ.saveSettings("maximum=10 maximum_0=5 time=0 line=3 number=5"));
        // Overwrite the saved file with only two columns, leaving out keys such as maxD that the
        // rewritten file is later shown to hold.
        try (PrintWriter out = new PrintWriter(path)) {
            out.println("maxTSkipped,line");
            out.println("5,3");
        }
        // "number" is the key of the defaults dialog only
        Macro.setOptions(Thread.currentThread(), "maximum=7 maximum_0=2 time=0 line=1 number=9 steps");
        assertTrue(TrackMaker_3D.Menu(false));
        // Clear the options so later dialogs on this thread do not read them.
        Macro.setOptions(Thread.currentThread(), null);

        // LCHlen can only be 9 through number=9, which shows the defaults dialog was the one that
        // ran.
        assertEquals(9, TrackMaker_3D.LCHlen);
        // The defaults dialog's answers replace the incomplete file: maximum=7 is read back under
        // the column maxD.
        assertEquals(7, ResultsTable.open(path).getValue("maxD", 0), 1e-9);
    }
}
