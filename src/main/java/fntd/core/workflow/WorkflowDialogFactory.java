/*
 * Assembles the main workflow window. It stores the workflow and the launch mode on the dialog,
 * builds its five panes, stacks them top to bottom and sets what closing does. The status
 * indicators are laid out here, while the other panes come from their own factories, each handed
 * the workflow and the dialog. Setup ends by refreshing the status, sizing and placing the window,
 * and starting its periodic updater.
 */
package fntd.core.workflow;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class WorkflowDialogFactory {
    public WorkflowDialog workflowDialog(FNTDworkflow wf, boolean fromImageJ) {
        WorkflowDialog workflowDialog = new WorkflowDialog();
        initWorkflowDialog(workflowDialog, wf, fromImageJ);
        return workflowDialog;
    }

    private void initWorkflowDialog(WorkflowDialog wd, FNTDworkflow wf, final boolean fromImageJ) {
        wd.wf = wf;
        wd.fromImageJ = fromImageJ;

        // panes: the status indicators are fields of StatusPane, laid out here
        wd.statusPane = new StatusPane();
        wd.statusPane.setBorder(BorderFactory.createTitledBorder("Status"));
        // Two rows of three, filled row by row: options, image and background image on top; net
        // image, tracked and evaluated below.
        wd.statusPane.setLayout(new GridLayout(2, 3));
        wd.statusPane.add(wd.statusPane.optionsIndicator);
        wd.statusPane.add(wd.statusPane.imgIndicator);
        wd.statusPane.add(wd.statusPane.bimgIndicator);
        wd.statusPane.add(wd.statusPane.nimgIndicator);
        wd.statusPane.add(wd.statusPane.trackedIndicator);
        wd.statusPane.add(wd.statusPane.evaluatedIndicator);
        wd.optionsPane = new OptionsPaneFactory().optionsPane(wf, wd);
        wd.actionsPane = new ActionsPaneFactory().actionsPane(wf, wd);
        wd.displayPane = new DisplayPaneFactory().displayPane(wf, wd);
        wd.buttonPane = new ButtonPaneFactory().buttonPane(wf, wd);

        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPane.add(wd.statusPane);
        contentPane.add(wd.optionsPane);
        contentPane.add(wd.actionsPane);
        contentPane.add(wd.displayPane);
        contentPane.add(wd.buttonPane);
        wd.setContentPane(contentPane);

        // Exit, Save and exit and the close box dispose the window, which ends the program
        // unless it runs inside ImageJ
        wd.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // windowClosed fires only once the window is disposed, which DISPOSE_ON_CLOSE does for the
        // close box; exit code 0 marks a normal end.
        wd.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (!fromImageJ) {
                    System.exit(0);
                }
            }
        });

        // The status is refreshed before pack, so the labels already have their current text when
        // the preferred size is computed.
        wd.updateStatus();
        wd.pack();
        wd.setLocationByPlatform(true);

        // A daemon thread cannot keep the JVM running once the window and the other threads are
        // gone.
        wd.periodicStatusUpdater.setDaemon(true);
        wd.periodicStatusUpdater.start();
    }
}
