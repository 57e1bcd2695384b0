/*
 * Runs the result-file commands through Cli and checks what they write. Outputs are compared byte
 * for byte, pixel by pixel, or against values recomputed here from the loaded workflow; bytes
 * reads a whole file for the byte comparisons. Unreadable or unevaluated input is checked for its
 * error message, and for exit code 1 or the absence of output.
 */
package fntd.interfaces;

import static fntd.SyntheticStack.N_FRAMES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.Cli;
import fntd.Fixture;
import fntd.SyntheticStack;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;

import ij.ImagePlus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

/**
 * The commands that work on result files: unpack, adaptImage, subset.
 */
public class ResultFilesTest {

	static byte[] bytes(File dir, String name) throws Exception {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	@Test
	public void unpackGivesTheResultsOfProcessWithCsvFiles() throws Exception {
		File fntdDir = Fixture.processed("default", "");
		File csvDir = Fixture.processed("default", "-u");
		File dir = Fixture.dir("unpack");
		Cli cli = Cli.run(dir, "unpack", "-f", new File(fntdDir, "S.fntd").getPath());
		assertEquals(cli.err, 0, cli.exitCode);
		// Unpacking the .fntd from a plain run must give the same bytes as the CSV files that a
		// run with -u wrote directly.
		for (String name : new String[] { "S_TrackspotsRaw.csv", "S_Trackspots.csv", "S_Tracks.csv" }) {
			assertArrayEquals(name, bytes(csvDir, name), bytes(dir, name));
		}
		assertArrayEquals(bytes(fntdDir, "options.xml"), bytes(dir, "S.xml"));
		assertTrue(!new File(dir, "S_processedImage.tif").exists());

		// with -i also the processed image, as process -U writes it
		cli = Cli.run(dir, "unpack", "-f", new File(fntdDir, "S.fntd").getPath(), "-i");
		assertEquals(cli.err, 0, cli.exitCode);
		ImagePlus expected = OpenImage.open(new File(Fixture.processed("default", "-U"), "S_processedImage.tif").getPath());
		ImagePlus unpacked = OpenImage.open(new File(dir, "S_processedImage.tif").getPath());
		assertArrayEquals(expected.getDimensions(), unpacked.getDimensions());
		for (int i = 1; i <= expected.getStackSize(); i++) {
			// The pixels are cast to float[], so both images must be 32-bit; a delta of 0 requires
			// identical values.
			assertArrayEquals((float[]) expected.getStack().getPixels(i), (float[]) unpacked.getStack().getPixels(i), 0f);
		}

		cli = Cli.run(dir, "unpack", "-f", "missing.fntd");
		assertEquals(1, cli.exitCode);
		assertTrue(cli.err.contains("Error while reading results file."));

		// a file that Java serialization wrote for another program
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "other.fntd")))) {
			// A valid Java serialization stream holding a HashMap instead of results must fail
			// with the same message as a missing file.
			out.writeObject(new HashMap<String, String>());
		}
		cli = Cli.run(dir, "unpack", "-f", "other.fntd");
		assertEquals(1, cli.exitCode);
		assertTrue(cli.err.contains("Error while reading results file."));
	}

	@Test
	public void adaptedImageIsTheProcessedImageTimesTheCorrectionFactors() throws Exception {
		File dir = Fixture.processed("bartz", "");
		String fntd = new File(dir, "S.fntd").getPath();
		Cli cli = Cli.run(dir, "adaptImage", "-f", fntd);
		assertEquals(cli.err, 0, cli.exitCode);

		FNTDworkflow wf = Rworkflow.loadResultsFile(fntd);
		ImagePlus processed = wf.getProcessedImage();
		ImagePlus adapted = OpenImage.open(fntd + "-adapted.tif");
		ImagePlus fov = OpenImage.open(fntd + "-FOVcorr.tif");
		ImagePlus sens = OpenImage.open(fntd + "-sensCorr.tif");
		assertTrue(new File(fntd + "-FOVcorr_cycle_1.tif").exists() && new File(fntd + "-sensCorr_cycle_1.tif").exists());
		assertTrue(!new File(fntd + "-FOVcorr_cycle_2.tif").exists());

		int n = processed.getWidth();
		// The sensitivity image lays the frames out in a grid nFramesX wide, so N_FRAMES is taken
		// to be a square number.
		int nFramesX = (int) Math.sqrt(N_FRAMES);
		for (int t = 1; t <= processed.getNFrames(); t++) {
			for (int z = 1; z <= processed.getNSlices(); z++) {
				// The spherical aberration factor varies only with slice here. It is read from
				// channel 0, frame 0, first trackspot of slice z − 1, and used for every frame.
				double sphAbb = wf.getTrackspotResults().getColumnForChannelFrameSlice(TrackspotResults.SPH_ABBERATION_CORR_FACTOR, 0, 0, z - 1)[0];
				processed.setPosition(1, z, t);
				adapted.setPosition(1, z, t);
				for (int y = 0; y < n; y += 7) {
					for (int x = 0; x < n; x += 7) {
						// Frame t sits in grid column (t − 1) mod nFramesX and grid row (t − 1) /
						// nFramesX. For example, with nFramesX = 2, frame 3 reads the sensitivity
						// at (x, y + n).
						double expected = processed.getProcessor().getPixelValue(x, y) * sphAbb
								* fov.getProcessor().getPixelValue(x, y)
								* sens.getProcessor().getPixelValue(x + n * ((t - 1) % nFramesX), y + n * ((t - 1) / nFramesX));
						// The tolerance is 1e-4 relative plus 1e-4 absolute, so pixels near zero
						// are not held to a vanishing bound.
						assertEquals(expected, adapted.getProcessor().getPixelValue(x, y), 1e-4 * Math.abs(expected) + 1e-4);
					}
				}
			}
		}
	}

	@Test
	public void adaptImageWithoutEvaluationWritesNothing() throws Exception {
		File dir = Fixture.dir("adaptImage-unevaluated");
		String fntd = new File(dir, "N.fntd").getPath();
		// The results file is written straight from an unprocessed workflow, so it holds no track
		// evaluation.
		new FNTDresultsWriter(new FNTDworkflow("N", new FNTDoptions(), SyntheticStack.create(1)), fntd).doInBackground();
		Cli cli = Cli.run(dir, "adaptImage", "-f", fntd);
		// The command still exits with 0; the refusal shows only in its message and in the missing
		// output.
		assertEquals(cli.err, 0, cli.exitCode);
		assertTrue(cli.err.contains("No track evaluation present, aborting"));
		assertTrue(!new File(fntd + "-adapted.tif").exists());
	}

	@Test
	public void subsetKeepsTheFramesWithinTheGridRange() throws Exception {
		File dir = Fixture.dir("subset");
		// 3x3 frames, 2 slices, 2 channels
		SaveImage.saveTIFF(SyntheticStack.numbered(2, 2, 9), new File(dir, "grid.tif").getPath());

		Cli cli = Cli.run(dir, "subset", "-i", "grid.tif", "2", "3");
		assertEquals(cli.err, 0, cli.exitCode);
		ImagePlus subset = OpenImage.open(new File(dir, "grid_subsetImage.tif").getPath());
		assertEquals(2, subset.getNChannels());
		assertEquals(2, subset.getNSlices());
		assertEquals(4, subset.getNFrames());
		// In the 3 × 3 grid, numbered row by row, the range 2 to 3 in both directions keeps frames
		// 5, 6, 8 and 9, in that order.
		int[] frames = { 5, 6, 8, 9 };
		for (int t = 1; t <= 4; t++) {
			for (int z = 1; z <= 2; z++) {
				for (int c = 1; c <= 2; c++) {
					subset.setPosition(c, z, t);
					// Each plane must read 100 × source frame + 10 × slice + channel; for example,
					// subset frame 3, slice 2, channel 1 reads 821.
					assertEquals(100 * frames[t - 1] + 10 * z + c, subset.getProcessor().getPixelValue(1, 1), 0);
				}
			}
		}
	}
}
