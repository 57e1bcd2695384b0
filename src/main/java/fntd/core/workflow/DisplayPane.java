/*
 * Panel of checkboxes and buttons that control which image and tracking overlay the dialog shows.
 * updateStatus enables each checkbox from the workflow's status bits, so an option becomes usable
 * only after the step that produces its data. getKey2 and getKey3 turn two checkbox selections
 * into string keys.
 */
package fntd.core.workflow;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DisplayPane extends JPanel {
    // checkboxes for image display
    public JCheckBox originalImageCheckBox = new JCheckBox("Original image");
    public JCheckBox backgroundImageCheckBox = new JCheckBox("Background image");
    public JCheckBox processedImageCheckBox = new JCheckBox("Processed image");
    public JCheckBox maxIntImgCheckBox = new JCheckBox("Maximum intensity image");
    public JCheckBox adaptImageCheckBox = new JCheckBox("Adapted image");


    // checkboxes for overlay display settings
    public JCheckBox showOverlayCheckBox = new JCheckBox("Show tracking overlay");
    public JCheckBox showTrackspotsCheckBox = new JCheckBox("Show trackspots");

    public JCheckBox showInvalidTracksCheckBox = new JCheckBox("Show invalid tracks");

    public JCheckBox labelTracksCheckBox = new JCheckBox("Show labels");

    public JCheckBox trackEditCheckBox = new JCheckBox("Edit tracks (experimental)");




    // Checkboxes to display tracking results
    public JCheckBox trackResultsCheckBox = new JCheckBox("Track results");
    public JCheckBox trackspotsResultsCheckBox = new JCheckBox("Trackspot results");





    // buttons to zoom into deposition image
    JButton zoomInButton =        new JButton("Zoom in");
    JButton zoomOutButton =       new JButton("Zoom out");

    // edit display
    JButton contrastButton =         new JButton("Brightness & Contrast");




    /**
     * Enabling rules: original image needs ORIGINAL_IMAGE_PRESENT and wd.fromImageJ false.
     * Background needs BACKGROUND_IMAGE_PRESENT. Processed and maximum intensity need
     * PROCESSED_IMAGE_PRESENT. The overlay, trackspot, invalid-track, label, edit and both results
     * checkboxes need TRACKED. Adapted image needs EVALUATED. Disabling a checkbox does not clear
     * its selection.
     */
    public void updateStatus(FNTDworkflow wf, WorkflowDialog wd) {
        originalImageCheckBox.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0 &&
                !wd.fromImageJ);
        backgroundImageCheckBox.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0);
        processedImageCheckBox.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
        maxIntImgCheckBox.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
        showOverlayCheckBox.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        showTrackspotsCheckBox.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        showInvalidTracksCheckBox.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        labelTracksCheckBox.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        trackEditCheckBox.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        trackResultsCheckBox.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        trackspotsResultsCheckBox.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        adaptImageCheckBox.setEnabled(
        (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
    }

    /**
     * Returns "Trackspots" when the show-trackspots box is selected and "Tracks" otherwise.
     */
    public String getKey2() {
        return (showTrackspotsCheckBox.isSelected()?"Trackspots":"Tracks");
    }

    /**
     * Returns "Invalid" when the show-invalid-tracks box is selected and "Valid" otherwise.
     */
    public String getKey3() {
        return (showInvalidTracksCheckBox.isSelected()?"Invalid":"Valid");
    }

}
