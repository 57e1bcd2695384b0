/*
 * Builds the "Display" panel of the workflow dialog and wires each of its check boxes and buttons
 * to an event listener. Image boxes call the matching show or hide method on WorkflowDialog.
 * Overlay, track-spot and label boxes walk the dialog's five FNTDdisplay fields (imgDisplay,
 * bimgDisplay, nimgDisplay, maxIntImgDisplay, adpImgDisplay) and skip any that are still null.
 * Result boxes open tables by title, and later close the window that ImageJ's WindowManager holds
 * under that same title. Listeners keep references to the dialog and workflow and read their state
 * only when an event arrives, so they see whatever displays exist at that moment.
 */
package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;

import ij.IJ;
import ij.WindowManager;
import ij.plugin.frame.PlugInFrame;
import ij.text.TextWindow;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;

public class DisplayPaneFactory {
    
    /**
     * Entry point: the components are fields that DisplayPane already creates, so this only
     * configures, wires and lays them out before handing the pane back.
     */
    public DisplayPane displayPane(FNTDworkflow wf, WorkflowDialog wd) {
        DisplayPane displayPane = new DisplayPane();
        this.initDisplayPane(displayPane, wf, wd);
        return displayPane;
    }

    
    private void initDisplayPane(DisplayPane displayPane, FNTDworkflow wf, WorkflowDialog wd) {
        displayPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Display"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Zero rows with five columns lets GridLayout add rows as needed and fill them left to
        // right in add order. The fifteen components added below give exactly three rows, so
        // reordering the add calls moves controls between rows.
        displayPane.setLayout(new GridLayout(0, 5));

        // The initial tick comes from wd.fromImageJ and is set before any listener is attached, so
        // no display method runs during construction.
        displayPane.originalImageCheckBox.setSelected(wd.fromImageJ);
        // This box alone uses an ActionListener, which responds to user clicks, so its listener
        // reads the box's selection state itself instead of taking it from an event.
        displayPane.originalImageCheckBox.addActionListener(
                new OriginalImageActionListener(displayPane, wf, wd));
        displayPane.add(displayPane.originalImageCheckBox);

        displayPane.backgroundImageCheckBox.addItemListener(
                new BackgroundImageItemListener(displayPane, wf, wd));
        displayPane.add(displayPane.backgroundImageCheckBox);

        displayPane.processedImageCheckBox.addItemListener(
                new ProcessedImageItemListener(displayPane, wf, wd));
        displayPane.add(displayPane.processedImageCheckBox);

        displayPane.maxIntImgCheckBox.addItemListener(
                new MaxIntImageItemListener(displayPane, wf, wd));
        displayPane.add(displayPane.maxIntImgCheckBox);
        
        displayPane.adaptImageCheckBox.addItemListener(
               new AdaptImageItemListener(wf, wd));
        displayPane.add(displayPane.adaptImageCheckBox);

        displayPane.showOverlayCheckBox.addItemListener(
                new ShowOverlayItemListener(wf, wd));
        displayPane.add(displayPane.showOverlayCheckBox);

        // Track spots start ticked; as with the original-image box, this happens before the
        // listener is added, so existing displays are not told about it here.
        displayPane.showTrackspotsCheckBox.setSelected(true);
        displayPane.showTrackspotsCheckBox.addItemListener(new TrackspotsItemListener(wf, wd));
        displayPane.add(displayPane.showTrackspotsCheckBox);

        // The invalid-tracks box gets its own instance of the same listener class, because that
        // listener ignores which box fired and recomputes the overlay from both boxes every time.
        displayPane.showInvalidTracksCheckBox.addItemListener(new TrackspotsItemListener(wf, wd));
        displayPane.add(displayPane.showInvalidTracksCheckBox);

        displayPane.labelTracksCheckBox.addItemListener(new LabelTracksItemListener(wf, wd));
        displayPane.add(displayPane.labelTracksCheckBox);
        
        displayPane.trackEditCheckBox.addItemListener(new TrackEditItemListener(wf, wd));
        displayPane.add(displayPane.trackEditCheckBox);

        displayPane.trackResultsCheckBox.addItemListener(
                new TrackResultsItemListener(wf, wd));
        displayPane.add(displayPane.trackResultsCheckBox);

        displayPane.trackspotsResultsCheckBox.addItemListener(
                new TrackspotResultsItemListener(wf, wd));
        displayPane.add(displayPane.trackspotsResultsCheckBox);

        displayPane.zoomInButton.setEnabled(false);
        displayPane.add(displayPane.zoomInButton);

        displayPane.zoomOutButton.setEnabled(false);
        displayPane.add(displayPane.zoomOutButton);

        // IJ.run executes ImageJ's Brightness/Contrast command by its menu name; it works on
        // ImageJ's currently active image, not on a display chosen here.
        displayPane.contrastButton.addActionListener(e -> IJ.run("Brightness/Contrast..."));
        displayPane.add(displayPane.contrastButton);
    }

    /**
     * Shows the processed image when its box becomes selected and hides it on deselection; the
     * three boolean arguments are passed through to WorkflowDialog unchanged.
     */
    private class ProcessedImageItemListener implements ItemListener {
        FNTDworkflow wf;
        WorkflowDialog wd;
        DisplayPane parent;
        
        public ProcessedImageItemListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
            this.parent = parent;
            this.wf = wf;
            this.wd = wd;
        }
        
        @Override    
        public void itemStateChanged(ItemEvent e) {                                                                                                    
            if (e.getStateChange() == ItemEvent.SELECTED) wd.displayProcessedImage(false, true, true);
            else wd.hideProcessedImage();
        }
    }

    /**
     * Reacts to clicks on the original-image box and asks the box, via parent, whether it is now
     * ticked: ticked calls displayOriginalImage, unticked calls hideOriginalImage.
     */
    private class OriginalImageActionListener implements ActionListener {

        FNTDworkflow wf;
        WorkflowDialog wd;
        DisplayPane parent;

        public OriginalImageActionListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
            this.parent = parent;
            this.wf = wf;
            this.wd = wd;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (parent.originalImageCheckBox.isSelected()) wd.displayOriginalImage(
                    false, true, true);
            else wd.hideOriginalImage();
        }
    }

    /**
     * Selecting the background box calls wd.displayBackgroundImage, and deselecting it calls
     * wd.hideBackgroundImage.
     */
    private class BackgroundImageItemListener implements ItemListener {

        FNTDworkflow wf;
        WorkflowDialog wd;
        DisplayPane parent;

        public BackgroundImageItemListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
            this.parent = parent;
            this.wf = wf;
            this.wd = wd;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) wd.displayBackgroundImage(
                    false, true, true);
            else wd.hideBackgroundImage();
        }
    }

    /**
     * Bound to maxIntImgCheckBox, this listener calls wd.displayAvgIntImage on selection and
     * wd.hideAvgIntImage on deselection.
     */
    private class MaxIntImageItemListener implements ItemListener {

        FNTDworkflow wf;
        WorkflowDialog wd;
        DisplayPane parent;

        public MaxIntImageItemListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
            this.parent = parent;
            this.wf = wf;
            this.wd = wd;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) wd.displayAvgIntImage(false, true, true);
            else wd.hideAvgIntImage();
        }
    }

    /**
     * Sets overlay visibility on all five displays to match the box: SELECTED gives
     * showOverlay(true), and DESELECTED gives showOverlay(false).
     */
    private class ShowOverlayItemListener implements ItemListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public ShowOverlayItemListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }
        
        
        private void showOverlay(FNTDdisplay display, boolean show) {
            // A display not yet opened is null and skipped, so it gets no overlay setting from
            // this event even if it is opened later.
            if (display != null ) {
                display.showOverlay(show);
            }            
        }
        private void showOverlays(boolean show) {
            showOverlay(wd.imgDisplay, show);
            showOverlay(wd.bimgDisplay, show);
            showOverlay(wd.nimgDisplay, show);
            showOverlay(wd.maxIntImgDisplay, show);
            showOverlay(wd.adpImgDisplay, show);
        }
        
        @Override
        public void itemStateChanged(ItemEvent e) {
            showOverlays(e.getStateChange() == ItemEvent.SELECTED);
        }
    }

    /**
     * Handles both the track-spot and invalid-track boxes by reading their current states through
     * wd.displayPane, so that field must already refer to this pane when the user clicks. Example:
     * spots ticked and invalid unticked gives setImageOverlay(true, false) on every display that
     * is not null.
     */
    private class TrackspotsItemListener implements ItemListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public TrackspotsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (wd.imgDisplay != null) {
                wd.imgDisplay.setImageOverlay(
                        wd.displayPane.showTrackspotsCheckBox.isSelected(), wd.displayPane.showInvalidTracksCheckBox.isSelected());
            }
            if (wd.bimgDisplay != null) {
                wd.bimgDisplay.setImageOverlay(
                        wd.displayPane.showTrackspotsCheckBox.isSelected(), wd.displayPane.showInvalidTracksCheckBox.isSelected());
            }
            if (wd.nimgDisplay != null) {
                wd.nimgDisplay.setImageOverlay(
                        wd.displayPane.showTrackspotsCheckBox.isSelected(), wd.displayPane.showInvalidTracksCheckBox.isSelected());
            }
            if (wd.maxIntImgDisplay != null) {
                wd.maxIntImgDisplay.setImageOverlay(
                        wd.displayPane.showTrackspotsCheckBox.isSelected(), wd.displayPane.showInvalidTracksCheckBox.isSelected());
            }
            if (wd.adpImgDisplay != null) {
                wd.adpImgDisplay.setImageOverlay(
                        wd.displayPane.showTrackspotsCheckBox.isSelected(), wd.displayPane.showInvalidTracksCheckBox.isSelected());
            }
        }
    }


    /**
     * Flips each display's own label flag instead of copying the box's state, so box and displays
     * agree only while every display's flag started out matching the box. A display whose
     * isShowLabels is false becomes true on any change of the box, whether it was ticked or
     * unticked.
     */
    private class LabelTracksItemListener implements ItemListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public LabelTracksItemListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (wd.imgDisplay != null) {
                wd.imgDisplay.setShowLabels(!wd.imgDisplay.isShowLabels());
            }
            if (wd.bimgDisplay != null) {
                wd.bimgDisplay.setShowLabels(!wd.bimgDisplay.isShowLabels());
            }
            if (wd.nimgDisplay != null) {
                wd.nimgDisplay.setShowLabels(!wd.nimgDisplay.isShowLabels());
            }
            if (wd.maxIntImgDisplay != null) {
                wd.maxIntImgDisplay.setShowLabels(!wd.maxIntImgDisplay.isShowLabels());
            }
            if (wd.adpImgDisplay != null) {
                wd.adpImgDisplay.setShowLabels(!wd.adpImgDisplay.isShowLabels());
            }
        }
    }    

    /**
     * Selecting builds a fresh tracks-edit dialog, stores it in wf.ted, fills it with tracks from
     * the processed-image display and shows it; deselecting only hides wf.ted. Selection therefore
     * needs wd.nimgDisplay to be non-null, and deselection needs an earlier selection to have set
     * wf.ted.
     */
    private class TrackEditItemListener implements ItemListener {

        FNTDworkflow wf;
        WorkflowDialog wd;
        final String title = "Track results";

        public TrackEditItemListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                wf.ted=new TracksEditDialogFactory().tracksEditDialog(wf, wd);
                // Tracks come from the processed display's current overlay together with the
                // channel, frame and slice its img is showing, so the dialog reflects the position
                // on screen at the moment the box is ticked.
                wf.ted.addTracks(wd.nimgDisplay.getCurOverlay(), wd.nimgDisplay.img.getC(), wd.nimgDisplay.img.getFrame(), wd.nimgDisplay.img.getSlice());
                wf.ted.setVisible(true);
            } else {
                wf.ted.setVisible(false);
            }
        }
    }
    
        /**
         * Opens the tracks table under the title "Track results" on selection; on deselection it
         * looks up a window by that same title, so the two branches must use one string.
         */
        private class TrackResultsItemListener implements ItemListener {

        FNTDworkflow wf;
        WorkflowDialog wd;
        final String title = "Track results";

        public TrackResultsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                wd.tracksResults.show(title);
            } else {
                // If no window carries the title, getFrame gives null and both instanceof tests
                // are false, so nothing is closed; only TextWindow and PlugInFrame windows are
                // handled.
                Frame FR = WindowManager.getFrame(title);
                if (FR instanceof TextWindow) {
                    ((TextWindow) FR).close();
                } else if (FR instanceof PlugInFrame) {
                    ((PlugInFrame) FR).close();
                }
            }
        }
    }

    /**
     * Shows or closes up to three trackspot tables, each with its own title and each only when its
     * counter is non-zero, so an empty table never opens a window.
     */
    private class TrackspotResultsItemListener implements ItemListener {

        FNTDworkflow wf;
        WorkflowDialog wd;
        final String titleAll = "Trackspot Results (all)";
        final String titleRaw = "Trackspot Results (raw)";
        final String title = "Trackspot Results (after correction)";

        public TrackspotResultsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (wd.trackspotsAllResults.getCounter() != 0) {
                    wd.trackspotsAllResults.show(titleAll);
                }
                if (wd.trackspotsRawResults.getCounter() != 0) {
                    wd.trackspotsRawResults.show(titleRaw);
                }
                if (wd.trackspotsResults.getCounter() != 0) {
                    wd.trackspotsResults.show(title);
                }
            } else {
                // Closing repeats the counter test, so a table whose counter has become zero since
                // it was shown leaves its window open.
                if (wd.trackspotsAllResults.getCounter() != 0) {
                    Frame FR = WindowManager.getFrame(titleAll);
                    if (FR instanceof TextWindow) {
                        ((TextWindow) FR).close();
                    } else if (FR instanceof PlugInFrame) {
                        ((PlugInFrame) FR).close();
                    }
                }
                if (wd.trackspotsRawResults.getCounter() != 0) {
                    Frame FR = WindowManager.getFrame(titleRaw);
                    if (FR instanceof TextWindow) {
                        ((TextWindow) FR).close();
                    } else if (FR instanceof PlugInFrame) {
                        ((PlugInFrame) FR).close();
                    }
                }
                if (wd.trackspotsResults.getCounter() != 0) {
                    Frame FR = WindowManager.getFrame(title);
                    if (FR instanceof TextWindow) {
                        ((TextWindow) FR).close();
                    } else if (FR instanceof PlugInFrame) {
                        ((PlugInFrame) FR).close();
                    }
                }
            }
        }
    }
    /**
     * Selecting the adapt box calls wd.displayAdpImage with the same three flags as the other
     * image boxes; deselecting it calls wd.hideAdpImage.
     */
    private class AdaptImageItemListener implements ItemListener {
        FNTDworkflow wf;
        WorkflowDialog wd;
        
        public AdaptImageItemListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }
        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) wd.displayAdpImage(
                    false, true, true);
            else wd.hideAdpImage();
        }
    }
}
