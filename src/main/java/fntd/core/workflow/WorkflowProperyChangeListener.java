/*
 * Abstract listener for an FNTDswingWorker that mirrors the worker's progress, state and published
 * messages in a ProgressCommunicator and the dialog cursor. It runs the subclass's doneAction once
 * the worker completes without being cancelled. When wd is null, all GUI updates are skipped, so
 * the same listener works without a dialog.
 */
package fntd.core.workflow;

import fntd.core.output.FNTDworkerPublish;
import fntd.core.workflow.workers.FNTDswingWorker;

import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

public abstract class WorkflowProperyChangeListener implements
		PropertyChangeListener {
	ProgressCommunicator pc;
	WorkflowDialog wd;
	FNTDswingWorker sw;
	FNTDworkflow wf;
	boolean doAll;

	public WorkflowProperyChangeListener(WorkflowDialog wd, FNTDworkflow wf,
			ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll) {
		super();
		this.wd = wd;
		this.pc = pc;
		this.sw = sw;
		this.wf = wf;
		this.doAll = doAll;
	}

	public abstract void doneAction();

	public void propertyChange(PropertyChangeEvent event) {
		switch (event.getPropertyName()) {
		// The Integer progress value switches the bar out of indeterminate mode, so the bar shows
		// the number.
		case "progress":
			if (wd != null) {
				pc.progressBar.setIndeterminate(false);
				pc.progressBar.setValue((Integer) event.getNewValue());
			}
			break;
		case "state":
			switch ((SwingWorker.StateValue) event.getNewValue()) {
			case DONE:
				if (wd != null) {
					wd.setCursor(Cursor
							.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); // turn off the wait cursor
					pc.setVisible(false);
				}
				// A cancelled worker skips doneAction and leaves wf.currentActionfinished
				// unchanged.
				if (sw.isCancelled()) {
					sw = null;
					return;
				}
				doneAction();
				sw = null;
				// The flag is set only after doneAction has returned.
				wf.currentActionfinished = true;
				break;
			case STARTED:
				if (wd != null) {
					wd.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					pc.setVisible(true);
				}
				break;
			case PENDING:
				break;
			}
			break;
		case "publish":
			FNTDworkerPublish wp = (FNTDworkerPublish) event.getNewValue();

			if (wd != null) {
				// Each bit of the publish type is tested on its own: 0x40 hides the bar, 0x20
				// shows it, and 1 sets the message label. If both 0x40 and 0x20 are set, the bar
				// ends up visible because the show test runs second.
				if ((wp.getType() & 0x40) != 0)
					pc.progressBar.setVisible(false);
				if ((wp.getType() & 0x20) != 0)
					pc.progressBar.setVisible(true);
				if ((wp.getType() & 1) != 0)
					pc.messageLabel.setText(wp.getMessage());
			}
			break;
		default:
			break;
		}
	}
}
