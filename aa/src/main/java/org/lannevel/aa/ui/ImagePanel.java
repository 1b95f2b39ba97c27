package org.lannevel.aa.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.log4j.Category;

/**
 * A panel for setting a background image. It also places the background
 * image in memory.
 */
public class ImagePanel extends JPanel {
    private static final Category LOG =
	Category.getInstance(ImagePanel.class.getName());

    // Image shown in the background of this panel.
    private Image img;

    // set this to true if antialiasing should be on in paintComponent()
    private boolean isAntialiasOn = false;

    /**
     * Needed for LayoutManager.
     */
    public Dimension getPreferredSize() {
	// The border insets are added to the image size so the border never covers the image. Without
	// a border, zero insets keep the plain image size. Without an image yet, the panel's own
	// preferred size is used.
	if (img == null) return super.getPreferredSize();
	Border b = getBorder();
	Insets insets = (b != null) ? b.getBorderInsets(this) : new Insets(0, 0, 0, 0);

	// Determine the size.
	return new Dimension(img.getWidth(null) + insets.left + insets.right,
			     img.getHeight(null) + insets.top + insets.bottom);
    }

    /**
     * Paints the panel and the image in it.
     * @param g The Graphics to paint into.
     */
    public void paintComponent(Graphics g) {
	// These are the same insets as in getPreferredSize, so the image is drawn at the offset that
	// the preferred size reserved. The antialias branch below is skipped when java.version is
	// missing (default "1.1.x") or starts with "1.1", because the Graphics2D cast needs Java 2.
	Border b = getBorder();
	Insets insets = (b != null) ? b.getBorderInsets(this) : new Insets(0, 0, 0, 0);

	// Java 1.2 Antialiasing
	if (!System.getProperty("java.version", "1.1.x").startsWith("1.1")
	    && isAntialiasOn) {

	    // Java2D Graphics
	    Graphics2D g2 = (Graphics2D) g;

	    // Values for Rendering Hints
	    Object fontAntialiasing = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
	    Object rendering = RenderingHints.VALUE_RENDER_QUALITY;
	    Object strokes = RenderingHints.VALUE_STROKE_PURE;

	    // add Antialiasing Hints
	    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, fontAntialiasing);
	    // Hints only affect drawing done after they are set on this Graphics, so they come before
	    // drawImage.
	    g2.setRenderingHint(RenderingHints.KEY_RENDERING, rendering);
	    g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, strokes);
	}

	// Draw the image.
	g.drawImage(img, insets.left, insets.top, null);
    }

    /**
     * Set the background image.
     * @param imgID filename of image to set as background
     */
    protected void setBackground(final String imgID) throws IOException, InterruptedException {
        // The image is swapped only on the event dispatch thread. From any other thread the call
        // is re-posted and returns at once, so the image is not set yet on return, and load errors
        // are only logged, never thrown.
        if (SwingUtilities.isEventDispatchThread()) {
            if (img != null) {
                // The previous image is flushed before it is replaced so its cached pixel data is
                // released.
                img.flush();
            }
            img = ImageLoader.load(imgID);
            repaint();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        setBackground(imgID);
                    } catch (Exception e) {
                        LOG.error("Can't setBackground(gif)");
                    }
                }
            });
        }
    }

    /**
     * Set the background image.
     * @param img image to use as background
     */
    public void setBgImage(final Image img) {
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                // The old image is not flushed here, because LisaMinGUI passes the same Image
                // objects again and again.
                this.img = img;
                repaint();
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            setBgImage(img);
                        } catch (Exception e) {
                            LOG.error("Can't setBackground(img)");
                        }
                    }
                });
            }
        } catch (Exception e) {
            LOG.error("setBackground(img) exception", e);
        }
    }

    /**
     * Turns antialiasing in paintComonent() on.
     */
    public void setAntialiasOn() {
        // This takes effect on the next paint; no repaint is requested.
        isAntialiasOn = true;
    }

    /**
     * Turns antialiasing in paintComonent() off.
     */
    public void setAntialiasOff() {
        isAntialiasOn = false;
    }

    /**
     * Constructs an ImagePanel.
     */
    public ImagePanel() {}

    /**
     * Constructs an ImagePanel.
     */
    public ImagePanel(String imgID) throws IOException, InterruptedException{
	// Load the image.
	setBackground(imgID);
    }
}
