package Commons.Fitting.Polynomial2D;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

/**
 * Two-dimensional polynomial p(x,y) = sum over i,j = 0..degree of a[i*(degree+1)+j] * x^i * y^j,
 * evaluated at a fixed set of points as a function of the (degree+1)^2 coefficients a.
 *
 */
public class TwoDPolynomialFunction {

	private final double[] x;
	private final double[] y;
	private final int degree;

	/**
	 * Creates the polynomial function for the given points.
	 *
	 * @param x x coordinates of the points
	 * @param y y coordinates of the points
	 * @param degree polynomial degree in each of x and y
	 */
	public TwoDPolynomialFunction ( double[] x, double[] y, int degree ) {
		this.x = x;
		this.y = y;
		this.degree = degree;
	}

	/**
	 * Returns the monomials x^i * y^j of one point, ordered as the coefficients.
	 *
	 * @param k point index
	 * @return vector of (degree+1)^2 monomials
	 */
	private double[] monomials ( int k ) {
		double[] res = new double[( degree + 1 ) * ( degree + 1 )];
		double xi = 1.0;
		for ( int i = 0; i <= degree; i ++ ) {
			double xiyj = xi;
			for ( int j = 0; j <= degree; j ++ ) {
				res [ i * ( degree + 1 ) + j ] = xiyj;
				xiyj *= y [ k ];
			}
			xi *= x [ k ];
		}
		return res;
	}

	/**
	 * Returns the function mapping the coefficient vector a to the polynomial values at the points.
	 *
	 * @return model function
	 */
	public MultivariateVectorFunction retMVF () {
		return new MultivariateVectorFunction() {
			@Override
			public double[] value ( double[] a ) {
				double[] res = new double[x.length];
				for ( int k = 0; k < x.length; k ++ ) {
					double[] m = monomials( k );
					for ( int l = 0; l < m.length; l ++ ) {
						res [ k ] += a [ l ] * m [ l ];
					}
				}
				return res;
			}
		};
	}

	/**
	 * Returns the Jacobian of the model function: row k holds the monomials of point k.
	 *
	 * @return Jacobian function
	 */
	MultivariateMatrixFunction retMMF () {
		return new MultivariateMatrixFunction() {
			@Override
			public double[][] value ( double[] a ) {
				double[][] res = new double[x.length][];
				for ( int k = 0; k < x.length; k ++ ) {
					res [ k ] = monomials( k );
				}
				return res;
			}
		};
	}
}
