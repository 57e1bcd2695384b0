/*
 * Lists the names of track ROIs from an image overlay for one channel and frame. When the user
 * finishes a selection, it highlights those tracks in the processed and average-intensity displays
 * of the owning WorkflowDialog. The list and its model are assigned from outside by
 * TracksEditDialogFactory, so addTracks must not run before that.
 */
package fntd.core.workflow;

import fntd.core.display.Overlays;
import fntd.core.display.RoiInfo;

import ij.gui.Overlay;
import ij.gui.Roi;

import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TracksEditDialog extends JFrame implements
		ListSelectionListener {
	WorkflowDialog wd;
	JList list;
	DefaultListModel listModel;
	MyButton deleteButton = new MyButton("Delete track");

	public TracksEditDialog(WorkflowDialog wd) {
		super();
		this.wd = wd;
	}

	/**
	 * A ROI is appended only if RoiInfo.isTrack accepts its name and both its channel and time
	 * positions match. Entries already in the model are kept, so calling this twice adds each name
	 * twice.
	 */
	public void addTracks(Overlay curImageOverlay, int channelNo, int frameNo,
			int sliceNo) {
		for (Roi roi : curImageOverlay.toArray()) {
			if (RoiInfo.isTrack(roi.getName()))
				if (roi.getCPosition() == channelNo
						&& roi.getTPosition() == frameNo)
					listModel.addElement(roi.getName());
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		// Selection events that are still adjusting (e.g. during a drag) are skipped, so
		// highlighting runs once per finished selection.
		if (e.getValueIsAdjusting())
			return;
		if (getCount() == 0)
			return;
		ArrayList<String> allSelected = new ArrayList<String>();
		allSelected.addAll(list.getSelectedValuesList());
		if (allSelected.isEmpty())
			return;
		ArrayList<Integer> selectedTrackNos = Overlays.getTrackNos(allSelected);
		// A display that has not been created yet is skipped.
		if (wd.nimgDisplay != null)
			wd.nimgDisplay.highlightTracks(selectedTrackNos);
		if (wd.maxIntImgDisplay != null)
			wd.maxIntImgDisplay.highlightTracks(selectedTrackNos);
	}

	public int getCount() {
		return listModel != null ? listModel.getSize() : 0;
	}

}
