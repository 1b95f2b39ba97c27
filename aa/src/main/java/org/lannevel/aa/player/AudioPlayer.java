/*
 * Plays sound files by name from a directory set by configure; the array form plays several names
 * as one request.
 */
package org.lannevel.aa.player;

public interface AudioPlayer {

   public void configure(String dirPath, 
                         ConcatAudioPlayer.TmpFileCreator tmpFileCreator) throws AudioPlayerException;
   
   public void play(String fileName) throws AudioPlayerException;
   
   public void play(String[] fileName) throws AudioPlayerException;
}
