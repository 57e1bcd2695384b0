package Commons.Fitting.Polynomial2D;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

/**
 * Least squares fit of a two-dimensional polynomial (see TwoDPolynomialFunction) to values z at points (x,y)
 * with the Levenberg-Marquardt optimizer of commons-math3.
 * The problem is linear in the coefficients; the optimizer scales the parameters by the Jacobian column norms
 * and uses a pivoting QR decomposition, so it converges in a few iterations even for large pixel coordinates.
 *
 */
public class TwoDPolynomial {

	private final LeastSquaresProblem problem;

	/**
	 * Sets up the fit.
	 *
	 * @param x x coordinates of the points
	 * @param y y coordinates of the points
	 * @param z values at the points
	 * @param degree polynomial degree in each of x and y
	 * @param start start coefficients, (degree+1)^2 values ordered as in TwoDPolynomialFunction
	 * @param limits maximum number of evaluations and of iterations
	 */
	public TwoDPolynomial ( double[] x, double[] y, double[] z, int degree, double[] start, int[] limits ) {
		TwoDPolynomialFunction function = new TwoDPolynomialFunction( x, y, degree );
		problem = new LeastSquaresBuilder()
				.model( function.retMVF(), function.retMMF() )
				.target( z )
				.start( start )
				.maxEvaluations( limits [ 0 ] )
				.maxIterations( limits [ 1 ] )
				.build();
	}

	/**
	 * Runs the fit. Exceptions of commons-math3 (e.g. TooManyEvaluationsException) are passed on.
	 *
	 * @return optimum, its point holds the fitted coefficients
	 */
	public LeastSquaresOptimizer.Optimum doFit () {
		return new LevenbergMarquardtOptimizer().optimize( problem );
	}
}
