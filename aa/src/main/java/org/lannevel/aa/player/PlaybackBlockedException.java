/*
 * Signals playback that could not proceed, either wrapping a cause or carrying the message
 * "playback blocked".
 */
package org.lannevel.aa.player;

public class PlaybackBlockedException extends AudioPlayerException {
    public PlaybackBlockedException(Exception e) {
        super(e);
    }
    public PlaybackBlockedException() {
        super("playback blocked");
    }
}
