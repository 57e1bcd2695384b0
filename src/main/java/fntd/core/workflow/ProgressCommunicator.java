/*
 * Holds the parts of a progress window for one SwingWorker: a progress bar over 0..100, a message
 * label and a cancel button. The start message is used both as the window title and as the first
 * label text.
 */
package fntd.core.workflow;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * Window showing the progress of a worker, with a button to cancel it; laid out by
 * ProgressCommunicatorFactory.
 */
public class ProgressCommunicator extends JFrame {
    public JFrame parent;
    public SwingWorker mySwingWorker;
    public JProgressBar progressBar = new JProgressBar(0, 100);
    public JLabel messageLabel;
    public JButton cancelButton = new JButton("Cancel");
    public JPanel contentPane = new JPanel();

    public ProgressCommunicator(String startMessage, JFrame parent, SwingWorker mySwingWorker) {
        super(startMessage);
        this.parent = parent;
        this.mySwingWorker = mySwingWorker;
        messageLabel = new JLabel(startMessage);
    }

    /**
     * True when the window was created with a parent frame, false when null was passed.
     */
    public boolean hasParent() {
        return parent != null;
    }
}
