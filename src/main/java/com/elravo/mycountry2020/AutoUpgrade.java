/*
 * Reads and writes 32-bit integers on byte streams, one byte at a time.
 */
package com.elravo.mycountry2020;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AutoUpgrade {
    /**
     * Reads four bytes, least significant first; the long casts keep the top byte from setting the
     * sign, so bytes 01 02 03 04 give 0x04030201 as a non-negative long.
     */
    public static long ReadLong(InputStream inStream) throws IOException
    {
        long rc = 
            ((long)inStream.read() <<  0) | 
            ((long)inStream.read() <<  8) | 
            ((long)inStream.read() << 16) | 
            ((long)inStream.read() << 24);
        return rc;
    }

    /**
     * Same little-endian order as ReadLong but as an int, so a top byte of 0x80 or above gives a
     * negative value.
     */
    public static int ReadInt(InputStream inStream) throws IOException
    {
        int rc = 
            (inStream.read() <<  0) | 
            (inStream.read() <<  8) | 
            (inStream.read() << 16) | 
            (inStream.read() << 24);
        return rc;
    }

    /**
     * Big-endian: bytes 01 02 03 04 give 0x01020304.
     */
    public static int ReadIntBack(InputStream inStream) throws IOException
    {
        int rc = 
            (inStream.read() << 24) | 
            (inStream.read() << 16) | 
            (inStream.read() << 8) | 
            (inStream.read() << 0); 
        return rc;
    }

  /**
   * Mirrors ReadInt: write keeps only the low 8 bits of each shifted value, so the bytes go out
   * least significant first.
   */
  public static void WriteInt(OutputStream outStream, int val) throws IOException
  {
    outStream.write(val);
    outStream.write(val >> 8);
    outStream.write(val >> 16);
    outStream.write(val >> 24);
  }
}
