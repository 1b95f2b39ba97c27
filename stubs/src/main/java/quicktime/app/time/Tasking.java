// Stand-in for Apple's QuickTime for Java media framework; it plays nothing, see QTPlayer.
package quicktime.app.time;

/** Something that runs in the background while tasking. */
public interface Tasking {
    void startTasking();

    void stopTasking();
}
