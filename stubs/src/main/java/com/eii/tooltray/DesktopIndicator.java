// Stand-in for the native tray icon library com.eii.tooltray; it hands on to java.awt.SystemTray.
// It cannot decode Windows .ico files: every loaded image is shown as a plain square.
package com.eii.tooltray;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

/** One icon in the desktop's tray. */
public class DesktopIndicator {
    private static final Vector images = new Vector();

    private final Vector listeners = new Vector();
    private TrayIcon icon;

    /** False where the desktop has no tray. */
    public static boolean initialize() {
        return SystemTray.isSupported();
    }

    /** Gives a handle for the image, or -1 without a name. */
    public static synchronized int loadImage(String name) {
        if (name == null) {
            return -1;
        }
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(1, 1, 14, 14);
        g.dispose();
        images.addElement(img);
        return images.size() - 1;
    }

    public void addDesktopIndicatorListener(DesktopIndicatorListener l) {
        listeners.addElement(l);
    }

    public void removeDesktopIndicatorListener(DesktopIndicatorListener l) {
        listeners.removeElement(l);
    }

    /** Shows the icon with the image of the handle and the tooltip, or changes them. */
    public synchronized void update(int image, String tooltip) {
        Image img = (Image) images.elementAt(image);
        if (icon != null) {
            icon.setImage(img);
            icon.setToolTip(tooltip);
            return;
        }
        icon = new TrayIcon(img, tooltip);
        icon.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Vector copy = (Vector) listeners.clone();
                for (int i = 0; i < copy.size(); i++) {
                    ((DesktopIndicatorListener) copy.elementAt(i))
                        .onDesktopIndicatorClicked(DesktopIndicator.this);
                }
            }
        });
        try {
            SystemTray.getSystemTray().add(icon);
        } catch (Exception e) {
            icon = null;
        }
    }

    /** Removes the icon from the tray. */
    public synchronized void hide() {
        if (icon != null) {
            SystemTray.getSystemTray().remove(icon);
            icon = null;
        }
    }
}
