/*
 * Exception for audio player failures that either wraps a lower-level cause or carries a message,
 * both through WrapperException.
 */
package org.lannevel.aa.player;

import org.lannevel.aa.util.WrapperException;

public class AudioPlayerException extends WrapperException {

   public AudioPlayerException(Throwable t) {
      super(t);
   }
   
   public AudioPlayerException(String msg) {
      super(msg);
   }
}
