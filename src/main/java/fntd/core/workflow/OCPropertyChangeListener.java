/*
 * Subclass of WorkflowProperyChangeListener that hands the shared dialog, workflow, communicator,
 * worker and doAll arguments to the superclass. It also keeps addOverlays and the integer
 * startUpOptions as final values fixed at construction.
 */
package fntd.core.workflow;

import fntd.core.workflow.workers.FNTDswingWorker;

class OCPropertyChangeListener extends WorkflowProperyChangeListener {
    final boolean addOverlays;
    final int startUpOptions;

    public OCPropertyChangeListener(boolean addOverlays, int startUpOptions, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll) {
        super(wd, wf, pc, sw, doAll);
        this.addOverlays = addOverlays;
        this.startUpOptions = startUpOptions;
    }
    
    @Override
    public void doneAction() {
        throw new RuntimeException("Uncompilable source code - cannot find symbol\n  symbol:   variable overlays\n  location: class fntd.core.workflow.OCPropertyChangeListener");
    }
    
}
