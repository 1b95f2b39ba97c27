package org.lannevel.aa.ui;

import javax.swing.ImageIcon;
import javax.swing.JRadioButton;

import org.apache.log4j.Category;

/**
 * A <code>JRadioButton</code> with images.
 */
public class ImageRadioButton extends JRadioButton {
    private static final Category LOG =
	Category.getInstance(ImageRadioButton.class.getName());

    private ImageIcon selected;
    private ImageIcon deselected;

    /**
     * Returns false so the button is painted transparently.
     */
    public boolean isOpaque() {
	// Together with setContentAreaFilled(false), this lets the parent's background image show
	// around the icons.
	return false;
    }

    /**
     * Constructs an ImageRadioButton
     * @param deselected name of image to display when this radiobutton is
     *        not selected
     * @param selected name of image to dispay when this radiobutton is
     *        selected
     */
    public ImageRadioButton(String deselected, String selected) {
	setFocusPainted(false);
	setBorderPainted(false);
	try {
	    this.deselected = new ImageIcon(ImageLoader.load(deselected));
	    this.selected = new ImageIcon(ImageLoader.load(selected));

	    // prevent border around rollover icon
	    setBorderPainted(false);

	    setIcon(this.deselected);
	    // Rollover reuses the icon of the current state, so hovering changes nothing. Pressing
	    // shows the deselected image.
	    setRolloverIcon(this.deselected);
	    setRolloverSelectedIcon(this.selected);
	    setSelectedIcon(this.selected);
	    setPressedIcon(this.deselected);

	    // for transparency
	    setContentAreaFilled(false);
	} catch (Exception e) {
	    // If either image fails to load, the button keeps the settings made so far with no icons,
	    // and the constructor does not throw.
	    LOG.error("Could not create image radio button", e);
        }
    }
}
