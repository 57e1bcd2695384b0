/*
 * Subclass of WorkflowProperyChangeListener that forwards the shared dialog, workflow,
 * communicator, worker and doAll arguments to the superclass. It also keeps createOverlays and
 * addOverlays as final flags fixed at construction.
 */
package fntd.core.workflow;

import fntd.core.workflow.workers.FNTDswingWorker;

class TPPropertyChangeListener extends WorkflowProperyChangeListener {
	final boolean createOverlays;
	final boolean addOverlays;
	
	public TPPropertyChangeListener(boolean createOverlays, boolean addOverlays, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll) {
		super(wd, wf, pc, sw, doAll);
		this.createOverlays=createOverlays;
		this.addOverlays=addOverlays;
	}
	
	@Override
	public void doneAction() {
		throw new RuntimeException("Uncompilable source code - cannot find symbol\n  symbol:   variable ft\n  location: class fntd.core.workflow.TPPropertyChangeListener");
	}
};
