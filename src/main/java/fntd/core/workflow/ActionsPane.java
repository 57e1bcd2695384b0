/*
 * Panel of the six workflow step buttons, from a complete run through processing, trackspot
 * identification, linking, evaluation and saving. updateStatus reads the workflow's status bit
 * flags and enables each button only when the step before it has finished.
 */
package fntd.core.workflow;

import javax.swing.JPanel;

public class ActionsPane extends JPanel {
    public MyButton completeRunButton  = new MyButton("Do complete run");
    public MyButton processButton  = new MyButton("Process image");
    public MyButton trackButton = new MyButton("Identify trackspots");
    public MyButton linkButton = new MyButton("Link tracks");
    public MyButton evaluateButton = new MyButton("Evaluate tracks");
    public MyButton saveButton = new MyButton("Save results");

    /**
     * Each button tests its own bits with a bitwise AND. With only ORIGINAL_IMAGE_PRESENT set,
     * complete run and process are enabled and every other button is disabled. Once
     * PROCESSED_IMAGE_PRESENT is also set, those two turn off and track turns on.
     */
    public void updateStatus(FNTDworkflow wf) {
        completeRunButton.setEnabled(
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0 &&
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) == 0);
        processButton.setEnabled(   (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0 &&
                (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) == 0);
        trackButton.setEnabled(     (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);

        linkButton.setEnabled(      (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        evaluateButton.setEnabled(  (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_LINKED) != 0);
        saveButton.setEnabled(      (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
    }
}
