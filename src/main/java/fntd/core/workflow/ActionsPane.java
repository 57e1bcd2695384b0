package fntd.core.workflow;

import javax.swing.JPanel;

public class ActionsPane extends JPanel {
    public MyButton completeRunButton  = new MyButton("Do complete run");
    public MyButton processButton  = new MyButton("Process image");
    public MyButton trackButton = new MyButton("Identify trackspots");
    public MyButton linkButton = new MyButton("Link tracks");
    public MyButton evaluateButton = new MyButton("Evaluate tracks");
    public MyButton saveButton = new MyButton("Save results");

    public void updateStatus(FNTDworkflow wf) {
        completeRunButton.setEnabled(
                (wf.getStatus() & 2) != 0 &&
                (wf.getStatus() & 4) == 0);
        processButton.setEnabled(   (wf.getStatus() & 2) != 0 &&
                (wf.getStatus() & 4) == 0);
        trackButton.setEnabled(     (wf.getStatus() & 4) != 0);

        linkButton.setEnabled(      (wf.getStatus() & 0x10) != 0);
        evaluateButton.setEnabled(  (wf.getStatus() & 0x20) != 0);
        saveButton.setEnabled(      (wf.getStatus() & 0x40) != 0);
    }
}
