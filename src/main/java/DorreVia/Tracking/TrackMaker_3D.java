/*
 * Detects objects in every time frame of a 3D time-lapse stack, joins them into tracks and reports
 * motion measures as tables and images, as an ImageJ plugin. run picks the active image, or builds
 * a simulated random-walk stack when none is open, and hands it to the two-argument constructor,
 * which drives the whole pipeline. Menu loads or asks for settings into static fields, getDots
 * labels each frame, trackData joins mutual nearest neighbours between consecutive frames,
 * linkTracks closes gaps of up to maxTSkipped missing frames, and AnalyzeTracks draws the tracks
 * and fills the static t3ds array. Every later step reads t3ds and the static settings, so those
 * steps must run after AnalyzeTracks, and getSteps must fill the per-track metric arrays before
 * getData reports them. Between steps, tracks are lists of {frame, object index} pairs pointing
 * into the per-frame populations.
 */
package DorreVia.Tracking;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.PlugIn;
import ij.plugin.ZProjector;
import ij.plugin.frame.RoiManager;

import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;

import mcib3d.geom.Object3D;
import mcib3d.geom.Object3DVoxels;
import mcib3d.geom.Objects3DPopulation;
import mcib3d.geom.Voxel3D;
import mcib3d.image3d.ImageInt;
import mcib3d.image3d.ImageLabeller;

import mcib_plugins.tools.RoiManager3D_2;

/**
 * ImageJ calls run on an instance made with the no-argument constructor, while the two-argument
 * constructor performs the analysis; settings and results live in static fields so the static Menu
 * and the instance methods share them.
 */
public class TrackMaker_3D implements PlugIn {
    /**
     * Calculation switches set by Menu, from the settings file or the dialog, and read by the
     * constructor to decide which measures to compute.
     */
    static boolean MSD, speed, plot;
    /**
     * saveData and showData decide whether tables and images are written to ImageDir or opened on
     * screen; saveTracks controls the 3D ROI archive, and averages adds a per-time mean table to
     * each measure.
     */
    static boolean saveTracks, showData, saveData, averages, EUD, MME, CHV;
    /**
     * Keep leaves the 3D ROI manager open after AnalyzeTracks; the other four switch on
     * tortuosity, cumulative path length, growing hull volume and step angles.
     */
    static boolean Tort, Total, Keep, THV, Angles;
    /**
     * The image under analysis; output file names and the sizes of the spider and heat-map
     * canvases are taken from it.
     */
    static ImagePlus imp;
    /**
     * lineThickness is the width of drawn 3D track lines, LCHlen the window length in points for
     * local hull volumes, and maxTSkipped the largest number of missing frames a gap may span in
     * linkTracks, where frame differences of 1 to maxTSkipped+1 are tried.
     */
    static int lineThickness, LCHlen, maxTSkipped;
    /**
     * maxDistance is the strict upper bound on a link length in both trackData and linkTracks, and
     * it also sets the half-width of the angle heat map; distPenalty adds h*distPenalty in
     * quadrature to a gap link spanning h frames.
     */
    static double maxDistance, distPenalty;
    /**
     * One entry per final track, set by AnalyzeTracks and read by every later measurement and
     * image method.
     */
    static Track3D[] t3ds;
    /**
     * Output folder taken from the image's original file or the temp directory; file names are
     * appended with no separator added, so it must end in one.
     */
    static String ImageDir;
    /**
     * Per-track step measures filled together by getSteps; row i belongs to t3ds[i] and has one
     * value per step, so a track of n points gives n-1 values.
     */
    double[][] Euclidians, Tortuosities, Speeds, Totals, MEs, XZAngles, XYAngles;
    
    
    @Override
    public void run(String arg) {
        // The white foreground and black background matter later: Fill in createTestImage and Draw
        // in the image methods paint with 255, and Clear in AnalyzeTracks blanks to 0.
        IJ.setForegroundColor(255, 255, 255);
        IJ.setBackgroundColor(0, 0, 0);
        // Any ROI manager left from an earlier run is closed before this run adds ROIs.
        RoiManager rm = RoiManager.getInstance();
        if (rm != null) {
            rm.close();
        }
        // Walks the windows backwards and removes every non-image window except the Log, logging
        // each title first, so old tables do not linger; wds[i] is paired with nonImageTitles[i]
        // by index.
        Window[] wds = WindowManager.getAllNonImageWindows();
        String[] nonImageTitles = WindowManager.getNonImageTitles();
        for(int i = wds.length-1; i>=0; i--){
            if(!nonImageTitles[i].equals("Log")){
                IJ.log(nonImageTitles[i]);
                wds[i].removeNotify();
                WindowManager.removeWindow(wds[i]);
            }
        }
        IJ.log("Closing old result windows");
        // With no image open, a simulated stack is analysed and the dialog is always shown;
        // otherwise the active image is used, and showDialog false lets Menu reuse saved settings
        // without asking.
        if (WindowManager.getCurrentImage() == null) {
            // Sets result files to .csv with column headers and row numbers, so every table saved
            // in this run, including the settings file, uses that format.
            IJ.run("Input/Output...", "jpeg=85 gif=-1 file=.csv use_file save_column save_row");
            boolean showDialog = true;
            ImagePlus testImage = createTestImage();
            ImageDir = IJ.getDirectory("temp");
            IJ.log("No image open, data simulted, results saved in:");
            IJ.log(ImageDir);
            // The constructor runs the whole analysis before the test image is shown.
            new TrackMaker_3D(testImage, showDialog);
            testImage.show();
            
            
        }  else {
        // getOriginalFileInfo gives null for an image that did not come from a file, and
        // dereferencing it throws the NullPointerException that selects the temp directory.
        try {
            ImageDir = IJ.getImage().getOriginalFileInfo().directory;
        } catch (NullPointerException ex) {
            ImageDir = IJ.getDirectory("temp");
            IJ.log("No storage directory found, results saved in:");
            IJ.log(ImageDir);
        }
            IJ.run("Input/Output...", "jpeg=85 gif=-1 file=.csv use_file save_column save_row");
            boolean showDialog = false;
            
            new TrackMaker_3D(IJ.getImage(), showDialog);
        }
    }
    
    /**
     * Builds a 512x512, 100-slice, 100-frame 8-bit hyperstack with 50 random-walking blobs, so the
     * plugin can be tried without data. Each blob starts at x and y in 6..505 and z in 5..94, and
     * in every frame it is painted on seven slices as discs of diameter 1,2,3,4,3,2,1 centred on
     * slice z. Per-frame steps are -12..12 in x and y and -6..4 in z; clamping z to 4..96 keeps
     * slices z-3 to z+3 inside the stack.
     */
    public ImagePlus createTestImage(){
        ImagePlus image = IJ.createImage("HyperStack", "8-bit grayscale-mode", 512, 512, 1, 100, 100);
        for(int i = 0; i<50; i++){
            int x = (int)(Math.random()*500)+6;
            int y = (int)(Math.random()*500)+6;
            int z = (int)(Math.random()*90)+5;
            for(int j = 1; j<=100; j++){
                // setPositionWithoutUpdate selects channel 1, the slice and frame j, so Fill
                // paints only that plane in the foreground colour.
                image.setPositionWithoutUpdate(1, z-3, j);
                image.setRoi(new OvalRoi(x,y,1,1));
                IJ.run(image, "Fill", "slice");
                image.setPositionWithoutUpdate(1, z-2, j);
                image.setRoi(new OvalRoi(x,y,2,2));
                IJ.run(image, "Fill", "slice");
                image.setPositionWithoutUpdate(1, z-1, j);
                image.setRoi(new OvalRoi(x,y,3,3));
                IJ.run(image, "Fill", "slice");
                image.setPositionWithoutUpdate(1, z, j);
                image.setRoi(new OvalRoi(x,y,4,4));
                IJ.run(image, "Fill", "slice");
                image.setPositionWithoutUpdate(1, z+1, j);
                image.setRoi(new OvalRoi(x,y,3,3));
                IJ.run(image, "Fill", "slice");
                image.setPositionWithoutUpdate(1, z+2, j);
                image.setRoi(new OvalRoi(x,y,2,2));
                IJ.run(image, "Fill", "slice");
                image.setPositionWithoutUpdate(1, z+3, j);
                image.setRoi(new OvalRoi(x,y,1,1));
                IJ.run(image, "Fill", "slice");
                x+=(int)(Math.random()*25)-12;
                y+=(int)(Math.random()*25)-12;
                z+=(int)(Math.random()*11)-6;
                if(x<0){x = 0;}else if(x>511){x=511;}
                if(y<0){y = 0;}else if(y>511){y=511;}
                if(z<4){z = 4;}else if(z>96){z=96;}
            }
        }
        // Calibrates the stack as 1 x 1 pixel in X and Y with a voxel depth of 5.12 pixel units.
        IJ.run(image, "Properties...", "unit=pixel pixel_width=1.0000 pixel_height=1.0000 voxel_depth=5.12");
        return image;
    }
    
    /**
     * Runs the full pipeline in a fixed order: settings, per-frame detection, frame-to-frame
     * tracking, gap linking, drawing and Track3D creation, then the measures chosen in Menu and
     * the four summary images. Nothing runs if Menu returns false.
     */
    public TrackMaker_3D(ImagePlus Image, boolean showDialog) {
        imp = Image;
        boolean MenuOK = Menu(showDialog);
        if (MenuOK) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            IJ.log("Finding objects" + sdf.format(Calendar.getInstance().getTime()));
            ArrayList<Objects3DPopulation> trackList = getDots(Image);
            IJ.log("Starting tracking" + sdf.format(Calendar.getInstance().getTime()));
            
            ArrayList<ArrayList<int[]>> tracks = trackData(trackList);
            IJ.log("Finished tracking" + sdf.format(Calendar.getInstance().getTime()));
            // Only frame 1 with all its slices is copied; AnalyzeTracks uses it as a canvas of the
            // right 3D size for drawing every track.
            ImagePlus firstFrame = new Duplicator().run(Image, 1, 1, 1, Image.getNSlices(), 1, 1);
            // linkTracks merges lists in place, so the reassigned list has fewer, longer tracks
            // whose consecutive entries may jump more than one frame.
            tracks = linkTracks(tracks, trackList);
            ImagePlus trackCanvas = AnalyzeTracks(tracks, firstFrame, trackList);
            if (showData) {
                trackCanvas.show();
            }
            if (saveData) {
                IJ.log("Saving data in " + ImageDir);
            }
            // Position tables are produced whenever the show and save flags allow, regardless of
            // the calculation switches.
            getTrackData(t3ds, showData, saveData);
            IJ.log("Starting calculations " + sdf.format(Calendar.getInstance().getTime()));
            
            if (MSD) {
                double[][] MSDs = getMSDs(t3ds);
                getMSDdata(MSDs, showData, saveData, averages);
            }
            // getSteps computes all seven step measures at once, so it runs if any of them is
            // requested, and it must come before the getData calls that read the instance arrays.
            if (speed || EUD || Tort || Total || MME || Angles) {
                getSteps(t3ds);
                if (speed) {
                    getData(Speeds, showData, saveData, averages, "Speed");
                }
                if (EUD) {
                    getData(Euclidians, showData, saveData, averages, "Euclidian");
                }
                if (Tort) {
                    getData(Tortuosities, showData, saveData, averages, "Tortuosity");
                }
                if (Total) {
                    getData(Totals, showData, saveData, averages, "Totals");
                }
                if (MME) {
                    getData(MEs, showData, saveData, averages, "Maximal_Excursion");
                }
                if (Angles) {
                    getData(XZAngles, showData, saveData, averages, "XZ_Angles");
                    getData(XYAngles, showData, saveData, averages, "XY_Angles");
                }
            }
            if (CHV) {
                IJ.log("Starting Local Convex Hull " + sdf.format(Calendar.getInstance().getTime()));
                double[][] CHVs = getCHVs(t3ds, LCHlen);
                getData(CHVs, showData, saveData, averages, "Convex_Hull_Volume");
            }
            if (THV) {
                IJ.log("Starting Total Convex Hull "+ sdf.format(Calendar.getInstance().getTime()));
                double[][] THVs = getTHVs(t3ds);
                getData(THVs, showData, saveData, averages, "Total_Hull_Volume");
            }
            // The finish time is taken here, before the four images are built and saved, so the
            // logged time excludes that work.
            Calendar cal = Calendar.getInstance();
            // The spider and heat-map images are always built; the flags decide only whether they
            // are shown or saved.
            ImagePlus spider = createTrackSpider(t3ds);
            ImagePlus spiderZ = createTrackSpiderZ(t3ds);
            ImagePlus heat = createTrackHeatMap(t3ds);
            ImagePlus angle = createAngleHeatMap(t3ds);
            if(showData){
                spider.show();
                spiderZ.show();
                heat.show();
                angle.show();
            }
            if(saveData){
                IJ.saveAs(spider, "Tiff", ImageDir + Image.getTitle() + "_trackSpider.tif");
                IJ.saveAs(spiderZ, "Tiff", ImageDir + Image.getTitle() + "_trackSpiderXZ.tif");
                IJ.saveAs(heat, "Tiff", ImageDir + Image.getTitle() + "_trackHeatmap.tif");
                IJ.saveAs(angle, "Tiff", ImageDir + Image.getTitle() + "_angleHeatmap.tif");
                // The current ROI manager is saved as the 2D track archive only when it holds at
                // least one ROI.
                RoiManager rm = RoiManager.getRoiManager();
                if(rm.getCount()>0){
                    rm.runCommand("Save", (ImageDir+Image.getTitle()+"_2Dtracks.zip"));
                }
            }
            IJ.log("Program finished " + sdf.format(cal.getTime()));
        } else {
            IJ.log("User canceled");
        }
    }

    
    /**
     * No-argument constructor for ImageJ to instantiate the plugin before calling run; it does no
     * work.
     */
    public TrackMaker_3D(){
    }

    /**
     * Builds a direction map of XY step vectors. Every step is drawn as a line from the canvas
     * centre (maxDistance, maxDistance) to the centre plus its displacement, so with maxDistance
     * 10 a step of dx=3, dy=-2 runs from (10,10) to (13,8).
     */
    public ImagePlus createAngleHeatMap(Track3D[] t3ds){
        ImageStack trackAngles = new ImageStack(((int)maxDistance)*2, ((int)maxDistance)*2);
        for(int i = 0; i<t3ds.length; i++){
            // A fresh stack per track with one slice per point; slice j+1 receives step j, so
            // slice 1 stays empty.
            ImagePlus imgs = IJ.createImage("angles2", ((int)maxDistance)*2, ((int)maxDistance)*2, t3ds[i].x.length, 8);
            for(int j = 1; j<t3ds[i].x.length; j++){
                imgs.setPosition(1, j+1, 1);
                imgs.setRoi(new Line(maxDistance, maxDistance, t3ds[i].x[j]-t3ds[i].x[j-1]+maxDistance, t3ds[i].y[j]-t3ds[i].y[j-1]+maxDistance));
                if(trackAngles.getRoi() != null){
                    IJ.run(imgs, "Draw", "slice");
                }
            }
            // Summing each per-track stack, then summing those sums over all tracks, makes each
            // pixel grow with how often steps passed through it, scaled by the drawing value.
            ZProjector z = new ZProjector(imgs);
            z.setMethod(ZProjector.SUM_METHOD);
            z.doProjection();
            trackAngles.addSlice(z.getProjection().getProcessor());
        }
        ImagePlus angleStack = new ImagePlus("angleStack", trackAngles);
        ZProjector zp = new ZProjector(angleStack);
        zp.setMethod(ZProjector.SUM_METHOD);
        zp.doProjection();
        ImagePlus heatmap = zp.getProjection();
        // The log transform and min/max reset compress the counts, so rare directions stay visible
        // next to the dense centre under the Fire LUT.
        IJ.run(heatmap, "Log", "");
        IJ.resetMinAndMax(heatmap);
        heatmap.setTitle("Angle_Heatmap(Log)");
        IJ.run(heatmap, "Fire", "");
        return(heatmap);
    }
    /**
     * Draws each track's XY path at its real image position on its own slice, then sum-projects,
     * so overlapping paths add up. Single-point tracks are skipped because a polyline needs two
     * points. Each drawn polyline is also added to a new ROI manager.
     */
    public ImagePlus createTrackHeatMap(Track3D[] t3ds){
        // One 8-bit slice per track, the size of the analysed image, so track i is drawn on slice
        // i+1.
        ImagePlus imgs = IJ.createImage("trackSpider",imp.getWidth(),imp.getHeight(), t3ds.length, 8);
        RoiManager rm = new RoiManager();
        for(int i=0; i<t3ds.length; i++){
            float[] trackX = new float[t3ds[i].x.length];
            float[] trackY = new float[t3ds[i].y.length];
            for(int j=0; j<t3ds[i].x.length; j++){
                trackX[j] = (float)t3ds[i].x[j];
                trackY[j] = (float)t3ds[i].y[j];
            }
            if(trackX.length>1){               
                imgs.setPosition(1, i+1, 1);
                PolygonRoi Trackspider = new PolygonRoi(trackX, trackY, trackX.length, Roi.POLYLINE);
                imgs.setRoi(Trackspider);
                if(imgs.getRoi() != null){
                    IJ.run(imgs, "Draw", "slice");
                    rm.addRoi(Trackspider);
                }
            }
        }        
        ZProjector projector = new ZProjector(imgs);
        projector.setMethod(ZProjector.SUM_METHOD);
        projector.doProjection();
        ImagePlus finalpic = projector.getProjection();
        finalpic.setTitle("Track_Heatmap");
        IJ.run(finalpic, "Fire", "");
        return(finalpic);
    }
    
    /**
     * Same layout as createTrackSpider but in the X-Z plane: each track is shifted so its first
     * point sits at (width, nSlices), the centre of a canvas twice the image width by twice the
     * slice count.
     */
    public ImagePlus createTrackSpiderZ(Track3D[] t3ds){
        ImagePlus imgs = IJ.createImage("trackSpider",imp.getWidth() * 2, imp.getNSlices() * 2, t3ds.length, 8);
        float r = 0;
        for(int i=0; i<t3ds.length; i++){
            float[] trackX = new float[t3ds[i].x.length];
            float[] trackZ = new float[t3ds[i].z.length];
            for(int j=0; j<t3ds[i].x.length; j++){
                // r collects the largest absolute X or Z offset from the start over all tracks;
                // with nSlices 100, a start at z=20 and a later z=27 plots at 107 and raises r to
                // at least 7.
                trackX[j] = (float)t3ds[i].x[j] - (float)(t3ds[i].x[0]) + imp.getWidth();
                trackZ[j] = (float)t3ds[i].z[j] - (float)(t3ds[i].z[0]) + imp.getNSlices();
                r = Math.max( Math.max(r, Math.abs(trackZ[j]-imp.getNSlices())), Math.abs(trackX[j]-imp.getWidth()));
            }
            if(trackX.length>1){               
                imgs.setPosition(1, i+1, 1);
                PolygonRoi Trackspider = new PolygonRoi(trackX, trackZ, trackX.length, Roi.POLYLINE);
                imgs.setRoi(Trackspider);
                if(imgs.getRoi() != null){
                    IJ.run(imgs, "Draw", "slice");
                    
                }
            }
        }        
        ZProjector projector = new ZProjector(imgs);
        projector.setMethod(ZProjector.SUM_METHOD);
        projector.doProjection();
        ImagePlus finalpic = projector.getProjection();
        // Specify places a 2r by 2r rectangle centred on the common start point, and Duplicator
        // copies just that region, cropping the canvas to the widest excursion.
        IJ.run(finalpic, "Specify...", "width="+r*2+" height="+r*2+" x="+imp.getWidth()+" y="+imp.getNSlices()+" centered");
        ImagePlus finalpic2 = new Duplicator().run(finalpic);
        finalpic2.setTitle("Track_Spider_XZ");
        IJ.run(finalpic2, "glasbey", "");
        return(finalpic2);
    }
        
    /**
     * Overlays all tracks with their starting points moved to one common origin, so their spread
     * in X and Y can be compared. Each track is drawn on its own slice of a canvas twice the image
     * size, and the slices are sum-projected.
     */
    public ImagePlus createTrackSpider(Track3D[] t3ds){
        ImagePlus imgs = IJ.createImage("trackSpider",imp.getWidth() * 2, imp.getHeight() * 2, t3ds.length, 8);
        float r = 0;
        for(int i=0; i<t3ds.length; i++){
            float[] trackX = new float[t3ds[i].x.length];
            float[] trackY = new float[t3ds[i].y.length];
            for(int j=0; j<t3ds[i].x.length; j++){
                // The offset keeps the first point at (width, height); with width 512, a track
                // starting at x=100 plots x=130 at 542, an offset of 30 that counts toward r.
                trackX[j] = (float)t3ds[i].x[j] - (float)(t3ds[i].x[0]) + imp.getWidth();
                trackY[j] = (float)t3ds[i].y[j] - (float)(t3ds[i].y[0]) + imp.getHeight();
                r = Math.max( Math.max(r, Math.abs(trackY[j]-imp.getHeight())), Math.abs(trackX[j]-imp.getWidth()));
            }
            if(trackX.length>1){    
                imgs.setPosition(1, i+1, 1);
                PolygonRoi Trackspider = new PolygonRoi(trackX, trackY, trackX.length, Roi.POLYLINE);
                imgs.setRoi(Trackspider);
                if(imgs.getRoi() != null){
                    IJ.run(imgs, "Draw", "slice");
                }
            }
        }        
        ZProjector projector = new ZProjector(imgs);
        projector.setMethod(ZProjector.SUM_METHOD);
        projector.doProjection();
        ImagePlus finalpic = projector.getProjection();
        // Crops to the smallest centred square that holds every track, r pixels on each side of
        // the origin.
        IJ.run(finalpic, "Specify...", "width="+r*2+" height="+r*2+" x="+imp.getWidth()+" y="+imp.getHeight()+" centered");
        IJ.log("cropping to " + r + " at " + imp.getWidth());
        ImagePlus finalpic2 = new Duplicator().run(finalpic);
        finalpic2.setTitle("Track_Spider");
        IJ.run(finalpic2, "glasbey", "");
        return(finalpic2);
    }
        
    
    /**
     * Closes gaps between tracks whose end and start lie h frames apart. A track's first and last
     * entries give its start and end frames and the objects whose centres are compared. Candidate
     * links are collected, conflicting ones are switched off, and the rest are merged by appending
     * one list to another.
     */
    public ArrayList<ArrayList<int[]>> linkTracks(ArrayList<ArrayList<int[]>> tracks, ArrayList<Objects3DPopulation> poparray) {
        ArrayList<int[]> buff0;
        ArrayList<int[]> buff1;
        ArrayList<TrackLink> links = new ArrayList();
        IJ.log("Linking tracks");
        // Links for all h are collected before any merging, so the list is ordered by h, then by
        // the two track indices, and that order sets the merge order below.
        for (int h = 1; h <= maxTSkipped + 1; h++) {
            for (int i = 0; i < tracks.size(); i++) {
                buff0 = tracks.get(i);
                // t0start and t0end are the frames of the first and last entries of track i.
                int t0start = (buff0.get(0))[0];
                int t0end = buff0.get((buff0.size() - 1))[0];
                for (int ii = 0; ii < tracks.size(); ii++) {
                    if (i != ii) {
                        buff1 = tracks.get(ii);
                        int t1start = buff1.get(0)[0];
                        int t1end = buff1.get((buff1.size() - 1))[0];
                        // Each unordered pair is visited twice, as (i, ii) and as (ii, i), so a
                        // valid gap is recorded once from each side with opposite before flags;
                        // the loop check below switches off one copy.
                        if (0 < (t1start - t0end)) {
                            if ((t1start - t0end) == h) {
                                Objects3DPopulation pop0 = poparray.get((buff0.get((buff0.size() - 1)))[0]);
                                Objects3DPopulation pop1 = poparray.get(((buff1.get(0)))[0]);
                                Object3D obj1 = pop0.getObject(buff0.get((buff0.size() - 1))[1]);
                                Object3D obj2 = pop1.getObject(buff1.get(0)[1]);

                                double x1 = obj1.getCenterX();
                                double y1 = obj1.getCenterY();
                                double z1 = obj1.getCenterZ();
                                double x2 = obj2.getCenterX();
                                double y2 = obj2.getCenterY();
                                double z2 = obj2.getCenterZ();
                                // The gap enters as an extra dimension: centre offsets of 3, 4 and
                                // 0 with h=2 and distPenalty 1 give sqrt(9+16+0+4), about 5.39,
                                // which must stay below maxDistance.
                                double dist = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2) + Math.pow(z1 - z2, 2) + Math.pow(h * distPenalty, 2));
                                if (dist < maxDistance) {
                                    // Link for track i ending h frames before track ii starts,
                                    // with follow true so it is merged unless switched off.
                                    TrackLink link = new TrackLink(i, ii, dist, (t1start - t0end), false, true);
                                    links.add(link);
                                }
                            }
                        } else if (0 < (t0start - t1end)) {
                            if ((t0start - t1end) == h) {
                                Objects3DPopulation pop0 = poparray.get((buff0.get((0)))[0]);
                                Objects3DPopulation pop1 = poparray.get(((buff1.get((buff1.size() - 1))))[0]);
                                Object3D obj1 = pop0.getObject(buff0.get(0)[1]);
                                Object3D obj2 = pop1.getObject(buff1.get((buff1.size() - 1))[1]);
                                double x1 = obj1.getCenterX();
                                double y1 = obj1.getCenterY();
                                double z1 = obj1.getCenterZ();
                                double x2 = obj2.getCenterX();
                                double y2 = obj2.getCenterY();
                                double z2 = obj2.getCenterZ();
                                double dist = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2) + Math.pow(z1 - z2, 2) + Math.pow(h * distPenalty, 2));
                                if (dist < maxDistance) {
                                    // Mirror case: track ii ends h frames before track i starts,
                                    // so the before flag is set.
                                    TrackLink link = new TrackLink(i, ii, dist, (t0start - t1end), true, true);
                                    links.add(link);
                                }
                            }
                        }
                    }
                }

            }
        }
        
        // Switches off links that compete for the same track end. When one end is claimed by two
        // different partners, the longer link loses; when two links join the same two tracks with
        // their indices swapped, the link with the smaller trackOne is kept.
        IJ.log("recursive checking");
        for(int i = 0; i<links.size(); i++){
            TrackLink link1 = links.get(i);
            for(int j = 0; j<links.size(); j++){
                if (i != j) {
                    TrackLink link2 = links.get(j);
                    // Example: link1 has trackOne A, trackTwo B and before false, so B follows A;
                    // link2 has trackOne C, trackTwo A and before true, so C also follows A. Both
                    // use A's end.
                    if(link1.trackOne == link2.trackTwo && link1.trackTwo != link2.trackOne && link1.before != link2.before){    //check whether any merge events can be cleared up by removing one link            
                            if(link1.Distance<link2.Distance){                      //check which merge event has the shortest distance
                                link2.follow = false;                               //remove the longest
                            }else{link1.follow = false;}
                    }else if(link1.trackOne == link2.trackTwo && link1.trackTwo == link2.trackOne){ //check for loops in the data
                        if(link1.trackOne < link2.trackOne){                     //if in a loop the first track stays
                            link2.follow = false;
                        }else{link1.follow =false;}
                    }
                }
            }
        }
            
        // Absorbed lists are only collected here and are removed after all merges, because link
        // indices refer to positions in tracks and would shift if lists were removed inside the
        // loop.
        ArrayList<ArrayList<int[]>>removals = new ArrayList();
        // Links are merged from last to first, so larger gaps are merged before smaller ones, and
        // each merge only has to rename indices in links earlier in the list.
        for (int i = (links.size() - 1); i >= 0; i--) {
            TrackLink link = links.get(i);            
            if(link.follow){
                if (link.before) {
                    // With before set, trackTwo is the earlier track: the later list, trackOne, is
                    // appended to it, which keeps entries in time order, and trackOne is scheduled
                    // for removal.
                    ArrayList tr1 = tracks.get(link.trackTwo);
                    ArrayList tr0 = tracks.get(link.trackOne);
                    tr1.addAll(tr0);
                    removals.add(tr0);
                    // Earlier links that attach to the absorbed track's free end are redirected to
                    // the track that now holds its entries; a link that attaches to its
                    // already-joined start is only logged and left unchanged.
                    for(int j = 0; j<i; j++){
                        TrackLink link2 = links.get(j);
                        if(link2.follow){//check whether any merge events can happen
                            if(link2.trackOne == link.trackOne){ //if there is a merge event
                                if(!link2.before){                 //which conflicts with the a new merging
                                    link2.trackOne = link.trackTwo;     //merge to the correct index
                                }else{
                                IJ.log("linking error");}     //two merges happening at the same time is an error/exception
                            }else if(link2.trackTwo == link.trackOne){
                                if(link2.before){
                                    IJ.log("linking checked " + link.trackOne + " " + link.trackTwo);
                                    IJ.log("linking checked " + link2.trackOne + " " + link2.trackTwo);
                                    IJ.log("" + link2.trackTwo + " renamed to " + link.trackTwo);
                                    link2.trackTwo = link.trackTwo;
                                }else{
                                IJ.log("linking error");}
                            }
                        }
                    }
                } else {
                    // Without before, trackOne is the earlier track and absorbs trackTwo; the
                    // renaming below follows the branch above with the roles swapped.
                    ArrayList tr0 = tracks.get(link.trackOne);
                    ArrayList tr1 = tracks.get(link.trackTwo);
                    tr0.addAll(tr1);
                    removals.add(tr1);
                    for(int j = 0; j<i; j++){
                        TrackLink link2 = links.get(j);
                        if(link2.follow){
                            if(link2.trackOne == link.trackTwo){
                                if(!link2.before){
                                    link2.trackOne = link.trackOne;
                                }else{
                                IJ.log("linking error");}
                            }else if(link2.trackTwo == link.trackTwo){
                                if(link2.before){
                                    link2.trackTwo = link.trackOne;
                                }else{
                                IJ.log("linking error");}

                            }     
                        }
                    }
                }
            }
        }        
        
        // remove(Object) matches a list through equals, which compares entries one by one, and
        // int[] entries compare by identity, so a list matches only a list holding the very same
        // arrays in the same order.
        for(int i = 0; i<removals.size(); i++){
            tracks.remove(removals.get(i));
        }

        IJ.log("" + tracks.size() + " remaining tracks after linking");
        return tracks;
    }
    
    /**
     * For each track of three or more points, entry j (from 2 on) is the convex hull volume of the
     * first j points, so the hull grows as the track proceeds, and entries 0 and 1 stay 0. If the
     * hull computation throws, the previous entry is repeated, so a failure at j=2 records 0.
     * Tracks of one or two points leave a null row.
     */
    public double[][] getTHVs(Track3D[] t3ds){
        double[][] THVs = new double[t3ds.length][];
        for(int i = 0; i<t3ds.length; i++){
            Track3D t3d = t3ds[i];
            if(t3d.x.length>2){
                double[]THV = new double[t3d.x.length];
                for(int j = 2; j<THV.length; j++){
                    double[] xt = Arrays.copyOfRange(t3ds[i].x, 0, j);
                    double[] yt = Arrays.copyOfRange(t3ds[i].y, 0, j);
                    double[] zt = Arrays.copyOfRange(t3ds[i].z, 0, j);
                    LinkedList<Voxel3D> voxels = new LinkedList();
                    for(int k = 0; k<j; k++){
                        voxels.add(new Voxel3D(xt[k], yt[k], zt[k], 255));
                    }
                    Object3DVoxels obj = new Object3DVoxels(voxels);
                    
                    try{
                        obj = obj.getConvexObject();
                        THV[j] = obj.getVolumeUnit();
                    }catch(Exception ex){
                        THV[j]= THV[j-1];
                    }
                }
                THVs[i] = THV;
            }            
        }
        return THVs;
    }
    
    
    /**
     * Local hull volume over a sliding window of length consecutive points: a 10-point track with
     * length 5 yields 6 values, the j-th covering points j to j+4. A track shorter than length
     * gets a null row. A window whose hull computation throws IndexOutOfBoundsException records 0;
     * other exceptions are not caught here.
     */
    public double[][] getCHVs(Track3D[] t3ds, int length) {
        double[][] CHVs = new double[t3ds.length][];
        for (int i = 0; i < t3ds.length; i++) {
            Track3D t3d = t3ds[i];
            if ((t3d.x.length - length + 1) > 0) {
                double[] CHV = new double[t3d.x.length - length + 1];
                for (int j = 0; j < CHV.length; j++) {
                    double[] xt = Arrays.copyOfRange(t3ds[i].x, j, j + length);
                    double[] yt = Arrays.copyOfRange(t3ds[i].y, j, j + length);
                    double[] zt = Arrays.copyOfRange(t3ds[i].z, j, j + length);
                    LinkedList<Voxel3D> voxels = new LinkedList();
                    for (int k = 0; k < length; k++) {
                        voxels.add(new Voxel3D(xt[k], yt[k], zt[k], 255));
                    }
                    Object3DVoxels obj = new Object3DVoxels(voxels);
                    try {
                        obj = obj.getConvexObject();
                        CHV[j] = obj.getVolumeUnit();
                    } catch (IndexOutOfBoundsException ex) {
                        CHV[j] = 0;
                        
                    }
                }
                CHVs[i] = CHV;
            }
        }
        return CHVs;
    }
    /**
     * Writes one table row per track, with a Track number and columns T 0, T 1 and so on holding
     * that row's values; a null row, from a track too short for the measure, keeps only its
     * number. The table is shown under name and saved as the image title plus _name.csv in
     * ImageDir.
     */
    public void getData(double[][] volumes, boolean show, boolean save, boolean averages, String name) {
        ResultsTable rt = new ResultsTable();
        int size = 0; 
        for(int i = 0; i<volumes.length; i++){
            rt.incrementCounter();
            rt.addValue("Track", i+1);
            if(volumes[i] !=null){
            if (volumes[i].length > size) {
                size = volumes[i].length;
            }
            for (int j = 0; j < volumes[i].length; j++) {
                rt.addValue("T " + j, volumes[i][j]);
            }
            }
        }
        if (show) {
            rt.show(name);
        }
        if(save){
            rt.save(ImageDir + imp.getTitle() + "_" + name + ".csv");
        }
        // The average for column i is the mean of the non-zero values at index i across tracks,
        // with shorter tracks and null rows skipped by the caught exceptions. Values 2, 0 and 4
        // average to (2+4)/2 = 3, and a column with no non-zero value gives 0/0, which is NaN.
        if (averages) {
            ResultsTable rtA = new ResultsTable();
            rtA.incrementCounter();
            for (int i = 0; i < size; i++) {
                double temp = 0;
                int c = 0;
                for (int j = 0; j < volumes.length; j++) {
                    try{
                        if(volumes[j][i]!=0){
                            temp+= volumes[j][i];
                            c++;
                        }
                    }catch(ArrayIndexOutOfBoundsException ex){}
                    catch(NullPointerException ex2){              
                    }
                }
                rtA.addValue("t" + i, temp / c);
            }
            if (show) {
                rtA.show("Average " + name);
            }
            if(save){
                rtA.save(ImageDir + imp.getTitle() + "_Average_" + name + ".csv");
            }
        }

    }
    
    /**
     * Derives all step measures from consecutive centres in one pass per track; the frame numbers
     * are not used, so a step across a gap counts as one step. Speed is the step length, total the
     * running path length, Euclidian the straight distance from the first point to point j+1,
     * tortuosity total over Euclidian, and maximal excursion the running maximum of Euclidian.
     */
    public void getSteps(Track3D[] t3ds){
        Speeds = new double[t3ds.length][];
        Euclidians = new double[t3ds.length][];
        Tortuosities = new double[t3ds.length][];
        Totals = new double[t3ds.length][];
        MEs = new double[t3ds.length][];
        XZAngles = new double[t3ds.length][];
        XYAngles = new double[t3ds.length][];
        for(int i = 0; i<t3ds.length; i++){
            Track3D t3 = t3ds[i];
            double[] speeds = new double[t3.x.length-1];
            double[] totals = new double[t3.x.length-1];
            double[] tort = new double[t3.x.length-1];
            double[] eucd = new double[t3.x.length-1];
            double[] maxE = new double[t3.x.length-1];
            double[] xzangle = new double[t3.x.length-1];
            double[] xyangle = new double[t3.x.length-1];            
            double total = 0;
            double maxEu = 0;
            // Example: points (0,0,0), (3,4,0) and (6,4,0) give speeds 5 and 3, totals 5 and 8,
            // Euclidian 5 and about 7.21, tortuosity 1 and about 1.11, and excursion 5 and about
            // 7.21.
            for(int j = 0; j<t3.x.length-1; j++){
                // Differences are earlier minus later coordinates; the angles below are atan2 of
                // the Z and Y differences against the X difference, in radians between -pi and pi.
                double x = t3.x[j]-t3.x[j+1];
                double y = t3.y[j]-t3.y[j+1];
                double z = t3.z[j]-t3.z[j+1];
                double ex = t3.x[0]-t3.x[j+1];
                double ey = t3.y[0]-t3.y[j+1];
                double ez = t3.z[0]-t3.z[j+1];
                double s = Math.sqrt( (Math.pow(x, 2)) + (Math.pow(y, 2)) + (Math.pow(z, 2)) );
                double eu = Math.sqrt( (Math.pow(ex, 2)) + (Math.pow(ey, 2)) + (Math.pow(ez, 2)) );
                total+=s;
                speeds[j] = s;
                totals[j] = total;
                eucd[j] = eu;
                // Tortuosity is set to 0 when the path length or the net distance is zero, for
                // example when the object is back at its start, instead of dividing by zero.
                if(total != 0 && eu != 0){
                    tort[j] = total/eu;
                }else{
                        tort[j] = 0;}
                maxEu = Math.max(maxEu, eu);
                maxE[j] = maxEu;
                xzangle[j] = Math.atan2(z, x);
                xyangle[j] = Math.atan2(y, x);
            }
            Speeds[i] = speeds;
            Totals[i] = totals;
            Euclidians[i] = eucd;
            Tortuosities[i] = tort;
            MEs[i] = maxE;
            XZAngles[i] = xzangle;
            XYAngles[i] = xyangle;
        }
    }
    
    /**
     * Lists every track's centres as three labelled rows (X, Y, Z), whose columns t 0, t 1 and so
     * on are positions along the track, not frame numbers. The file is saved as Locations.csv in
     * ImageDir without the image title, so a later run writing to the same folder overwrites it.
     */
    public void getTrackData(Track3D[] t3ds, boolean show, boolean save){
        double [][] xs = new double[t3ds.length][];
        double [][] ys = new double[t3ds.length][];
        double [][] zs = new double[t3ds.length][];
        ResultsTable saverT3ds = new ResultsTable();
        for(int i = 0; i<t3ds.length; i++){
            Track3D tmpT3d = t3ds[i];
            saverT3ds.incrementCounter();
            String Title = "Track " + (i+1) + " X-positions";
            saverT3ds.addLabel(Title);
            for(int j = 0; j<tmpT3d.x.length; j++){
                saverT3ds.addValue("t " + j, tmpT3d.x[j]);
            }
            saverT3ds.incrementCounter();
            Title = "Track " + (i+1) + " Y-positions";
            saverT3ds.addLabel(Title);
            for (int j = 0; j < tmpT3d.x.length; j++) {
                saverT3ds.addValue("t " + j, tmpT3d.y[j]);
            }
            saverT3ds.incrementCounter();
            Title = "Track " + (i+1) + " Z-positions";
            saverT3ds.addLabel(Title);
            for (int j = 0; j < tmpT3d.x.length; j++) {
                saverT3ds.addValue("t " + j, tmpT3d.z[j]);
            }           
        }
        if(show){
            saverT3ds.show("Track locations");
        }
        if(save){
            saverT3ds.save(ImageDir + "Locations.csv");
        }
    }
    
    /**
     * Same table layout as getData, with columns named delta T j, where column j holds the mean
     * for a lag of j+1 steps along the track.
     */
    public void getMSDdata(double[][] MSDs, boolean show, boolean save, boolean averages){
        ResultsTable rtMSD = new ResultsTable();
        int size = 0; 
        for(int i = 0; i<MSDs.length; i++){
            rtMSD.incrementCounter();
            rtMSD.addValue("Track", i+1);
            if(MSDs[i] !=null){
                if (MSDs[i].length > size) {
                size = MSDs[i].length;
            }
            for(int j = 0; j<MSDs[i].length; j++){
                rtMSD.addValue("delta T " + j, MSDs[i][j]);
            }
            }
        }
        if (show) {
            rtMSD.show("MSD");
        }
        if(save){
            rtMSD.save(ImageDir + imp.getTitle() + "_MSD.csv");
        }
        // Averages skip zero entries, and they skip lags beyond a shorter track's length through
        // the caught exception; getMSDs never leaves a row null.
        if (averages) {
            ResultsTable rtAMSD = new ResultsTable();
            rtAMSD.incrementCounter();
                for (int i = 0; i < size; i++) {
                double temp = 0;
                double c = 0;
                for(int j = 0; j<MSDs.length; j++){
                    try{
                        if(MSDs[j][i]!=0){
                            temp = temp + MSDs[j][i];
                            c++;
                            }            
                    }catch(ArrayIndexOutOfBoundsException ex){}
                }
                rtAMSD.addValue("delta t" + i, temp/c);
            }
            if(show) {
                rtAMSD.show("Average MSD");
            }
            if(save){
                rtAMSD.save(ImageDir + imp.getTitle() + "_Average_MSD.csv");
            }
        }
    }
    
    /**
     * Time-averaged MSD per track: for every start point i and every lag j that fits, the squared
     * 3D displacement is added to slot j-1 and counted, then each slot is divided by its count. A
     * 4-point track gives lags 1, 2 and 3, averaged over 3, 2 and 1 pairs.
     */
    public double[][] getMSDs(Track3D[] t3ds){
        double [][] MSDs = new double[t3ds.length][];
        for(int g = 0; g<t3ds.length; g++){
            Track3D tmpT3d = t3ds[g];
            double[] MSDearray = new double[tmpT3d.x.length-1];
            int[] MSDcount = new int[tmpT3d.x.length-1];
            for(int i = 0; i<tmpT3d.x.length; i++){
                // Counting down from the largest lag that fits keeps i+j inside the arrays; for
                // the last point the loop does not run.
                for(int j = tmpT3d.x.length-1-i; j>0; j--){
                    double x = tmpT3d.x[i]-tmpT3d.x[i+j];
                    double y = tmpT3d.y[i]-tmpT3d.y[i+j];
                    double z = tmpT3d.z[i]-tmpT3d.z[i+j];
                    double squaredDisplacement = (Math.pow(x, 2))+(Math.pow(y, 2))+(Math.pow(z, 2));
                    MSDearray[j-1] += squaredDisplacement;
                    MSDcount[j-1]++;
                }
            }
            // For tracks of two or more points every slot has at least the pair that starts at
            // point 0, so no count is zero here.
            for(int i = 0; i<MSDearray.length; i++){
                MSDearray[i] = MSDearray[i] / MSDcount[i];
            }
            MSDs[g] = MSDearray;
        }
        return MSDs;
    }
    
    /**
     * Fills every static setting and reports whether to go on. Saved settings are read from
     * TrackMakerSettings.csv under the plugins folder; if they load, they are placed into the
     * dialog and also copied straight into the statics, so with showD false the run proceeds on
     * them without asking. If loading fails, defaults are shown and the dialog is forced. After
     * OK, the choices are written back to the same file and copied into the statics; Cancel
     * returns false.
     */
    public static boolean Menu( boolean showD){
            GenericDialog gd = new GenericDialog("Settings");
            String[] choice = {"Do not calculate", "Calculate", "Calculate and show"};
                /*Getting and creating previous settings , saving them after interface appears*/
            if (!(new File(IJ.getDirectory("plugins") + "Dorrevia").exists())) {
                (new File(IJ.getDirectory("plugins") + "Dorrevia")).mkdir();
            }
            if (!(new File(IJ.getDirectory("plugins") + "Dorrevia/Tracking").exists())) {
                (new File(IJ.getDirectory("plugins") + "Dorrevia/Tracking")).mkdir();
            }
            // ResultsTable.open throws IOException when the file cannot be read, and a key missing
            // from the table leads to the IllegalArgumentException in the same catch, so a partly
            // written file also falls back to defaults.
            try {
                ResultsTable rt = ResultsTable.open(IJ.getDirectory("plugins") + "Dorrevia/Tracking/TrackMakerSettings.csv");
                gd.setFont(new Font("Arial Bold", Font.PLAIN, 12));
                gd.addMessage("Previous settings loaded");
                gd.addMessage("___________________________________");
                gd.addMessage("Tracking settings");
                gd.setInsets(0, 20, 0);
                gd.addNumericField("Maximum track distance", rt.getValue("maxD",0), 2);
                gd.setInsets(0, 20, 0);
                gd.addNumericField("Maximum number of missing frames", rt.getValue("maxTSkipped", 0),0);
                gd.setInsets(0, 20, 0);
                gd.addNumericField("Time gap distance penalty", rt.getValue("distPenalty", 0),2);
                gd.setInsets(0, 20, 0);
                gd.addNumericField("Line thickness", rt.getValue("line", 0), 0);
                gd.addMessage("___________________________________");
                gd.addMessage("Track calculations");
                // Boolean.valueOf yields true only for the text "true" in any case, so a blank or
                // any other stored value leaves the box unchecked.
                gd.addCheckbox("Steps", Boolean.valueOf(rt.getStringValue("Step size", 0)));
                gd.addCheckbox("Total Distance", Boolean.valueOf(rt.getStringValue("Total Distance", 0)));
                gd.addCheckbox("Mean Squared Displacement", Boolean.valueOf(rt.getStringValue("Mean Squared Displacement", 0)));
                gd.addCheckbox("Mean Maximal excursion", Boolean.valueOf(rt.getStringValue("Mean Maximal Excursion", 0)));
                gd.addCheckbox("Euclidian distance", Boolean.valueOf(rt.getStringValue("Euclidian distance", 0)));
                gd.addCheckbox("Tortuosity", Boolean.valueOf(rt.getStringValue("Tortuosity", 0)));
                gd.addCheckbox("Angles", Boolean.valueOf(rt.getStringValue("Angles", 0)));
                gd.addCheckbox("Total Convex Hull Volume (Slow)", Boolean.valueOf(rt.getStringValue("Total Convex Hull Volume", 0)));
                gd.addCheckbox("Local Convex Hull Volume", Boolean.valueOf(rt.getStringValue("Local Convex Hull Volume", 0)));
                gd.setInsets(0, 20, 0);
                gd.addNumericField("Local Convex Hull size", rt.getValue("Local Convex Hull size", 0), 0);
                gd.addMessage("___________________________________");
                gd.addMessage("Data options");
                gd.addCheckbox("Calculate averages", Boolean.valueOf(rt.getStringValue("Averages", 0)));
                gd.addCheckbox("Save Tracks", Boolean.valueOf(rt.getStringValue("Tracks", 0)));
                gd.addCheckbox("Save Data", Boolean.valueOf(rt.getStringValue("Save data", 0)));
                gd.addCheckbox("Show Data", Boolean.valueOf(rt.getStringValue("Show data", 0)));
                gd.addCheckbox("Plot results", Boolean.valueOf(rt.getStringValue("Plot data", 0)));
                gd.addCheckbox("Keep 3D Manager open", Boolean.valueOf(rt.getStringValue("Keep Manager", 0)));
                rt.show("Previous settings");
                MSD = Boolean.valueOf(rt.getStringValue("Mean Squared Displacement", 0));
                speed = Boolean.valueOf(rt.getStringValue("Step size", 0));
                Total = Boolean.valueOf(rt.getStringValue("Total Distance", 0));
                plot = Boolean.valueOf(rt.getStringValue("Plot data", 0));
                saveTracks = Boolean.valueOf(rt.getStringValue("Tracks", 0));
                showData = Boolean.valueOf(rt.getStringValue("Show data", 0));
                saveData = Boolean.valueOf(rt.getStringValue("Save data", 0));
                averages = Boolean.valueOf(rt.getStringValue("Averages", 0));
                EUD = Boolean.valueOf(rt.getStringValue("Euclidian distance", 0));
                MME = Boolean.valueOf(rt.getStringValue("Mean Maximal Excursion", 0));
                THV = Boolean.valueOf(rt.getStringValue("Total Convex Hull Volume", 0));
                CHV = Boolean.valueOf(rt.getStringValue("Local Convex Hull Volume", 0));
                Tort = Boolean.valueOf(rt.getStringValue("Tortuosity", 0));
                Keep = Boolean.valueOf(rt.getStringValue("Keep Manager", 0));
                Angles = Boolean.valueOf(rt.getStringValue("Angles", 0));
                maxDistance = rt.getValue("maxD", 0);
                maxTSkipped = (int) rt.getValue("maxTSkipped", 0);
                distPenalty = rt.getValue("distPenalty", 0);
                lineThickness = (int) rt.getValue("line", 0);
                LCHlen = (int) rt.getValue("Local Convex Hull size", 0);
            } catch (IOException | IllegalArgumentException ex) {
                // Rebuilding the dialog drops any fields added before the exception, so the field
                // order read back below is the same in both branches.
                gd = new GenericDialog("Settings");
                gd.addMessage("No (complete) previous settings exist");
                gd.addMessage("___________________________________");
                gd.addMessage("Tracking settings");
                gd.setInsets(0, 20, 0);
                gd.addNumericField("maximum track distance", 10, 2);
                gd.setInsets(0, 20, 0);
                gd.addNumericField("Maximum number of missing frames", 5,0);
                gd.setInsets(0, 20, 0);
                gd.addNumericField("Time gap distance penalty", 0,2);
                gd.setInsets(0, 20, 0);
                gd.addNumericField("Line thickness", 5, 0);
                gd.addMessage("___________________________________");
                gd.addMessage("Track calculations");
                gd.addCheckbox("Steps", false);
                gd.addCheckbox("Total Distance", false);
                gd.addCheckbox("Mean Squared Displacement", false);
                gd.addCheckbox("Mean Maximal excursion", false);
                gd.addCheckbox("Euclidian distance", false);
                gd.addCheckbox("Tortuosity", false);
                gd.addCheckbox("Angles", false);
                gd.addCheckbox("Total Convex Hull Volume (Slow)", false);
                gd.addCheckbox("Local Convex Hull Volume", false);
                gd.setInsets(0, 20, 0);
                gd.addNumericField("Number of points to take\nin Local Convex Hull ", 5, 0);
                gd.addMessage("___________________________________");
                gd.addMessage("Data options");
                gd.addCheckbox("Calculate averages", false);
                gd.addCheckbox("Save Tracks", false);
                gd.addCheckbox("Save Data", false);
                gd.addCheckbox("Show Data", false);
                gd.addCheckbox("Plot results", false);
                gd.addCheckbox("Keep Manager", false);                     
                // Without usable saved settings the user has to confirm values, so the dialog is
                // shown even when the caller asked to skip it.
                showD = true;
            }
            
            if(showD){
                gd.showDialog();
                if (gd.wasCanceled()) {
                    return false;
                } else {
                    // Numbers and checkboxes are read in the order they were added, each kind with
                    // its own counter; the local hull size is the fifth numeric field, so the
                    // fifth getNextNumber reads it even though the field sits among the
                    // checkboxes.
                    maxDistance = gd.getNextNumber();
                    maxTSkipped = (int)gd.getNextNumber();
                    distPenalty = gd.getNextNumber();
                    lineThickness = (int)gd.getNextNumber();
                    // These locals share names with the static switches, which is why the statics
                    // are assigned through the class name below.
                    boolean step = gd.getNextBoolean();
                    boolean total = gd.getNextBoolean();
                    boolean MSD = gd.getNextBoolean();
                    boolean MAXE = gd.getNextBoolean();
                    boolean Eucl = gd.getNextBoolean();
                    boolean Tort = gd.getNextBoolean();
                    boolean Angle = gd.getNextBoolean();
                    boolean THV = gd.getNextBoolean();
                    boolean CHV = gd.getNextBoolean();
                    boolean Avg = gd.getNextBoolean();
                    boolean Tracks = gd.getNextBoolean();
                    boolean Savd = gd.getNextBoolean();
                    boolean Showd = gd.getNextBoolean();
                    boolean Plot = gd.getNextBoolean();
                    boolean Keepm = gd.getNextBoolean();
                    LCHlen = (int)gd.getNextNumber();
                    // The column names written here are the keys read in the loading branch; if a
                    // key is renamed on only one side, the next load throws and falls back to
                    // defaults.
                    ResultsTable rt = new ResultsTable();
                    rt.incrementCounter();
                    rt.addValue("maxD", maxDistance);
                    rt.addValue("maxTSkipped", maxTSkipped);
                    rt.addValue("distPenalty", distPenalty);
                    rt.addValue("line", lineThickness);
                    rt.addValue("Step size", Boolean.toString(step));
                    rt.addValue("Mean Squared Displacement", Boolean.toString(MSD));
                    rt.addValue("Mean Maximal Excursion", Boolean.toString(MAXE));
                    rt.addValue("Euclidian distance", Boolean.toString(Eucl));
                    rt.addValue("Total Convex Hull Volume", Boolean.toString(THV));
                    rt.addValue("Local Convex Hull Volume", Boolean.toString(CHV));
                    rt.addValue("Local Convex Hull size", LCHlen);
                    rt.addValue("Tortuosity", Boolean.toString(Tort));
                    rt.addValue("Averages", Boolean.toString(Avg));
                    rt.addValue("Total Distance", Boolean.toString(total));
                    rt.addValue("Angles", Boolean.toString(Angle));
                    rt.addValue("Tracks", Boolean.toString(Tracks));
                    rt.addValue("Save data", Boolean.toString(Savd));
                    rt.addValue("Show data", Boolean.toString(Showd));
                    rt.addValue("Plot data", Boolean.toString(Plot));
                    rt.addValue("Keep Manager", Boolean.toString(Keepm));
                    rt.save(IJ.getDirectory("plugins") + "Dorrevia/Tracking/TrackMakerSettings.csv");
                    TrackMaker_3D.MSD = MSD;
                    TrackMaker_3D.speed = step;
                    TrackMaker_3D.plot = Plot;
                    TrackMaker_3D.saveTracks = Tracks;
                    TrackMaker_3D.saveData = Savd;
                    TrackMaker_3D.showData = Showd;
                    TrackMaker_3D.averages = Avg;
                    TrackMaker_3D.EUD = Eucl;
                    TrackMaker_3D.MME = MAXE;
                    TrackMaker_3D.CHV = CHV;
                    TrackMaker_3D.Tort = Tort;
                    TrackMaker_3D.Total = total;
                    TrackMaker_3D.Keep = Keepm;
                    TrackMaker_3D.THV = THV;
                    TrackMaker_3D.Angles = Angle;
                    return true;
                }
            }
            else{return true;}
    }
    
    /**
     * Turns each track into image form and a Track3D. Two blank copies of the first frame are
     * made: allTracks collects every track's 3D line, while tracked is cleared before each track
     * so it holds that track alone. The single-track image is labelled and its population added to
     * the 3D ROI manager. Integer centres are used for drawing, and double centres with each
     * entry's frame number build the Track3D.
     */
    public ImagePlus AnalyzeTracks(ArrayList<ArrayList<int[]>> tracks, ImagePlus Image, ArrayList<Objects3DPopulation> poparraylist) {
        RoiManager3D_2 rm = new RoiManager3D_2();
        rm.run("");
        ImagePlus tracked = new Duplicator().run(Image);
        ImagePlus allTracks = new Duplicator().run(Image);
        IJ.run(tracked, "Select All", "");
        // Clear fills with the background colour, so black is set before each clear and both
        // copies start at zero.
        IJ.setBackgroundColor(0, 0, 0);
        IJ.run(tracked, "Clear", "stack");
        IJ.run(allTracks, "Select All", "");
        IJ.setBackgroundColor(0, 0, 0);
        IJ.run(allTracks, "Clear", "stack");
        t3ds = new Track3D[tracks.size()];
        for (int j = 0; j < tracks.size(); j++) {IJ.run(tracked, "Clear", "stack");
            ArrayList<int[]> track = tracks.get(j);
            int[] x = new int[track.size()];
            int[] y = new int[track.size()];
            int[] z = new int[track.size()];
            int[] t = new int[track.size()];
            double[] xd = new double[track.size()];
            double[] yd = new double[track.size()];
            double[] zd = new double[track.size()];
            for(int k = 0; k<track.size(); k++){
                int[] loc = track.get(k);
                Object3D obj = poparraylist.get(loc[0]).getObject(loc[1]);
                x[k] = (int)obj.getCenterX();
                y[k] = (int)obj.getCenterY();
                z[k] = (int)obj.getCenterZ();
                t[k] = loc[0];
                xd[k] = obj.getCenterX();
                yd[k] = obj.getCenterY();
                zd[k] = obj.getCenterZ();
            }
            t3ds[j] = new Track3D(xd,yd,zd,t);
            Lines3D lines = new Lines3D();
            // The value returned by Lines3D replaces each image reference, so later clears and
            // labelling work on the drawn images; both images get the same point lists.
            tracked = lines.Lines3D(tracked,x,y,z, 255,lineThickness);
            allTracks = lines.Lines3D(allTracks,x,y,z, 255,lineThickness);
            // Labelling the single-track image yields only the objects that make up this track.
            ImageInt img = ImageInt.wrap(tracked);            
            ImageLabeller labeller = new ImageLabeller();
            ImageInt labels = labeller.getLabels(img);
            Objects3DPopulation population = new Objects3DPopulation(labels);            
            rm.addObjects3DPopulation(population);
        }
        // Selects every object in the 3D manager and renames them with the prefix Track; a failure
        // is only logged.
        try{
        rm.handleExtension("Manager3D_SelectAll", null);
        Object[] renaming = new Object[1];
        renaming[0] = "Track ";
        rm.handleExtension("Manager3D_Rename", renaming);
        }catch(Exception e){IJ.log("renaming error");}
        // The 3D objects are saved as the image title plus _Tracks.zip in ImageDir; a failure is
        // logged and the run continues.
        if(saveTracks){
            Object[] args = new Object[1];
            args[0] = ImageDir + imp.getTitle() + "_Tracks.zip";
            try{
            rm.handleExtension("Manager3D_Save", args);
            }catch(Exception e){
                IJ.log("Error saving tracks");
            }
        }
        // Unless Keep is set, the 3D manager is closed and each non-image window whose title
        // contains RoiManager is removed from the window list.
        if(!Keep){
            rm.handleExtension("Manager3D_Close", null);
            Window[] wds = WindowManager.getAllNonImageWindows();
            String[] nonImageTitles = WindowManager.getNonImageTitles();
            for (int i = 0; i < wds.length; i++) {
                if(nonImageTitles[i].contains("RoiManager"))
                WindowManager.removeWindow(wds[i]);
            }
        }
        allTracks.setTitle("3D_tracks");
        if(saveData){
            IJ.saveAs(allTracks, "Tiff", ImageDir + imp.getTitle() + "_3D_tracks.tif");
        }
        return(allTracks);
    }
    
    
    /**
     * Frame-to-frame tracking. Each object in frame 0 starts a one-entry track; then, for each
     * pair of consecutive frames, objects of the earlier frame are matched to objects of the next.
     * A pair is accepted only if the two are mutual nearest centres, the later object is in no
     * track yet, and their 3D centre distance is below maxDistance. An object after frame 0 that
     * neither joins a track nor starts a pair with the next frame gets no track.
     */
    public ArrayList<ArrayList<int[]>> trackData(ArrayList<Objects3DPopulation> poparray) {
        ArrayList<ArrayList<int[]>> tracks = new ArrayList();
        ArrayList<Object3D> trackedObjects = new ArrayList();
        Objects3DPopulation pop = poparray.get(0);
        if(pop.getNbObjects()>0){
            for(int i = 0; i<pop.getNbObjects(); i++){
                ArrayList<int[]> ObjectsOne = new ArrayList();
                // getIndexOf maps the object back to its index in the population, the form stored
                // in every entry.
                int[] loc = {0, (pop.getIndexOf( pop.getObject(i) ))};
                ObjectsOne.add(loc);
                tracks.add(ObjectsOne);
                trackedObjects.add(pop.getObject(i));
            }
        }
        for (int i = 0; i < (poparray.size() - 1); i++) {
            Objects3DPopulation list1 = poparray.get(i);
            Objects3DPopulation list2 = poparray.get(i + 1);
            // A frame pair with an empty side adds no entries, so tracks reaching it stop growing
            // here.
            if (list1.getNbObjects() > 0 && list2.getNbObjects() > 0) {
                // Objects are visited from the highest index down; a later object claimed by one
                // match cannot be taken by another, so the visiting order can change which object
                // wins.
                for (int j = list1.getNbObjects() - 1; j >= 0; j--) {
                    Object3D o1 = list1.getObject(j);
                    Object3D o2 = list2.closestCenter(o1, false);
                    // link only when both objects are each other's closest neighbour
                    if (o1 == list1.closestCenter(o2, false)) {
                        double x2 = o1.getCenterX();
                        double y2 = o1.getCenterY();
                        double x1 = o2.getCenterX();
                        double y1 = o2.getCenterY();
                        double z2 = o1.getCenterZ();
                        double z1 = o2.getCenterZ();
                        double distance = Math.sqrt((Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2) + Math.pow((z2 - z1), 2)));
                        // A later object that is already in a track is never taken twice; the case
                        // is only logged.
                        if (!trackedObjects.contains(o2)) {                            
                            if (trackedObjects.contains(o1)) {
                                // The labelled break leaves both search loops as soon as the new
                                // entry has been appended to the track containing entry {i, j}.
                                searchTracks:
                                for(int k = 0; k<tracks.size(); k++){
                                    ArrayList<int[]> track = tracks.get(k);
                                    for(int ki = 0; ki<track.size(); ki++){
                                        int[] t = track.get(ki);
                                        int[] d = {i, j};
                                        if(t[0]==d[0] && t[1] == d[1]){
                                            if(distance<maxDistance){
                                                int[] loc = {i+1, (list2.getIndexOf(o2))};
                                                track.add(loc);
                                                trackedObjects.add(o2);
                                                break searchTracks;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // o1 is in no track yet, so a new two-entry track starts at {i, j}
                                // and continues with o2.
                                if(distance<maxDistance){
                                    ArrayList<int[]> track = new ArrayList();
                                    int[] d1 = {i, j};
                                    int[] d2 = {(i+1), (list2.getIndexOf(o2))};
                                    track.add(d1);
                                    track.add(d2);
                                    tracks.add(track);
                                    trackedObjects.add(list1.getObject(j));
                                    trackedObjects.add(o2);
                                }
                            }
                        } else {IJ.log("object already mapped");}
                    } else {
                        // Fallback when o1 and its nearest object are not mutual: further
                        // candidates come from kClosestCenter in rising rank p, and the first one
                        // whose own nearest object in frame i is o1, which is still free and lies
                        // within maxDistance, is accepted.
                        for(int p = 1; p<list2.getNbObjects(); p++){
                        Object3D o3 = list2.kClosestCenter(o1, p, false);
                        double x2 = o1.getCenterX();
                        double y2 = o1.getCenterY();
                        double x3 = o3.getCenterX();
                        double y3 = o3.getCenterY();
                        double z2 = o1.getCenterZ();
                        double z3 = o3.getCenterZ();
                        double distance = Math.sqrt((Math.pow((x2 - x3), 2) + Math.pow((y2 - y3), 2) + Math.pow((z2 - z3), 2)));
                        if ( o1 == list1.closestCenter(o3, false) ) {
                            // m records whether an entry was appended, because the labelled break
                            // leaves only the search loops, not the candidate loop.
                            int m = 0;
                            if (!trackedObjects.contains(o3)) {                            
                                if (trackedObjects.contains(o1)) {                              
                                    searchTracks:
                                    for(int k = 0; k<tracks.size(); k++){
                                        ArrayList<int[]> track = tracks.get(k);
                                        for(int ki = 0; ki<track.size(); ki++){
                                            int[] t = track.get(ki);
                                            int[] d = {i, j};
                                            if(Arrays.equals(t, d)){
                                                if(distance<maxDistance){
                                                    int[] loc = {i+1, (list2.getIndexOf(o3))};
                                                    track.add(loc);
                                                    trackedObjects.add(o3);
                                                    m = 1;
                                                    break searchTracks;
                                                }
                                            }
                                        }
                                    }
                                    if(m == 1){
                                        // Setting p to the object count ends the candidate loop
                                        // after a successful append.
                                        p = list2.getNbObjects();
                                    }
                                } else {
                                    if(distance<maxDistance){                                   
                                        ArrayList<int[]> track = new ArrayList();
                                        int[] d1 = {i, j};
                                        int[] d2 = {(i+1), (list2.getIndexOf(o3))};
                                        track.add(d1);
                                        track.add(d2);
                                        tracks.add(track);
                                        trackedObjects.add(list1.getObject(j));
                                        trackedObjects.add(o3);
                                        p = list2.getNbObjects();
                                    }
                                }
                            }
                        }
                    }
                }
                }
            }
        }
        IJ.log("" + (tracks.size()) + " tracks found");
        return tracks;
    }
    
    /**
     * Splits the hyperstack into one 3D stack per time frame (channel 1, all slices) and labels
     * each into a population of objects; list position i holds frame i+1, and that position is the
     * frame number stored in track entries.
     */
    public ArrayList<Objects3DPopulation> getDots(ImagePlus imp) {
        ArrayList<Objects3DPopulation> popArray = new ArrayList();
        for (int i = 0; i < imp.getNFrames(); i++) {
            // Dropping the selection makes Duplicator copy the whole frame rather than a selected
            // region.
            imp.killRoi();
            ImagePlus temp = new Duplicator().run(imp, 1, 1, 1, imp.getNSlices(), i + 1, i + 1);
            temp.setTitle("Time Frame " + i);
            ImageInt img = ImageInt.wrap(temp);
            ImageLabeller labeller = new ImageLabeller();
            ImageInt labels = labeller.getLabels(img);
            popArray.add(new Objects3DPopulation(labels));
        }
        return(popArray);
    }
}
