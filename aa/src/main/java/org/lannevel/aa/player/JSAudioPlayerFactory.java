/*
 * Plays one audio file through a Java Sound Clip and blocks the caller until the clip reports STOP
 * through update(). μ-law and A-law input is first converted to signed PCM. The clip is opened on
 * a helper thread with a 5-second limit. play and update share finished, line and flines under the
 * player's monitor, and update sets finished and wakes play's wait. If the frame position has not
 * moved 3 seconds after start(), play throws PlaybackBlockedException. Once play reaches its
 * finally block, the clip goes to a daemon LineDisposer, which closes it about two to three
 * seconds later instead of closing it inline.
 */
package org.lannevel.aa.player;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

import org.apache.log4j.Category;

public class JSAudioPlayerFactory extends AudioPlayerFactory {

    /**
     * Each call builds a new player, and each player starts its own LineDisposer thread through
     * the field initializer.
     */
    public AudioPlayer createPlayer() {
        return new JSAudioPlayer();
    }

    private static class JSAudioPlayer extends ConcatAudioPlayer implements LineListener {

        private static final Category LOG = Category.getInstance(JSAudioPlayer.class.getName());

        /**
         * Set true by update on STOP or by the stall check in play; play's wait loop reads it
         * while holding the player's monitor.
         */
        private boolean finished;
        /**
         * The clip of the current play; update appends this field, not the event's source line.
         */
        private Clip line;
        /**
         * Recreated empty at the start of each play; update appends the current clip on each STOP.
         */
        private Vector flines;
        
        /**
         * Synchronizing and calling notifyAll lets play's wait(3000) return early and see
         * finished, instead of running the full timeout.
         */
        public void update(LineEvent event) {
            LOG.debug("LineEvent, type: " + event.getType());
            if (event.getType().equals(LineEvent.Type.STOP)) {
                synchronized(this) {
                    flines.addElement(line);
                    finished = true;
                    notifyAll();
                }
            }
        }

        /**
         * Runs Clip.open on its own thread so a hung open cannot hold play for more than 5
         * seconds; an exception from open is stored for getError, since it cannot propagate across
         * threads.
         */
        private static class LineOpener extends Thread {
            private Clip line;
            private AudioInputStream stream;
            private Exception error;
            public LineOpener(Clip line, AudioInputStream stream) {
                this.line = line;
                this.stream = stream;
            }

            /**
             * Used when join timed out and open may still be blocked.
             */
            public void abort() {
                stop();
            }

            /**
             * Synchronized to pair with the write in run, so the calling thread sees the stored
             * error.
             */
            public synchronized Exception getError() {
                return this.error;
            }
            
            /**
             * Returning does not mean the line opened, so callers must check getError and
             * line.isOpen().
             */
            public void open() throws InterruptedException {
                start();
                join(5000);
            }

            public void run() {
                try {
                    line.open(stream);
                } catch (Exception e) {
                    synchronized(this) {
                        this.error = e;
                    }
                }
            }
        }

        /**
         * Keeps clips keyed by the millisecond they were added and polls once a second. As a
         * daemon thread, it does not keep the JVM alive.
         */
        private static class LineDisposer extends Thread {

            private static final Category LOG = Category.getInstance(LineDisposer.class.getName());

            private Hashtable hash;
            public LineDisposer() {
                this.hash = new Hashtable();
                setDaemon(true);
                start();
            }
            /**
             * A taken key is bumped by 1 ms until free, so two clips added at t=1000 get keys 1000
             * and 1001 and neither replaces the other.
             */
            public void addLine(Clip line) {
                Long lv;
                long v = System.currentTimeMillis();
                lv = new Long(v);
                while (hash.get(lv) != null) {
                    lv = new Long(++v);
                }
                hash.put(lv, line);
            }
            public void run() {
                long now;
                Long stamp;
                Vector closed = new Vector();
                while (true) {
                    now = System.currentTimeMillis();
                    for (Enumeration e = hash.keys(); e.hasMoreElements(); ) {
                        stamp = (Long) e.nextElement();
                        long diff = now - stamp.longValue();
                        // A clip added at t=1000 closes on the first poll after t=3000; with the
                        // 1-second sleep, that is roughly 2 to 3 seconds after adding.
                        if (diff > 2000) {
                            closed.addElement(stamp);
                            ((Clip) hash.get(stamp)).close();
                            LOG.debug("Audio line closed");
                        }
                    }
                    // Keys are removed after the enumeration ends rather than while it runs.
                    for (Enumeration e = closed.elements(); e.hasMoreElements(); ) {
                        hash.remove(e.nextElement());
                    }
                    closed.removeAllElements();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {}
                }
            }
        }
        private LineDisposer lineDisposer = new LineDisposer();

        protected void play(File file) throws AudioPlayerException {
            try {
                flines = new Vector();
                AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
                AudioFormat format = fileFormat.getFormat();
                // The target doubles the sample and frame sizes and makes them signed big-endian,
                // so 8-bit mono at 8000 Hz becomes 16-bit, 2-byte frames at the same rate.
                if (format.getEncoding() == AudioFormat.Encoding.ULAW || format.getEncoding() == AudioFormat.Encoding.ALAW) {
	            AudioFormat temp = format;
	            format = new AudioFormat(
	                AudioFormat.Encoding.PCM_SIGNED,
	                temp.getSampleRate(),
	                temp.getSampleSizeInBits() * 2,
	                temp.getChannels(),
	                temp.getFrameSize() * 2,
	                temp.getFrameRate(),
	                true
	            );
                }
                // A LineUnavailableException thrown here is not turned into
                // PlaybackBlockedException; the outer catch wraps it as AudioPlayerException.
                Line jline = AudioSystem.getLine(new DataLine.Info(Clip.class, format));
                LOG.debug("got audio line: "+jline);

                line = (Clip) jline;
                // Registered before opening, so the STOP event reaches update.
                line.addLineListener(this);

                // Converts the file's stream to the chosen format; for PCM input the format is the
                // file's own.
                AudioInputStream playStream = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(file));
                LineOpener lineOpener;
                // Reset before the line opens, so a STOP left from an earlier file cannot end this
                // wait.
                finished = false;
                LOG.debug("Opening line...");
                try {
                    lineOpener = new LineOpener(line, playStream);
                    lineOpener.open();
                    Exception error = lineOpener.getError();
                    if (error != null) {
                        // A busy device counts as blocked; any other open error is rethrown and
                        // wrapped by the outer catch.
                        if (error instanceof LineUnavailableException) {
		            throw new PlaybackBlockedException(error);
                        } else {
                            throw error;
                        }
                    }

                    // Was line opened?
                    if (!line.isOpen()) {
                        // Reached when the 5-second join ended before open finished.
                        lineOpener.abort();
                        throw new PlaybackBlockedException();
                    }
                    LOG.debug("Audio line opened");
                    line.start();
                    // Taken once and never updated, so the stall check only catches a clip that
                    // has not advanced past its start position.
                    int framePosition = line.getFramePosition();
                    synchronized (this) {
                        LOG.debug("Waiting for file playback to finish");

                        int currentFramePosition;
                        while (true) {
                            if (finished) {
                                LOG.debug("File playback finished");
                                break;
                            }
                            // wait releases the monitor so update can run, and wakes on notifyAll
                            // or after 3000 ms.
                            wait(3000);
                            // playback counts as blocked when the frame position
                            // is still where it was right after start()
                            currentFramePosition = line.getFramePosition();
                            if (!finished && currentFramePosition == framePosition) {
                                finished = true;
                                throw new PlaybackBlockedException();
                            }
                        }
                    }
                } finally {
                    // Runs on success and failure alike; the line is closed later by the disposer,
                    // not here. The clip holds its data, so the file's stream is closed.
                    lineDisposer.addLine(line);
                    try { playStream.close(); } catch (IOException ignore) {}
                }
            } catch (InterruptedException e) {
                LOG.debug("playback interrupted");
            } catch (AudioPlayerException je) {
                throw je;
            } catch (Exception e) {
                throw new AudioPlayerException(e);
            }
        }

    }

}
