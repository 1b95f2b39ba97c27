/*
 * Creates and deletes temporary files in the assistant's home directory, all named with a "tmp."
 * prefix. create builds the names, and deleteAll removes every entry with that prefix. deleteAll
 * runs at startup and at shutdown, so files from earlier runs are cleaned up too.
 */
package org.lannevel.aa;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

import org.apache.log4j.Category;

public class TmpFiles
{
   private static final Category LOG =
      Category.getInstance(TmpFiles.class.getName());
   
   private static final Random rnd = new Random();

   /**
    * The name is "tmp.", then the current milliseconds, then a random number from 0 to 99 added
    * right after them, then "." and the extension. For example, 1000 ms with 7 and "wav" gives
    * tmp.10007.wav. Only a File is returned; nothing is created on disk.
    */
   public static File create(String ext)
   {
      StringBuffer fileName = new StringBuffer();
      fileName.append("tmp.");
      fileName.append(System.currentTimeMillis());
      int rndNum = Math.abs(rnd.nextInt()) % 100;
      fileName.append(String.valueOf(rndNum));
      fileName.append(".");
      fileName.append(ext);
      return HomeDir.getFile(fileName.toString());
   }
   
   /**
    * Matches on the name prefix alone, so any entry in the home directory starting with "tmp." is
    * deleted, whoever made it.
    */
   public static void deleteAll()
   {
      LOG.debug("Deleting all tmp files");
      File home = new File(HomeDir.getPath());
      String[] entries = home.list(
         new FilenameFilter()
         {
            public boolean accept(File dir, String name)
            {
               return name.startsWith("tmp.");
            }
         });
         
      LOG.debug(entries.length + " files qualify");
      for (int i=0; i < entries.length; i++)
      {
         File file = new File(home, entries[i]);
         // A failed delete only logs a warning, and the loop goes on with the remaining entries.
         if (!file.delete())
            LOG.warn(file + " could not be removed");
         else
            LOG.debug(file + " removed ok");
      }            
   }
   
   private TmpFiles()
   {
   }
}
