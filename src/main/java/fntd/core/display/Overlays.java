/*
 * Stores track and trackspot ROIs in eight lists, keyed by image kind (regular or average), ROI
 * kind (tracks or trackspots) and validity, and builds ImageJ overlays from them. Callers fill the
 * lists through addRoi or merge another store with add. getOverlay then copies the selected lists
 * into a new Overlay for FNTDdisplay. Static helpers read ROI names back from an overlay through
 * RoiInfo to recover track numbers and to find the overlay index of given tracks.
 */
package fntd.core.display;

import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.collections4.map.MultiKeyMap;

public class Overlays {

    /**
     * Keyed by three strings, one from each of the constant pairs below; the constructor creates
     * all eight combinations with empty lists.
     */
    public MultiKeyMap<String, ArrayList<Roi>> rois = new MultiKeyMap<String, ArrayList<Roi>>();

    public static final String REGULAR = "Regular", AVERAGE = "Average";
    public static final String TRACKS = "Tracks", TRACKSPOTS = "Trackspots";
    public static final String VALID = "Valid", INVALID = "Invalid";

    public static final int TRACK_OVERLAY_RADIUS = 8;

    public static final Color VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE = Color.GREEN, VALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE = Color.RED;
    /**
     * Invalid trackspots use half-intensity versions of the valid colors, 127 instead of 255 in
     * the same channel.
     */
    public static final Color INVALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE = new Color(0,127,0), INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE = new Color(127,0,0);
    public static final Color HIGHLIGHT_COLOR = Color.YELLOW;

    /**
     * Green falls in 0.75 to 1.0 and blue in 0.5 to 1.0, with red always 0, so valid tracks stay
     * in green to cyan shades.
     */
    public static Color sampleValidTrackColor() {
        return new Color(0, (float) (0.75 + 0.25 * Math.random()), (float) (0.5 + 0.5 * Math.random()));
    }

    /**
     * Red falls in 0.25 to 1.0 and blue in 0.5 to 1.0, with green always 0, so invalid tracks take
     * red to magenta shades, set apart from the green valid ones.
     */
    public static Color sampleInvalidTrackColor() {
        return new Color((float) (0.25 + 0.75 * Math.random()), 0, (float) (0.5 + 0.5 * Math.random()));
    }

    public Overlays() {
        
        rois.put(REGULAR, TRACKS, VALID, new ArrayList<Roi>());
        rois.put(REGULAR, TRACKS, INVALID, new ArrayList<Roi>());
        rois.put(REGULAR, TRACKSPOTS, VALID, new ArrayList<Roi>());
        rois.put(REGULAR, TRACKSPOTS, INVALID, new ArrayList<Roi>());

        rois.put(AVERAGE, TRACKS, VALID, new ArrayList<Roi>());
        rois.put(AVERAGE, TRACKS, INVALID, new ArrayList<Roi>());
        rois.put(AVERAGE, TRACKSPOTS, VALID, new ArrayList<Roi>());
        rois.put(AVERAGE, TRACKSPOTS, INVALID, new ArrayList<Roi>());
        
    }

    public ArrayList<Roi> getRois(String key1, String key2, String key3) {
        if (rois != null) {
            return rois.get(key1, key2, key3);
        } else {
            return null;
        }
    }

    /**
     * The keys must name one of the eight lists made in the constructor; MultiKeyMap.get returns
     * null for any other combination.
     */
    public void addRoi(Roi roi, String key1, String key2, String key3) {
        rois.get(key1, key2, key3).add(roi);
    }

    /**
     * Appends each of the other store's eight lists to the matching list here, so both stores then
     * refer to the same Roi objects. The other store must hold all eight keys.
     */
    public void add(Overlays overlaysToAdd) {

        rois.get(REGULAR, TRACKS, VALID).addAll(overlaysToAdd.get(REGULAR, TRACKS, VALID));
        rois.get(REGULAR, TRACKS, INVALID).addAll(overlaysToAdd.get(REGULAR, TRACKS, INVALID));
        rois.get(REGULAR, TRACKSPOTS, VALID).addAll(overlaysToAdd.get(REGULAR, TRACKSPOTS, VALID));
        rois.get(REGULAR, TRACKSPOTS, INVALID).addAll(overlaysToAdd.get(REGULAR, TRACKSPOTS, INVALID));

        rois.get(AVERAGE, TRACKS, VALID).addAll(overlaysToAdd.get(AVERAGE, TRACKS, VALID));
        rois.get(AVERAGE, TRACKS, INVALID).addAll(overlaysToAdd.get(AVERAGE, TRACKS, INVALID));
        rois.get(AVERAGE, TRACKSPOTS, VALID).addAll(overlaysToAdd.get(AVERAGE, TRACKSPOTS, VALID));
        rois.get(AVERAGE, TRACKSPOTS, INVALID).addAll(overlaysToAdd.get(AVERAGE, TRACKSPOTS, INVALID));

    }

    public ArrayList<Roi> get(String key1, String key2, String key3) {
        return rois.get(key1, key2, key3);
    }
    
    public static ArrayList<Integer> getTrackNos(ArrayList<String> roiNames) {
        ArrayList<Integer> trackNos = new ArrayList<Integer>();

        // Names that do not start with "T" are skipped, so trackspot names add nothing; the result
        // keeps the order of the input list.
        for (String roiName : roiNames) {
            if (RoiInfo.isTrack(roiName)) {
                trackNos.add(RoiInfo.decomposeRoiName(roiName).getNo());
            }
        }
        return trackNos;
    }

    // one overlay index per requested track number, -1 where no such track exists
    public static ArrayList<Integer> getRoiIndexForTrackNos(Overlay overlay, ArrayList<Integer> trackNos) {
        ArrayList<RoiInfo> roiInfos = RoiInfo.getRoiInfos(overlay);
        // Prefilled with -1 so that unmatched numbers keep that marker.
        ArrayList<Integer> roiIndex = new ArrayList<Integer>(Collections.nCopies(trackNos.size(), -1));

        for (int i = 0; i < trackNos.size(); i++) {
            // The scan does not stop at a match, so if several track ROIs share a number, the last
            // one's index wins. Example: numbers [5, 9] over names ["T5", "S5", "T7"] give [0,
            // -1].
            for (RoiInfo roiInfo : roiInfos) {
                if (roiInfo.isTrack() && (roiInfo.getNo() == trackNos.get(i))) {
                    roiIndex.set(i, roiInfo.getOverlayIdx());
                }
            }
        }

        return roiIndex;

    }

    public static ArrayList<String> getRoiNames(Overlay overlay) {
        ArrayList<String> roiNames = new ArrayList<String>();

        for (int i = 0; i < overlay.size(); i++) {
            roiNames.add(overlay.get(i).getName());
        }

        return roiNames;

    }

    public static ArrayList<Integer> getTrackNos(Overlay overlay) {
        ArrayList<String> roiNames = getRoiNames(overlay);
        ArrayList<Integer> trackNos = getTrackNos(roiNames);
        return trackNos;
    }

    /**
     * Adds the lists in a fixed order: valid tracks, invalid tracks, valid trackspots, invalid
     * trackspots. Invalid trackspots appear only when both showTrackspots and showInvalid are
     * true.
     */
    Overlay getOverlay(boolean averageImage, boolean showTrackspots, boolean showInvalid) {

        Overlay imageOverlay = new Overlay();

        if (averageImage) {

            for (Roi roi : rois.get(AVERAGE, TRACKS, VALID)) {
                imageOverlay.add(roi);
            }

            if (showInvalid) {
                for (Roi roi : rois.get(AVERAGE, TRACKS, INVALID)) {
                    imageOverlay.add(roi);
                }
            }
        } else {

            for (Roi roi : rois.get(REGULAR, TRACKS, VALID)) {
                imageOverlay.add(roi);
            }
            
            if (showInvalid) {
                for (Roi roi : rois.get(REGULAR, TRACKS, INVALID)) {
                    imageOverlay.add(roi);
                }

            }
        }

        if (showTrackspots) {
            if (averageImage) {

                for (Roi roi : rois.get(AVERAGE, TRACKSPOTS, VALID)) {
                    imageOverlay.add(roi);
                }
                
                if (showInvalid) {
                    for (Roi roi : rois.get(AVERAGE, TRACKSPOTS, INVALID)) {
                        imageOverlay.add(roi);
                    }
                }

            } else {
                
                for (Roi roi : rois.get(REGULAR, TRACKSPOTS, VALID)) {
                    imageOverlay.add(roi);
                }
                
                if (showInvalid) {
                    for (Roi roi : rois.get(REGULAR, TRACKSPOTS, INVALID)) {
                        imageOverlay.add(roi);
                    }
                }
            }
        }

       
        return imageOverlay;

    }

}
