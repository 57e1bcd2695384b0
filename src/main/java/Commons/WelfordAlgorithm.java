package Commons;

/**
 * Computes mean and sample standard deviation of a vector in one pass with Welford's algorithm.
 * A null vector is treated as an empty one (ArrayIndexing.getSubArray returns null for an empty selection).
 *
 */
public class WelfordAlgorithm {

	private int n = 0;
	private double mean = 0.0;
	private double m2 = 0.0;

	/**
	 * Runs the algorithm over the given values.
	 *
	 * @param values data vector, may be null or empty
	 */
	public WelfordAlgorithm ( double[] values ) {
		if ( values == null ) {
			return;
		}
		for ( double value : values ) {
			n ++;
			double delta = value - mean;
			mean += delta / n;
			m2 += delta * ( value - mean );
		}
	}

	/**
	 * Returns the mean of the values.
	 *
	 * @return mean, or NaN if there are no values
	 */
	public double getMean () {
		return ( n > 0 ) ? mean : Double.NaN;
	}

	/**
	 * Returns the sample standard deviation of the values (divisor n-1).
	 *
	 * @return standard deviation, or 0 if there are fewer than two values
	 */
	public double getSD () {
		return ( n > 1 ) ? Math.sqrt( m2 / ( n - 1 ) ) : 0.0;
	}
}
