/*
 * Builds four particles in one slice, placed on either side of the thresholds m0 = 5 and m2 = 2,
 * and checks how FNTDtrackSpots marks them. Each failed moment sets its own flag, both flags
 * combine by bitwise or, and the filtering copy keeps only the unflagged trackspot.
 */
package fntd.core.tracking;

import static org.junit.Assert.assertEquals;

import fntd.core.options.FNTDoptions;

import java.util.ArrayList;
import java.util.List;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

import org.junit.Test;

public class FNTDtrackSpotsTest {

	/**
	 * A particle at (x, 10) with the given moments; the four test particles differ only in x and
	 * moments, so x identifies the survivor.
	 */
	static Particle particle(float x, float m0, float m2) {
		Particle p = new Particle();
		p.iX = x;
		p.iY = 10;
		p.m0 = m0;
		p.m2 = m2;
		return p;
	}

	@Test
	public void trackspotsBelowTheMomentThresholdsAreMarkedAndLeftOut() {
		FNTDoptions options = new FNTDoptions();
		options.trackerOptions.m0Threshold = 5;
		options.trackerOptions.m2Threshold = 2;
		List<Particle> particles = new ArrayList<>();
		particles.add(particle(10, 8, 3));
		particles.add(particle(30, 4, 3));
		particles.add(particle(50, 8, 1));
		particles.add(particle(70, 4, 1));
		// One channel, one frame, one slice: the single MyFrame holds all four particles.
		MyFrame[][][] frames = { { { new MyFrame(1) } } };
		frames[0][0][0].setParticles(particles);

		FNTDtrackSpots all = new FNTDtrackSpots(frames, options);
		// m0 8 and m2 3 pass both thresholds; m0 4 fails the m0 threshold, m2 1 fails the m2
		// threshold, and the fourth particle fails both.
		assertEquals(FNTDtrackSpot.FILTERED_TRACKSPOT_NO, all.trackspots[0][0][0].get(0).filteredTrackspot);
		assertEquals(FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M0, all.trackspots[0][0][0].get(1).filteredTrackspot);
		assertEquals(FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M2, all.trackspots[0][0][0].get(2).filteredTrackspot);
		assertEquals(FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M0 | FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M2,
				all.trackspots[0][0][0].get(3).filteredTrackspot);

		// With true the copy must hold only the unflagged trackspot, the one at x = 10.
		FNTDtrackSpots kept = new FNTDtrackSpots(all, true);
		assertEquals(1, kept.getNTrackSpots());
		assertEquals(10, kept.trackspots[0][0][0].get(0).iX, 0);
	}
}
