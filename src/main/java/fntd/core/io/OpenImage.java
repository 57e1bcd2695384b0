package fntd.core.io;

import ij.ImagePlus;
import ij.io.Opener;

import java.io.File;
import java.io.IOException;

/**
 * Opens image files (TIFF, also TIFF in a zip file).
 */
public class OpenImage {

	/**
	 * Opens an image, stack or hyperstack.
	 *
	 * @param path file path
	 * @return the image
	 * @throws IOException if the file cannot be opened as an image
	 */
	public static ImagePlus open(String path) throws IOException {
		ImagePlus imp = new File(path).isFile() ? new Opener().openImage(path) : null;
		if (imp == null) {
			throw new IOException("Cannot open image: " + path);
		}
		return imp;
	}
}
