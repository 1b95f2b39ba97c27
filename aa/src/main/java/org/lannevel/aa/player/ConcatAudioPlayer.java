/*
 * Base for players that only need to play a single file. play(String[]) checks that each name
 * exists in the configured directory, joins the files into one temporary .au file with AudioCat,
 * hands that file to the subclass's play(File), and then deletes it. configure must run first,
 * because it sets both the directory and the temporary-file source that play relies on.
 */
package org.lannevel.aa.player;

import java.io.File;

import org.apache.log4j.Category;

public abstract class ConcatAudioPlayer implements AudioPlayer {
   private static final Category LOG = Category.getInstance(ConcatAudioPlayer.class.getName());

   private TmpFileCreator tmpFileCreator;
   /**
    * Requires inputs in format 1 at 22255 Hz with one channel, and writes the output header with
    * the same values.
    */
   private AudioCat cat = new AudioCat(0x01, 22255, 0x01);
   protected File dir;
   
   public void configure(String dirPath, 
                         TmpFileCreator tmpFileCreator) throws AudioPlayerException {
      this.tmpFileCreator = tmpFileCreator;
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
   
   /**
    * A single name takes the same concatenation path as an array of one.
    */
   public synchronized void play(String fileName) throws AudioPlayerException {
      play(new String[] { fileName });
   }
   
   /**
    * Synchronized, so one player handles one request at a time and the shared AudioCat is never
    * used by two threads at once.
    */
   public synchronized void play(String[] fileName) throws AudioPlayerException {
      File[] files = new File[fileName.length];
      for (int i = 0; i < fileName.length; i++) {
         files[i] = new File(dir, fileName[i]);
         if (!files[i].exists()) {
            throw new AudioPlayerException("audio file not found: " + 
                                                   fileName[i] 
                                                  );
         }
      }
         
      File tmpFile = tmpFileCreator.create("au");
      LOG.debug("tmpFile = " + tmpFile);
      try {
         cat.concatenate(files, tmpFile);
         LOG.debug("Concatenated ok");
         play(tmpFile);
         LOG.debug("Playback finished");
      }
      catch (InterruptedException ex) {
         LOG.debug("Audio player interrupted");
      }
      catch (AudioPlayerException ex) {
         throw ex;
      }
      catch (Exception ex) {
         throw new AudioPlayerException(ex);
      }
      finally {
         // The temporary file is deleted whether playback finished, was interrupted or failed.
         if (tmpFile.exists()) {
            tmpFile.delete();
         }
      }
   }
   
   protected abstract void play(File file) throws AudioPlayerException;
   
   /**
    * Source of fresh temporary files; play calls it with "au" as the extension.
    */
   public static interface TmpFileCreator {
      public File create(String ext);
   }
}
