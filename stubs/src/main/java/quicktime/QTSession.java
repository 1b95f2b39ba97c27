// Stand-in for Apple's QuickTime for Java media framework; it plays nothing, see QTPlayer.
package quicktime;

/** The QuickTime session: opened before playing, closed at the end; nothing to set up here. */
public class QTSession {
    public static void open() {
    }

    public static void close() {
    }
}
