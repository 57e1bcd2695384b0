package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;

/**
 * Links the trackspots of each channel and frame across slices into tracks.
 *
 * Links are made greedily, shortest first: first between trackspots of neighbouring slices,
 * then, for track ends still open, across up to linkRange slices. A link is allowed if the
 * lateral displacement is at most maxDisplacement per slice crossed. Each trackspot has at most
 * one predecessor and one successor; the chains are numbered as tracks (from 1 in each channel and
 * frame), a trackspot linked to nothing forming a track of its own.
 */
public class LinkProcessor extends FNTDswingWorker {

	final FNTDtrackSpots ft;
	final FNTDoptions options;

	public LinkProcessor(FNTDtrackSpots ft, FNTDoptions options) {
		this.ft = ft;
		this.options = options;
	}

	public FNTDtrackSpots getTrackspots() {
		return ft;
	}

	@Override
	protected Integer doInBackground() {

		publish(new FNTDworkerPublish(1, "Linking trackspots..."));
		FNTDoutput.startMessage("Linking trackspots...");

		int nUnits = ft.getNChannels() * ft.getNFrames();
		int unit = 0;
		for (int channelIdx = 0; channelIdx < ft.getNChannels(); channelIdx++) {
			for (int frameIdx = 0; frameIdx < ft.getNFrames(); frameIdx++) {
				link(ft.trackspots[channelIdx][frameIdx]);
				setProgress(100 * ++unit / nUnits);
			}
		}
		ft.findFilteredTracks(options);

		FNTDoutput.finishMessage(false);
		FNTDoutput.message("Total number of tracks: " + ft.getNTracks(), 0);

		return FNTDworkerReturn.ALL_OK;
	}

	private static class Link {
		final FNTDtrackSpot from;
		final FNTDtrackSpot to;
		final float cost;

		Link(FNTDtrackSpot from, FNTDtrackSpot to, int sliceDistance) {
			this.from = from;
			this.to = to;
			this.cost = from.distanceSq(to) / (sliceDistance * sliceDistance);
		}
	}

	/**
	 * Links the trackspots of one channel and frame, given per slice.
	 */
	private void link(ArrayList<FNTDtrackSpot>[] slices) {

		IdentityHashMap<FNTDtrackSpot, FNTDtrackSpot> next = new IdentityHashMap<>();
		IdentityHashMap<FNTDtrackSpot, FNTDtrackSpot> prev = new IdentityHashMap<>();
		for (ArrayList<FNTDtrackSpot> slice : slices) {
			for (FNTDtrackSpot p : slice) {
				int belowCriticalDistance = p.belowCriticalDistance; // found by the tracker, kept
				p.toDefault();
				p.belowCriticalDistance = belowCriticalDistance;
			}
		}

		double maxCost = options.linkerOptions.maxDisplacement * options.linkerOptions.maxDisplacement;
		for (int sliceDistance = 1; sliceDistance <= options.linkerOptions.linkRange; sliceDistance++) {
			ArrayList<Link> candidates = new ArrayList<>();
			for (int sliceIdx = 0; sliceIdx + sliceDistance < slices.length; sliceIdx++) {
				for (FNTDtrackSpot p : slices[sliceIdx]) {
					if (next.containsKey(p))
						continue;
					for (FNTDtrackSpot q : slices[sliceIdx + sliceDistance]) {
						Link l = new Link(p, q, sliceDistance);
						if (!prev.containsKey(q) && l.cost <= maxCost)
							candidates.add(l);
					}
				}
			}
			candidates.sort(Comparator.comparingDouble(l -> l.cost));
			for (Link l : candidates) {
				if (next.containsKey(l.from) || prev.containsKey(l.to))
					continue;
				next.put(l.from, l.to);
				prev.put(l.to, l.from);
				l.from.nextTrackSpotSliceIdx = l.to.sliceIdx;
				l.from.nextTrackSpotNo = l.to.trackSpotId;
				l.from.lx = l.to.iX - l.from.iX;
				l.from.ly = l.to.iY - l.from.iY;
				l.from.cost = l.cost;
				l.to.prevTrackSpotSliceIdx = l.from.sliceIdx;
				l.to.prevTrackSpotNo = l.from.trackSpotId;
			}
		}

		// number the chains, starting from their first trackspot
		int trackNo = 0;
		for (ArrayList<FNTDtrackSpot> slice : slices) {
			for (FNTDtrackSpot p : slice) {
				if (prev.containsKey(p))
					continue;
				trackNo++;
				for (FNTDtrackSpot q = p; q != null; q = next.get(q)) {
					q.trackNo = trackNo;
				}
			}
		}
	}
}
