package fntd.core.workflow;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A labelled light that shows whether a workflow stage is reached.
 */
public class IndicatorPane extends JPanel {
    static final Color ON_COLOR = new Color(0, 180, 0);
    static final Color OFF_COLOR = Color.LIGHT_GRAY;

    JPanel light = new JPanel();
    JLabel label = new JLabel();

    public void setIndicator(boolean on) {
        light.setBackground(on ? ON_COLOR : OFF_COLOR);
    }
}
