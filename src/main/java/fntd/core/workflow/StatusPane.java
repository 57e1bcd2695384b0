/*
 * Panel of six indicators, one per workflow stage, each lit from one bit of the workflow's status
 * value.
 */
package fntd.core.workflow;

import javax.swing.JPanel;

public class StatusPane extends JPanel {

    IndicatorPane imgIndicator = new IndicatorPaneFactory().indicatorPane("Original image");
    IndicatorPane bimgIndicator = new IndicatorPaneFactory().indicatorPane("Background image");
    IndicatorPane nimgIndicator = new IndicatorPaneFactory().indicatorPane("Processed image");
    IndicatorPane optionsIndicator = new IndicatorPaneFactory().indicatorPane("Options");
    IndicatorPane trackedIndicator = new IndicatorPaneFactory().indicatorPane("Tracks identified");
    IndicatorPane evaluatedIndicator = new IndicatorPaneFactory().indicatorPane("Tracks evaluated");

    public void updateStatus(FNTDworkflow wf) {
        // Each line re-reads wf.getStatus() and tests one bit: 1 options, 2 original, 4 processed,
        // 8 background, 0x10 tracked, 0x40 evaluated. A status of 0x13 lights options, original
        // and tracked.
        imgIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0);
        bimgIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0);
        nimgIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
        optionsIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT) != 0);
        trackedIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        evaluatedIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
    }
}
