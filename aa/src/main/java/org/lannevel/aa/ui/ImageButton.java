package org.lannevel.aa.ui;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.apache.log4j.Category;

/**
 * JButton using a couple of iconic images to represent normal and
 * pressed states.  On Mac OS X, when a text is given, a plain text
 * button with a small sans-serif font is shown instead.
 */
public class ImageButton extends JButton {
    private static final Category LOG = Category.getInstance(ImageButton.class.getName());
    /** ImageIcon for normal state. */
    private ImageIcon normal;
    /** ImageIcon for pressed state. */
    private ImageIcon pressed;
    
    /** Override. */
    public boolean isFocusTraversable() {
        return false;
    }
    
    /**
     * C'tor.
     * @param   normal  Image file for "normal" state.
     * @param   pressed Image file for "pressed" state.
     * @param   text    Button text used on Mac OS X, or null for images.
     */
    public ImageButton(String normal, String pressed, String text) {
        setFocusPainted(false);
        // Text mode needs both conditions: an OS name containing "mac os x" and a non-null text.
        // Everywhere else the text is ignored.
        if (
            System.getProperty("os.name").toLowerCase().indexOf("mac os x") != -1
            && text != null
        ) {
            setText(text);
            setMargin(new Insets(1, 1, 1, 1));
            setFont(new Font("SansSerif", Font.PLAIN, 11));
        }
        else {
            // No icon is set until both images have loaded. If either fails, the error is logged
            // and the button is left without icons.
            try {
                this.normal = new ImageIcon(ImageLoader.load(normal));
                this.pressed = new ImageIcon(ImageLoader.load(pressed));
                setBorderPainted(false);
                setIcon(this.normal);
                // Rollover and selected states reuse the normal image, so only pressing changes
                // the look.
                setRolloverIcon(this.normal);
                setRolloverSelectedIcon(this.normal);
                setSelectedIcon(this.normal);
                setPressedIcon(this.pressed);
                setContentAreaFilled(false);
            }
            catch (Exception e) {
                LOG.error("Could not create image button", e);
            }
        }
    }
}
