/*
 * ImageJ plugin entry point that calls TrackMaker_3D.Menu(true) when run, ignoring arg.
 */
package DorreVia.Tracking;

import ij.plugin.PlugIn;

public class TrackMaker_3D_Menu implements PlugIn {

	@Override
	public void run(String arg) {
		TrackMaker_3D.Menu(true);
	}
}
