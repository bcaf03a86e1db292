/*
 * Shows a small window where the user picks Training or Purity and presses a start button, whose
 * text follows the chosen mode. Pressing it opens a settings dialog prefilled from Parameters;
 * unless it is cancelled, the entries are written back to Parameters and the mode runs on a new
 * thread. Training reads the ground truth and images through a Processor and executes its
 * TrainingWorker; Purity runs a PurityProcessor. The button is disabled for the run and re-enabled
 * here on a runtime exception or when no image was read, and closing the window cancels the last
 * training Processor.
 */
package IsletJ;

import gui.components.StartButton;

import ij.IJ;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import inputprocessor.Processor;
import inputprocessor.PurityProcessor;

import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * The plug-in: a window with the choice of mode and the start button
 */
public class Islets_ implements PlugIn {

    /**
     * MODES and MODE_NAMES are parallel to the combo box entries: index i of the selection picks
     * MODES[i], so the two arrays must keep the same order.
     */
    private static final RunningMode[] MODES = {RunningMode.TRAINING, RunningMode.PURITY};
    private static final String[] MODE_NAMES = {"Training", "Purity"};

    private final JComboBox<String> modes = new JComboBox<>(MODE_NAMES);
    /**
     * Labelled for MODES[0], which matches the combo box's initial selection at index 0.
     */
    private final StartButton button = new StartButton(MODES[0]);
    private Processor processor;

    @Override
    public void run(String arg) {
        JFrame frame = new JFrame("Islets");
        frame.setLayout(new FlowLayout());
        frame.add(new JLabel("Mode:"));
        frame.add(modes);
        frame.add(button);
        // A new mode changes the button text, so the frame is packed again to fit its new width.
        modes.addActionListener(e -> {
            button.enable(getMode());
            frame.pack();
        });
        button.addActionListener(e -> start(getMode()));
        // Only a Processor stored by a training run is cancelled; a Purity run never sets this
        // field.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if( processor != null )
                    processor.cancel();
            }
        });
        frame.pack();
        frame.setVisible(true);
    }

    private RunningMode getMode() {
        return MODES[modes.getSelectedIndex()];
    }

    /**
     * The settings are asked for on the event thread before anything starts, so a cancelled dialog
     * leaves the button enabled.
     */
    private void start(RunningMode mode) {
        if( ! showSettings(mode) )
            return;
        // Disabled before the thread starts so a second click cannot start a parallel run.
        button.setEnabled(false);
        new Thread(() -> {
            try {
                // Calls the private run(RunningMode), not the plug-in's run(String), off the event
                // thread so the window stays responsive.
                run(mode);
            } catch(RuntimeException e) {
                // Exceptions without a message are shown by their class name through toString;
                // then the button is re-enabled for another try.
                IJ.error(e.getMessage() == null ? e.toString() : e.getMessage());
                button.enable(mode);
            }
        }).start();
    }

    /**
     * Runs the mode with the stored settings
     */
    private void run(RunningMode mode) {
        if( mode == RunningMode.PURITY ) {
            new PurityProcessor(button).run();
            return;
        }
        // Kept in the field so that closing the window can cancel this run.
        processor = new Processor(RunningMode.TRAINING);
        IsletPlus img = processor.getGTandImg();
        // No image read ends the run here and re-enables the button, since no worker will do it.
        if( img == null ) {
            button.enable(mode);
            return;
        }
        processor.new TrainingWorker(button, img).execute();
    }

    /**
     * The mode's settings, prefilled from Parameters and stored there
     * @return false when cancelled
     */
    private boolean showSettings(RunningMode mode) {
        boolean training = mode == RunningMode.TRAINING;
        // The title takes index 0 (Training) for training and index 1 (Purity) otherwise.
        GenericDialog gd = new GenericDialog("Islets: " + MODE_NAMES[training ? 0 : 1]);
        gd.addDirectoryField("Input folder", Parameters.getPath(mode.dirIn()));
        gd.addStringField("Image pattern", Parameters.getPattern(mode.dirIn()));
        if( training ) {
            gd.addDirectoryField("Ground-truth folder", Parameters.getPath(Key.GT_DIR));
            gd.addStringField("Ground-truth pattern", Parameters.getPattern(Key.GT_DIR));
            gd.addFileField("Classifier file", Parameters.getPath(Key.CLASSIFIER_NAME));
            gd.addCheckbox("Islets sampler", Parameters.isletsSampler);
            gd.addNumericField("Islet pixel step (fgInc)", Parameters.fgInc, 0);
            gd.addNumericField("Other pixel step (bgInc)", Parameters.bgInc, 0);
        } else {
            gd.addDirectoryField("Output folder", Parameters.getPath(Key.OUTPUT_DIR));
            gd.addCheckbox("Show normalized", Parameters.showNormalized);
            gd.addNumericField("Minimal diameter (px)", Parameters.thrDiam, 1);
        }
        gd.addCheckbox("Prenormalized", Parameters.prenormalized);
        gd.addCheckbox("Save normalized", Parameters.saveNormalized);
        gd.addCheckbox("Resize", Parameters.doResize);
        gd.addCheckbox("Resize before normalization", Parameters.resizeBeforeNormalization);
        gd.addNumericField("Resize factor", Parameters.resizeFactor, 2);
        gd.addNumericField("Crop border (px)", Parameters.crop, 0);
        gd.showDialog();
        if( gd.wasCanceled() )
            return false;

        // GenericDialog hands back values of each type in the order their fields were added, with
        // folder and file fields counted as strings, so these reads must follow exactly the same
        // order and branches as the fields above.
        Parameters.getData(mode.dirIn()).setPath(gd.getNextString());
        Parameters.getData(mode.dirIn()).setPattern(gd.getNextString());
        if( training ) {
            Parameters.getData(Key.GT_DIR).setPath(gd.getNextString());
            Parameters.getData(Key.GT_DIR).setPattern(gd.getNextString());
            Parameters.getData(Key.CLASSIFIER_NAME).setPath(gd.getNextString());
            Parameters.isletsSampler = gd.getNextBoolean();
            // The step fields are cast to int, so an entry such as 2.7 becomes 2.
            Parameters.fgInc = (int) gd.getNextNumber();
            Parameters.bgInc = (int) gd.getNextNumber();
        } else {
            Parameters.getData(Key.OUTPUT_DIR).setPath(gd.getNextString());
            Parameters.showNormalized = gd.getNextBoolean();
            Parameters.thrDiam = gd.getNextNumber();
        }
        Parameters.prenormalized = gd.getNextBoolean();
        Parameters.saveNormalized = gd.getNextBoolean();
        Parameters.doResize = gd.getNextBoolean();
        Parameters.resizeBeforeNormalization = gd.getNextBoolean();
        Parameters.resizeFactor = gd.getNextNumber();
        Parameters.crop = (int) gd.getNextNumber();
        return true;
    }
}
