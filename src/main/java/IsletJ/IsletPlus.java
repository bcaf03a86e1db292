package IsletJ;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Toolbar;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

/**
 * Image stack whose contours (overlay) are switched on and off by a mouse click
 */
public class IsletPlus extends ImagePlus {

    // Toggles the overlay on a left click with the hand or rectangle tool
    public final MouseListener mouseSwitchContours = new MouseAdapter() {
        // Any other tool or button leaves the overlay as it is.
        public void mouseClicked(MouseEvent e) {
            if( (Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE)
                    && e.getButton() == MouseEvent.BUTTON1 )
                setHideOverlay( ! getHideOverlay());
        }
    };

    /**
     * Adds the listener to the canvas of the shown image, once
     */
    public void addClickListener(MouseListener listener) {
        // Null while the image is not shown; then nothing is added.
        ImageCanvas canvas = getCanvas();
        // A second copy of the listener would toggle twice per click, so the overlay would never
        // change.
        if( canvas != null && ! Arrays.asList(canvas.getMouseListeners()).contains(listener) )
            canvas.addMouseListener(listener);
    }
}
