/*
 * Plays each file by running an external play command and waiting for it to exit. configure must
 * run first to set and check the directory that names resolve against. play(String[]) plays names
 * in order, ends quietly on an interrupted play and rethrows other failures.
 */
package org.lannevel.aa.player;

import java.io.File;

public class SOXAudioPlayerFactory extends AudioPlayerFactory {

    public AudioPlayer createPlayer() {
        return new SOXAudioPlayer();
    }

    private static class SOXAudioPlayer implements AudioPlayer {

        /**
         * Null until configure; new File(null, name) then resolves the name alone, relative to the
         * working directory.
         */
        private File dir;

        public void configure(String dir, ConcatAudioPlayer.TmpFileCreator tmpfileCreator) throws AudioPlayerException {
            this.dir = new File(dir);
            if (!this.dir.exists()) {
                throw new AudioPlayerException("audio directory not found: " + dir);
            }
            if (!this.dir.isDirectory()) {
                throw new AudioPlayerException("not a directory: " + dir);
            }
        }

        public void play(String name) throws AudioPlayerException {
            File file = new File(dir, name);
            if (!file.exists()) {
                throw new AudioPlayerException("audio file not found: " + file.getAbsolutePath());
            }
            Process process = null;
            try {
                // Passing an argument array keeps a path with spaces as a single argument, with no
                // shell involved.
                process = Runtime.getRuntime().exec(new String[] {"play", file.getAbsolutePath()});
                // The exit status is not checked; an interrupt while waiting is wrapped in
                // AudioPlayerException. Destroying the process ends an interrupted playback and
                // closes its streams.
                process.waitFor();
            } catch (Exception e) {
                throw new AudioPlayerException(e);
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }

        public void play(String[] files) throws AudioPlayerException {
            try {
                for (int i = 0; i < files.length; i++) {
                    play(files[i]);
                }
            } catch (AudioPlayerException ae) {
                // An interrupt while the second of three files plays ends the loop without error,
                // and the third file is never played.
                if (ae.getWrapped() instanceof InterruptedException) {
                    // stopped
                } else {
                    throw ae;
                }
            }
        }

    }

}
