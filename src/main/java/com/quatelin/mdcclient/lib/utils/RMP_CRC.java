package com.quatelin.mdcclient.lib.utils;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;

import java.io.UnsupportedEncodingException;

/**
 * This class is used to calculate and validate the CRC used in RMP.
 * 
 */

public class RMP_CRC {
	
	/**
	 * Lookup table indexed by the top byte of the remainder; entry 1 is 0x1021, since 0x0100
	 * shifted eight times reaches the top bit only on the last shift.
	 */
	private final int m_crcTable[] = new int[256];
	private static final int POLYNOMIAL = 4129;	// == 0x1021 == 0001_0000_0010_0001
	private static final int CRC_VALID = 61624;	// == 0xF0B8 == 1111_0000_1011_1000

	// Polynomial length is 16, so INITIAL_REMAINDER must be 16 all-one bits.
	private static final int INITIAL_REMAINDER = 0xFFFF; // this is a 16-bit "all one bits" value.
	private static final int TOPBIT = 0x8000; // this is the high bit of an unsigned 16-bit int (ie bit index 15).
	
	/**
	 * Default Constructor 
	 */
	public RMP_CRC()
	{
		int dividend;
	    byte bit;
		int remainder;

	    /*
	     * Perform binary long division, a bit at a time.
	     */
	    for (dividend = 0;
	         dividend < 256;
	         ++dividend)
	    {
	        /*
	         * Initialize the remainder.
	         */
	        remainder = dividend << 8;

	        /*
	         * Shift and XOR with the polynomial.
	         */
	        for (bit = 8; bit > 0; --bit)
	        {
	            /*
	             * Try to divide the current data bit.
	             */
	            if ((remainder & TOPBIT) == 0) {
	            	// The remainder may grow past 16 bits here; only bit 15 is tested and the
	            	// store masks to 16 bits, so the extra high bits never feed back.
	            	remainder = (remainder << 1);
	            }
	            else {
	                remainder = (remainder << 1) ^ POLYNOMIAL;
	            }
	        }

	        /*
	         * Save the result in the table.
	         */
	        m_crcTable[dividend] = remainder & 0xFFFF;
	    }
	}
	
	/**
	 * Calculate the CRC of the provided input - the end result will be the same as the inbound CRC value
	 * for the same data.
	 * @param s - the input to be used in the CRC calculation.
	 * @return calculated CRC value as an int.
	 * @throws UnsupportedEncodingException If Character is not supported by the runtime.
	 */
	public int calc(String s) throws UnsupportedEncodingException {
		// The final complement applies only here; validate compares the uncomplemented result.
		return computeBaseCRC(s.getBytes(MainAnchorPoint.getCharset())) ^ INITIAL_REMAINDER;
	}

	/**
	 * Test to see if the provided input and CRC check.
	 * @param s the data used in the calculation.
	 * @param crc the precomputed crc that should validate the data.
	 * @return true if valid. false otherwise.
	 */
	public boolean validate(String s, int crc) {
		// add crc to the end of the section...
		byte data[];
		try {
			data = encode(s);
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		int len = data.length;
		byte s_plus_crc[] = new byte[len+2];
		System.arraycopy(data, 0, s_plus_crc, 0, len);
		// The CRC is appended low byte first; running the CRC over data plus a matching CRC leaves
		// the fixed remainder CRC_VALID.
		s_plus_crc[len++] = (byte)(crc & 0xFF);
		s_plus_crc[len++] = (byte)((crc >>> 8) & 0xFF);
		
		int validated = computeBaseCRC(s_plus_crc);
		return (validated == CRC_VALID);
	}

	/**
	 * Encode the input with the same charset used by calc.
	 * @param s the text to encode.
	 * @return the encoded bytes.
	 * @throws UnsupportedEncodingException If Character is not supported by the runtime.
	 */
	private byte[] encode(String s) throws UnsupportedEncodingException {
		return s.getBytes(MainAnchorPoint.getCharset());
	}
	
	/**
	 * Caclulate the base CRC for the inbound data (check sum)
	 * @param bytesToCalc the data to calculate and validate against.
	 * @return calculated check sum value 
	 */
	private int computeBaseCRC(byte bytesToCalc[])
	{
		int remainder = INITIAL_REMAINDER;
		int data;

		/*
		 * Divide the message by the polynomial, a byte at a time.
		 */
		for (int i = 0; i < bytesToCalc.length; i++) {
			// Each input byte is bit-reversed, and so is the final remainder, so this MSB-first
			// table yields a reflected CRC. The byte from reverse8BitByte is sign-extended, so it
			// is masked on the next line.
			data = reverse8BitByte(bytesToCalc[i]) ^ (remainder >>> 8);
			remainder = m_crcTable[data & 0xFF] ^ (remainder << 8);
			// Shifting left by 8 pushes bits above bit 15; they must be dropped before the next
			// byte.
			remainder&=0xFFFF;
		}
		return reverse16BitInt(remainder);
	}
	
	/**
	 * Reverse the bit order for a single byte. Used in CRC processing.
	 * @param origByte the byte to process
	 * @return revByte the byte value with bits in reverse order
	 */
	private byte reverse8BitByte(byte origByte)
	{
		byte revByte = 0;
		for(int b = 0; b < 8; ++b)
		{
			if((origByte & 1) != 0) { revByte |= ((0xFF) & (1 << (7 - b))); }
			// Only bit 0 is read each pass, so the sign fill from the shift never reaches the
			// result.
			origByte >>>= 1;
		}
		
		return revByte;
	}
	
	/**
	 * Reverse the bit order for a 16 bit integer to be used in CRC processing
	 * @param origInt 16 bit integer to process
	 * @return revInt the integer with bits in reversed order
	 */
	private int reverse16BitInt(int origInt)
	{
		int revInt = 0;
		for(int b = 0; b < 16; ++b)
		{
			if((origInt & 1) != 0) { revInt |= ((0xFFFF) & (1 << (15 - b))); }
			origInt >>>= 1;
		}
		
		return revInt;
	}
}
