package DorreVia.Tracking;

import ij.ImagePlus;
import ij.process.ImageProcessor;

/* Draws a track into the z-stack of an image: the polyline through its points in their order. */
class Lines3D{
	//x and y in pixels, z the 0-based slice index; consecutive drawn points touch in 3D
	ImagePlus Lines3D(ImagePlus img, int[] x, int[] y, int[] z, int value, int thickness){
		for(int k = 0; k<x.length; k++){
			int k0 = Math.max(k-1, 0);
			int dx = x[k]-x[k0];
			int dy = y[k]-y[k0];
			int dz = z[k]-z[k0];
			int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz));
			for(int s = (k == 0 ? 0 : 1); s<=steps; s++){
				double f = steps == 0 ? 0 : (double)s/steps;
				ImageProcessor ip = img.getStack().getProcessor((int)Math.round(z[k0]+f*dz)+1);
				ip.setValue(value);
				ip.setLineWidth(thickness);
				ip.drawDot((int)Math.round(x[k0]+f*dx), (int)Math.round(y[k0]+f*dy));
			}
		}
		return img;
	}
}
