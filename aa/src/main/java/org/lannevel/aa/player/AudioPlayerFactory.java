/*
 * Picks, creates and caches one AudioPlayerFactory per class loader, loading it by class name
 * through reflection; subclasses supply only createPlayer.
 */
package org.lannevel.aa.player;

import org.apache.log4j.Category;

public abstract class AudioPlayerFactory {
   private static final Category LOG = Category.getInstance(AudioPlayerFactory.class.getName());
   
   private static AudioPlayerFactory instance;
   public static synchronized AudioPlayerFactory instance() {
      // The method is synchronized, so concurrent first calls cannot create two instances.
      if (instance != null) return instance;
      
      // When the aa.AudioPlayerFactory system property is set, it overrides the choice based on
      // the operating system.
      String clsName = System.getProperty("aa.AudioPlayerFactory");
      if (clsName == null) {
         String osName = System.getProperty("os.name");                  
         // An exact "linux" match, or "windows" or "solaris" appearing anywhere in os.name
         // (ignoring case), picks JSAudioPlayerFactory; any other name gets QTAudioPlayerFactory.
         if (osName.equalsIgnoreCase("linux") || 
         	   osName.toLowerCase().indexOf("windows") != -1 || 
         	   osName.toLowerCase().indexOf("solaris") != -1) {
           clsName = "org.lannevel.aa.player.JSAudioPlayerFactory";
         }
         else {
           clsName = "org.lannevel.aa.player.QTAudioPlayerFactory";
         }
      }

      try {
            LOG.debug("Using AudioPlayerFactory: " + clsName);
            instance = (AudioPlayerFactory)Class.forName(clsName).newInstance();
      }
      catch (Exception ex) {
            // On failure instance stays null, so this call returns null and the next call tries to
            // load the class again.
            LOG.error("Could not create JSAudioPlayerFactory", ex);
      }
            
      return instance;
   }

   public abstract AudioPlayer createPlayer();
}
