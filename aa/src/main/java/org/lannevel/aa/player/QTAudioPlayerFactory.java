package org.lannevel.aa.player;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.log4j.Category;
import org.lannevel.aa.util.Assertions;

import quicktime.QTSession;
import quicktime.app.QTFactory;
import quicktime.app.players.QTPlayer;
import quicktime.app.time.Tasking;

public class QTAudioPlayerFactory extends AudioPlayerFactory {

    public AudioPlayer createPlayer() {
        return new QTAudioPlayer();
    }

    private static class QTAudioPlayer extends ConcatAudioPlayer {

        private static final Category LOG = Category.getInstance(QTAudioPlayer.class.getName());

        // once the QuickTime session has been closed, it is never reopened
        private static boolean qtClosed = false;

        /**
         * close() acts only when this instance opened a session.
         */
        private boolean sessionOpen = false;
        
        /**
         * Does nothing, so finalizing a player never closes the session; close() must be called.
         */
        protected void finalize() {
        }

        /**
         * Sets the static qtClosed, so any later play that still needs to open a session fails.
         */
        public void close() throws AudioPlayerException {
            try {
                synchronized(QTAudioPlayer.class) {
                    if (sessionOpen) {
                        QTSession.close();
                        LOG.debug("QTSession closed.");
                        sessionOpen = false;
                        qtClosed = true;
                    }
                }
            } catch (Exception qe) {
                throw new AudioPlayerException(qe);
            }
        }
        
        protected void play(File file) throws AudioPlayerException {
            try {
                // Read outside the lock; the lock then makes the qtClosed check and QTSession.open
                // one step with respect to other players' close().
                if (!sessionOpen) {
                    synchronized(QTAudioPlayer.class) {
                        if (qtClosed) {
                            throw new Exception("Cannot reopen QuickTime after it's been closed once");
                        }
                        LOG.debug("Opening QTSession");
                        QTSession.open();
                        sessionOpen = true;
                    }
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("configuring player for file: " + file.getAbsolutePath());
                }

                // Checked before building the URL so a missing file yields FileNotFoundException,
                // which the outer catch wraps.
                if (!file.exists()) {
                    throw new FileNotFoundException("file not found: " + file.getAbsolutePath());
                }

                String path = "file://" + file.getAbsolutePath();
                QTPlayer player = (QTPlayer) QTFactory.makeDrawable(path);

                LOG.debug("configured ok, starting playback");

                play(player);

                LOG.debug("playback complete");

            } catch (InterruptedException ie) {
                // Interruption of the sleep in play(QTPlayer) returns normally without an error.
                LOG.debug("playback interrupted");
            } catch (AudioPlayerException je) {
                throw je;
            } catch (Exception e) {
                throw new AudioPlayerException(e);
            }
        }

        private void play(QTPlayer player) throws Exception {
            boolean timedOut = false;

            // do not make visible!
            player.setControllerVisible(false);

            player.setTime(-1);

            // start at normal rate
            player.setRate(1);

            // drive playback in the background
            ((Tasking)player).startTasking();

            try {
                int duration = player.getDuration();
                int scale = player.getScale();

                Assertions.ssert(duration > 0, "duration unknown?");

                // convert to ms
                int reported = (int) ((long) duration * 1000 / scale);

                int time;
                int msPlayed;
                long started = System.currentTimeMillis();

                // Sleeps through the whole reported length first, so the loop below only covers
                // any time still left.
                Thread.sleep(reported);

                while ((time = player.getTime()) < duration) {
                    msPlayed = (int) ((long) time * 1000 / scale);

                    // With 10000 ms elapsed and the player at 7000 ms, the gap of 3000 exceeds
                    // 2000 and playback counts as blocked.
                    if (Math.abs(msPlayed - (System.currentTimeMillis() - started)) > 2000) {
                        // playback position lags too far behind wall-clock time
                        timedOut = true;
                        break;
                    }

                    Thread.yield();
                }
            } finally {
                // stop playback / background processing, also when interrupted
                ((Tasking)player).stopTasking();
            }

            // Thrown only after tasking has stopped in the finally block.
            if (timedOut) throw new PlaybackBlockedException();
        }
    }
}
