/*
 * Joins several .au sound files into one. concatenate reads each input in full through readAuData,
 * which parses the stream produced by XORInputStream, checks its header and returns the sample
 * bytes. It then writes a single new header built from the constructor's format, rate and channel
 * count, followed by each input's data in order. All inputs stay in memory until the output is
 * written, because the header needs the total length first.
 */
package org.lannevel.aa.player;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.lannevel.aa.util.XORInputStream;

public class AudioCat {
   /**
    * These header values go to the output only; readAuData does not compare inputs against them
    * and instead checks its own fixed values.
    */
   private int dataFormat;
   private int sampleRate;
   private int channelCount;

   public void concatenate(File in[], File out) throws Exception {
     DataOutputStream os = null;
     
     try {
       os = new DataOutputStream(
             new BufferedOutputStream(new FileOutputStream(out)));
     
       // All inputs are read before anything is written, because the header's data size field must
       // equal the sum of the data lengths.
       byte datas[][] = new byte[in.length][];
       int totalDataLen = 0;
       for (int i = 0; i < in.length; i++) {
          datas[i] = readAuData(in[i]);
          totalDataLen += datas[i].length;
       }
       writeAuHeader(os, totalDataLen);
       
       for (int i = 0; i < datas.length; i++) {
         os.write(datas[i]);
       }
       os.flush();
     }
     finally {
       if (os != null) try { os.close(); } catch (Exception ex) { }
     }
   }
   
   private void writeAuHeader(DataOutputStream os, int totalDataLen) throws Exception {
     // Six 4-byte fields make 24 bytes, and the offset written points right after them, so the
     // data follows the header with no gap.
     int hdrLen = 4 + 4 + 4 + 4 + 4 + 4;  
     
     // Magic number that opens an .au stream; readAuData requires the same value on every input.
     os.writeInt(0x2e736e64);
     os.writeInt(hdrLen);
     os.writeInt(totalDataLen);
     os.writeInt(dataFormat);
     os.writeInt(sampleRate);
     os.writeInt(channelCount);
   }
   
   private byte[] readAuData(File in) throws Exception {
      DataInputStream is = null;
     
      // The header is parsed from the bytes XORInputStream produces, not from the raw file bytes.
      try {
         is = new DataInputStream(new BufferedInputStream(new XORInputStream(new FileInputStream(in))));
         
         int total = 0;
         int magic = is.readInt();
         if (magic != 0x2e736e64) {
            throw new Exception("not an .au file!");
         }
         total += 4;
         
         int dataOffset = is.readInt();
         total += 4;
      
         int dataSize = is.readInt();
         total += 4;
         
         int dataFormat = is.readInt();
         total += 4;
         
         // Only format 1, 22255 Hz and one channel are accepted, which are the values
         // ConcatAudioPlayer passes to the constructor, so every input matches the header written
         // for the output.
         if (dataFormat != 1) {
            throw new Exception("unrecognized data format!");  
         }
         
         int samplingRate = is.readInt();
         total += 4;
         if (samplingRate != 22255) {
            throw new Exception("I don't like this sampling rate");
         }
         
         int channelCount = is.readInt();
         total += 4;
         if (channelCount != 1) {
            throw new Exception("I don't like the channel count");
         }
         
         // Skips any bytes between the 24 already read and the stated data offset, e.g. an offset
         // of 32 skips 8 bytes; an offset of 24 or less skips nothing.
         while (total < dataOffset) {
            is.readByte();
            total++;
         }
         
         byte data[] = new byte[dataSize];
         int nRead = 0;
         // read may return fewer bytes than requested, so the loop resumes from the new offset
         // until the array is full.
         for (int offset = 0; offset < data.length; offset += nRead) {
            nRead = is.read(data, offset, data.length - offset);
            // At end of stream the loop stops and the rest of the array stays zero, so a short
            // file still yields dataSize bytes.
            if (nRead == -1) break; 
         }
         return data;
      }
      finally {
         if (is != null) try { is.close(); } catch (Exception ex) { }
      }
   }
   
   public AudioCat(int dataFormat, int sampleRate, int channelCount) {
      this.dataFormat = dataFormat;
      this.sampleRate = sampleRate;
      this.channelCount = channelCount;
   }
}
