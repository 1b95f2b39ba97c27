package org.lannevel.aa.ui;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.lannevel.aa.util.XORInputStream;

/**
 * Image loader utility.  Images are stored XOR-encoded on disk and
 * decoded while loading.
 */
public class ImageLoader {
    /** Generic AWT component for MediaTracker. */
    private static Component canvas = new Canvas();
    
    /** Base directory from which images are loaded. */
    private static File imgDir;
    
    /**
     * Sets the directory in which images are installed.
     * @param   imgDir  Image directory.
     */
    public static void setImageDir(File imgDir) {
        // Must be called before the first load. Until then load throws IllegalStateException.
        ImageLoader.imgDir = imgDir;
    }
    
    /**
     * Loads the specified image.  Make sure you pass in a complete
     * relative path (including extension!).
     * @param   path    Relative path, including extension.
     * @throws  InterruptedException    On interrupted.
     * @throws  IOException             On file I/O errors.
     * @throws  IllegalStateException   If setImageDir has not yet been called.
     */
    public static Image load(String path) throws InterruptedException, IOException {
        Image img;
        if (imgDir == null) {
            throw new IllegalStateException("must call setImageDir before first load");
        }
        String abspath = new File(imgDir, path).getAbsolutePath();
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try {
            // Bytes are XOR-decoded as they are read, so baos ends up holding the plain image
            // data.
            bis = new BufferedInputStream(
                new XORInputStream(
                    new FileInputStream(abspath)
                )
            );
            baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int count = 0;
            while ((count = bis.read(buf)) != -1) {
                baos.write(buf, 0, count);
            }
        }
        finally {
            if (bis != null) {
                try {
                    bis.close();
                }
                catch (Exception ignored) {
                }
            }
            // Closing a ByteArrayOutputStream has no effect, and its bytes are still read below.
            if (baos != null) {
                try {
                    baos.close();
                }
                catch (Exception ignored) {
                }
            }
        }
        // Only reached when reading finished, since a read error leaves through the finally block.
        // baos is therefore non-null here.
        img = Toolkit.getDefaultToolkit().createImage(baos.toByteArray());
        MediaTracker tracker = new MediaTracker(canvas);
        tracker.addImage(img, 0);
        try {
            // Waits until the image is decoded and swallows an interrupt, so a decode error raises
            // the IOException below.
            tracker.waitForAll();
        }
        catch (InterruptedException ignored) {
        }
        if (tracker.isErrorAny()) {
            throw new IOException("could not load image: " + abspath);
        }
        return img;
    }
}
