package com.milalia.eptt.opus;

import com.milalia.eptt.vocoder.Vocoder;

/**
 * Support class for native Opus implementation.
 */
public class Opus implements Vocoder {
    
    /**
     * Both tables are indexed by quality 0 to MAX_QUALITY, so each must keep MAX_QUALITY + 1
     * entries. Frame counts run from 2 to 8, and isBlobValid accepts only these values as a blob's
     * first byte.
     */
    public static final int[] NUM_FRAMES = { 8, 8, 8, 7, 6, 5, 4, 4, 3, 2, 2 };
    
    /**
     * These are the sub-packet byte lengths that isBlobValid accepts besides 1. All of them fit in
     * a signed byte, because they are read back from byte data.
     */
    public static final int[] FRAME_SIZE = { 5, 10, 20, 25, 30, 35, 40, 50, 60, 70, 80 };
    
    public static final int MAX_QUALITY = 10;
    
    private int quality;
    
    /**
     * No Java code in this class reads or writes it.
     */
    private byte[] context;
    
    public Opus() {
        quality = MAX_QUALITY;
    }
    
    /**
     * Native calls are synchronized on this instance, so init, encode, decode and quality changes
     * never run at the same time on one object.
     */
    @Override
    public synchronized native void init();
    
    /**
     * There is no range check. A quality outside 0 to MAX_QUALITY, such as QUALITY_VBR, is stored
     * anyway and makes the table lookups below throw ArrayIndexOutOfBoundsException.
     */
    @Override
    public void setQuality(int qualityIn) {
        quality = qualityIn;
        setQualityInternal(qualityIn);
    }
    
    public int getQuality() {
        return quality;
    }
    
    /**
     * Quality 10 gives 2 frames of 320 samples, so 640. Quality 0 gives 8 * 320 = 2560.
     */
    @Override
    public int getPcmLen() {
        return NUM_FRAMES[quality] * PCM_FRAME_LEN;
    }

    @Override
    public int getPcmInLen() {
        return NUM_FRAMES[quality] * PCM_IN_FRAME_LEN;
    }
    
    @Override
    public int getNumFrames() {
        return NUM_FRAMES[quality];
    }
    
    @Override
    public int getNumFramesForQuality(int q) {
        return NUM_FRAMES[q];
    }

    /**
     * The layout is a count byte, then lastNumFrames size bytes of 1, then lastNumFrames zero
     * payload bytes. For 3 frames this is 3,1,1,1,0,0,0, which is 7 bytes, so data must hold 2 *
     * lastNumFrames + 1.
     */
    @Override
    public int fillHole(byte[] data, int lastNumFrames) {

        data[0] = (byte) lastNumFrames;

        int i;
        for (i = 0; i < lastNumFrames; ++i) {
            // Opus: Just signal a 1 byte sample
            data[i + 1] = 1;
            // Empty payload
            data[lastNumFrames + i + 1] = 0;
        }

        // Frame count + sizes + payloads
        return lastNumFrames * 2 + 1;
    }

    /**
     * Comb through the Opus blob and take it apart, making sure that it is well-formed.
     */
    @Override
    public boolean isBlobValid(byte[] data) {
        if (data.length < 3) {
            // Too short
            return false;
        }

        // Counts above 127 read as negative here and fail the match below.
        int frames = data[0];
        boolean valid = false;

        // Compare number of sub-packets with known supported frame sizes
        for (int q = 0; q <= MAX_QUALITY && !valid; ++q)
            if (frames == NUM_FRAMES[q])
                valid = true;

        if (!valid) {
            // Number of sub-frames not in the known range
            return false;
        }

        // This check must come before the loop, which reads size bytes data[1] through
        // data[frames].
        if (data.length < frames + 1) {
            // Not enough room for the size prefix
            return false;
        }

        // Go through each sub-packet and validate it
        int encodedLen = 0;

        for (int f = 0; f < frames; ++f) {
            int len = data[f + 1];

            // Validate this sub-packet
            valid = false;

            // This matches the filler sizes that fillHole writes.
            if (len == 1) {
                // 1-byte samples are always accepted
                valid = true;
            } else {
                // Compare sub-packet length with known supported frame sizes
                for (int q = 0; q <= MAX_QUALITY && !valid; ++q)
                    if (len == FRAME_SIZE[q])
                        valid = true;
            }

            if (!valid) {
                // Payload not in the known range
                return false;
            }

            encodedLen += len;
        }

        // Trailing bytes past the advertised total are allowed. Two frames of 80 need at least 1 +
        // 2 + 160 = 163 bytes.
        if (data.length < (frames + encodedLen + 1))
            // Buffer smaller than advertised size
            return false;

        return true;
    }
    
    private synchronized native void setQualityInternal(int quality);
    
    @Override
    public synchronized native void initEncoder();
    
    @Override
    public synchronized native void cleanupEncoder();
    
    @Override
    public synchronized native byte[] encode(int sampleLen, short[] samples);
    
    @Override
    public synchronized native void initDecoder();
    
    @Override
    public synchronized native void cleanupDecoder();
    
    @Override
    public synchronized native short[] decode(byte[] encodedData);
}
