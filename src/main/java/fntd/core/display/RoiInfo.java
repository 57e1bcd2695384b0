/*
 * Encodes and decodes ROI names made of "T" or "S" followed by a number, which mark tracks and
 * trackspots, and records where each ROI sits in an overlay. getRoiInfos parses every ROI name of
 * an overlay so that callers can match track numbers to overlay indices.
 */
package fntd.core.display;

import ij.gui.Overlay;

import java.util.ArrayList;

public class RoiInfo {

    public static final int TYPE_TRACK = 1, TYPE_TRACKSPOT = 2;

    int type, no, overlayIdx;

    public RoiInfo(int type, int no) {
        this.type = type;
        this.no = no;
        // Stays -1 until getRoiInfos sets the ROI's position.
        this.overlayIdx = -1;
    }

    public void setOverlayIdx(int overlayIdx) {
        this.overlayIdx = overlayIdx;
    }

    public static ArrayList<RoiInfo> getRoiInfos(Overlay overlay) {
        ArrayList<RoiInfo> roiInfos = new ArrayList<RoiInfo>();
        for (int i = 0; i < overlay.size(); i++) {
            String name = overlay.get(i).getName();
            RoiInfo rr = decomposeRoiName(name);
            roiInfos.add(rr);
            // The list index equals i because exactly one entry is added per ROI.
            roiInfos.get(i).setOverlayIdx(i);
        }
        return roiInfos;
    }

    public static String composeRoiName(int type, int no) {
        String roiName = "";
        if (type == TYPE_TRACK) {
            roiName = "T" + no;
        } else {
            roiName = "S" + no;
        }

        return roiName;
    }

    public static RoiInfo decomposeRoiName(String roiName) {
        int type, no;
        // Any name that does not start with "T" counts as a trackspot. Example: "T12" gives a
        // track numbered 12, and "S3" gives a trackspot numbered 3.
        type = (roiName.startsWith("T")) ? TYPE_TRACK : TYPE_TRACKSPOT;
        no = type == TYPE_TRACK
                ? Integer.parseInt(roiName.replace("T", "").trim())
                : Integer.parseInt(roiName.replace("S", "").trim());

        return new RoiInfo(type, no);
    }

    public boolean isTrack() {
        return this.type == TYPE_TRACK;
    }

    public static boolean isTrack(String roiName) {
        return roiName.startsWith("T");
    }

    public int getType() {
        return type;
    }

    public int getNo() {
        return no;
    }

    public int getOverlayIdx() {
        return overlayIdx;
    }

}
