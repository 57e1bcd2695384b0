/*
 * Builds an IndicatorPane: a 14-pixel light with a dark grey border, left-aligned next to its text
 * label. The light starts in the off colour, so each stage shows as not reached until
 * setIndicator(true) is called on it.
 */
package fntd.core.workflow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;

public class IndicatorPaneFactory {
    public IndicatorPane indicatorPane(String label) {
        IndicatorPane indicatorPane = new IndicatorPane();
        initIndicatorPane(indicatorPane, label);
        return indicatorPane;
    }

    private void initIndicatorPane(IndicatorPane indicatorPane, String label) {
        indicatorPane.setLayout(new FlowLayout(FlowLayout.LEFT));
        indicatorPane.light.setPreferredSize(new Dimension(14, 14));
        indicatorPane.light.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        // Set here, before the pane is shown, so the light never appears without a background
        // colour.
        indicatorPane.setIndicator(false);
        indicatorPane.label.setText(label);
        indicatorPane.add(indicatorPane.light);
        indicatorPane.add(indicatorPane.label);
    }
}
