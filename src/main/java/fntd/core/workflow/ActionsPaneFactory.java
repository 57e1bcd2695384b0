/*
 * Builds an ActionsPane and wires each of its buttons to a listener that holds the workflow and
 * dialog and calls one workflow step. The complete-run button sits in its own row above the five
 * single-step buttons. The process and evaluate listeners refresh the dialog's status after
 * running, and the process listener also switches the image display to the processed image.
 */
package fntd.core.workflow;

import fntd.core.output.FNTDoutput;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class ActionsPaneFactory {
    public ActionsPane actionsPane(FNTDworkflow wf, WorkflowDialog wd) {
        ActionsPane actionsPane = new ActionsPane();
        initActionsPane(actionsPane, wf, wd);
        return actionsPane;
    }

    private void initActionsPane(ActionsPane actionsPane, FNTDworkflow wf, WorkflowDialog wd) {
        // set pane layout
        actionsPane.setBorder(
                BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Actions"),
                BorderFactory.createEmptyBorder(5,5,5,5)));
        // A 2x5 grid is filled row by row in the order components are added. The first five adds
        // (the complete-run button, three arrow labels and a blank label) make the top row, and
        // the next five buttons make the bottom row. Reordering the adds would shift buttons
        // between rows.
        actionsPane.setLayout(new GridLayout(2,5));

        // add buttons, their action listeners and label arrows
        actionsPane.completeRunButton.addActionListener(
                new CompleteRunActionListener(wf, wd));
        actionsPane.add(actionsPane.completeRunButton);
        actionsPane.add(new JLabel( "--------->"));
        actionsPane.add(new JLabel( "--------->"));
        actionsPane.add(new JLabel( "--------->|"));
        actionsPane.add(new JLabel( ""));

        actionsPane.processButton.addActionListener(
                new ProcessActionListener(wf, wd));
        actionsPane.add(actionsPane.processButton);

        actionsPane.trackButton.addActionListener(
                new TrackingActionListener(wf, wd));
        actionsPane.add(actionsPane.trackButton);

        actionsPane.linkButton.addActionListener(
                new LinkingActionListener(wf, wd));
        actionsPane.add(actionsPane.linkButton);

        actionsPane.evaluateButton.addActionListener(
                new EvaluateActionListener(wf, wd));
        actionsPane.add(actionsPane.evaluateButton);

        actionsPane.saveButton.addActionListener(
                new SaveActionListener(wf));
        actionsPane.add(actionsPane.saveButton);
    }

    public class CompleteRunActionListener implements ActionListener {
        FNTDworkflow wf;
        WorkflowDialog wd;
        public CompleteRunActionListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }
        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                // Any exception from the full run is logged at SEVERE and not rethrown, so the
                // click handler returns normally.
                wf.doAllWithGUI(WorkflowDialog.START_FROM_IMAGEJ);
            } catch (Exception ex) {
                Logger.getLogger(ActionsPaneFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    public class ProcessActionListener implements ActionListener {
        FNTDworkflow wf;
        WorkflowDialog wd;
        public ProcessActionListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }
        @Override
        public void actionPerformed(ActionEvent event) {
            // updateStatus must follow processing so that the status bits re-enable the track
            // button and the processed-image checkbox before that checkbox is clicked.
            wf.runProcessImage(false);
            wd.updateStatus();
            // click to display processed image
            if (wd.displayPane.originalImageCheckBox.isSelected()) {
                // doClick toggles the checkbox and fires its listeners as if the user clicked it,
                // so a selected original image is first deselected.
                wd.displayPane.originalImageCheckBox.doClick();
            }
            wd.displayPane.processedImageCheckBox.doClick();
        }
    }
    private class TrackingActionListener implements ActionListener {
        FNTDworkflow wf;
        WorkflowDialog wd;
        public TrackingActionListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }
        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                // An exception here is reduced to an error message through FNTDoutput, and the
                // stack trace is not kept.
                wf.runTracking(true, true, false);
            } catch (Exception ex) {
                FNTDoutput.error("Exception during tracking.");
            }
    }
}
    private class LinkingActionListener implements ActionListener {
        FNTDworkflow wf;
        WorkflowDialog wd;
        public LinkingActionListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }
        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                wf.runLinking(true, true, false);
            } catch (Exception ex) {
                FNTDoutput.error("Exception during tracking.");
            }
    }
}

    private class EvaluateActionListener implements ActionListener {
        FNTDworkflow wf;
        WorkflowDialog wd;
        public EvaluateActionListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }
        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                wf.runEvaluation(false);
            } catch (Exception ex) {
                FNTDoutput.error("Exeption during evaluation.");
            }
            // Sits outside the try block, so the status refresh runs even when evaluation throws.
            wd.updateStatus();
        }
    }
    private class SaveActionListener implements ActionListener {
        FNTDworkflow wf;

        public SaveActionListener(FNTDworkflow wf) {
            this.wf = wf;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Passes false, while the Save and exit button in ButtonPaneFactory passes true to the
            // same method.
            wf.runSaveResults(false);
        }
    }

}
