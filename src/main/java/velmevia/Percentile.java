package velmevia;

/**
 * Percentile of a histogram
 */
public class Percentile {

	/**
	 * The smallest bin whose cumulative count reaches the fraction q of all counts.
	 */
	public double getPercentile(double q, int[] histogram) {
		long total = 0;
		for (int h : histogram)
			total += h;

		double limit = q*total;
		long cum = 0;
		for (int i=0; i<histogram.length; i++) {
			cum += histogram[i];
			if (cum >= limit)
				return i;
		}
		// Reached only for q above 1 (last bin) or an empty histogram (-1).
		return histogram.length - 1;
	}
} // class Percentile
