package DorreVia.Tracking;

/**
 * Candidate link between two tracks, given as int indices, holding their Distance and integer
 * deltaT.
 */
class TrackLink{
	TrackLink(int one, int two, double d, int deltaT, boolean before, boolean follow){
		trackOne = one;
		trackTwo = two;
		this.deltaT = deltaT;
		Distance = d; 
		this.before = before;
		this.follow = follow;
	}
	int trackOne;
	int trackTwo;
	int deltaT;
	double Distance;
	//boolean indicating if the next candidate has to be before the current one. (Or if both have to be in both orders)
	boolean before;
	boolean follow;
}
