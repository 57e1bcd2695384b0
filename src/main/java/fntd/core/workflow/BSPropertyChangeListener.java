/*
 * Passes its dialog, workflow, progress communicator, worker and doAll flag straight to the
 * WorkflowProperyChangeListener constructor, and overrides doneAction.
 */
package fntd.core.workflow;

import fntd.core.workflow.workers.FNTDswingWorker;

class BSPropertyChangeListener extends WorkflowProperyChangeListener {


    public BSPropertyChangeListener(WorkflowDialog wd, FNTDworkflow wf,
            ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll) {
        super(wd, wf, pc, sw, doAll);
    }

    @Override
    public void doneAction() {
        throw new RuntimeException("Uncompilable source code - cannot find symbol\n  symbol:   variable nimg\n  location: class fntd.core.workflow.BSPropertyChangeListener");
    }
}
