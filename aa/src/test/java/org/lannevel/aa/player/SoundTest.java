/*
 * Plays clips through the Java Sound player and checks the bytes that the configured device
 * writes. It also checks that no temporary files are left after a play, that AudioCat refuses
 * headers in any other format, and which clips AudioDB picks. setUp makes a new home and
 * configures a new player on its au/ folder. The player's temporary files go through
 * TmpFiles.create, and tmpFiles() looks for them in the home by their "tmp." prefix.
 */
package org.lannevel.aa.player;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import junit.framework.TestCase;

import org.lannevel.aa.AAHarness;
import org.lannevel.aa.TmpFiles;
import org.lannevel.aa.audb.AudioDB;
import org.lannevel.aa.util.XOROutputStream;

/**
 * The player job on Java Sound, with the ALSA stand-in of stubs/asoundrc as ~/.asoundrc: its
 * default device writes what is played into /tmp/aa-sound.raw. And the choice of clips.
 */
public class SoundTest extends TestCase
{
   private static final File DEVICE = new File("/tmp/aa-sound.raw");
   /**
    * Replaced in each setUp, because every test gets its own new home.
    */
   private File home;
   private AudioPlayer player;

   protected void setUp() throws Exception
   {
      home = AAHarness.newHome();
      player = new JSAudioPlayerFactory().createPlayer();
      player.configure(new File(home, "au").getPath(), new ConcatAudioPlayer.TmpFileCreator()
      {
         public File create(String ext)
         {
            return TmpFiles.create(ext);
         }
      });
   }

   private String[] tmpFiles()
   {
      // Names in the home that start with "tmp." are the temporary files that a play left behind.
      return home.list((dir, name) -> name.startsWith("tmp."));
   }

   public void testPlaysOnJavaSound() throws Exception
   {
      DEVICE.delete();
      player.play(new String[] { "head_basic.au", "rel_friend.au" });
      // two clips of 200 mu-law samples, played as 16-bit PCM; the device writes them when
      // the player's disposer closes the line, 2 to 3 s later
      for (int i = 0; i < 60 && DEVICE.length() < 800; i++)
         Thread.sleep(100);
      // 2 clips × 200 samples × 2 bytes per 16-bit sample = 800 bytes. The loop waits at most 60 ×
      // 100 ms = 6 s for them.
      assertEquals(800, DEVICE.length());
      assertEquals(0, tmpFiles().length);
   }

   public void testMissingClip() throws Exception
   {
      try
      {
         // The missing second clip must make play fail with AudioPlayerException, and the catch
         // then checks that no temporary file from the failed play is left.
         player.play(new String[] { "head_basic.au", "no_such.au" });
         fail();
      }
      catch (AudioPlayerException e)
      {
         assertEquals(0, tmpFiles().length);
      }
   }

   /** AudioCat joins only 8-bit mu-law mono at 22255 Hz. */
   public void testAudioCatRefusesOtherFormats() throws Exception
   {
      // Each row is encoding, sample rate and channels. Each row differs from the AudioCat(1,
      // 22255, 1) below in exactly one field: the rate 8000, the encoding 3, or 2 channels.
      int[][] formats = { { 1, 8000, 1 }, { 3, 22255, 1 }, { 1, 22255, 2 } };
      for (int i = 0; i < formats.length; i++)
      {
         File clip = new File(home, "au/other.au");
         try (DataOutputStream out = new DataOutputStream(
            new XOROutputStream(new FileOutputStream(clip))))
         {
            out.writeInt(0x2e736e64);
            // The header is six 4-byte ints, so the data starts at offset 24. The data size is 4,
            // matching the single writeInt(0) after the header.
            out.writeInt(24);
            out.writeInt(4);
            out.writeInt(formats[i][0]);
            out.writeInt(formats[i][1]);
            out.writeInt(formats[i][2]);
            out.writeInt(0);
         }
         try
         {
            // Any exception passes, because only the refusal is being tested.
            new AudioCat(1, 22255, 1).concatenate(new File[] { clip }, new File(home, "out.au"));
            fail(Arrays.toString(formats[i]));
         }
         catch (Exception e)
         {
         }
      }
   }

   public void testChoiceOfClips()
   {
      AudioDB db = AudioDB.instance();
      // Hour 4 has no startup clip. Hours 5 to 11 get startup_5-12, 12 starts the 12-18 clip, and
      // 23 is still in the 18-24 clip.
      assertNull(db.getTimedStartupSound(4));
      assertEquals("startup_5-12.au", db.getTimedStartupSound(5));
      assertEquals("startup_5-12.au", db.getTimedStartupSound(11));
      assertEquals("startup_12-18.au", db.getTimedStartupSound(12));
      assertEquals("startup_18-24.au", db.getTimedStartupSound(23));
      // With either of the first two flags set, the head clip follows them even though the last
      // flag is true. A null relation gives rel_unknown.au.
      assertEquals("[silence.au, head_urgentImportant.au, rel_friend.au]",
                   Arrays.toString(db.getFilesForMsg("friend", true, true, true)));
      assertEquals("[silence.au, head_urgent.au, rel_unknown.au]",
                   Arrays.toString(db.getFilesForMsg(null, true, false, true)));
      assertEquals("[silence.au, head_important.au, rel_unknown.au]",
                   Arrays.toString(db.getFilesForMsg(null, false, true, true)));
      // a relation without a clip: silence and head only
      assertEquals("[silence.au, head_reply.au]",
                   Arrays.toString(db.getFilesForMsg("stranger", false, false, true)));
   }
}
