package DorreVia.Tracking;

import ij.ImagePlus;
import ij.io.Opener;
import ij.plugin.PlugIn;

import java.io.InputStream;

/* Example for TrackMaker_3D: loads the bundled [X,Y,Time] 8-bit TIFF stack
 * with white dots marking microtubule ends and shows it as "Microtubules".*/

public class Load_Microtubule_Ends implements PlugIn {


	public void run(String arg) {
		// The leading slash resolves the path from the classpath root, not this package; a missing
		// resource yields null.
		InputStream stream = this.getClass().getResourceAsStream("/resources/MicroTubuleEnds8bit.tif");
		Opener opener = new Opener();
		ImagePlus microtubules = opener.openTiff(stream, "Microtubules");
		microtubules.show();

	}
}
