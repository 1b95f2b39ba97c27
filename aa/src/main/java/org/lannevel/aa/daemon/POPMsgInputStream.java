/*
 * Turns a POP3 message body into a byte stream: read() serves bytes from an int line buffer filled
 * by readLine(), and processChar() strips a leading dot and reports end of data at a line holding
 * only "." and CR LF. The array read and skip are built on read(), and close() leaves the wrapped
 * stream open.
 */
package org.lannevel.aa.daemon;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Category;

/**
 * Stream reading a POP3 message body line by line, removing dot stuffing
 * and ending at the terminating "." line.
 */
public class POPMsgInputStream
      extends FilterInputStream {

   private static final Category LOG = Category.getInstance(
            POPMsgInputStream.class.getName());
   
   public int read() throws IOException {
      // Bytes of the current line are served until linePtr reaches lineLen; readLine() then
      // refills the buffer and resets linePtr to 0.
      if (linePtr < lineLen) return processChar();
      readLine();
      if (lineLen == 0) return -1; // the connection ended before the "." line
      return processChar();   
   }
      
   public int read(byte[] a) throws IOException {
      return read(a, 0, a.length);   
   }
   
   public int read(byte[] a, int off, int len) throws IOException {
      int ptr;
      int c = 0;
      
      if ((a.length == 0) || (len == 0)) return 0;
      
      ptr = off;
      
      int limit = off + len;
      while ((ptr < limit) &&
             ((c = read()) != -1)) {
         a[ptr++] = (byte)c;   
      }
      
      // -1 comes back only when nothing was copied and the stream ended; a partial fill returns
      // its count, e.g. three bytes and then the end returns 3.
      if ((ptr == off) && (c == -1)) return -1;
      
      return ptr - off;
   }
   
   public long skip(long l) throws IOException {
      for (long i = 0; i < l; i++) {
         if (read() == -1) {
            return i;   
         }
      }   
      return l;
   }
   
   public boolean markSupported() {
      return false;
   }
   
   private int processChar() {
      int ret;
      // At the start of a line a leading dot is removed, so "..x" yields ".x", while ".\r\n" ends
      // the message.
      if (linePtr == 0) {
         if (line[0] == '.') {
            if ((line[1] == 13) && (line[2] == 10)) {
               return -1;
            }
            else {
               linePtr = 2;
               return line[1];
            }
         }
         else {
            linePtr = 1;
            return line[0];
         }
      }
      else {
         ret = line[linePtr++];   
      }
      return ret;
   }
   
   private void readLine() throws IOException {
      int c;
      boolean done = false;
      
      linePtr = 0;
      while (!done) {
         // read a line to the buffer
         while ((linePtr < MAX_LINE_LEN - 1) && 
                ((c = super.read()) != 13)) {
            if (c == -1) {
               done = true;
               break;
            }
            line[linePtr++] = c;      
         }
         
         if (!done) {
            // A line is cut at MAX_LINE_LEN - 1 bytes, 2047, and the next call continues with the
            // rest.
            if (linePtr >= MAX_LINE_LEN - 1) break;
            
            line[linePtr++] = 13;
            c = super.read();
            if (c == 10) {
               done = true;
               line[linePtr++] = 10;
            }
            else {
               // A CR not followed by LF is kept with the byte after it, and the same line goes
               // on.
               if (c == -1) {
                  done = true;
                  break;
               }
               line[linePtr++] = c;
            }
         }    
      }
      
      lineLen = linePtr;   
      linePtr = 0;
   
      if (LOG.isDebugEnabled()) {
         byte[] bl = new byte[lineLen];
         for (int i = 0; i < lineLen; i++) bl[i] = (byte)line[i];
         String debStr = new String(bl);
         LOG.debug("readLine: {" + debStr + "}, " + lineLen + 
            " chars.");      
      }
   }
      
   private static final int MAX_LINE_LEN = 2048;
   private int line[] = new int[MAX_LINE_LEN];      
   private int linePtr = 0;
   private int lineLen = 0;

      
   public POPMsgInputStream(InputStream in) {
      super(in);   
   }
   
   /**
    * Does nothing, so the wrapped stream stays open.
    */
   public void close() throws IOException {
   }      
}
