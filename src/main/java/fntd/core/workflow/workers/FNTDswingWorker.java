package fntd.core.workflow.workers;

import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.SwingWorker;

/**
 * Base class of the workflow workers. Published FNTDworkerPublish messages reach the
 * property change listeners as property "publish".
 */
public abstract class FNTDswingWorker extends SwingWorker<Integer, FNTDworkerPublish> {

	protected ExecutorService exec;
	protected FNTDoutput fp;

	@Override
	protected void process(List<FNTDworkerPublish> chunks) {
		for (FNTDworkerPublish chunk : chunks) {
			firePropertyChange("publish", null, chunk);
		}
	}

	/**
	 * Sets the progress (0..100) from outside the worker, e.g. from a progress thread.
	 */
	public void setProgressValue(int progress) {
		setProgress(Math.max(0, Math.min(100, progress)));
	}
}
