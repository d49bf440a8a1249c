/*
 * Tests TrackMaker_3D on synthetic hyperstacks from TestImageJ.dots, whose 3x3x3 cubes are centred
 * on the given voxel. The tests cover a full run that writes CSV, image and zip files next to a
 * saved TIFF, and dot detection on the class's own simulated data. They also cover frame-to-frame
 * linking by trackData, joining fragments across missing frames with linkTracks, the angle heatmap
 * and the hull volumes. The settings are static fields shared by all tests, so the linking tests
 * set maxDistance, and link also sets distPenalty and maxTSkipped, before calling.
 */
package DorreVia.Tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import mcib3d.geom.Object3DVoxels;
import mcib3d.geom.Objects3DPopulation;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrackMaker3DTest {

    @BeforeClass
    public static void startImageJ() throws Exception {
        TestImageJ.start();
    }

    @Test
    public void tracksAnOpenImageAndSavesEveryMeasure() throws Exception {
        File dir = new File(TestImageJ.dir, "data");
        // Output files are expected beside the TIFF, most of them named after the image title
        // dots.tif plus an underscore.
        dir.mkdir();
        // three dots moving in straight lines, the third missing from frame 5
        int[][][] dots = new int[10][][];
        for (int t = 0; t < 10; t++) {
            // Dot 0 steps (+2, +1, 0) a frame, a length of sqrt(5); dot 1 steps (0, +3, 0), a
            // length of 3; dot 2 steps (-2, 0, 0) at z 4 and is null in frame 5.
            dots[t] = new int[][]{{10 + 2 * t, 10 + t, 3}, {50, 10 + 3 * t, 3}, t == 5 ? null : new int[]{54 - 2 * t, 50, 4}};
        }
        IJ.saveAsTiff(TestImageJ.dots(dots), dir + "/dots.tif");
        // run("") is given no image, so the saved TIFF is opened and shown first.
        IJ.openImage(dir + "/dots.tif").show();
        // Saving first lets the run take its settings without asking. maximum=10 and maximum_0=5
        // fill maxDistance and maxTSkipped, time=0 the distance penalty, line=3 the line thickness
        // and number=4 the local hull length, while each named checkbox turns on one measure or
        // output.
        assertTrue(TestImageJ.saveSettings("maximum=10 maximum_0=5 time=0 line=3 steps total mean mean_0 euclidian"
                + " tortuosity angles total_0 local number=4 calculate save save_0 show plot keep"));

        new TrackMaker_3D().run("");

        ResultsTable locations = ResultsTable.open(dir + "/Locations.csv");
        // Three tracks with one row per coordinate: row 3*i + c holds x, y or z of track i.
        assertEquals(9, locations.size());
        for (int i = 0; i < 3; i++) {
            // Track 2 has only nine points because frame 5 is missing; from point 5 on, point k
            // comes from frame k + 1.
            for (int k = 0; k < (i == 2 ? 9 : 10); k++) {
                int[] dot = dots[i == 2 && k >= 5 ? k + 1 : k][i];
                for (int c = 0; c < 3; c++) {
                    // Column "t k" is the k-th point of the track, not frame k, and it must match
                    // the dot's voxel exactly.
                    assertEquals(dot[c], locations.getValue("t " + k, 3 * i + c), 1e-9);
                }
            }
        }
        ResultsTable speed = ResultsTable.open(dir + "/dots.tif_Speed.csv");
        for (int k = 0; k < 9; k++) {
            // Nine steps lie between ten points; dot 0 covers sqrt(2*2 + 1*1) = sqrt(5), about
            // 2.236, on every step.
            assertEquals(Math.sqrt(5), speed.getValue("T " + k, 0), 1e-3);
            assertEquals(3, speed.getValue("T " + k, 1), 1e-9);
        }
        // Track 2's step 4 spans frames 4 to 6, from x 46 to x 42, and its value is the full 4
        // pixels rather than 2 per frame.
        assertEquals(4, speed.getValue("T 4", 2), 1e-9);
        ResultsTable msd = ResultsTable.open(dir + "/dots.tif_MSD.csv");
        for (int k = 0; k < 9; k++) {
            // Dot 1 lies 3(k+1) pixels from its start after k+1 frames, so its MSD at lag k+1 is
            // 9(k+1)^2, for example 36 at k = 1.
            assertEquals(9 * (k + 1) * (k + 1), msd.getValue("delta T " + k, 1), 1e-9);
        }
        // Each measure and image turned on in the settings leaves its own file.
        for (String name : new String[]{"trackSpider.tif", "trackSpiderXZ.tif", "trackHeatmap.tif", "angleHeatmap.tif",
                "3D_tracks.tif", "2Dtracks.zip", "Average_MSD.csv", "Totals.csv", "Euclidian.csv", "Tortuosity.csv",
                "Maximal_Excursion.csv", "XZ_Angles.csv", "XY_Angles.csv", "Convex_Hull_Volume.csv", "Total_Hull_Volume.csv"}) {
            assertTrue(name, new File(dir, "dots.tif_" + name).exists());
        }
        try (ZipFile tracks = new ZipFile(new File(dir, "dots.tif_Tracks.zip"))) {
            // One zip entry per track, so three.
            assertEquals(3, tracks.size());
        }
    }

    @Test
    public void simulatedDataHoldsDotsInEveryFrame() {
        TrackMaker_3D tracker = new TrackMaker_3D();
        // getDots gives one population of objects for each of the 100 simulated frames.
        ArrayList<Objects3DPopulation> frames = tracker.getDots(tracker.createTestImage());
        assertEquals(100, frames.size());
        for (Objects3DPopulation frame : frames) {
            // a ball clamped into the image's corner is cut into two specks of a few voxels: no balls
            int balls = 0;
            for (int i = 0; i < frame.getNbObjects(); i++) {
                balls += ((Object3DVoxels) frame.getObject(i)).getVolumeUnit() > 5 ? 1 : 0;
            }
            assertTrue(balls > 0);
            assertTrue(balls <= 50);
        }
    }

    /** one dot moving 2 pixels a frame along x, missing from frames 4 and 5, moved by jump from frame 6 on */
    private ArrayList<ArrayList<int[]>> link(int maxTSkipped, int jump) {
        // The settings are static and shared, so link sets the three it needs on every call.
        TrackMaker_3D.maxDistance = 10;
        TrackMaker_3D.distPenalty = 0;
        TrackMaker_3D.maxTSkipped = maxTSkipped;
        int[][][] dots = new int[10][][];
        for (int t = 0; t < 10; t++) {
            // This gives two fragments: frames 0 to 3 ending at x 16, and frames 6 to 9 starting
            // at x 22 + jump. Joining them spans 2 missing frames and 6 + jump pixels.
            dots[t] = new int[][]{t == 4 || t == 5 ? null : new int[]{10 + 2 * t + (t > 5 ? jump : 0), 20, 3}};
        }
        TrackMaker_3D tracker = new TrackMaker_3D();
        ArrayList<Objects3DPopulation> frames = tracker.getDots(TestImageJ.dots(dots));
        // trackData builds the frame-to-frame fragments, and linkTracks joins them using the same
        // frame populations.
        return tracker.linkTracks(tracker.trackData(frames), frames);
    }

    @Test
    public void linkTracksJoinsFragmentsOnlyAcrossShortGapsAndJumps() {
        // With 2 skipped frames allowed, the two 4-point fragments join into one track of 4 + 4 =
        // 8 points.
        assertEquals(1, link(2, 0).size());
        assertEquals(8, link(2, 0).get(0).size());
        // Allowing only 1 skipped frame keeps the fragments apart.
        assertEquals(2, link(1, 0).size());
        // A jump of 20 makes the join 26 pixels instead of 6, and the fragments stay apart even
        // with 2 skips allowed.
        assertEquals(2, link(2, 20).size());
    }

    @Test
    public void trackDataLinksNoDotFartherThanTheMaximumDistance() {
        int[][][] dots = new int[4][][];
        for (int t = 0; t < 4; t++) {
            // Each step is 12 pixels, beyond the first limit of 10 but within the second of 15.
            dots[t] = new int[][]{{10 + 12 * t, 20, 3}};
        }
        TrackMaker_3D tracker = new TrackMaker_3D();
        ImagePlus imp = TestImageJ.dots(dots);
        TrackMaker_3D.maxDistance = 10;
        for (ArrayList<int[]> track : tracker.trackData(tracker.getDots(imp))) {
            // Nothing is linked at 10, so every track holds a single dot.
            assertEquals(1, track.size());
        }
        TrackMaker_3D.maxDistance = 15;
        // At 15, all four dots form the first track.
        assertEquals(4, tracker.trackData(tracker.getDots(imp)).get(0).size());
    }

    @Test
    public void trackDataAddsOneDotPerFrameToATrack() {
        // the dot at (20,20) is not the closest one of its nearest next dot, but of the two after it
        int[][][] dots = {{{20, 20, 3}, {31, 20, 3}}, {{26, 20, 3}, {13, 20, 3}, {20, 28, 3}, {50, 50, 3}}};
        TrackMaker_3D.maxDistance = 10;
        TrackMaker_3D tracker = new TrackMaker_3D();
        for (ArrayList<int[]> track : tracker.trackData(tracker.getDots(TestImageJ.dots(dots)))) {
            for (int k = 1; k < track.size(); k++) {
                // The only link with rising x is (20,20) to (26,20), 6 pixels. The links (31,20)
                // to (26,20) at 5, (20,20) to (13,20) at 7 and (20,20) to (20,28) at 8 would fail,
                // and (50,50) lies more than 10 from every other dot.
                assertTrue(track.get(k)[0] > track.get(k - 1)[0]);
            }
        }
    }

    @Test
    public void angleHeatMapDrawsTheLastTrack() {
        TrackMaker_3D.maxDistance = 10;
        // Three points 3 pixels apart along x, all in frame 0.
        Track3D track = new Track3D(new double[]{0, 3, 6}, new double[]{0, 0, 0}, new double[]{0, 0, 0}, new int[3]);
        ImagePlus heatmap = new TrackMaker_3D().createAngleHeatMap(new Track3D[]{track});
        // A positive maximum shows the single track was drawn.
        assertTrue(heatmap.getProcessor().getStatistics().max > 0);
    }

    @Test
    public void hullVolumesGrowAsThePointsSpread() {
        // Four corners of the unit square at z = 0, and two points at z = 1 above its edge y = 0.
        double[] x = {0, 1, 0, 1, 0, 1}, y = {0, 0, 1, 1, 0, 0}, z = {0, 0, 0, 0, 1, 1};
        double[] wx = new double[6], wy = new double[6], wz = new double[6];
        for (int i = 0; i < 6; i++) {
            // The wide track is the same shape scaled by 4.
            wx[i] = 4 * x[i];
            wy[i] = 4 * y[i];
            wz[i] = 4 * z[i];
        }
        Track3D narrow = new Track3D(x, y, z, new int[6]);
        Track3D wide = new Track3D(wx, wy, wz, new int[6]);
        TrackMaker_3D tracker = new TrackMaker_3D();
        // getCHVs is given 4 and returns one row per track, and each of the first three values
        // must be larger for the wide track.
        double[][] local = tracker.getCHVs(new Track3D[]{narrow, wide}, 4);
        for (int j = 0; j < 3; j++) {
            assertTrue(local[1][j] > local[0][j]);
        }
        // getTHVs returns one row per track, and only the wide track's row is checked.
        double[] total = tracker.getTHVs(new Track3D[]{wide})[0];
        assertEquals(5, total[2], 1e-9);
        for (int j = 3; j < 6; j++) {
            assertTrue(total[j] > total[j - 1]);
        }
    }
}
