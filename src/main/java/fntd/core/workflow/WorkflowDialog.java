/*
 * Main workflow window that holds the FNTDworkflow, one FNTDdisplay per image kind, and ImageJ
 * results tables for tracks and trackspots. Each display method acts only when the matching bit is
 * set in wf.getStatus(). It builds its display lazily or on refresh and shows it along with a
 * DisplayPane checkbox. A background thread queues updateStatus on the event thread every 500 ms
 * so the panes follow the workflow state. wf and the pane fields are not set here and must be
 * assigned before any of these methods run.
 */
package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.measure.ResultsTable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class WorkflowDialog extends JFrame {
	FNTDworkflow wf;
	boolean fromImageJ;
	int runNo = 0;

	// display and analysis
	FNTDdisplay imgDisplay = null;
	FNTDdisplay bimgDisplay = null;

	/**
	 * TracksEditDialog also reads these two displays to highlight selected tracks.
	 */
	FNTDdisplay nimgDisplay = null;
	FNTDdisplay maxIntImgDisplay = null;
	FNTDdisplay adpImgDisplay = null;

	// GUI
	StatusPane statusPane;
	OptionsPane optionsPane;
	ActionsPane actionsPane;
	DisplayPane displayPane;
	ButtonPane buttonPane;

	/**
	 * Created together with the dialog; the loop runs only after the thread is started.
	 */
	PeriodicStatusUpdater periodicStatusUpdater = new PeriodicStatusUpdater(
			this);
	/**
	 * Filled row by row from the workflow's result arrays by the setup methods below.
	 */
	public ResultsTable trackspotsAllResults = new ResultsTable();
	public ResultsTable trackspotsRawResults = new ResultsTable();
	public ResultsTable trackspotsResults = new ResultsTable();
	public ResultsTable tracksResults = new ResultsTable();

	// start parameter
	public static int START_NO_OPTIONS = 0;
	/**
	 * Bit flags combined with OR into the argument of processStartOptions, e.g.
	 * START_SHOW_ORIGINAL_IMAGE | START_SHOW_TRACKS = 2 | 8 = 10.
	 */
	public static int START_FROM_IMAGEJ = (1 << 0);
	public static int START_SHOW_ORIGINAL_IMAGE = (1 << 1);
	public static int START_SHOW_PROCESSED_IMAGE = (1 << 2);
	public static int START_SHOW_TRACKS = (1 << 3);
	public static int START_SHOW_TRACK_RESULTS = (1 << 4);

	public WorkflowDialog() {
		super("FNTD Main Workflow");
	}

	public class PeriodicStatusUpdater extends Thread {
		WorkflowDialog wd;

		public PeriodicStatusUpdater(WorkflowDialog wd) {
			this.wd = wd;
		}

		@Override
		public void run() {
			while (true) {
				SwingUtilities.invokeLater(WorkflowDialog.this::updateStatus); // Swing components are changed on the event thread
				try {
					// An interrupt during the sleep is only reported, and the loop continues.
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					FNTDoutput.message("Main thread interruped", 0);
				}
			}
		}
	}

	/**
	 * Every pane must already be assigned. displayPane also receives this dialog.
	 */
	public void updateStatus() {
		statusPane.updateStatus(wf);
		optionsPane.updateStatus(wf);
		actionsPane.updateStatus(wf);
		displayPane.updateStatus(wf, this);
		buttonPane.updateStatus(wf);
	}

	public void displayOriginalImage(boolean refresh, boolean show,
			boolean toFront) {
		// Display the original image
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0) {
			// A new display is built when refresh is requested or none exists yet; otherwise the
			// earlier one is reused.
			if (refresh || imgDisplay == null)
				imgDisplay = new FNTDdisplay(wf.getOriginalImage(), false);
			if (show) {
				// The matching checkbox is passed along with the show call.
				imgDisplay.show(displayPane.originalImageCheckBox);
				if (toFront)
					imgDisplay.toFront();
			}
		}
	}

	public void hideOriginalImage() {
		if (imgDisplay != null)
			imgDisplay.hide();
	}

	public void displayBackgroundImage(boolean refresh, boolean show,
			boolean toFront) {
		// Display the background image
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0) {
			if (refresh || bimgDisplay == null)
				bimgDisplay = new FNTDdisplay(wf.getBackgroundImage(), false);
			if (show) {
				bimgDisplay.show(displayPane.backgroundImageCheckBox);
				if (toFront)
					bimgDisplay.toFront();
			}
		}
	}

	public void hideBackgroundImage() {
		if (bimgDisplay != null)
			bimgDisplay.hide();
	}

	public void displayProcessedImage(boolean refresh, boolean show,
			boolean toFront) {
		// Display the processed image
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0) {
			if (refresh || nimgDisplay == null)
				nimgDisplay = new FNTDdisplay(wf.getProcessedImage(), false);
			if (show) {
				nimgDisplay.show(displayPane.processedImageCheckBox);
				if (toFront)
					nimgDisplay.toFront();
			}
		}
	}

	public void hideProcessedImage() {
		if (nimgDisplay != null)
			nimgDisplay.hide();
	}

	public void displayAvgIntImage(boolean refresh, boolean show,
			boolean toFront) {
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0) {
			// The average-intensity image is created on first use, so this display needs only the
			// processed-image bit.
			if (wf.avgImg == null)
				wf.createMaximumIntensityImage();
			if (refresh || maxIntImgDisplay == null)
				maxIntImgDisplay = new FNTDdisplay(wf.avgImg, true);
			if (show) {
				maxIntImgDisplay.show(displayPane.maxIntImgCheckBox);
				if (toFront)
					maxIntImgDisplay.toFront();
			}
		}
	}

	public void hideAvgIntImage() {
		if (maxIntImgDisplay != null)
			maxIntImgDisplay.hide();
	}

	public void displayAdpImage(boolean refresh, boolean show, boolean toFront) {
		// The adapted image needs the evaluated bit and, like avgImg, is created only on first
		// use.
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {
			// Display the adaptive image
			if (wf.adpImg == null)
				wf.createAdaptedImage();
			if (refresh || adpImgDisplay == null)
				adpImgDisplay = new FNTDdisplay(wf.adpImg, true);
			if (show) {
				adpImgDisplay.show(displayPane.adaptImageCheckBox);
				if (toFront)
					adpImgDisplay.toFront();
			}
		}
	}

	public void hideAdpImage() {
		if (adpImgDisplay != null)
			adpImgDisplay.hide();
	}

	/**
	 * Transposes getProperties(), indexed [column][row], into one table row per i. For example, a
	 * 3x5 array yields 5 rows with the 3 columns named by TrackResults.getColumnName. Returns
	 * false without touching the table if the workflow is not evaluated. With refresh false, the
	 * earlier table content is kept.
	 */
	public boolean setupTrackResultsDisplay(boolean refresh) {
		// Display the track results
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {
			if (refresh) {
				double[][] tr = wf.getTrackResults().getProperties();
				// Clearing first keeps repeated refreshes from appending a second copy of the
				// rows.
				tracksResults.reset();
				for (int i = 0; i < tr[0].length; i++) {
					tracksResults.incrementCounter();
					for (int j = 0; j < tr.length; j++) {

						tracksResults.addValue(
								TrackResults.getColumnName(j), tr[j][i]);
					}
				}
			}
		} else
			return false;
		return true;
	}

	/**
	 * The table window is shown only when setup succeeds; the return value tells the caller
	 * whether anything was shown.
	 */
	public boolean displayTrackResults(boolean refresh) {
		if (!setupTrackResultsDisplay(refresh))
			return false;
		tracksResults.show("Track evaluation results");
		return true;
	}

	/**
	 * Same transposition as for track results, but it requires only the tracked bit and takes
	 * column names from TrackspotResults.
	 */
	public boolean setupTrackspotResultsAllDisplay(boolean refresh) {
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0) {
			if (refresh) {
				double[][] tr = wf.getTrackspotResultsAll().getProperties();
				trackspotsAllResults.reset();
				for (int i = 0; i < tr[0].length; i++) {
					trackspotsAllResults.incrementCounter();
					for (int j = 0; j < tr.length; j++) {
						trackspotsAllResults.addValue(
								TrackspotResults.getColumnName(j), tr[j][i]);
					}
				}
			}
		} else
			return false;
		return true;
	}

	/**
	 * Unlike the all-found list, the raw trackspot results require the evaluated bit.
	 */
	public boolean setupTrackspotResultsRawDisplay(boolean refresh) {
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {
			if (refresh) {
				double[][] tr = wf.getTrackspotResultsRaw().getProperties();
				trackspotsRawResults.reset();
				for (int i = 0; i < tr[0].length; i++) {
					trackspotsRawResults.incrementCounter();
					for (int j = 0; j < tr.length; j++) {
						trackspotsRawResults.addValue(
								TrackspotResults.getColumnName(j), tr[j][i]);
					}
				}
			}
		} else
			return false;
		return true;
	}

	public boolean displayTrackspotResultsAll(boolean refresh) {
		if (!setupTrackspotResultsAllDisplay(refresh))
			return false;
		trackspotsAllResults.show("Trackspots (all found)");
		return true;
	}

	public boolean displayTrackspotResultsRaw(boolean refresh) {
		if (!setupTrackspotResultsRawDisplay(refresh))
			return false;
		trackspotsRawResults
				.show("Trackspot evaluation results (before corrections)");
		return true;
	}

	// Display the trackspot results
	public boolean setupTrackspotResultsDisplay(boolean refresh) {
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {
			if (refresh) {
				double[][] tr = wf.getTrackspotResults().getProperties();
				trackspotsResults.reset();
				for (int i = 0; i < tr[0].length; i++) {
					trackspotsResults.incrementCounter();
					for (int j = 0; j < tr.length; j++) {
						trackspotsResults.addValue(
								TrackspotResults.getColumnName(j), tr[j][i]);
					}
				}
			}
		} else
			return false;
		return true;
	}

	public boolean displayTrackspotResults(boolean refresh) {
		if (!setupTrackspotResultsDisplay(refresh))
			return false;
		trackspotsResults.show("Trackspot evaluation results");
		return true;
	}

	/**
	 * Each flag calls doClick, so the checkbox's listeners run as if the user had clicked. The
	 * overlay box is clicked only while unselected because a click toggles it. The other boxes are
	 * clicked unconditionally.
	 */
	public void processStartOptions(int wdStartOptions) {
		if ((wdStartOptions & START_SHOW_ORIGINAL_IMAGE) != 0)
			displayPane.originalImageCheckBox.doClick();
		if ((wdStartOptions & START_SHOW_PROCESSED_IMAGE) != 0)
			displayPane.processedImageCheckBox.doClick();
		if ((wdStartOptions & START_SHOW_TRACKS) != 0 && !displayPane.showOverlayCheckBox.isSelected())
			displayPane.showOverlayCheckBox.doClick();
		if ((wdStartOptions & START_SHOW_TRACK_RESULTS) != 0)
			displayPane.trackResultsCheckBox.doClick();
	}

	public void closeAll() {

	}
}
