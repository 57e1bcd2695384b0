/*
 * Builds a ProgressCommunicator window for a SwingWorker, stacking a message label, a progress bar
 * that starts at 0 and shows its percentage text, and a Cancel button in a three-row grid. It then
 * sizes and places the window. The Cancel button is tied to the worker passed in, so that worker
 * must exist before the window is built.
 */
package fntd.core.workflow;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

public class ProgressCommunicatorFactory {

    public ProgressCommunicator progressCommunicator(String startMessage, JFrame parent, SwingWorker mySwingWorker) {
        ProgressCommunicator progressCommunicator = new ProgressCommunicator(startMessage, parent, mySwingWorker);
        this.initProgressCommunicator(progressCommunicator);
        return progressCommunicator;
    }

    private void initProgressCommunicator(ProgressCommunicator progressCommunicator) {
        if (progressCommunicator.hasParent()) {
            // With a parent window, clicking the close box does nothing, which leaves the Cancel
            // button as the user's way to stop.
            progressCommunicator.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        }
        progressCommunicator.progressBar.setValue(0);
        progressCommunicator.progressBar.setStringPainted(true);
        progressCommunicator.messageLabel.setSize(200, 30);
        progressCommunicator.cancelButton.addActionListener(new CancelButtonActionListener(progressCommunicator.mySwingWorker));
        progressCommunicator.contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        progressCommunicator.contentPane.setLayout(new GridLayout(3, 1));
        progressCommunicator.contentPane.setOpaque(true);
        progressCommunicator.contentPane.add(progressCommunicator.messageLabel);
        progressCommunicator.contentPane.add(progressCommunicator.progressBar);
        progressCommunicator.contentPane.add(progressCommunicator.cancelButton);
        progressCommunicator.getContentPane().add(progressCommunicator.contentPane);
        // pack runs before positioning so that getSize below returns the packed size used for
        // centring.
        progressCommunicator.pack();
        if (progressCommunicator.parent != null) {
            Dimension parentSize = progressCommunicator.parent.getSize();
            Point parentLocation = progressCommunicator.parent.getLocation();
            // Centres on the parent: a parent at (100, 50) sized 800 by 600, with this window at
            // 200 by 90, gives x = 100 + 400 - 100 = 400 and y = 50 + 300 - 45 = 305.
            progressCommunicator.setLocation(
                    parentLocation.x + parentSize.width / 2 - progressCommunicator.getSize().width / 2,
                    parentLocation.y + parentSize.height / 2 - progressCommunicator.getSize().height / 2);
        } else {
            progressCommunicator.setLocationByPlatform(true);
        }
    }

    private class CancelButtonActionListener implements ActionListener {

        SwingWorker mySwingWorker;

        public CancelButtonActionListener(SwingWorker mySwingWorker) {
            this.mySwingWorker = mySwingWorker;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // cancel(true) also interrupts the worker's thread if it is running.
            mySwingWorker.cancel(true);
        }
    }    
}
