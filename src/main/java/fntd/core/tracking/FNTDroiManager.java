package fntd.core.tracking;

/**
 * Holder for the regions of interest of a display (the type of FNTDdisplay's ROI manager field).
 */
public class FNTDroiManager {
}
