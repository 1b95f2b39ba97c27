package org.lannevel.aa;

import java.io.File;
import java.util.StringTokenizer;

/**
 *
 * Provides access to the Assistant home directory
 */
public class HomeDir
{
   /**
    * Create a File object representing the specified
    * file.
    */
   public static File getFile(String name)
   {
      // Callers may use '/' in names; it is mapped to the platform separator. For example,
      // "img/a.gif" becomes "img\a.gif" on Windows.
      return
         new File(getPath(), name.replace('/', File.separator.charAt(0)));
   }

   /**
    * Get path to the Assistant home dir.
    */
   public static String getPath()
   {
      return System.getProperty("aa.home");
   }

   /**
    * Initalize the home dir so it can be retrieved from
    * any objects in the same VM/ClassLoader.
    */
   public static String init(String jarPattern)
   {
      //
      // check whether property explicitly set (e.g. thru -D flag)
      //
      String homeDir = System.getProperty("aa.home");

      if (homeDir == null)
         homeDir = readHomeDirFromClassPath(jarPattern);

      if (homeDir == null)
      {
         //
         // since it didn't work from the class path, assume the current
         // directory is the home directory. If the jar isn't there
         // return null
         //
         homeDir = System.getProperty("user.dir");

         if (!(new File(homeDir, jarPattern)).exists())
            homeDir = null;
      }

      //
      // store in system properties if not null
      //
      if (homeDir != null)
         System.getProperties()
            .put("aa.home", homeDir);

      return homeDir;
   }

   private static String readHomeDirFromClassPath(String jarPattern)
   {
      String classPath = System.getProperty("java.class.path");
      StringTokenizer tokens =
         new StringTokenizer(classPath, System.getProperty("path.separator"));

      while (tokens.hasMoreTokens())
      {
         File prospect = new File(tokens.nextToken());
         // The entry's file name is lowercased before comparing, so jarPattern must be given in
         // lowercase to match.
         if (prospect.getName().toLowerCase().equals(jarPattern))
         {
            //
            // return parent directory
            //
            String parentDir = prospect.getParent();
            // A bare "aa.jar" class path entry has no parent, so the current directory is used.
            if (parentDir == null)
               parentDir = ".";
            String internalPath =
               new File(parentDir).getAbsolutePath();
            //
            // strip a trailing separator and "." from the home dir path
            //
            if (
               internalPath.length() > 2 &&
               internalPath.lastIndexOf(".") ==
               (internalPath.length() - 1))
            {
               // Removes the trailing separator and "." that resolving "." leaves. For example,
               // "/opt/aa/." becomes "/opt/aa".
               internalPath =
                  internalPath.substring(0, internalPath.length() - 2);
            }
            return internalPath;
         }
      }

      return null;
   }
}
