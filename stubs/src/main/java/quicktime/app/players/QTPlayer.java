// Stand-in for Apple's QuickTime for Java media framework. It plays no sound: it reads the
// duration from the .au header of its file, and its time runs with the clock while tasking.
package quicktime.app.players;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import quicktime.app.time.Tasking;

/** A player of one .au file; times are in units of 1/SCALE s. */
public class QTPlayer implements Tasking {
    private static final int SCALE = 1000;

    private final int duration;
    private int time;
    private float rate;
    private long taskingSince = -1;

    public QTPlayer(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            if (in.readInt() != 0x2e736e64) {
                throw new IOException("not an .au file: " + file);
            }
            in.readInt();
            long dataLen = in.readInt() & 0xffffffffL;
            in.readInt();
            int sampleRate = in.readInt();
            int channels = in.readInt();
            duration = (int) (dataLen * SCALE / ((long) sampleRate * channels));
        } finally {
            in.close();
        }
    }

    public void setControllerVisible(boolean visible) {
    }

    public synchronized void setTime(int time) {
        this.time = time;
        if (taskingSince != -1) {
            taskingSince = System.currentTimeMillis();
        }
    }

    public synchronized void setRate(float rate) {
        this.time = getTime();
        if (taskingSince != -1) {
            taskingSince = System.currentTimeMillis();
        }
        this.rate = rate;
    }

    public int getDuration() {
        return duration;
    }

    public int getScale() {
        return SCALE;
    }

    public synchronized int getTime() {
        if (taskingSince == -1) {
            return time;
        }
        long t = time + (long) ((System.currentTimeMillis() - taskingSince) * rate * SCALE / 1000);
        return (int) Math.min(t, duration);
    }

    public synchronized void startTasking() {
        taskingSince = System.currentTimeMillis();
    }

    public synchronized void stopTasking() {
        time = getTime();
        taskingSince = -1;
    }
}
