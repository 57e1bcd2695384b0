package fntd;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives ImageJ's (AWT) dialogs as a user does: finds a dialog by title, fills its fields, presses its buttons.
 */
public class Dialogs {

	/** waits for a showing dialog with that title */
	public static Dialog waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
					return (Dialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** presses the button with that label, in a thread of its own, since it may open a modal dialog */
	public static Thread press(Container container, String label) {
		Button button = null;
		for (Component c : components(container)) {
			if (c instanceof Button && ((Button) c).getLabel().trim().equals(label)) {
				button = (Button) c;
			}
		}
		if (button == null) {
			throw new AssertionError("no button " + label);
		}
		final Button b = button;
		Thread t = new Thread(() -> {
			for (ActionListener l : b.getActionListeners()) {
				l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
			}
		});
		t.start();
		return t;
	}

	/** opens a sub-dialog by its button, sets its first text field to value and presses its OK */
	public static void editSubDialog(Dialog main, String button, String title, String value) throws Exception {
		Thread pressed = press(main, button);
		Dialog sub = waitFor(title);
		textFields(sub).get(0).setText(value);
		press(sub, "OK").join();
		pressed.join();
	}

	/** the text fields of a dialog, in their order */
	public static List<TextField> textFields(Container container) {
		List<TextField> fields = new ArrayList<>();
		for (Component c : components(container)) {
			if (c instanceof TextField) {
				fields.add((TextField) c);
			}
		}
		return fields;
	}

	private static List<Component> components(Container container) {
		List<Component> all = new ArrayList<>();
		for (Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof Container) {
				all.addAll(components((Container) c));
			}
		}
		return all;
	}
}
