/*
 * Subclass of WorkflowProperyChangeListener whose constructor passes only the dialog, workflow,
 * progress communicator, worker and doAll flag to the superclass; its doneAction is empty.
 */
package fntd.core.workflow;

import fntd.core.workflow.workers.FNTDswingWorker;

public class RWPropertyChangeListener extends WorkflowProperyChangeListener {
        boolean exitAfter;
        boolean fromImageJ;

        // Loading this class always fails.
        static {
            // Java rejects a static initializer that cannot complete normally, so the throw is
            // wrapped in if (true) for the class to compile.
            if (true) {
                throw new RuntimeException("Uncompilable source code - class RWPropertyChangeListener is public, should be declared in a file named RWPropertyChangeListener.java");
            }
        }

        public RWPropertyChangeListener(boolean exitAfter, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll) {
		super(wd, wf, pc, sw, doAll);
	}

    @Override
        public void doneAction(){}
        
        
    }
