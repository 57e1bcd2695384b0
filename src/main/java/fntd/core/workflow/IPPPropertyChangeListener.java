/*
 * Subclass of WorkflowProperyChangeListener that forwards the dialog, workflow, progress
 * communicator, worker and doAll flag unchanged to the superclass and supplies its own doneAction.
 */
package fntd.core.workflow;

import fntd.core.workflow.workers.FNTDswingWorker;

class IPPPropertyChangeListener extends WorkflowProperyChangeListener {
	public IPPPropertyChangeListener(WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll) {
		super(wd, wf, pc, sw, doAll);
	}

	@Override
	public void doneAction() {
		throw new RuntimeException("Uncompilable source code - cannot find symbol\n  symbol:   variable pimg\n  location: class fntd.core.workflow.IPPPropertyChangeListener");
	}
}
