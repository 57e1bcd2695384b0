/*
 * Builds trackspots for a single channel and frame from hand-placed coordinates, runs
 * LinkProcessor on them and checks which spots end up sharing a track number. trackspots turns
 * each slice's coordinate pairs into particles wrapped as the tracker's output. link runs the
 * processor on the test thread and returns the same object. spot reads one trackspot back by slice
 * and list index. The tests cover nearest-neighbour linking, bridging of empty slices within the
 * link range, and the filter flags set on short, sparse or crowded tracks.
 */
package fntd.core.workflow.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;

import java.util.ArrayList;
import java.util.List;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

import org.junit.Test;

public class LinkProcessorTest {

	/** trackspots found in one channel and frame, slices[s] = {x1, y1, x2, y2, ...}, as the tracker makes them */
	static FNTDtrackSpots trackspots(FNTDoptions options, float[]... slices) {
		MyFrame[][][] frames = new MyFrame[1][1][slices.length];
		for (int s = 0; s < slices.length; s++) {
			List<Particle> particles = new ArrayList<>();
			// Pairs are read as x then y, so each slice array needs an even length; a pair's
			// position in the array is the index spot reads it back with.
			for (int i = 0; i < slices[s].length; i += 2) {
				Particle p = new Particle();
				p.iX = slices[s][i];
				p.iY = slices[s][i + 1];
				particles.add(p);
			}
			frames[0][0][s] = new MyFrame(1);
			frames[0][0][s].setParticles(particles);
		}
		return new FNTDtrackSpots(new FNTDtrackSpots(frames, options), true);
	}

	static FNTDtrackSpots link(FNTDoptions options, float[]... slices) {
		FNTDtrackSpots ft = trackspots(options, slices);
		// The linker writes into ft in place, which is why the same object is returned.
		new LinkProcessor(ft, options).doInBackground();
		return ft;
	}

	static FNTDtrackSpot spot(FNTDtrackSpots ft, int slice, int i) {
		return ft.trackspots[0][0][slice].get(i);
	}

	@Test
	public void linksNearestWithinTheDisplacementAndBridgesSlicesWithinTheLinkRange() {
		FNTDoptions options = new FNTDoptions();
		options.linkerOptions.maxDisplacement = 5;
		options.linkerOptions.linkRange = 2;
		FNTDtrackSpots ft = link(options,
				new float[] { 10, 10, 50, 50, 80, 80, 30, 30, 34, 30 },
				new float[] { 13, 10, 50, 57, 33, 30 },
				new float[] { 16, 10, 81, 80 });
		// inclined track, 3 px per slice
		FNTDtrackSpot a = spot(ft, 0, 0);
		assertEquals(a.trackNo, spot(ft, 1, 0).trackNo);
		assertEquals(a.trackNo, spot(ft, 2, 0).trackNo);
		// The spots go from x = 10 to 13 to 16, so lx, the x step per slice, comes out as 3.
		assertEquals(3, a.lx, 1e-6);
		assertEquals(1, a.nextTrackSpotSliceIdx);
		assertEquals(0, spot(ft, 1, 0).prevTrackSpotSliceIdx);
		// 7 px is too far
		assertNotEquals(spot(ft, 0, 1).trackNo, spot(ft, 1, 1).trackNo);
		// a missing slice is bridged
		assertEquals(spot(ft, 0, 2).trackNo, spot(ft, 2, 1).trackNo);
		// the nearer of two candidates wins, the other is a track of its own
		assertEquals(spot(ft, 0, 4).trackNo, spot(ft, 1, 2).trackNo);
		// Six tracks: the x = 10 line, (50,50), (50,57), (80,80) with (81,80), (30,30) alone, and
		// (34,30) with (33,30).
		assertEquals(6, ft.getNTracks());
		for (int s = 0; s < 3; s++) {
			for (FNTDtrackSpot p : ft.trackspots[0][0][s]) {
				assertNotEquals(FNTDtrackSpot.NO_TRACK_ASSIGNED, p.trackNo);
			}
		}

		// With linkRange 1 the empty middle slice breaks the link, so (80,80) and (81,80) form two
		// tracks.
		options.linkerOptions.linkRange = 1;
		ft = link(options, new float[] { 80, 80 }, new float[] { }, new float[] { 81, 80 });
		assertEquals(2, ft.getNTracks());
	}

	@Test
	public void tracksBelowTheMinimaOrWithAllTrackspotsBelowTheCriticalDistanceAreFiltered() {
		FNTDoptions options = new FNTDoptions();
		options.processingOptions.minNoTrackspots = 3;
		options.processingOptions.minNoSlices = 3;
		options.processingOptions.criticalDistance = 5;
		FNTDtrackSpots ft = link(options,
				new float[] { 10, 10, 50, 50, 80, 80, 30, 80, 33, 80 },
				new float[] { 10, 10, 50, 50, 30, 80, 33, 80 },
				new float[] { 10, 10, 80, 80, 30, 80, 33, 80 },
				new float[] { 70, 20 });
		assertEquals(FNTDtrackSpot.FILTERED_TRACK_NO, spot(ft, 0, 0).filteredTrack);
		// Flags are OR-ed together: (50,50) has two trackspots over two slices and so fails both
		// minima of 3.
		assertEquals(FNTDtrackSpot.FILTERED_TRACK_YES_MAX_TRACKSPOTS | FNTDtrackSpot.FILTERED_TRACK_YES_MAX_SLICES, spot(ft, 0, 1).filteredTrack);
		// two trackspots over three slices
		assertEquals(FNTDtrackSpot.FILTERED_TRACK_YES_MAX_TRACKSPOTS, spot(ft, 0, 2).filteredTrack);
		// (30,80) meets both minima, but in every slice it lies 3 px from (33,80), below the
		// critical distance of 5.
		assertEquals(FNTDtrackSpot.FILTERED_TRACK_YES_ALL_BELOW_CRIT, spot(ft, 0, 3).filteredTrack);
		assertEquals(FNTDtrackSpot.FILTERED_TRACK_YES_MAX_TRACKSPOTS | FNTDtrackSpot.FILTERED_TRACK_YES_MAX_SLICES,
				spot(ft, 3, 0).filteredTrack);
		assertEquals(true, spot(ft, 0, 0).isInValidTrack());
		assertEquals(false, spot(ft, 0, 3).isInValidTrack());
	}
}
