/*
 * Builds the titled Options pane, with the options label and the edit button side by side.
 * Pressing the button runs the option dialog on a new FNTDoptions built from the workflow's
 * current options. Only when getValuesViaDialog returns true is that object handed to the workflow
 * through setOptions; otherwise the workflow keeps what it had.
 */
package fntd.core.workflow;

import fntd.core.options.FNTDoptions;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;

public class OptionsPaneFactory {
    public OptionsPane optionsPane(FNTDworkflow wf, WorkflowDialog wd) {
        OptionsPane optionsPane = new OptionsPane();
        initOptionsPane(optionsPane, wf);
        return optionsPane;
    }

    private void initOptionsPane(OptionsPane optionsPane, FNTDworkflow wf) {
        optionsPane.setBorder(
                BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Options"),
                BorderFactory.createEmptyBorder(5,5,5,5)));
        // One row of two equal cells, filled in the order of adding: the label on the left and the
        // button on the right.
        optionsPane.setLayout(new GridLayout(1,2));
        optionsPane.add(optionsPane.optionsLabel);
        optionsPane.editOptionsButton.addActionListener(new EditOptionsActionListener(wf));
        optionsPane.add(optionsPane.editOptionsButton);
    }

    /**
     * Edits a copy of the workflow's options; the workflow takes the copy only if the dialog was
     * not cancelled.
     */
    private class EditOptionsActionListener implements ActionListener {
        FNTDworkflow wf;

        public EditOptionsActionListener(FNTDworkflow wf) {
            this.wf = wf;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            FNTDoptions editedOptions = new FNTDoptions(wf.getOptions());
            if (editedOptions.getValuesViaDialog()) {
                wf.setOptions(editedOptions);
            }
        }
    }
}
