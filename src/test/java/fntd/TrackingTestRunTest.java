/*
 * Writes one slice of a synthetic stack into a fresh folder, starts fntd.TrackingTest there in a
 * JVM of its own with Cli.start, and checks what the run leaves behind: a CSV table and the net
 * and background images. The finally block ends the process whether or not the checks pass.
 */
package fntd;

import static org.junit.Assert.assertTrue;

import fntd.core.io.SaveImage;

import ij.ImagePlus;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The developers' one-slice run (fntd.TrackingTest), in a folder that holds its image.
 */
public class TrackingTestRunTest {

	@Test
	public void writesTheTrackspotTableAndTheNetAndBackgroundImages() throws Exception {
		File dir = Fixture.dir("trackingTest");
		ImagePlus stack = SyntheticStack.create(3);
		// Picks channel 1, slice 1, frame 3 of the seed-3 stack; the processor is duplicated so
		// that the saved image holds only that slice.
		stack.setPosition(1, 1, 3);
		SaveImage.saveTIFF(new ImagePlus("slice", stack.getProcessor().duplicate()), new File(dir, "lu3008_frame3_slice1.tif").getPath());

		File csv = new File(dir, "Test.csv");
		Process p = Cli.start(dir, "fntd.TrackingTest");
		try {
			// Polls up to 600 times at 100 ms, about one minute, for Test.csv; on timeout the loop
			// ends quietly and the checks below fail instead.
			for (int i = 0; i < 600 && !csv.exists(); i++) {
				Thread.sleep(100);
			}
			// The extra second lets the run finish writing the table and images after the CSV
			// first appears.
			Thread.sleep(1000);
			assertTrue(new File(dir, "lu3008_frame3_slice1_net.tif").exists());
			assertTrue(new File(dir, "lu3008_frame3_slice1_bkg.tif").exists());
			// a header and at least one line per drawn track
			assertTrue(Files.readAllLines(csv.toPath()).size() > SyntheticStack.TRACKS.length);
			// The process must still be running after writing its files.
			assertTrue("the run shows its image", p.isAlive());
		} finally {
			// Waits for the forced end, so no child JVM outlives the test.
			p.destroyForcibly().waitFor();
		}
	}
}
