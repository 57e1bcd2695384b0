package Commons;

import fntd.core.output.FNTDoutput;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains functions which search for indices in arrays and return arrays of values.
 *
 */
public class ArrayIndexing {

	// ===============================
	// MATCHING FUNCTIONS
	// ===============================

	/**
	 * Searches for a value (un-)equal to the elements of an array.
	 *
	 * @param value The requested value
	 * @param array The array to search in
	 * @param equal true: match equal, false: match inequal
	 * @return boolean array containing the position of the requested value
	 */
	private static boolean[] match ( double value, double[] array, boolean equal ) {
		boolean[] res = new boolean[array.length];
		for ( int i=0; i<array.length ; i++ ){
			res[i] = ( equal == ( value == array[i] ) );
		}
		return res;
	}

	/**
	 * Searches for a value (un-)equal to the elements of an array.
	 *
	 * @param value The requested value
	 * @param array The array to search in
	 * @param equal true: match equal, false: match inequal
	 * @return boolean array containing the position of the requested value
	 */
	private static boolean[] match ( int value, int[] array, boolean equal ) {
		boolean[] res = new boolean[array.length];
		for ( int i=0; i<array.length ; i++ ) {
			res[i] = ( equal == ( value == array[i] ) );
		}
		return res;
	}
	
	/**
	 * Returns a list of indices of a boolean array which evaluate to true.
	 *
	 * @param matches list of booleans
	 * @return list of indices to true values, or null if there are none
	 */
	private static int[] which( boolean[] matches ) {
		List<Integer> lindices = new ArrayList<>();
		for ( int i = 0; i < matches.length; i ++ ) {
			if ( matches[i] ){
				lindices.add( i );
			};
		}

		int[] indices = null;
		if ( lindices.size() > 0 ){
			indices = new int [ lindices.size() ];
			for ( int i = 0; i < lindices.size() ; i++ ) {
				indices [ i ] = ( lindices.get(i) != null ? lindices.get(i) : 0 );
			}
		}
		return indices;
	}

	/**
	 * Matches the indices for the given value in in the specified array.
	 *
	 * @param value the value to search for
	 * @param array the data vector in which to search for
	 * @param equal true: match equal, false: match inequal
	 * @return matching indices
	 */
	public static int[] getIndices ( double value, double[] array, boolean equal ) {
		return which ( match ( value, array, equal ) );
	}

	/**
	 * Matches the indices for the given value in in the specified array.
	 *
	 * @param value the value to search for
	 * @param array the data vector in which to search for
	 * @param equal true: match equal, false: match inequal
	 * @return matching indices
	 */
	public static int[] getIndices ( int value, int[] array, boolean equal ) {
			return which ( match ( value, array, equal ) );
	}

	/**
	 * Matches the indices for the given value in the specified column of a multidimensional array.
	 *
	 * @param value the value to search for
	 * @param colIndex the column to search in
	 * @param equal true: match equal, false: match inequal
	 * @param array the data array
	 * @return matching indices
	 */
	public static int[] getIndices ( double value, int colIndex, boolean equal, double[][] array ) {
		return which ( match ( value, array[colIndex], equal ) );
	}

	/**
	 * Matches the indices for the given two values in the specified two arrays.
	 *
	 * @param value1 the first value to search for
	 * @param array1 the first array to search in
	 * @param equal1 true: match equal, false: match inequal
	 * @param value2 the second value to search for
	 * @param array2 the second array to search in
	 * @param equal2 true: match equal, false: match inequal
	 * @return matching indices
	 */
	public static int[] get2Indices ( double value1, double[] array1, boolean equal1, double value2, double[] array2, boolean equal2 ) {
		boolean[] matches1 = match ( value1, array1, equal1 );
		boolean[] matches2 = match ( value2, array2, equal2 );
		ArrayCalc.andArrays ( matches1, matches2, matches1 );
		return which ( matches1 );
	}

	/**
	 * Matches the indices for the given two values in the specified two columns of a multidimensional array.
	 *
	 * @param value1 the first value to search for
	 * @param colIndex1 the first column to search in
	 * @param value2 the second value to search for
	 * @param colIndex2 the second column to search in
	 * @param array the data array
	 * @return matching indices
	 */
	public static int[] get2Indices ( double value1, int colIndex1, boolean equal1, double value2, int colIndex2, boolean equal2, double[][] array ) {
		boolean[] matches1 = match ( value1, array[colIndex1], equal1 );
		boolean[] matches2 = match ( value2, array[colIndex2], equal2 );
		ArrayCalc.andArrays ( matches1, matches2, matches1 );
		return which ( matches1 );
	}

	/**
	 * Matches the indices for the given three values in the specified three arrays.
	 *
	 * @param value1 the first value to search for
	 * @param array1 the first array to search in
	 * @param value2 the second value to search for
	 * @param array2 the second array to search in
	 * @param value3 the third value to search for
	 * @param array3 the third array to search in
	 * @return matching indices
	 */
	public static int[] get3Indices ( double value1, double[] array1, boolean equal1, double value2, double[] array2, boolean equal2, double value3, double[] array3, boolean equal3 ) {
		boolean[] matches1 = match ( value1, array1, equal1 );
		boolean[] matches2 = match ( value2, array2, equal2 );
		boolean[] matches3 = match ( value3, array3, equal3 );
		ArrayCalc.andArrays ( matches1, matches2, matches1 );
		ArrayCalc.andArrays ( matches1, matches3, matches1 );
		return which ( matches1 );
	}

	/**
	 * Matches the indices for the given three values in the specified three columns of a multidimensional array.
	 *
	 * @param value1 the first value to search for
	 * @param colIndex1 the first column to search in
	 * @param value2 the second value to search for
	 * @param colIndex2 the second column to search in
	 * @param value3 the third value to search for
	 * @param colIndex3 the third column to search in
	 * @param array the data array
	 * @return matching indices
	 */
	public static int[] get3Indices ( double value1, int colIndex1, boolean equal1, double value2, int colIndex2, boolean equal2, double value3, int colIndex3, boolean equal3, double[][] array ) {
		boolean[] matches1 = match ( value1, array[colIndex1], equal1 );
		boolean[] matches2 = match ( value2, array[colIndex2], equal2 );
		boolean[] matches3 = match ( value3, array[colIndex3], equal3 );
		ArrayCalc.andArrays ( matches1, matches2, matches1 );
		ArrayCalc.andArrays ( matches1, matches3, matches1 );
		return which ( matches1 );
	}

	/**
	 * Returns a sub array given by the indices.
	 *
	 * @param array original array
	 * @param indices index vector
	 * @return sub array
	 */
	public static double[]  getSubArray ( double[] array, int[] indices ) {
		if ( indices == null ) {
			return null;
		}
		double[] res = new double[indices.length];
		for ( int i = 0; i < indices.length; i ++ ) {
			res [i] = array [ indices [i] ];
		}
		return res;
	}

	/**
	 * Returns a multidimensional sub array of the array containing only columns given by the index vector.
	 *
	 * @param array original array
	 * @param indices index vector
	 * @return sub array
	 */
	public static double[][]  get2DSubArray ( double[][] array, int[] indices ) {
		if ( indices == null ) {
			return null;
		}
		double[][] res = new double[array.length][indices.length];
		for ( int i = 0; i < array.length; i++ ) {
			for ( int j = 0; j < indices.length; j++ ) {
				res[i][j] = array[i][indices[j]];
			}
		}
		return res;
	}

	/**
	 * Returns a multidimensional sub array of the array containing only columns given by the index vector.
	 *
	 * @param array original array
	 * @param select boolean index selection
	 * @return sub array
	 */
	public static double[][]  get2DSubArray ( double[][] array, boolean[] select ) {
		return get2DSubArray( array, which ( select ) );
	}

	/**
	 * Returns a sub array given by the indices.
	 *
	 * @param array original array
	 * @param select boolean selection vector
	 * @return sub array
	 */
	public static double[] getSubColumn ( double[][] array, int colIndex, boolean[] select ) {
		int[] indices = which ( select );
		return indices == null ? new double[0] : getSubColumn ( array, colIndex, indices ); // null would select the whole column
	}

	/**
	 * Calculates a sub array of the given column of the array <code>array</code>.
	 *
	 * @param array array
	 * @param colIndex column to extract
	 * @param indices index vector
	 * @return subvector
	 */
	public static double[]  getSubColumn ( double[][] array, int colIndex, int[] indices ) {
		if ( indices == null ) {
			return array [ colIndex ];
		}
		double[] res = new double[indices.length];
		for ( int i = 0; i < indices.length; i ++ ) {
			res [ i ] = array [ colIndex ] [ indices [ i ] ];
		}
		return res;
	}

	/**
	 * Replaces values in the selected subcolumn in a multidimensional array with the selected values.
	 *
	 * @param array array, modified in place
	 * @param colIndex column of the array to change
	 * @param indices index vector
	 * @param values the replacement values
	 * @return true on success, false if the sizes do not match
	 */
	public static boolean setSubColumn ( double[][] array, int colIndex, int[] indices, double[] values ) {

		if ( indices == null ) {
			if ( values.length != array [colIndex].length ) {
				FNTDoutput.error ( "Array and index vector do not match!" );
				return false;
			}
			System.arraycopy ( values, 0, array[colIndex], 0, values.length);
			return true;
		}

		if ( values.length != indices.length ){
			FNTDoutput.error ( "Array and index vector do not match!" );
			return false;
		}

		for ( int i=0; i < indices.length; i++ ) {
			array [ colIndex ][ indices[i] ] = values[i];
		}

		return true;
	}

}
