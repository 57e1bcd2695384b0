package Commons;

/**
 * This class provides functions to cast arrays element-wise to another primitive type.
 * A null array is passed through as null, since the column getters return null for empty selections.
 *
 */
public class ArrayCasting {

	/**
	 * Casts a double vector to a boolean vector: non-zero values become true, zero becomes false.
	 *
	 * @param array input vector
	 * @return boolean vector, or null if the input is null
	 */
	public static boolean[] arrayCastToBool ( double[] array ) {
		if ( array == null ) {
			return null;
		}
		boolean[] res = new boolean[array.length];
		for ( int i = 0; i < array.length; i ++ ) {
			res [ i ] = ( array [ i ] != 0.0 );
		}
		return res;
	}

	/**
	 * Casts a double vector holding whole numbers to an int vector (fractions are truncated).
	 *
	 * @param array input vector
	 * @return int vector, or null if the input is null
	 */
	public static int[] arrayCastToInt ( double[] array ) {
		if ( array == null ) {
			return null;
		}
		int[] res = new int[array.length];
		for ( int i = 0; i < array.length; i ++ ) {
			res [ i ] = (int) array [ i ];
		}
		return res;
	}

	/**
	 * Casts a double vector to a float vector.
	 *
	 * @param array input vector
	 * @return float vector, or null if the input is null
	 */
	public static float[] arrayCastToFloat ( double[] array ) {
		if ( array == null ) {
			return null;
		}
		float[] res = new float[array.length];
		for ( int i = 0; i < array.length; i ++ ) {
			res [ i ] = (float) array [ i ];
		}
		return res;
	}

	/**
	 * Casts an int vector to a double vector.
	 *
	 * @param array input vector
	 * @return double vector, or null if the input is null
	 */
	public static double[] arrayCastToDouble ( int[] array ) {
		if ( array == null ) {
			return null;
		}
		double[] res = new double[array.length];
		for ( int i = 0; i < array.length; i ++ ) {
			res [ i ] = array [ i ];
		}
		return res;
	}
}
