/* Stand-in for the 3D ImageJ Suite's 3D Manager: a plain window listing the objects by name,
 * with only what TrackMaker_3D calls. */
package mcib_plugins.tools;

import ij.IJ;
import ij.WindowManager;
import ij.plugin.PlugIn;
import java.awt.Frame;
import java.awt.List;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import mcib3d.geom.Object3DVoxels;
import mcib3d.geom.Objects3DPopulation;
import mcib3d.geom.Voxel3D;

public class RoiManager3D_2 implements PlugIn {
    private final Frame frame = new Frame("RoiManager3D");
    private final List list = new List(20, true);
    private final ArrayList<Object3DVoxels> objects = new ArrayList<Object3DVoxels>();

    public void run(String arg) {
        frame.add(list);
        frame.setSize(250, 400);
        frame.setVisible(true);
        WindowManager.addWindow(frame);
    }

    public void addObjects3DPopulation(Objects3DPopulation population) {
        for (int i = 0; i < population.getNbObjects(); i++) {
            objects.add((Object3DVoxels) population.getObject(i));
            list.add("obj" + objects.size());
        }
    }

    public String handleExtension(String name, Object[] args) {
        if (name.equals("Manager3D_SelectAll")) {
            for (int i = 0; i < list.getItemCount(); i++) {
                list.select(i);
            }
        } else if (name.equals("Manager3D_Rename")) {
            int[] selected = list.getSelectedIndexes();
            for (int n = 0; n < selected.length; n++) {
                list.replaceItem("" + args[0] + (n + 1), selected[n]);
                list.select(selected[n]);
            }
        } else if (name.equals("Manager3D_Save")) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream((String) args[0]))) {
                PrintStream out = new PrintStream(zip);
                for (int i = 0; i < objects.size(); i++) {
                    zip.putNextEntry(new ZipEntry(list.getItem(i)));
                    for (Voxel3D v : objects.get(i).getVoxels()) {
                        out.println((int) v.x + " " + (int) v.y + " " + (int) v.z);
                    }
                    out.flush();
                    zip.closeEntry();
                }
            } catch (IOException ex) {
                IJ.log("3D Manager: " + ex);
            }
        } else if (name.equals("Manager3D_Close")) {
            frame.dispose();
            WindowManager.removeWindow(frame);
        }
        return null;
    }
}
