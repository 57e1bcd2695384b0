package fntd.core.io;

import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.IOException;

/**
 * Saves images as TIFF files.
 */
public class SaveImage {

	/**
	 * Saves an image, stack or hyperstack as TIFF; nothing is written for a missing (null) image.
	 *
	 * @param imp the image
	 * @param path file path
	 * @throws IOException if the file cannot be written
	 */
	public static void saveTIFF(ImagePlus imp, String path) throws IOException {
		if (imp == null) {
			return;
		}
		FileSaver fs = new FileSaver(imp);
		boolean saved = (imp.getStackSize() > 1) ? fs.saveAsTiffStack(path) : fs.saveAsTiff(path);
		if (!saved) {
			throw new IOException("Cannot save image: " + path);
		}
	}
}
