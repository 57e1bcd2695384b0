/*
 * Wraps an ImageJ image with an overlay built from an Overlays store, so track and trackspot ROIs
 * can be toggled, hidden, labelled and highlighted on screen. setOverlays or setImageOverlay picks
 * ROIs by the average-image flag and the two show flags, puts the result on the image and keeps it
 * as a backup. highlightTracks then recolors a duplicate of that backup, so each highlight starts
 * from the original colors. The visible flag is kept by a window listener that show attaches only
 * when given a checkbox, and that listener clears the checkbox when the window closes.
 */
package fntd.core.display;

import fntd.core.tracking.FNTDroiManager;

import ij.ImagePlus;
import ij.gui.ImageWindow;
import ij.gui.Overlay;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;

public final class FNTDdisplay {

    public ImagePlus img;
    /**
     * Source of all ROIs; while it is null, setImageOverlay cannot be called.
     */
    Overlays theOverlays = null;
    Overlay curOverlay = null;
    /**
     * Unmodified overlay from the last setImageOverlay; highlightTracks recolors nothing while it
     * is null.
     */
    Overlay curOverlayBackup = null;
    boolean visible = false;
    boolean showTrackspots, showInvalid, showLabels, isAverageImage;
    FNTDroiManager rm;

    public FNTDdisplay(ImagePlus image, boolean isAverageImage) {
        this(image, null, isAverageImage);
    }

    public FNTDdisplay(ImagePlus image, Overlays theOverlays, boolean isAverageImage) {
        this.img = image;
        this.theOverlays = theOverlays;
        this.isAverageImage=isAverageImage;
        if (theOverlays != null) {
            // The show flags still hold their default false here, so this selects valid tracks
            // only. The result is not put on the image, and the backup stays null.
            curOverlay = theOverlays.getOverlay(isAverageImage, showTrackspots, showInvalid);
        }
        this.img.updateAndDraw();
    }

    public void setShowTrackspots(boolean showTrackspots) {
        this.showTrackspots = showTrackspots;
    }

    public void setShowInvalid(boolean showInvalid) {
        this.showInvalid = showInvalid;
    }

    
    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
        // Works on whatever overlay the image carries now, so one must already be set, for example
        // by setImageOverlay.
        img.getOverlay().drawLabels(showLabels);
        img.getOverlay().drawNames(showLabels);
        updateAndDrawOverlay();
    }

       
    public void setOverlays(Overlays theOverlays, boolean showTrackspots, boolean showInvalid) {
        this.theOverlays = theOverlays;
        setImageOverlay(showTrackspots, showInvalid);
    }

    public void setImageOverlay(boolean showTrackspots, boolean showInvalid) {
        setShowTrackspots(showTrackspots);
        setShowInvalid(showInvalid);

        // Example: an average image with trackspots on and invalid off gives the average valid
        // tracks followed by the average valid trackspots.
        curOverlay = theOverlays.getOverlay(isAverageImage, showTrackspots, showInvalid);
        curOverlayBackup = curOverlay; // highlighting works on a copy of it
        img.setOverlay(curOverlay);
        img.updateAndDraw();
    }

    public Overlay getCurOverlay() {
        return curOverlay;
    }

    public void highlightTracks(ArrayList<Integer> highlightTrackNos) {

        if (curOverlay != null && curOverlayBackup != null) {
            // Starting from a fresh duplicate on each call drops the yellow of earlier highlights;
            // Overlay.duplicate clones the ROIs, so the backup keeps its colors.
            curOverlay = curOverlayBackup.duplicate();

            ArrayList<Integer> curRoiIndices = Overlays.getRoiIndexForTrackNos(curOverlay, highlightTrackNos);
            //if not found, do nothing
            for (int i = 0; i < highlightTrackNos.size(); i++) {
                // -1 marks a requested track number that has no track ROI in the overlay.
                if (curRoiIndices.get(i) != -1) {
                    curOverlay.get(curRoiIndices.get(i)).setStrokeColor(Overlays.HIGHLIGHT_COLOR);
                }

            }
        }

        img.setOverlay(curOverlay);
        // Highlighting always turns labels and names on, whatever showLabels holds.
        curOverlay.drawLabels(true);
        curOverlay.drawNames(true);
        updateAndDrawOverlay();

    }

    ArrayList<String> getRoiNames() {
        return Overlays.getRoiNames(curOverlay);
    }

    ArrayList<Integer> getTrackNos() {
        return Overlays.getTrackNos(curOverlay);
    }

    public boolean hasOverlays() {
        return theOverlays != null;
    }

    public ImageWindow getImageWindow() {
        return img.getWindow();
    }

    public void updateAndDrawOverlay() {
        img.updateAndDraw();

    }

    public void show() {
        show(null);
    }

    public void show(JCheckBox myCheckBox) {
        img.show();
        // Without a checkbox no listener is attached, so isVisible keeps returning false.
        if (myCheckBox != null)
            img.getWindow().addWindowListener(new ImageDisplayListener(myCheckBox));
        img.updateAndDraw();
    }

    public void hide() {
        img.hide();
    }

    public void close() {
        img.close();
    }

    public void toFront() {
        img.getWindow().toFront();
    }

    public boolean isVisible() {
        // Only the window listener changes this flag.
        return visible;
    }

    public void showOverlay(boolean show) {
        // Hides the overlay without discarding it, so showing it again needs no rebuild.
        img.setHideOverlay(!show);
        updateAndDrawOverlay();

    }

    public boolean isShowTrackspots() {
        return showTrackspots;
    }

    public boolean isShowInvalid() {
        return showInvalid;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public boolean isIsAverageImage() {
        return isAverageImage;
    }
    
    

    private class ImageDisplayListener implements WindowListener {

        JCheckBox myCheckBox;

        public ImageDisplayListener(JCheckBox myCheckBox) {
            this.myCheckBox = myCheckBox;
        }

        @Override
        public void windowOpened(WindowEvent arg0) {
            visible = true;
        }

        @Override
        public void windowClosing(WindowEvent arg0) {
        }

        @Override
        public void windowClosed(WindowEvent arg0) {
            visible = false;
            if (myCheckBox != null) {
                // Keeps the checkbox that opened the window in step once the user closes it.
                myCheckBox.setSelected(false);
            }

        }

        @Override
        public void windowIconified(WindowEvent arg0) {

        }

        @Override
        public void windowDeiconified(WindowEvent arg0) {

        }

        @Override
        public void windowActivated(WindowEvent arg0) {
        }

        @Override
        public void windowDeactivated(WindowEvent arg0) {

        }

    }

}
