package DorreVia.Tracking;

/* One finished track: the centres of its objects in voxel coordinates and their frame indices. */
class Track3D{
	Track3D(double[] x, double[] y, double[] z, int[] t){
		this.x = x;
		this.y = y;
		this.z = z;
		this.t = t;
	}
	double[] x;
	double[] y;
	double[] z;
	int[] t;
}
