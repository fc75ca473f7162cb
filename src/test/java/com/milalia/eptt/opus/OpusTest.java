package com.milalia.eptt.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The voice codec runs on the native library the build makes (target/native/libjniopus.so). */
public class OpusTest
{
    @Test
    public void encodesAndDecodesRealFrames()
    {
        // as RealVoice's init thread loads it
        System.loadLibrary("jniopus");
        Opus opus = new Opus();
        opus.init();
        opus.setQuality(Opus.MAX_QUALITY);
        opus.initEncoder();
        opus.initDecoder();

        // a 440 Hz tone, the recorder's block of frames at 16 kHz, as AudRec hands it over
        short[] pcm = new short[opus.getPcmInLen()];
        for (int i = 0; i < pcm.length; i++)
        {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
        }
        byte[] blob = opus.encode(opus.getNumFrames(), pcm);
        assertEquals(opus.getNumFrames(), blob[0]);
        assertTrue(opus.isBlobValid(blob));
        assertTrue(blob.length < pcm.length);

        short[] out = opus.decode(blob);
        assertEquals(opus.getPcmLen(), out.length);
        // the tone comes back (after the codec's start-up delay) with most of its energy
        double in = 0, back = 0;
        for (int i = out.length / 2; i < out.length; i++)
        {
            in += (double) pcm[i] * pcm[i];
            back += (double) out[i] * out[i];
        }
        assertTrue("energy ratio " + back / in, back > in / 4 && back < in * 4);
        opus.cleanupEncoder();
        opus.cleanupDecoder();
    }
}
