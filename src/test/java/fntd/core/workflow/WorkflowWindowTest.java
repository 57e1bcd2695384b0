/*
 * Drives FNTDworkflow's window on the synthetic stack by clicking its Swing buttons and check
 * boxes, polling until each step's result appears, then checks status bits, result tables,
 * overlays and image windows. One test runs two windows side by side to compare a complete run
 * with the process, track, link and evaluate buttons used in sequence. Others edit the linker
 * options before linking again, reopen results saved by the process command through
 * Fixture.processed, and toggle the display boxes. closeWindows removes every window after each
 * test, so later tests find only their own dialogs and tables.
 */
package fntd.core.workflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fntd.Dialogs;
import fntd.Fixture;
import fntd.SyntheticStack;
import fntd.core.display.FNTDdisplay;
import fntd.core.display.Overlays;
import fntd.core.options.FNTDoptions;

import ij.Prefs;
import ij.WindowManager;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.text.TextWindow;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The workflow window, driven through its buttons as a user does. The windows are opened as from ImageJ, so
 * that closing them does not end the test run.
 */
public class WorkflowWindowTest {

	/**
	 * Status after all steps; the step test shows the bits build up as 0x0F after processing, 0x1F
	 * after tracking, 0x3F after linking and 0x7F after evaluating.
	 */
	static final int ALL_DONE = 0x7F;
	/**
	 * 4 frames * 6 drawn tracks = 24; the two-slice short track is not counted here, and tests add
	 * N_FRAMES for it where it is counted.
	 */
	static final int N_TRACKS = SyntheticStack.N_FRAMES * SyntheticStack.TRACKS.length;

	/** clicks the button once it is enabled (the window updates its buttons every half second) */
	static void click(AbstractButton button) throws Exception {
		// A click on a disabled button does nothing, so the test waits for the window's periodic
		// update to enable it.
		waitUntil(button::isEnabled);
		// invokeAndWait returns once the button's listeners have run on the event thread; work
		// they start in the background is waited for by the callers through waitUntil.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** waits for the condition, then for the event thread to finish what it is doing */
	static void waitUntil(BooleanSupplier condition) throws Exception {
		// Two minutes in all, checking every 100 ms.
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timeout");
			}
			Thread.sleep(100);
		}
		// The condition can turn true before the event thread has finished updating the window;
		// the pause and the empty invokeAndWait let the queued events run first.
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> { });
	}

	static FNTDworkflow openWindow() throws Exception {
		FNTDworkflow wf = new FNTDworkflow("W", new FNTDoptions(), SyntheticStack.create(1));
		wf.startWithGUI(WorkflowDialog.START_FROM_IMAGEJ | WorkflowDialog.START_SHOW_ORIGINAL_IMAGE);
		return wf;
	}

	static void assertOpensAndCloses(JCheckBox box, BooleanSupplier shown) throws Exception {
		click(box);
		assertTrue(box.getText(), shown.getAsBoolean());
		click(box);
		assertFalse(box.getText(), shown.getAsBoolean());
	}

	static boolean visible(FNTDdisplay display) {
		// A display that was never created counts as not visible.
		return display != null && display.img.isVisible();
	}

	@After
	public void closeWindows() throws Exception {
		// Runs on the event thread; result tables are closed through TextWindow.close and all
		// other windows are disposed, so the title lookups of the next test do not find this
		// test's windows.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof TextWindow) {
					((TextWindow) w).close();
				} else {
					w.dispose();
				}
			}
		});
	}

	@Test
	public void completeRunAndStepButtonsReachTheSameEvaluation() throws Exception {
		FNTDworkflow complete = openWindow();
		WorkflowDialog wd = complete.mainDialog;
		click(wd.actionsPane.completeRunButton);
		// The complete run counts as finished once getParametersSensCorr returns non-null.
		waitUntil(() -> complete.getParametersSensCorr() != null);
		assertEquals(ALL_DONE, complete.getStatus());
		int evaluations = 0;
		for (Window w : Window.getWindows()) {
			// Counts displayable frames titled "Evaluating tracks..."; exactly one means the
			// complete run evaluated once.
			evaluations += (w instanceof Frame && w.isDisplayable() && "Evaluating tracks...".equals(((Frame) w).getTitle())) ? 1 : 0;
		}
		assertEquals("evaluations", 1, evaluations);
		assertEquals(IndicatorPane.ON_COLOR, wd.statusPane.evaluatedIndicator.light.getBackground());
		// One result row per drawn track and frame: 24.
		assertEquals(N_TRACKS, wd.tracksResults.getCounter());
		assertNotNull(WindowManager.getFrame("Track results"));
		assertTrue(visible(wd.nimgDisplay));
		assertTrue(wd.nimgDisplay.getCurOverlay().size() > 0);
		assertTrue(wd.maxIntImgDisplay.getCurOverlay().size() > 0);

		FNTDworkflow steps = openWindow();
		WorkflowDialog sd = steps.mainDialog;
		click(sd.actionsPane.processButton);
		// Each step is awaited through the field it fills: avgImg after processing, overlays after
		// tracking.
		waitUntil(() -> steps.avgImg != null);
		assertEquals(0x0F, steps.getStatus());
		click(sd.actionsPane.trackButton);
		waitUntil(() -> steps.overlays != null);
		assertEquals(0x1F, steps.getStatus());
		// overlays is already set after tracking, so linking is detected by overlays being
		// replaced with a new object.
		Overlays trackspotOverlays = steps.overlays;
		click(sd.actionsPane.linkButton);
		waitUntil(() -> steps.overlays != trackspotOverlays);
		assertEquals(0x3F, steps.getStatus());
		click(sd.actionsPane.evaluateButton);
		waitUntil(() -> steps.getParametersSensCorr() != null);
		assertEquals(ALL_DONE, steps.getStatus());
		double[][] expected = complete.getTrackResults().getProperties();
		double[][] actual = steps.getTrackResults().getProperties();
		// Both windows use the same seed-1 stack and default options, so every column of track
		// properties must agree to 1e-9.
		for (int col = 0; col < expected.length; col++) {
			assertArrayEquals(expected[col], actual[col], 1e-9);
		}
	}

	@Test
	public void displayBoxesOpenAndCloseTheirImagesAndTables() throws Exception {
		FNTDworkflow wf = openWindow();
		WorkflowDialog wd = wf.mainDialog;
		click(wd.actionsPane.completeRunButton);
		waitUntil(() -> wf.getParametersSensCorr() != null);
		DisplayPane dp = wd.displayPane;

		// the track edit box lists the tracks of the shown frame; the selected track is highlighted
		click(dp.trackEditCheckBox);
		// The list must hold entries; selecting the first must stroke the overlay ROI named like
		// it in HIGHLIGHT_COLOR.
		assertTrue(wf.ted.getCount() > 0);
		SwingUtilities.invokeAndWait(() -> wf.ted.list.setSelectedIndex(0));
		boolean highlighted = false;
		for (Roi roi : wd.nimgDisplay.getCurOverlay().toArray()) {
			highlighted |= wf.ted.listModel.get(0).equals(roi.getName()) && Overlays.HIGHLIGHT_COLOR.equals(roi.getStrokeColor());
		}
		assertTrue(highlighted);
		click(dp.trackEditCheckBox);

		assertOpensAndCloses(dp.backgroundImageCheckBox, () -> visible(wd.bimgDisplay));
		assertOpensAndCloses(dp.maxIntImgCheckBox, () -> visible(wd.maxIntImgDisplay));
		assertOpensAndCloses(dp.adaptImageCheckBox, () -> visible(wd.adpImgDisplay));
		// The processed image is already shown, so the first click hides it and the second shows
		// it again, the reverse of assertOpensAndCloses.
		click(dp.processedImageCheckBox);
		assertFalse(visible(wd.nimgDisplay));
		click(dp.processedImageCheckBox);
		assertTrue(visible(wd.nimgDisplay));
		// closing the image window unticks its box
		SwingUtilities.invokeAndWait(() -> wd.nimgDisplay.img.getWindow().close());
		waitUntil(() -> !dp.processedImageCheckBox.isSelected());

		// The track table is open after the complete run, so the first click closes it.
		click(dp.trackResultsCheckBox);
		assertNull(WindowManager.getFrame("Track results"));
		click(dp.trackResultsCheckBox);
		assertNotNull(WindowManager.getFrame("Track results"));
		assertOpensAndCloses(dp.trackspotsResultsCheckBox, () -> WindowManager.getFrame("Trackspot Results (raw)") != null
				&& WindowManager.getFrame("Trackspot Results (after correction)") != null);
	}

	@Test
	public void editedOptionsAreUsedByTheNextStep() throws Exception {
		FNTDworkflow wf = openWindow();
		WorkflowDialog wd = wf.mainDialog;
		click(wd.actionsPane.completeRunButton);
		waitUntil(() -> wf.getParametersSensCorr() != null);
		// 24 tracks plus one short track per frame, 28, before the options are edited.
		assertEquals(N_TRACKS + SyntheticStack.N_FRAMES, wf.getTrackspots().getNTracks());

		// The click opens the options dialog and does not return until that dialog closes, so it
		// is queued with invokeLater and the test thread goes on to fill the dialog.
		SwingUtilities.invokeLater(wd.optionsPane.editOptionsButton::doClick);
		Dialog main = Dialogs.waitFor("FNTD options");
		Dialogs.editSubDialog(main, "Linker Options...", "FNTD Linker Options", "0.5");
		Dialogs.press(main, "OK").join();
		// The new options reach the workflow after the dialog closes, so the test waits for the
		// new maxDisplacement.
		waitUntil(() -> wf.getOptions().linkerOptions.maxDisplacement == 0.5);

		Overlays before = wf.overlays;
		click(wd.actionsPane.linkButton);
		waitUntil(() -> wf.overlays != before);
		// within 0.5 px only the trackspots of the perpendicular tracks (and of the short one) stay linked
		int perpendicular = 0;
		for (double[] track : SyntheticStack.TRACKS) {
			perpendicular += (track[2] == 0 && track[3] == 0) ? 1 : 0;
		}
		int inclined = SyntheticStack.TRACKS.length - perpendicular;
		// At 0.5 px per slice the tracks that move 1 px or more per slice split into single
		// trackspots, while still tracks stay whole: 4 * (2 + 1 + 4 * 6) = 108.
		assertEquals(SyntheticStack.N_FRAMES * (perpendicular + 1 + inclined * SyntheticStack.N_SLICES), wf.getTrackspots().getNTracks());
	}

	@Test
	public void savedResultsAreShownAndCanBeLinkedAndEvaluatedAgain() throws Exception {
		// S.fntd is the packed result of process with the default options, made once per test run
		// by Fixture.
		File fntd = new File(Fixture.processed("default", ""), "S.fntd");
		FNTDworkflow wf = new FNTDworkflow(fntd.getPath(), true, true);
		// The loaded window counts as ready once its track results box is ticked.
		waitUntil(() -> wf.mainDialog != null && wf.mainDialog.displayPane.trackResultsCheckBox.isSelected());
		WorkflowDialog wd = wf.mainDialog;
		// 0x7F & ~0x0A = 0x75: bits 0x02 and 0x08 are not set after loading.
		assertEquals(ALL_DONE & ~0x0A, wf.getStatus());
		assertEquals(N_TRACKS, wd.tracksResults.getCounter());
		// Each of the 24 tracks has a trackspot in each of the 6 slices: 144 rows.
		assertEquals(N_TRACKS * SyntheticStack.N_SLICES, wd.trackspotsResults.getCounter());
		assertTrue(visible(wd.nimgDisplay));
		assertTrue(wd.displayPane.showOverlayCheckBox.isSelected());
		assertTrue(wd.nimgDisplay.getCurOverlay().size() > 0);

		Overlays before = wf.overlays;
		click(wd.actionsPane.linkButton);
		waitUntil(() -> wf.overlays != before);
		ResultsTable linked = wd.tracksResults;
		click(wd.actionsPane.evaluateButton);
		// Evaluation is awaited through te being done and a new tracksResults object replacing the
		// one present after linking.
		waitUntil(() -> wf.te != null && wf.te.isDone() && wd.tracksResults != linked);
		assertEquals(N_TRACKS, wd.tracksResults.getCounter());
		Frame table = WindowManager.getFrame("Track results");
		assertTrue(table instanceof TextWindow && ((TextWindow) table).getResultsTable().getCounter() == N_TRACKS);

		// cancelling the save dialog (ImageJ set to Java's file chooser) saves nothing and fails nowhere
		List<Throwable> failures = new ArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on any thread, the event thread included, are collected and must be none once
		// the dialog has closed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
		// Makes ImageJ use a JFileChooser, so the dialog can be cancelled through cancelSelection;
		// set back to false below.
		Prefs.useJFileChooser = true;
		SwingUtilities.invokeLater(wd.actionsPane.saveButton::doClick);
		Dialog save = Dialogs.waitFor("Save results file");
		// The chooser is taken as the first component of the dialog's content pane.
		SwingUtilities.invokeAndWait(() -> ((JFileChooser) ((JDialog) save).getContentPane().getComponent(0)).cancelSelection());
		waitUntil(() -> !save.isShowing());
		Thread.setDefaultUncaughtExceptionHandler(handler);
		Prefs.useJFileChooser = false;
		assertEquals(new ArrayList<Throwable>(), failures);
		// The window must still be open after the cancelled save.
		assertTrue(wd.isDisplayable());
	}

	@Test
	public void unpackedResultsAreShown() throws Exception {
		File dir = Fixture.processed("default", "-U");
		// With -U the results stay unpacked in the folder, so the processed image, the options
		// file and the path dir/S are passed one by one.
		FNTDworkflow wf = new FNTDworkflow("S", new File(dir, "S_processedImage.tif").getPath(),
				new File(dir, "options.xml").getPath(), new File(dir, "S").getPath(), true, true);
		// An always-true condition: only the pause and the event-thread flush of waitUntil are
		// wanted.
		waitUntil(() -> true);
		assertTrue(visible(wf.mainDialog.nimgDisplay));
		Frame table = WindowManager.getFrame("Track evaluation results");
		// The evaluation table must hold one row per track, 24.
		assertTrue(table instanceof TextWindow && ((TextWindow) table).getResultsTable().getCounter() == N_TRACKS);
	}
}
