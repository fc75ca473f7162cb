package com.milalia.eptt.vocoder;

public interface Vocoder {
    // published sample rate for the Eptt stack for PCM input/output
    public static final int SAMPLE_RATE = 16000; 
    
    // actual sample rate used by the encoder
    public static final int INPUT_SAMPLE_RATE = 16000; // Fixed at 16kHz
    
    /**
     * This is the number of samples per codec frame. getPcmLen and getPcmInLen multiply it by the
     * frame count.
     */
    public static final int PCM_FRAME_LEN = 320; // 20ms at 16kHz
    
    /**
     * Float division stops the rate ratio from truncating to zero. With both rates at 16000 this
     * gives 320, and an input rate of 8000 would give 160.
     */
    public static final int PCM_IN_FRAME_LEN = (int) (PCM_FRAME_LEN * ((float) INPUT_SAMPLE_RATE / (float) SAMPLE_RATE));
    
    /**
     * This value is not a valid index into the Opus quality tables.
     */
    public static final int QUALITY_VBR = -1;

    public static final int MAX_FRAME_SIZE = 255;

    /**
     * Do any common codec-related inits here.
     */
    void init();

    /**
     * Do any codec-specific instantiation here
     */
    void initEncoder();

    /**
     * Do any codec-specific encoder tear-down here
     */
    void cleanupEncoder();

    /**
     * Used to override default vocoder quality setting of 10
     */
    void setQuality(int quality);
    
    /**
     * @return the number of 16-bit PCM samples sent to upper layer.
     */
    int getPcmLen();

    /**
     * @return the number of 16-bit PCM samples sent to encoder.
     */
    int getPcmInLen();
    
    /**
     * @return the number of codec frames encoded each call.
     */
    int getNumFrames();
    
    /**
     * Returns the frame count a quality would use, without changing the current setting.
     */
    int getNumFramesForQuality(int quality);

    /**
     * Encode given number of PCM samples to encoded data.
     *
     * @param sampleLen The number of 16-bit PCM samples in samples array
     * @param samples The 16-bit-signed PCM samples to encode
     *
     * @return The encoded data
     */
    byte[] encode(int sampleLen, short[] samples);

    /**
     * Do hole filling for the current encoder parameters.
     *
     * @param data The buffer to fill
     * @param lastNumFrames The number of frames to fill in.
     *
     * @return The number of bytes that this encoder filled in
     */
    int fillHole(byte[] data, int lastNumFrames);

    /**
     * Do any codec-specific decoder instantiation here.
     */
    void initDecoder();

    /**
     * Do any codec-specific decoder tear-down here.
     */
    void cleanupDecoder();

    /**
     * Decode encoded data to PCM samples.
     *
     * @param encodedData The array of bytes to be decoded
     *
     * @return The PCM samples as signed 16 bit 
     */
    short[] decode(byte[] encodedData);

    /**
     * Validate that the encoded blob is well-formed.
     *
     * @param data The content of the potential blob
     *
     * @return true if the blob is valid, false otherwise
     */
    boolean isBlobValid(byte[] data);
}
