/*
 * Builds a ButtonPane with padding and wires its buttons. Exit asks the dialog to close through a
 * window-closing event. Save and exit calls the workflow's save step with true.
 */
package fntd.core.workflow;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class ButtonPaneFactory {
    public ButtonPane buttonPane(FNTDworkflow wf, WorkflowDialog wd) {
        ButtonPane buttonPane = new ButtonPane();
        initButtonPane(buttonPane, wf, wd);
        return buttonPane;
    }

    private void initButtonPane(ButtonPane buttonPane, FNTDworkflow wf,
            WorkflowDialog wd) {
        // set button pane layout
        buttonPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        // set buttons and their actions
        buttonPane.exitButton.addActionListener(
                new ExitActionListener(wd));
        buttonPane.saveAndExitButton.addActionListener(
                new SaveAndExitActionListener(wf));
        

        // A row count of zero lets rows grow as needed with five columns. The blank labels pad the
        // row so that the two buttons land in the second and fourth columns.
        buttonPane.setLayout(new GridLayout(0,5));
        buttonPane.add(new JLabel(""));
        buttonPane.add(buttonPane.exitButton);
        buttonPane.add(new JLabel(""));
        buttonPane.add(buttonPane.saveAndExitButton);
        buttonPane.add(new JLabel(""));
    }

    private class ExitActionListener implements ActionListener {
        WorkflowDialog wd;

        public ExitActionListener(WorkflowDialog wd) {
            this.wd = wd;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Posting WINDOW_CLOSING sends the close through the dialog's own window listeners and
            // close operation, the same path as the user closing the window.
            wd.dispatchEvent(
                    new WindowEvent(wd, WindowEvent.WINDOW_CLOSING));
        }
    }

    private class SaveAndExitActionListener implements ActionListener {
        FNTDworkflow wf;

        public SaveAndExitActionListener(FNTDworkflow wf) {
            this.wf = wf;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            wf.runSaveResults(true);
        }
    }
}
