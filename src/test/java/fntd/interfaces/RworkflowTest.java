/*
 * Calls Rworkflow's static methods inside the test and checks that they give the same numbers as
 * the command line's CSV files for the bartz fixture. The workflow returned by process feeds every
 * getter. Its correction factors are compared with ImageAdaptor's polynomial, and a workflow
 * loaded from the .fntd must give identical result arrays.
 */
package fntd.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.Fixture;
import fntd.core.misc.ImageAdaptor;
import fntd.core.workflow.FNTDworkflow;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/**
 * The calls R makes, from Java.
 */
public class RworkflowTest {

	@Test
	public void processGivesTheResultsAndCorrectionFactorsOfTheCommandLine() throws Exception {
		File csvDir = Fixture.processed("bartz", "-u");
		// The sample ID R differs from the fixture's S, yet the values below must match S's files.
		FNTDworkflow wf = Rworkflow.process("R", Fixture.image().getPath(), new File(csvDir, "options.xml").getPath(), false);
		assertTrue(Rworkflow.getOptions(wf).contains("Fluctuation=\"Bartz2014\""));

		double[][] tracks = Rworkflow.getTrackResultsData(wf);
		String[] names = Rworkflow.getTrackResultsColNames(wf);
		Map<String, double[]> csv = Fixture.readCsv(new File(csvDir, "S_Tracks.csv"));
		for (int j = 0; j < names.length; j++) {
			for (int i = 0; i < tracks[j].length; i++) {
				// Track columns get a tolerance of 1e-3 relative plus 1e-3 absolute, while raw
				// trackspot columns below must match exactly.
				assertEquals(names[j], csv.get(names[j])[i], tracks[j][i], 1e-3 * Math.abs(tracks[j][i]) + 1e-3);
			}
		}
		double[][] trackspots = Rworkflow.getTrackspotResultsRawData(wf);
		String[] trackspotNames = Rworkflow.getTrackspotResultsColNames(wf);
		csv = Fixture.readCsv(new File(csvDir, "S_TrackspotsRaw.csv"));
		for (int j = 0; j < trackspotNames.length; j++) {
			assertArrayEquals(trackspotNames[j], csv.get(trackspotNames[j]), trackspots[j], 0);
		}

		double[] x = { 10.5, 90.5, 150.5 };
		double[] y = { 10.5, 50.5, 180.5 };
		double[][] fov = Rworkflow.getFOVcorrection(wf, x, y);
		double[][] sens = Rworkflow.getSensCorrection(wf, x, y);
		// FOV factors use a degree 2 polynomial and sensitivity factors degree 3, each with its
		// first parameter set.
		assertArrayEquals(ImageAdaptor.getPolynomialCorrFactor(2, wf.getParametersFOVcorr()[0], x, y), fov[0], 1e-12);
		assertArrayEquals(ImageAdaptor.getPolynomialCorrFactor(3, wf.getParametersSensCorr()[0], x, y), sens[0], 1e-12);
		assertArrayEquals(sens[0], sens[5], 1e-12);

		FNTDworkflow loaded = Rworkflow.loadResultsFile(new File(Fixture.processed("bartz", ""), "S.fntd").getPath());
		assertArrayEquals(tracks, Rworkflow.getTrackResultsData(loaded));
		assertArrayEquals(Rworkflow.getTrackspotResultsData(wf), Rworkflow.getTrackspotResultsData(loaded));
	}
}
