package org.lannevel.aa.ui;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

import org.apache.log4j.Category;

/**
 * JCheckBox using a couple of iconic images to represent deselected and
 * selected states.
 */
public class ImageCheckBox extends JCheckBox {
    private static final Category LOG = Category.getInstance(ImageCheckBox.class.getName());
    /** Image icon for deselected state. */
    private ImageIcon deselected;
    /** Image icon for selected state. */
    private ImageIcon selected;
    
    /** Override - never opaque. */
    public boolean isOpaque() {
        // Always reports non-opaque, so the parent's background shows around the icons.
        return false;
    }
    
    /**
     * C'tor.
     * @param   deselected  Image file for "deselected" state.
     * @param   selected    Image file for "selected" state.
     */
    public ImageCheckBox(String deselected, String selected) {
        setFocusPainted(false);
        // Set before the images load, so a checkbox whose images failed still has no painted
        // border or focus ring.
        setBorderPainted(false);
        try {
            this.deselected = new ImageIcon(ImageLoader.load(deselected));
            this.selected = new ImageIcon(ImageLoader.load(selected));
            setBorderPainted(false);
            setIcon(this.deselected);
            setRolloverIcon(this.deselected);
            // Rollover shows the image for the current state. Pressing already shows the selected
            // image.
            setRolloverSelectedIcon(this.selected);
            setSelectedIcon(this.selected);
            setPressedIcon(this.selected);
            setContentAreaFilled(false);
        }
        catch (Exception e) {
            // On failure the checkbox keeps its default look and the error is only logged.
            LOG.error("Could not create image checkbox", e);
        }
    }
}
