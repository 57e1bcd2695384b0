/*
 * Holds the Exit and Save and exit buttons. updateStatus enables Save and exit only once the
 * workflow status carries the EVALUATED bit.
 */
package fntd.core.workflow;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPane extends JPanel {
    JButton exitButton = new JButton("Exit");
    JButton saveAndExitButton = new JButton("Save and exit");

    public void updateStatus(FNTDworkflow wf) {
        saveAndExitButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
    }
}
