package Commons;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This Class provides a collection of functions to perform simple calculations on multidimensional arrays of known size.
 *
 */
public class ArrayCalc {

	// **************************
	// * BOOLEAN

	/**
	 * Returns true iff all elements of a boolean vector are true.
	 *
	 * @param array input vector
	 * @return result
	 */
	public static boolean areAllTrue ( boolean[] array ) {
		for (boolean b : array) {
			if (!b) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reverts a boolean vector.
	 *
	 * @param from input vector
	 * @param to out vector
	 */
	public static void notArray ( boolean[] from, boolean[] to ) {
		for ( int i = 0; i < from.length; i ++ ) {
			to [ i ] = ! from [ i ];
		}
	}

	/**
	 * Vector-wise AND operator on two boolean vectors.
	 *
	 * @param from1 input vector 1
	 * @param from2 input vector 2
	 * @param to output vector
	 */
	public static void andArrays ( boolean[] from1, boolean[] from2, boolean[] to ) {
		for ( int i = 0; i < from1.length; i ++ ) {
			to [ i ] = from1 [ i ] && from2 [ i ];
		}
	}

	/**
	 * Vector-wise OR operator on two boolean vectors.
	 *
	 * @param from1 input vector 1
	 * @param from2 input vector 2
	 * @param to output vector
	 */
	public static void orArrays ( boolean[] from1, boolean[] from2, boolean[] to ) {
		for (int i = 0; i < from1.length; i++) {
			to[i] = from1[i] || from2[i];
		}
	}
	// **************************
	// * OPERATIONS

	/**
	 * Adds two double vectors element-wise.
	 *
	 * @param from1 first vector to add
	 * @param from2 second vector to add
	 * @param to result
	 */
	public static void addArrays(double[] from1, double[] from2, double[] to) {
		for (int i=0;i<from1.length;i++)
			to[i] = from1[i] + from2[i];
	}

	/**
	 * Adds a double value to a vector, element-wise.
	 *
	 * @param from1 vector to add
	 * @param from2 value to add
	 * @param to result
	 */
	public static void addToArray(double[] from1, double from2, double[] to) {
		for (int i=0; i<from1.length; i++)
			to[i] = from1[i] + from2;
	}

	/**
	 * Subtracts a vector from another element-wise.
	 *
	 * @param from1 minuend vector
	 * @param from2 subtrahend vector
	 * @param to result vector
	 */
	public static void subArrays(double[] from1,double[] from2,double[] to) {
		for (int i=0;i<from1.length;i++)
			to[i] = from1[i] - from2[i];
	}

	/**
	 * Subtracts a double value from a vector, element-wise.
	 *
	 * @param from1 vector to subtract
	 * @param from2 value to subtract
	 * @param to result
	 */
	public static void subFromArray(double[] from1, double from2, double[] to) {
		for (int i=0; i<from1.length; i++)
			to[i] = from1[i] - from2;
	}

	/**
	 * Multiplies two double vectors element-wise.
	 *
	 * @param from1 first vector to multiply
	 * @param from2 second vector to multiply
	 * @param to result
	 */
	public static void multArrays(double[] from1, double[] from2, double[] to) {
		for (int i=0;i<from1.length;i++)
			to[i] = from1[i] * from2[i];
	}

	/**
	 * Divides two double vectors element-wise.
	 *
	 * @param from1 numerator vector
	 * @param from2 denominator vector
	 * @param to result vector
	 */
	public static void divArrays(double[] from1,double[] from2,double[] to) {

		for (int i=0; i<from1.length;i++)
			if (from2[i]!=0)
				to[i] = from1[i] / from2[i];
			else
				to[i] = Double.NaN;
	}

	/**
	 * Averages two double vectors element-wise.
	 *
	 * @param from1 first vector to average
	 * @param from2 second vector to average
	 * @param to result
	 */
	public static void avgArray(double[] from1,double[] from2,double[] to) {
		for ( int i=0; i<from1.length; i++ )
			to[i] = 0.5*(from1[i] + from2[i]);
	}

	/**
	 * Takes the square root of a double vectors element-wise
	 *
	 * @param from input vector
	 * @param to result vector
	 */
	public static void sqrtArray(double[] from, double[] to) {
		for ( int i = 0; i < from.length; i++ ) {
			to[i] = Math.sqrt(from[i]);
		}
	}

	/**
	 * Calculates a*x + b element-wise of double vectors.
	 *
	 * @param fromA "a" 
	 * @param fromX "x" 
	 * @param fromB "b" 
	 * @param to result vector
	 */
	public static void linEqArray( double[] fromA, double[] fromX, double[] fromB, double[] to ) {
		for ( int i = 0; i < fromA.length; i++ ) {
			to[i] = (fromA[i] * fromX[i]) + fromB[i];
		}
	}

	/**
	 * Multiplies a float vector with a double vector element-wise.
	 *
	 * @param fromA float vector
	 * @param fromX double vector
	 * @param to result vector
	 */
	public static void multArrays( float[] fromA, double[] fromX, float[] to ) {
		for ( int i = 0; i < fromA.length; i++ ){
			to[i] = (float)(fromA[i] * fromX[i]);
		}
	}
	// **************************
	// * COPY METHODS

	/**
	 * Copies a 2D double array.
	 *
	 * @param from 2D array to copy
	 * @param to result
	 */
	public static void  copy2DArray(double[][] from, double[][] to) {
		copy2DArrayByColumn(from,0,from.length,to,0);
	}

	/**
	 * Copies a selection of columns of a 2D double array to another 2D double array.
	 *
	 * @param from array to copy
	 * @param fromStartColIdx first column to copy
	 * @param fromEndColIdx last column to copy
	 * @param to result
	 * @param toStartColIdx first starting column
	 */
	public static void copy2DArrayByColumn(double[][] from, int fromStartColIdx, int fromEndColIdx, double[][] to, int toStartColIdx) {
		for (int i=0;i<(fromEndColIdx-fromStartColIdx);i++)
			System.arraycopy(from[i+fromStartColIdx],0,to[i+toStartColIdx],0,from[i+fromStartColIdx].length);
	}

	/**
	 * Copies a 2D double array, starting at the given column in the result array.
	 * @param from Array to copy
	 * @param fromStartRowIdx Start copying at this row
	 * @param fromEndRowIdx End copying at this row
	 * @param to result
	 * @param toStartRowIdx first starting rows
	 */
	public static void copy2DArrayByRow(double[][] from, int fromStartRowIdx, int fromEndRowIdx, double[][] to, int toStartRowIdx) {
		for (int i=0;i<from.length;i++) {
			System.arraycopy(from[i],fromStartRowIdx,to[i],toStartRowIdx,(fromEndRowIdx-fromStartRowIdx));
		}
	}

	/**
	 * Copies a single double array.
	 *
	 * @param from original
	 * @param to result
	 */
	public static void copyArray(double[] from, double[] to) {
        System.arraycopy(from, 0, to, 0, from.length);
    }

	// **************************
	// * INPUT/OUTPUT

	/**
	 * Wrties an 2D array of double to a CSV file using ", " as separator.
	 *
	 * @param filename path to file
	 * @param array array to write
	 * @throws IOException if the file could not be written
	 */
	public static void saveArrayToCSV(String filename, double[][] array) throws IOException {

		StringBuilder sb = new StringBuilder();

		for (int j=0; j<array[0].length; j++) {
			for (int i=0; i<array.length; i++) {
				sb.append(array[i][j] + " ");
				if (i<(array.length-1))
					sb.append(", ");
			}
			sb.append("\n");
		}

		// actually save the text
		try(BufferedWriter writer = new BufferedWriter(new FileWriter(filename))){
			writer.write(sb.toString());
		}
	}

	// ************************
	// * POINTWISE OPERATIONS

	/**
	 * Element-wise comparison of two double vectors for the minimum values.
	 *
	 * @param from1 input vector 1
	 * @param from2 input vector 2
	 * @param to output vector
	 */
	public static void minArray(double[] from1,double[] from2,double[] to) {
		for ( int i = 0; i < from1.length; i ++ ) {
			to [ i ] = Math.min( from1 [ i ], from2 [ i ] );
		}
	}

	// *****************************
	// * OPERATIONS WITH CONSTANT

	/**
	 * Multiplies all elements of a double vector with a double value.
	 *
	 * @param array vector
	 * @param factor factor
	 * @return result vector
	 */
	public static double[] multArray ( double[] array, double factor ) {
		double[] res = new double[array.length];
		for ( int i =0; i < array.length; i ++ ) {
			res[i] = array[i] * factor;
		}
		return res;
	}
	// ********
	// STATISTICS

	/**
	 * Computes the mean value of a double vector, skipping NaN entries after the first one.
	 *
	 * @param array vector
	 * @return mean
	 */
	public static double getMeanValue( double[] array ){
		if ( array.length == 0 ){
			return 0;
		}
		double mean = array[0];
		if ( array.length == 1 ){
			return mean;
		}
		int n=1;
		for ( int i = 1; i < array.length; i ++ ) {
			if ( ! Double.isNaN ( array[ i ] ) ) {
				mean += array[i];
				n++;
			}
		}
		return mean/n;
	}

	/**
	 * Computes the minimum value of an int vector.
	 *
	 * @param array vector
	 * @return minimum value
	 */
	public static int getMinValue( int[] array ) {
		if ( array.length == 0 ) {
			return 0;
		}
		int min = array[0];
		if ( array.length == 1 ) {
			return min;
		}
		for ( int i = 1; i < array.length; i ++ ) {
			min = Math.min( min, array[ i ] );
		}
		return min;
	}

	/**
	 * Computes the minimum value of a double vector.
	 *
	 * @param array vector
	 * @return minimum value
	 */
	public static double getMinValue( double[] array ) {
		if ( array.length == 0 ){
			return 0;
		}
		double min = array[0];
		if ( array.length == 1 ){
			return min;
		}
		for ( int i = 1; i < array.length; i ++ ) {
			min = Math.min( min, array[i] );
		}
		return min;
	}

	/**
	 * Computes the maximum value of an int vector.
	 *
	 * @param array vector
	 * @return maximum value
	 */
	public static int getMaxValue( int[] array ) {
		if ( array.length == 0 ) {
			return 0;
		}
		int max = array[0];
		if ( array.length == 1 ) {
			return max;
		}
		for ( int i = 1; i < array.length; i ++ ) {
			max = Math.max( max, array[ i ] );
		}
		return max;
	}

	/**
	 * Computes the maximum value of a double vector.
	 *
	 * @param array vector
	 * @return maximum value
	 */
	public static double getMaxValue( double[] array ) {
		if ( array.length == 0 ) {
			return 0;
		}
		double max = array[0];
		if ( array.length == 1 ) {
			return max;
		}
		for ( int i = 1; i < array.length; i ++ ) {
			max = Math.max( max, array[i] );
		}
		return max;
	}

	/**
	 * Computes the same value as <code>getMeanValue</code> on a double vector.
	 *
	 * @param array vector
	 * @return mean value
	 */
	public static double getSDValue( double[] array ){
		if ( array.length == 0 ){
			return 0;
		}
		double mean = array[0];
		if ( array.length == 1 ){
			return mean;
		}
		int n=1;
		for (int i=1;i<array.length;i++)
			if ( ! Double.isNaN( array[i] ) ) {
				mean += array[i];
				n++;
			}
		return mean/n;
	}
}
