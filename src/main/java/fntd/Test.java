/*
 * Manual console entry point that drives the Standalone command-line front end. Several argument
 * arrays are prepared, and each mimics a command line: a command word such as process, view,
 * unpack or adaptImage, then flags with values. Only the view arguments are passed on.
 */
package fntd;

import fntd.interfaces.Standalone;

public class Test {

	/**
	 * Returns a fixed string, so a caller can check that the class is reachable.
	 */
	public static String message () {
		return ("Connection to FNTD java package established.");
	}

	public static void main ( String[] args ) throws Exception {
		System.out.println ( "###################\nStarting test run...\n###################\n" );

		// The first element selects the command. "-x" and "-U" appear without a value, unlike the
		// other flags.
		String[] processArgs = { "process", "-s", "lf01", "-i", "D:\\data\\workspace\\FNTD library test and report\\lf01_small_3x3.tif", "-o", "D:\\data\\workspace\\FNTD library test and report\\lf01.xml", "-x" };
		String[] processArgs2 = { "process", "-s", "TestImage4b", "-i", "./src/main/resources/Tests/TestImage4.zip", "-o", "./src/main/resources/Tests/TestImage4b.xml" , "-U"};
		String[] processArgs3 = { "process", "-s", "fo1103f", "-i", "D:\\data\\workspace\\fo1103f_S_mid-small.tif", "-o", "D:\\data\\workspace\\fo1103f_S_midFO.xml", "-U" };
		String[] processArgsX = { "process", "-s", "lf01", "-i", "D:\\data\\workspace\\FNTD library test and report\\lf01_small_2x2.tif", "-o", "D:\\data\\workspace\\FNTD library test and report\\lf01.xml", "-x" };
		String[] viewArgs = { "view", "-f", "D:\\data\\workspace\\FNTDdata\\userA\\ua12xx\\ua1205.fntd" };
		String[] viewArgs2 = { "view" , "-s", "TestImage4b" , "-i", "./TestImage4b_processedImage.tif" , "-o", "./src/main/resources/Tests/TestImage4b.xml" , "-r", "./TestImage4b" };
		String[] helpArgs = { "--help" };
		String[] noArgs = { };
		String[] unpackArgs = { "unpack", "-f", "D:/temp/lf01.fntd" };
		String[] adaptImageArgs = { "adaptImage", "-f", "D:/temp/lf01.fntd" };
		
		// Any exception from Standalone.main propagates out of main, so the closing banner prints
		// only if it returns normally.
		Standalone.main( viewArgs );

		System.out.println ( "###################\n...test run finished.\n###################\n" );
	}
}
