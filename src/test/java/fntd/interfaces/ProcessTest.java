/*
 * Runs the process command on the synthetic stack and checks the CSV columns against the values
 * drawn into the stack. Each test uses either a shared Fixture result or a fresh Cli run with
 * edited options. row finds the Tracks.csv row of one drawn track in one frame from its shifted
 * start position. REFRACTION turns nominal depths into actual ones. Further tests cover dropping
 * the first slice, the correction columns, the Mosaic background, the Gauss amplitude methods and
 * a refused option value.
 */
package fntd.interfaces;

import static fntd.SyntheticStack.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.Cli;
import fntd.Fixture;
import fntd.SyntheticStack;
import fntd.core.io.OpenImage;
import fntd.core.options.FNTDoptions;

import ij.ImagePlus;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/**
 * The process command on the synthetic stack.
 */
public class ProcessTest {

	static final FNTDoptions DEFAULTS = new FNTDoptions();
	/** focus shift factor of the default optics (air, n = 1.77, NA 0.95) */
	static final double REFRACTION = (1 - Math.sqrt(1 - 0.95 * 0.95)) / (1.77 - Math.sqrt(1.77 * 1.77 - 0.95 * 0.95));

	/** index of the row whose start position is the drawn one of the track in that frame */
	static int row(Map<String, double[]> tracks, int frameIdx, double[] track) {
		double[] frameNo = tracks.get("frame.no");
		for (int i = 0; i < frameNo.length; i++) {
			// frame.no counts from 1 while frameIdx counts from 0, and each frame shifts the drawn
			// start by frameOffset in both x and y; a start within half a pixel counts as the
			// drawn one.
			if (frameNo[i] == frameIdx + 1
					&& Math.abs(tracks.get("x.start.px")[i] - track[0] - frameOffset(frameIdx)) < 0.5
					&& Math.abs(tracks.get("y.start.px")[i] - track[1] - frameOffset(frameIdx)) < 0.5) {
				return i;
			}
		}
		// Throwing AssertionError turns a missing track into a test failure whose message names
		// the frame and position.
		throw new AssertionError("track not found: frame " + (frameIdx + 1) + " at " + track[0] + ", " + track[1]);
	}

	@Test
	public void unpackedResultsHoldTheDrawnTracks() throws Exception {
		File dir = Fixture.processed("default", "-u");
		Map<String, double[]> tracks = Fixture.readCsv(new File(dir, "S_Tracks.csv"));
		// There must be exactly one row per entry of TRACKS in each frame.
		assertEquals(N_FRAMES * TRACKS.length, tracks.get("track.no").length);

		double voxelXY = DEFAULTS.sampleOptions.voxelSize_x_um;
		double voxelZ = DEFAULTS.sampleOptions.voxelSize_z_um;
		for (int frameIdx = 0; frameIdx < N_FRAMES; frameIdx++) {
			for (double[] track : TRACKS) {
				int i = row(tracks, frameIdx, track);
				assertEquals(1, tracks.get("valid.track")[i], 0);
				assertEquals(N_SLICES, tracks.get("no.trackspots")[i], 0);
				// track[2] and track[3] are drawn in pixels per slice. Multiplied by voxelXY and
				// divided by voxelZ × REFRACTION, they become lateral µm per actual µm of depth.
				assertEquals(track[2] * voxelXY / (voxelZ * REFRACTION), tracks.get("xz.slope")[i], 0.001);
				assertEquals(track[3] * voxelXY / (voxelZ * REFRACTION), tracks.get("yz.slope")[i], 0.001);
				assertEquals(0, tracks.get("z.start.nom.um")[i], 1e-9);
				// Nominal depth runs from 0 to N_SLICES × voxelZ.
				assertEquals(N_SLICES * voxelZ, tracks.get("z.end.nom.um")[i], 1e-9);
				// REFRACTION works out to 0.68775 / 0.27655 ≈ 2.487, so the actual end depth is
				// about 2.49 times the nominal one.
				assertEquals(N_SLICES * voxelZ * REFRACTION, tracks.get("z.end.act.um")[i], 1e-6);
				assertEquals(N_SLICES * voxelZ * REFRACTION, tracks.get("l.act.um")[i], 0.1);
				// amplitude method "Maximum" on the original image: the peak above the background
				assertEquals(BACKGROUND + AMPLITUDE * frameGain(frameIdx), tracks.get("mean.int")[i], 4 * NOISE);
				assertTrue(tracks.get("fluence.cm2")[i] > 0 && !Double.isInfinite(tracks.get("fluence.cm2")[i]));
			}
		}

		Map<String, double[]> trackspots = Fixture.readCsv(new File(dir, "S_Trackspots.csv"));
		// Trackspots.csv must hold N_FRAMES × TRACKS.length × N_SLICES rows, one per slice of each
		// drawn track in each frame.
		assertEquals(N_FRAMES * TRACKS.length * N_SLICES, trackspots.get("amplitude").length);
		for (double width : trackspots.get("width")) {
			assertEquals(SIGMA, width, 0.3);
		}
		// the spots are round: their x-y covariance is small against their variance
		double sumCovariance = 0;
		for (double covariance : trackspots.get("covxy.total")) {
			// Each covariance must stay under a tenth of SIGMA² and their mean under a twentieth,
			// so a bias shared by all spots fails even if every single spot passes.
			assertTrue(Math.abs(covariance) < 0.1 * SIGMA * SIGMA);
			sumCovariance += covariance;
		}
		assertEquals(0, sumCovariance / trackspots.get("covxy.total").length, 0.05 * SIGMA * SIGMA);

		// the short track is found and linked, but marked as too short in trackspots and slices
		Map<String, double[]> raw = Fixture.readCsv(new File(dir, "S_TrackspotsRaw.csv"));
		int shortTrackspots = 0;
		for (int i = 0; i < raw.get("x.px").length; i++) {
			// Short-track spots are recognised by x alone, shifted by their frame's offset;
			// frame.no counts from 1.
			if (Math.abs(raw.get("x.px")[i] - SHORT_TRACK[0] - frameOffset((int) raw.get("frame.no")[i] - 1)) < 0.5) {
				shortTrackspots++;
				assertEquals(0, raw.get("valid.track")[i], 0);
				assertEquals(1 | 2, raw.get("track.filtered")[i], 0);
			} else {
				assertEquals(1, raw.get("valid.track")[i], 0);
			}
		}
		// Every frame must contribute SHORT_TRACK_SLICES raw spots of the short track, so the
		// whole track is found, not just part of it.
		assertEquals(N_FRAMES * SHORT_TRACK_SLICES, shortTrackspots);
	}

	@Test
	public void processedImageIsWrittenWithoutTheFirstSliceIfAsked() throws Exception {
		File dir = Fixture.dir("process-removeFirstSlice");
		File options = Fixture.options(dir, "options.xml", o -> o.processingOptions.removeFirstSlice = true);
		// a 16-bit image whose first slice holds the background only
		ImagePlus image = SyntheticStack.create(1);
		for (int frameNo = 1; frameNo <= N_FRAMES; frameNo++) {
			// set fills the whole plane of slice 1 in each frame with BACKGROUND, leaving no spot
			// there.
			image.getStack().getProcessor(image.getStackIndex(1, 1, frameNo)).set(BACKGROUND);
		}
		File imageFile = new File(dir, "R.tif");
		SyntheticStack.as16bitTIFF(image, imageFile);
		// -U makes process write R_processedImage.tif, which is opened below.
		Cli cli = Cli.run(dir, "process", "-s", "R", "-i", imageFile.getPath(), "-o", options.getPath(), "-U");
		assertEquals(cli.err, 0, cli.exitCode);

		ImagePlus processed = OpenImage.open(new File(dir, "R_processedImage.tif").getPath());
		assertEquals(SIZE, processed.getWidth());
		assertEquals(SIZE, processed.getHeight());
		assertEquals(1, processed.getNChannels());
		assertEquals(N_SLICES - 1, processed.getNSlices());
		assertEquals(N_FRAMES, processed.getNFrames());
		for (double firstSliceNo : Fixture.readCsv(new File(dir, "R_Tracks.csv")).get("first.slice.no")) {
			// With slice 1 dropped, every track begins at slice 2.
			assertEquals(2, firstSliceNo, 0);
		}
		// the values of the original image are those of the trackspot's own slice, not of the slice above
		Map<String, double[]> trackspots = Fixture.readCsv(new File(dir, "R_Trackspots.csv"));
		for (int i = 0; i < trackspots.get("max.total").length; i++) {
			double peak = BACKGROUND + AMPLITUDE * frameGain((int) trackspots.get("frame.no")[i] - 1);
			assertEquals(peak, trackspots.get("max.total")[i], 4 * NOISE);
		}
	}

	@Test
	public void correctionsFillTheirFactorAndLimitColumns() throws Exception {
		File dir = Fixture.processed("bartz", "-u");
		Map<String, double[]> tracks = Fixture.readCsv(new File(dir, "S_Tracks.csv"));
		for (String correction : new String[] { "sens", "fov" }) {
			double[] lower = tracks.get("lower.limit." + correction + ".corr");
			double[] upper = tracks.get("upper.limit." + correction + ".corr");
			// Only the first row is checked: its lower limit must lie above the background and
			// below its upper limit.
			assertTrue(lower[0] > BACKGROUND && lower[0] < upper[0]);
		}
		// the sensitivity correction evens out the gains of the frames
		double[] frameNo = tracks.get("frame.no");
		double[] sensFactor = tracks.get("sens.corr.factor");
		double[] meanFactor = new double[N_FRAMES];
		for (int i = 0; i < frameNo.length; i++) {
			// Dividing by TRACKS.length averages the factor over one frame's rows, since
			// Tracks.csv holds that many rows per frame.
			meanFactor[(int) frameNo[i] - 1] += sensFactor[i] / TRACKS.length;
		}
		assertTrue(meanFactor[0] > 1 && meanFactor[N_FRAMES - 1] < 1);
		assertTrue(tracks.get("fov.corr.factor")[0] != 1);
		for (int i = 0; i < frameNo.length; i++) {
			// The angular factor must equal the cosine of theta to within 1e-9.
			assertEquals(Math.cos(Math.toRadians(tracks.get("theta.deg")[i])), tracks.get("angular.corr.factor")[i], 1e-9);
		}

		Map<String, double[]> trackspots = Fixture.readCsv(new File(dir, "S_Trackspots.csv"));
		assertTrue(trackspots.get("lower.limit.sph.abb.corr")[0] > BACKGROUND);
		double[] sphFactor = trackspots.get("sph.abb.corr.factor");
		double min = Double.MAX_VALUE, max = 0;
		for (double f : sphFactor) {
			min = Math.min(min, f);
			max = Math.max(max, f);
		}
		// The spherical aberration factors must lie on both sides of 1, raising some slices and
		// lowering others.
		assertTrue(min < 1 && max > 1);
	}

	@Test
	public void mosaicBackgroundIsSeparatedFromTheAmplitude() throws Exception {
		File dir = Fixture.dir("process-mosaic");
		File options = Fixture.options(dir, "options.xml", o -> {
			o.correctionOptions.correctionBackground = "Mosaic";
			o.correctionOptions.backgroundWindowSize = 20;
		});
		Cli cli = Cli.run(dir, "process", "-s", "M", "-i", Fixture.image().getPath(), "-o", options.getPath(), "-u");
		assertEquals(cli.err, 0, cli.exitCode);

		Map<String, double[]> raw = Fixture.readCsv(new File(dir, "M_TrackspotsRaw.csv"));
		// The two amplitudes must differ by more than half the background level.
		for (int i = 0; i < raw.get("amplitude").length; i++) {
			// the amplitude comes from the (normalised) net image, the background from the background image
			assertTrue(raw.get("amplitude.total")[i] - raw.get("amplitude")[i] > BACKGROUND / 2);
			// The background must lie within 20 % of the drawn level.
			assertEquals(BACKGROUND, raw.get("background")[i], 0.2 * BACKGROUND);
		}
	}

	@Test
	public void refusedOptionValueEndsWithItsErrorMessage() throws Exception {
		File dir = Fixture.dir("process-refused");
		File options = Fixture.options(dir, "options.xml", o -> o.correctionOptions.correctionSpherAbb = "frame-wise tracks");
		Cli cli = Cli.run(dir, "process", "-s", "E", "-i", Fixture.image().getPath(), "-o", options.getPath(), "-u");
		assertEquals(1, cli.exitCode);
		// The message is matched verbatim, spelling included.
		assertTrue(cli.err.contains("Chosen correction for spherical abberation not yet implemented. Exiting."));
		// The refused run must stop before any tracks file is written.
		assertTrue(!new File(dir, "E_Tracks.csv").exists());
	}

	@Test
	public void gaussMethodsFitTheDrawnSpots() throws Exception {
		for (String method : new String[] { "Gauss.amplitude", "Gauss.volume" }) {
			File dir = Fixture.dir("process-" + method);
			// The enhanced for loop gives each pass a new, effectively final method, which lets
			// the lambda capture it.
			File options = Fixture.options(dir, "options.xml", o -> o.processingOptions.amplitudeMethod = method);
			Cli cli = Cli.run(dir, "process", "-s", "G", "-i", Fixture.image().getPath(), "-o", options.getPath(), "-u");
			assertEquals(cli.err, 0, cli.exitCode);

			Map<String, double[]> raw = Fixture.readCsv(new File(dir, "G_TrackspotsRaw.csv"));
			double[] frameNo = raw.get("frame.no");
			for (int i = 0; i < frameNo.length; i++) {
				double amplitude = AMPLITUDE * frameGain((int) frameNo[i] - 1);
				assertEquals(SIGMA, raw.get("Gauss.wx.total")[i], 0.1 * SIGMA);
				assertEquals(SIGMA, raw.get("Gauss.wy.total")[i], 0.1 * SIGMA);
				assertEquals(BACKGROUND, raw.get("Gauss.offset.total")[i], 2 * NOISE);
				// Gauss.amplitude must give the fitted peak plus the background. Gauss.volume must
				// give the Gaussian's integral, peak × 2πσ², plus the volume offset read from the
				// same row.
				double expected = method.equals("Gauss.amplitude") ? amplitude + BACKGROUND
						: amplitude * 2 * Math.PI * SIGMA * SIGMA + raw.get("Gauss.voloff.total")[i];
				assertEquals(expected, raw.get("amplitude")[i], 0.1 * expected);
			}
		}
	}
}
