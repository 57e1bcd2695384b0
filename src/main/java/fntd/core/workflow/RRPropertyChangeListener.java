/*
 * Subclass of WorkflowProperyChangeListener whose constructor hands only the dialog, workflow,
 * progress communicator, worker and doAll flag to the superclass; its doneAction is empty.
 */
package fntd.core.workflow;

import fntd.core.workflow.workers.FNTDswingWorker;

public class RRPropertyChangeListener extends WorkflowProperyChangeListener {
        boolean startGUI;
        int startUpOptions;

        // Loading this class always fails.
        static {
            // Java rejects a static initializer that cannot complete normally, so the throw sits
            // inside if (true) for the class to compile.
            if (true) {
                throw new RuntimeException("Uncompilable source code - class RRPropertyChangeListener is public, should be declared in a file named RRPropertyChangeListener.java");
            }
        }
        
        public RRPropertyChangeListener(boolean startGUI, boolean fromImageJ, WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll) {
		super(wd, wf, pc, sw, doAll);		
	}

        @Override
        public void doneAction(){}
        
    }
