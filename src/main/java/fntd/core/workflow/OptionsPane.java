/*
 * Shows the options' short description and enables editing only while the workflow status has the
 * options-present bit set; otherwise it shows "No options" and disables the button.
 */
package fntd.core.workflow;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OptionsPane extends JPanel {
    JLabel optionsLabel = new JLabel();
    MyButton editOptionsButton = new MyButton("Edit options");

    public void updateStatus(FNTDworkflow wf) {
        boolean present = (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT) != 0;
        optionsLabel.setText(present ? wf.getOptions().sampleOptions.shortDescription : "No options");
        editOptionsButton.setEnabled(present);
    }
}
