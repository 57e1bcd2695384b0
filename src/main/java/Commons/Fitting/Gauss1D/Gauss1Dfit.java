package Commons.Fitting.Gauss1D;

import java.util.List;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

/**
 * Least squares fit of a rotationally symmetric Gaussian amp * exp(-r^2/(2*sigma^2)) (+ offset) to pixel values
 * against their distance r from a given centre, with the Levenberg-Marquardt optimizer of commons-math3.
 * The results are stored in the public fields.
 *
 */
public class Gauss1Dfit {

	private static final int MAX_EVALUATIONS = 1000;
	private static final int MAX_ITERATIONS = 1000;

	/** volume 2*pi*amp*sigma^2 */
	public double vol;
	/** x coordinate of the centre (as given) */
	public double x0;
	/** y coordinate of the centre (as given) */
	public double y0;
	/** fitted width, equal to sigmaY */
	public double sigmaX;
	/** fitted width, equal to sigmaX */
	public double sigmaY;
	/** fitted offset, 0 without offset */
	public double offset;
	/** fitted amplitude (peak height above the offset) */
	public double amp;

	private final double[] r2;
	private final double[] values;
	private final boolean withOffset;

	/**
	 * Sets up the fit.
	 *
	 * @param x x coordinates of the pixels
	 * @param y y coordinates of the pixels
	 * @param x0 x coordinate of the centre
	 * @param y0 y coordinate of the centre
	 * @param values pixel values
	 * @param withOffset true: fit a constant offset, false: offset is 0
	 */
	public Gauss1Dfit ( List<Double> x, List<Double> y, double x0, double y0, List<Double> values, boolean withOffset ) {
		this.x0 = x0;
		this.y0 = y0;
		this.withOffset = withOffset;
		r2 = new double[x.size()];
		this.values = new double[values.size()];
		for ( int k = 0; k < r2.length; k ++ ) {
			double dx = x.get( k ) - x0;
			double dy = y.get( k ) - y0;
			r2 [ k ] = dx * dx + dy * dy;
			this.values [ k ] = values.get( k );
		}
	}

	/**
	 * Runs the fit and fills the public fields. MaxCountExceededException and ConvergenceException of
	 * commons-math3 are passed on.
	 *
	 * @param amp start amplitude
	 * @param sigma start width
	 * @param offset start offset, ignored without offset
	 */
	public void doFit ( double amp, double sigma, double offset ) {
		MultivariateVectorFunction model = new MultivariateVectorFunction() {
			@Override
			public double[] value ( double[] p ) {
				double[] res = new double[r2.length];
				for ( int k = 0; k < r2.length; k ++ ) {
					res [ k ] = p [ 0 ] * Math.exp( - r2 [ k ] / ( 2.0 * p [ 1 ] * p [ 1 ] ) ) + ( withOffset ? p [ 2 ] : 0.0 );
				}
				return res;
			}
		};
		MultivariateMatrixFunction jacobian = new MultivariateMatrixFunction() {
			@Override
			public double[][] value ( double[] p ) {
				double[][] res = new double[r2.length][3];
				for ( int k = 0; k < r2.length; k ++ ) {
					double e = Math.exp( - r2 [ k ] / ( 2.0 * p [ 1 ] * p [ 1 ] ) );
					res [ k ][ 0 ] = e;
					res [ k ][ 1 ] = p [ 0 ] * e * r2 [ k ] / ( p [ 1 ] * p [ 1 ] * p [ 1 ] );
					res [ k ][ 2 ] = withOffset ? 1.0 : 0.0;
				}
				return res;
			}
		};
		LeastSquaresOptimizer.Optimum opt = new LevenbergMarquardtOptimizer().optimize( new LeastSquaresBuilder()
				.model( model, jacobian )
				.target( values )
				.start( new double[] { amp, sigma, withOffset ? offset : 0.0 } )
				.maxEvaluations( MAX_EVALUATIONS )
				.maxIterations( MAX_ITERATIONS )
				.build() );

		this.amp = opt.getPoint().getEntry( 0 );
		sigmaX = Math.abs( opt.getPoint().getEntry( 1 ) );
		sigmaY = sigmaX;
		this.offset = opt.getPoint().getEntry( 2 );
		vol = 2.0 * Math.PI * this.amp * sigmaX * sigmaX;
	}
}
