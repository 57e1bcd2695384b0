package fntd.core.workflow;

import javax.swing.JButton;

/**
 * Button of the workflow dialogs.
 */
public class MyButton extends JButton {
    public MyButton(String text) {
        super(text);
    }
}
