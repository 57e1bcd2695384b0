/*
 * Builds a TracksEditDialog and fills in its package-visible list, list model and layout, because
 * the dialog's constructor only stores the WorkflowDialog. It switches Swing to the platform look
 * and feel and stacks a scrolling track list above the delete button. It then registers the dialog
 * as the list's selection listener and sizes the frame without showing it.
 */
package fntd.core.workflow;

import fntd.core.output.FNTDoutput;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class TracksEditDialogFactory {

	public TracksEditDialogFactory() {

	}

	public TracksEditDialog tracksEditDialog(FNTDworkflow wf, WorkflowDialog wd) {
		TracksEditDialog tracksEditDialog = new TracksEditDialog(wd);
		initTracksEditDialog(tracksEditDialog, wf, wd);
		return tracksEditDialog;
	}

	private void initTracksEditDialog(TracksEditDialog tracksEditDialog,
			FNTDworkflow wf, WorkflowDialog wd) {
		// If the look-and-feel switch fails, the failure is reported and construction goes on with
		// the current look and feel.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | IllegalAccessException
				| InstantiationException | UnsupportedLookAndFeelException ex) {
			FNTDoutput.error("Look and feel not installed");
		}
		JPanel contentPane = new JPanel();
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		tracksEditDialog.list = new JList();
		tracksEditDialog.listModel = new DefaultListModel();
		tracksEditDialog.list.setModel(tracksEditDialog.listModel);

		// The dialog listens to its own list, so valueChanged sees every selection change.
		tracksEditDialog.list.addListSelectionListener(tracksEditDialog);
		JScrollPane scrollPane = new JScrollPane(tracksEditDialog.list,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// BoxLayout places components by add order, not by the "Center" string, so the list ends
		// up above the button.
		contentPane.add("Center", scrollPane);
		contentPane.add(tracksEditDialog.deleteButton);
		tracksEditDialog.setContentPane(contentPane);
		// pack sizes the frame to its contents; making it visible is left to the caller.
		tracksEditDialog.pack();
		tracksEditDialog.setLocationByPlatform(true);
	}

}
