/*
 * Supplies a player that produces no sound. For each name it checks the same directory and file
 * conditions as ConcatAudioPlayer, prints a start line, waits two seconds and prints a done line.
 * It can be chosen through the aa.AudioPlayerFactory system property that AudioPlayerFactory
 * reads.
 */
package org.lannevel.aa.player;

import java.io.File;

public class DummyAudioPlayerFactory extends AudioPlayerFactory {
   public AudioPlayer createPlayer() {
      return new DummyAudioPlayer();
   }

   private static class DummyAudioPlayer implements AudioPlayer {
      private File dir;

      /**
       * The temporary-file source is ignored, because this player never concatenates files.
       */
      public void configure(String dirPath, 
                            ConcatAudioPlayer.TmpFileCreator tmpFileCreator) throws AudioPlayerException {
         this.dir = new File(dirPath);
      
         if (!dir.exists()) {
            throw new AudioPlayerException("audio directory not found: " + 
                                                   dirPath 
                                                  );
         }
         if (!dir.isDirectory()) {
            throw new AudioPlayerException("not a directory: " + dirPath);
         }
      }
   
      public void play(String fileName) throws AudioPlayerException {
         File file = new File(dir, fileName);
         if (!file.exists()) {
            throw new AudioPlayerException("audio file not found: " + 
                                                   file.getAbsolutePath() 
                                                  );
         }
         System.out.println("Playing: " + file.getAbsolutePath());
         
         try {
            // A two-second pause per file takes the place of playback; an interruption only ends
            // the wait early.
            Thread.sleep(2000);
         }
         catch (Exception ex) { }
         
         System.out.println("Playing: " + file.getAbsolutePath() + " done.");
      }
   
      /**
       * Names are played one at a time, so n names take about 2n seconds, and a missing name stops
       * the loop after the earlier names have already been played.
       */
      public void play(String[] fileName) throws AudioPlayerException {
         for (int i = 0; i < fileName.length; i++) {
            play(fileName[i]);
         }
      }
   }
}
