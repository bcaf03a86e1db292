/*
 * A button whose text comes from a fixed mode-to-label map; finished shows the end-of-run message,
 * then relabels and re-enables the button through enable.
 */
package gui.components;

import IsletJ.RunningMode;
import IsletJ.StrDefs;

import ij.IJ;

import java.util.Map;

import javax.swing.JButton;

/**
 * The button that starts a run, labelled for the running mode
 */
public class StartButton extends JButton {

    /**
     * Holds all three RunningMode values, so a lookup with any mode finds a label.
     */
    private static final Map<RunningMode, String> labels = Map.of(
        RunningMode.TRAINING, "Train",
        RunningMode.ANALYSIS, "Analyze",
        RunningMode.PURITY, "Purity");

    public StartButton(RunningMode mode) {
        enable(mode);
    }

    public void enable(RunningMode mode) {
        setText(labels.get(mode));
        setEnabled(true);
    }

    public void finished(RunningMode mode) {
        IJ.showMessage(StrDefs.FINISHED_T);
        enable(mode);
    }
}
