/*
 * Turns detected trackspots into corrected trackspot and track results, in a fixed order in which
 * each step takes the previous step's output. Raw trackspot results are built from the trackspots
 * and the three images, filtered, and corrected for spherical aberration. Track results are then
 * derived from those corrected trackspots and passed through field-of-view, sensitivity and
 * angular corrections in turn. The results and the FOV and sensitivity parameters are read through
 * the getters after doInBackground completes.
 */
package fntd.core.workflow.workers;

import fntd.core.corrections.AngularDependencyCorrector;
import fntd.core.corrections.FOVnonUniformityCorrector;
import fntd.core.corrections.SensitivityFluctuationCorrector;
import fntd.core.corrections.SphericalAbberationCorrector;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;

/**
 * Computes trackspot and track results from the found trackspots and applies
 * the spherical aberration and track corrections.
 */

public class TrackEvaluator extends FNTDswingWorker {

	/**
	 * Either supplied directly or rebuilt from earlier trackspot results by the second
	 * constructor.
	 */
	final FNTDtrackSpots ft;
	final FNTDoptions options;
	final ImagePlus img;
	final ImagePlus bimg;
	final ImagePlus nimg;

	TrackspotResults dfTrackspotsRaw;
	TrackspotResults dfTrackspots;
	TrackResults dfTracks;

	double[][] parametersFOVcorr;
	double[][] parametersSensCorr;

	public TrackEvaluator(final FNTDtrackSpots ft, final FNTDoptions options, final ImagePlus img, final ImagePlus bimg, final ImagePlus nimg) {

		this.ft = ft;
		this.options = options;
		this.img = img;
		this.bimg = bimg;
		this.nimg = nimg;

	}

	/**
	 * Lets evaluation rerun from stored trackspot results: it rebuilds the trackspots from them
	 * before any images are used.
	 */
	public TrackEvaluator(final TrackspotResults dfTrackspotsRaw, final FNTDoptions options, final ImagePlus img, final ImagePlus bimg, final ImagePlus nimg) {

		FNTDoutput.startMessage("Translating trackspot results back into tracking information");
		this.ft = new FNTDtrackSpots(dfTrackspotsRaw);
		FNTDoutput.finishMessage(false);

		this.options = options;
		this.img = img;
		this.bimg = bimg;
		this.nimg = nimg;

	}

	@Override
	protected Integer doInBackground() throws Exception {

		publish(new FNTDworkerPublish(32));
		setProgress(0);
		publish(new FNTDworkerPublish(1, "Getting trackspot properties..."));

		setProgress(5);

		dfTrackspotsRaw = new TrackspotResults(ft, options, img, nimg, bimg);

		publish(new FNTDworkerPublish(1, "Filter trackspots..."));

		setProgress(50);

		// A filtered copy; the unfiltered results stay in dfTrackspotsRaw for getdfTrackspotsRaw.
		dfTrackspots = new TrackspotResults(dfTrackspotsRaw, true);

		publish(new FNTDworkerPublish(1, "Spherical abberation correction..."));

		setProgress(55);

		SphericalAbberationCorrector sac = new SphericalAbberationCorrector(dfTrackspots, options);

		// Replaces the filtered results, so the filtered but uncorrected version is not kept.
		dfTrackspots = sac.getCorrectedResults();

		publish(new FNTDworkerPublish(1, "Get track properties..."));

		setProgress(60);

		// Built from the aberration-corrected trackspots, so track properties already include that
		// correction.
		dfTracks = new TrackResults(dfTrackspots, options);

		publish(new FNTDworkerPublish(1, "Apply track corrections..."));

		setProgress(85);

		// FOV corrector
		FOVnonUniformityCorrector fnc = new FOVnonUniformityCorrector(dfTracks, options);

		// Each track corrector takes the output of the one before it, so reordering them changes
		// every later result.
		dfTracks = fnc.getCorrectedResults();

		// Parameters are read right after the correction that produced them.
		parametersFOVcorr = fnc.getParameters();

		// Sensitivity corrector
		SensitivityFluctuationCorrector sfc = new SensitivityFluctuationCorrector(dfTracks, options);

		dfTracks = sfc.getCorrectedResults();

		parametersSensCorr = sfc.getParameters();

		// Angular dependency correction
		AngularDependencyCorrector adc = new AngularDependencyCorrector(dfTracks, options);

		// No parameters are kept for the angular correction.
		dfTracks = adc.getCorrectedResults();

		setProgress(100);

		FNTDoutput.finishMessage(false);

		return FNTDworkerReturn.ALL_OK;

	}

	/**
	 * Each getter returns null until doInBackground has reached the step that sets its field.
	 */
	public TrackspotResults getdfTrackspotsRaw() {
		return dfTrackspotsRaw;
	}

	public TrackspotResults getdfTrackspots() {
		return dfTrackspots;
	}

	public TrackResults getdfTracks() {
		return dfTracks;
	}

	public double[][] getParametersFOVcorr() {
		return parametersFOVcorr;
	}

	public double[][] getParametersSensCorr() {
		return parametersSensCorr;
	}

}
