/*
 * Computes CRC-32 checksums over byte ranges, whole arrays or a string's bytes, and formats them
 * as hex text. A 256-entry lookup table is built once when the class loads, and every public entry
 * point funnels into the ranged overload, which runs under one shared lock.
 */
package com.quatelin.mdcclient.lib.utils;

public class CRC32
    {
        public static long calculateCRC32(byte[] _buf, int _off, int _len)
            {
                synchronized(oLock)
                    {
                        int c = 0;
                        // The register starts as all ones, so empty input (_len 0) ends as 0 after
                        // the final inversion.
                        c = 0 ^ 0xffffffff;
                        
                        // Consumes exactly _len bytes starting at _off; the caller must keep that
                        // range inside _buf.
                        while (--_len >= 0)
                          {
                              // The & 0xff masks away sign extension of negative Java bytes before
                              // indexing the table; the >>> shift keeps the high bits zero.
                              c = crc_table[(c ^ _buf[_off++]) & 0xff] ^ c >>> 8;
                          }
                        
                        // Masking into a long yields an unsigned value from 0 to 4294967295, never
                        // negative.
                        return (long)(c ^ 0xffffffff) & 0XFFFFFFFFL;
                    }
            }
        
        public static long calculateCRC32(byte[] _buf)
            {
                return calculateCRC32(_buf, 0, _buf.length);
            }
        
        public static long calculateCRC32(String _Str)
            {
                // getBytes() uses the platform default charset, so non-ASCII strings may checksum
                // differently across devices.
                byte[] buf = _Str.getBytes();
                
                return calculateCRC32(buf, 0, buf.length);
            }
       
        public static String getCRC32HexString(String _Str)
            {
                // Radix 16 drops leading zeros, so a checksum of 0x00001abc prints as "1abc"; the
                // padded variant keeps fixed width.
                return Long.toString(calculateCRC32(_Str),16);
            }
        
        public static String getCRC32HexString(byte[] _buf)
            {
                return Long.toString(calculateCRC32(_buf),16);
            }
        
        public static String getCRC32PaddedHexString(byte[] _buf)
            {
                return UsefulTools.convertLongToPaddedHexString(calculateCRC32(_buf));
            }
        
        private static int[] make_crc_table()
            {
                int c = 0;
                int[] crc_table = new int[256];
                
                for (int n =0; n<256; n++){
                  c=n;
                  // Eight shift steps per byte value, applying the reflected polynomial whenever
                  // the low bit is set.
                  for (int k =8; --k >= 0; )
                    if ((c & 1) != 0)  c = 0xedb88320 ^ (c >>> 1);
                    else               c = c >>> 1;
                  crc_table[n]=c;
                }
                
                return crc_table;
              }
        
        private static Object oLock = new Object();
        
        /**
         * Declared after oLock; the table is filled during class initialization, before any
         * calculation can run.
         */
        private static int[]  crc_table = make_crc_table(); 

    }
