package Commons.Fitting.Gauss2D;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

/**
 * Least squares fit of an elliptic two-dimensional Gaussian without rotation
 * f(x,y) = vol / (2*pi*|wx*wy|) * exp(-(x-x0)^2/(2*wx^2) - (y-y0)^2/(2*wy^2)) + offset
 * with the Levenberg-Marquardt optimizer of commons-math3.
 * The parameter vector is always [vol, x0, y0, wx, wy, offset]; the widths may come out negative (only their
 * absolute values matter). Without offset the offset is fixed at 0 (its Jacobian column is zero).
 *
 */
public class TwoDGaussian {

	private final double[] x;
	private final double[] y;
	private final double[] values;
	private final double[] start;
	private final int[] limits;
	private final boolean withOffset;

	/**
	 * Sets up the fit.
	 *
	 * @param x x coordinates of the pixels
	 * @param y y coordinates of the pixels
	 * @param values pixel values
	 * @param init start values [amplitude (peak height), x0, y0, wx, wy, offset]; the amplitude is converted to the volume
	 * @param limits maximum number of evaluations and of iterations
	 * @param withOffset true: fit a constant offset, false: offset is 0
	 */
	public TwoDGaussian ( double[] x, double[] y, double[] values, double[] init, int[] limits, boolean withOffset ) {
		this.x = x;
		this.y = y;
		this.values = values;
		this.limits = limits;
		this.withOffset = withOffset;
		start = init.clone();
		start [ 0 ] = init [ 0 ] * 2.0 * Math.PI * Math.abs( init [ 3 ] * init [ 4 ] );
		if ( ! withOffset ) {
			start [ 5 ] = 0.0;
		}
	}

	/**
	 * Returns the Gaussian of volume 1 at one pixel.
	 *
	 * @param p parameters
	 * @param k pixel index
	 * @return function value
	 */
	private double unitGauss ( double[] p, int k ) {
		double dx = x [ k ] - p [ 1 ];
		double dy = y [ k ] - p [ 2 ];
		return 1.0 / ( 2.0 * Math.PI * Math.abs( p [ 3 ] * p [ 4 ] ) )
				* Math.exp( - dx * dx / ( 2.0 * p [ 3 ] * p [ 3 ] ) - dy * dy / ( 2.0 * p [ 4 ] * p [ 4 ] ) );
	}

	/**
	 * Runs the fit. MaxCountExceededException and ConvergenceException of commons-math3 are passed on.
	 *
	 * @return optimum, its point holds [vol, x0, y0, wx, wy, offset]
	 */
	public LeastSquaresOptimizer.Optimum doFit () {
		MultivariateVectorFunction model = new MultivariateVectorFunction() {
			@Override
			public double[] value ( double[] p ) {
				double offset = withOffset ? p [ 5 ] : 0.0;
				double[] res = new double[x.length];
				for ( int k = 0; k < x.length; k ++ ) {
					res [ k ] = p [ 0 ] * unitGauss( p, k ) + offset;
				}
				return res;
			}
		};
		MultivariateMatrixFunction jacobian = new MultivariateMatrixFunction() {
			@Override
			public double[][] value ( double[] p ) {
				double[][] res = new double[x.length][6];
				for ( int k = 0; k < x.length; k ++ ) {
					double e = unitGauss( p, k );
					double g = p [ 0 ] * e;
					double dx = x [ k ] - p [ 1 ];
					double dy = y [ k ] - p [ 2 ];
					res [ k ][ 0 ] = e;
					res [ k ][ 1 ] = g * dx / ( p [ 3 ] * p [ 3 ] );
					res [ k ][ 2 ] = g * dy / ( p [ 4 ] * p [ 4 ] );
					res [ k ][ 3 ] = g * ( dx * dx / ( p [ 3 ] * p [ 3 ] ) - 1.0 ) / p [ 3 ];
					res [ k ][ 4 ] = g * ( dy * dy / ( p [ 4 ] * p [ 4 ] ) - 1.0 ) / p [ 4 ];
					res [ k ][ 5 ] = withOffset ? 1.0 : 0.0;
				}
				return res;
			}
		};
		return new LevenbergMarquardtOptimizer().optimize( new LeastSquaresBuilder()
				.model( model, jacobian )
				.target( values )
				.start( start )
				.maxEvaluations( limits [ 0 ] )
				.maxIterations( limits [ 1 ] )
				.build() );
	}
}
