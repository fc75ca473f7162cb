/*
 * Plays a queue of audio blobs through an Android AudioTrack on a dedicated thread. Callers add
 * vocoded voice blobs, PCM beeps and runs of PCM silence to a shared Vector, and start spawns a
 * PlayerThread that, every 20 ms, drains the queue, decodes vocoded blobs through the Vocoder,
 * writes PCM to the track and pads with silence when the track nears underflow. The decoder is set
 * up and torn down under the vocoder's lock as expectData changes. Playback ends on stop or after
 * MAX_NUM_SILENT_FRAMES padded frames with no real data; in continuous mode that case instead
 * switches the thread to feeding plain silence.
 */
package com.milalia.eptt.android.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.vocoder.Vocoder;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

public class AudPly {
    private static final String TAG = "RVP";

    /**
     * Length of pcmSilenceBytes, so it also caps every silence blob length passed to
     * writeSilenceBlob.
     */
    private static final int MIN_PLAYOUT_BUFFER = 5120;
    private static final int MIN_PLAYOUT_BUFFER_BEEP = 1280;
    private static final int MIN_PLAYOUT_BUFFER_BEEP_LONG = 2560;
    /**
     * Milliseconds the player thread sleeps between doFrame calls.
     */
    private static final int FRAME_PERIOD = 20;
    private static final int MAX_NUM_SILENT_FRAMES = 25; // ~500ms
    /**
     * Added to nonCoreGeneratedSilenceFrames for each underflow pad, so later silence blobs from
     * the caller can be dropped to make up for it.
     */
    private static final int UNDERFLOW_FRAME_COUNT = 2;
    /**
     * Bytes of silence written per pad, and the threshold of unplayed bytes below which a pad is
     * written.
     */
    private static final int UNDERFLOW_BUFFER = 640;

    public interface Listener {
        void playerStopped();
        void silenceStarted(int num);
    }
    private Listener listener;

    private Vocoder vocoder;

    /**
     * One queued item: a VOCODED blob is decoded before playback, while a PCM blob is written to
     * the track as is, using only the first length bytes of data.
     */
    private class OutputBlob {
        public static final int VOCODED = 1;
        public static final int PCM = 2;
        public byte[] data = null;
        public int length = 0;
        public int type = VOCODED;

        public OutputBlob(Voice.VoiceBlob vb) {
            data = vb.data;
            length = data.length;
        }
        public OutputBlob(byte[] b, int l) {
            data = b;
            length = l;
            type = PCM;
        }
        public OutputBlob(byte[] b) {
            this(b, b.length);
        }
    }
    /**
     * Shared between caller threads and the player thread; every add and remove takes the queue's
     * lock.
     */
    private Vector<OutputBlob> queue = new Vector<OutputBlob>();
    private boolean vocoderReady = false;

    private Boolean playing = false;
    private int playedCount = 0;
    private int framesSinceNonSilence = 0;
    /**
     * Count of silence frames the player generated on its own; playVoiceBlob spends it to skip
     * caller silence blobs.
     */
    private int nonCoreGeneratedSilenceFrames = 0;
    /**
     * Total bytes written to the track since the thread started; compared with the playback head
     * to find how much audio is still buffered.
     */
    private int lastBufferPosition = 0;
    /**
     * All zeros, so any prefix of it is silent 16-bit PCM.
     */
    private byte[] pcmSilenceBytes = new byte[MIN_PLAYOUT_BUFFER];
    private int audioStream = AudioManager.STREAM_VOICE_CALL;
    private boolean modeContinuousPlayback = false;

    // Whether vocoded frames are expected; while true the decoder is kept ready
    private boolean expectData = true;

    private int minBufSize;

    @SuppressWarnings("unused")
    public AudPly(Vocoder vobj, Context pc) {
        vocoder = vobj;
        for (int i = 0; i < pcmSilenceBytes.length; i++) {
            pcmSilenceBytes[i] = 0;
        }
        // Smallest stream buffer, in bytes, for mono 16-bit PCM at the vocoder's sample rate; used
        // as the track buffer and as the minimum queued beep size.
        minBufSize = AudioTrack.getMinBufferSize(Vocoder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Debugger.i(TAG, "MinBufferSize = " + minBufSize);
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public boolean isPlaying()
    {
        return playing;
    }

    /**
     * Turning continuous mode off while the decoder is idle re-enables expectData so voice frames
     * can be decoded again.
     */
    public void setModeContinuousPlayback(boolean value) {
        Debugger.i(TAG, "setModeContinuousPlayback=" + value);
        modeContinuousPlayback = value;
        if (!modeContinuousPlayback && !expectData) {
            setExpectData(true);
        }
    }

    /**
     * Only a call that finds playing false spawns a thread; later calls still change audioStream,
     * but that only affects the next track created.
     */
    public void start(int stream) {
        audioStream = stream;
        framesSinceNonSilence = 0;
        boolean doStart = false;
        synchronized (playing) {
            if (!playing) {
                playing = true;
                doStart = true;
            }
        }

        if (doStart) {
            Debugger.i(TAG, "AUDIO PLAYER START");
            new PlayerThread().start();
        } else {
            Debugger.i(TAG, "Audio player already started");
        }
    }

    public void addVoiceJitterBuffer() {
        Debugger.i(TAG, "Add jitter buffer");
        writeSilenceBlob(MIN_PLAYOUT_BUFFER);
    }

    /**
     * Rejects blobs the vocoder does not accept. When mayBeHole is set, the first data byte is
     * read as a frame count p; if the player already padded at least p frames, the blob is dropped
     * and p is subtracted, e.g. counter 4 and p 2 leaves 2. Otherwise, decoding is re-enabled if
     * it was idle, and the blob is queued as VOCODED.
     */
    public int playVoiceBlob(Voice.VoiceBlob b, boolean mayBeHole) {
        if (b.data == null || !vocoder.isBlobValid(b.data)) {
            Debugger.w(TAG, "Invalid blob");
            return Voice.ReturnCode.FAILURE_BAB_BLOB;
        }
        if (mayBeHole) {
            int p = b.data[0];
            synchronized (queue) {
                if (nonCoreGeneratedSilenceFrames >= p) {
                    Debugger.w(TAG, "Dropping silence blob because " + nonCoreGeneratedSilenceFrames + " >= " + p);
                    nonCoreGeneratedSilenceFrames -= p;
                    return Voice.ReturnCode.SUCCESS;
                }
            }
        }

        if (playing && !expectData) {
            setExpectData(true);
        }

        OutputBlob ob = new OutputBlob(b);
        synchronized (queue) {
            queue.addElement(ob);
        }

        return Voice.ReturnCode.SUCCESS;
    }

    public void addBeepJitterBuffer(boolean giveLongerBuffer) {
        if (giveLongerBuffer) {
            Debugger.i(TAG, "write long beep buffer");
            writeSilenceBlob(MIN_PLAYOUT_BUFFER_BEEP_LONG);
        } else {
            Debugger.i(TAG, "write short beep buffer");
            writeSilenceBlob(MIN_PLAYOUT_BUFFER_BEEP);
        }
    }

    // audioBytes is pcm
    public void playBeep(byte[] audioBytes, int gain) {
        playBeep(audioBytes, gain, false);
    }

    /**
     * Scales 16-bit little-endian PCM by gain, queues it, optionally adds a short silence after a
     * floor grant, then pads with silence until the queued bytes reach minBufSize.
     */
    public void playBeep(byte[] audioBytes, int gain, boolean floorGrant) {
        if (playing && !expectData) {
            setExpectData(true);
        }

        byte[] data = audioBytes; // should be pcm
        // A gain of 100 or more plays the caller's array unchanged; below that, a new array is
        // filled.
        if (gain < 100) {
            Debugger.i(TAG, "gain is " + gain);
            data = new byte[audioBytes.length];
            for(int i=0; i<audioBytes.length/2; i++) {
                int s = (audioBytes[(i*2)+1]<<8 & 65280) + (audioBytes[i*2] & 255);
                // Sign-extends the 16-bit sample by setting the upper 16 bits of the int.
                if ((s & 32768) == 32768) {
                    s |= 4294901760L;
                }
                if (gain > 0) {
                    // The factor is 2^((gain+1)/10) divided by 1024: gain 99 gives 1024/1024, so
                    // the sample is unchanged, and gain 89 gives 512/1024, so it is halved.
                    double g = Math.pow(2, (double)(gain+1) / 10.0);
                    s = (int)((double)s * g / 1024.0);
                    data[(i*2)+1] = (byte)(s >> 8 & 255);
                    data[i*2] = (byte)(s & 255);
                } else {
                    data[(i*2)+1] = 0;
                    data[i*2] = 0;
                }
            }
        }

        Debugger.i(TAG, "PlayBeep["+queue.size()+"]: " + data.length);

        OutputBlob ob = new OutputBlob(data);
        synchronized (queue) {
            queue.addElement(ob);
        }

        if (floorGrant) {
            writeSilenceBlob(MIN_PLAYOUT_BUFFER_BEEP);
        }

        int soundQSize = 0;
        synchronized (queue) {
            for (Iterator<OutputBlob> itr = queue.iterator(); itr.hasNext();) {
                OutputBlob b = itr.next();
                soundQSize += b.length;
            }
        }

        // Each pass adds one 1280-byte silence blob: with 1000 bytes queued and minBufSize 3000,
        // two blobs are added, for 3560.
        while (soundQSize < minBufSize) {
            Debugger.i(TAG, "Ensure minBufSize is met " + soundQSize + " < " + minBufSize);
            writeSilenceBlob(MIN_PLAYOUT_BUFFER_BEEP);
            soundQSize += MIN_PLAYOUT_BUFFER_BEEP;
        }
    }

    /**
     * Only clears the flag; the player thread keeps running until the queue is empty, then cleans
     * up.
     */
    public void stop() {
        Debugger.i(TAG, "stopping player");
        synchronized(playing) {
            playing = false;
        }
    }

    private void writeSilenceBlob(int len) {
        OutputBlob ob = new OutputBlob(pcmSilenceBytes, len);
        synchronized (queue) {
            queue.addElement(ob);
        }
    }

    /**
     * Enabling resets the silence counters and initialises the decoder, but only while playing;
     * disabling releases the decoder if it is ready. vocoderReady is only changed under the
     * vocoder's lock.
     */
    private void setExpectData(boolean value) {
        Debugger.i(TAG, "setExpectData: " + value);
        if (expectData != value) {
            if (value) {
                framesSinceNonSilence = 0;
                nonCoreGeneratedSilenceFrames = 0;
                expectData = value;

                synchronized (vocoder) {
                    if (playing && !vocoderReady) {
                        Debugger.i(TAG, "init decoder");
                        vocoder.initDecoder();
                        vocoderReady = true;
                    }
                }
            } else {
                expectData = value;
                synchronized (vocoder) {
                    if (vocoderReady) {
                        Debugger.i(TAG, "cleanup decoder");
                        vocoder.cleanupDecoder();
                        vocoderReady = false;
                    }
                }
            }
        }

        Debugger.i(TAG, "exit setExpectData");
    }

    /**
     * Owns the AudioTrack for one playback session, from creation to release.
     */
    private final class PlayerThread extends Thread {
        protected AudioTrack audioTrack;

        @Override
        public void run() {
            Debugger.i(TAG, "started audio thread id=" + getId());

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            lastBufferPosition = 0;

            try {
                audioTrack = new AudioTrack(
                        audioStream,
                        Vocoder.SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufSize,
                        AudioTrack.MODE_STREAM);

                if (audioTrack != null) {
                    // The decoder must be ready before the first vocoded blob is decoded in
                    // doFrame.
                    if (expectData) {
                        synchronized (vocoder) {
                            if (!vocoderReady) {
                                Debugger.i(TAG, "init decoder");
                                vocoder.initDecoder();
                                vocoderReady = true;
                            }
                        }
                        nonCoreGeneratedSilenceFrames = 0;
                    }

                    // Primes an empty queue with 5120 bytes of silence so the track has data when
                    // play starts.
                    if (queue.size() == 0) {
                        Debugger.i(TAG, "Add jitter buffer");
                        writeSilenceBlob(MIN_PLAYOUT_BUFFER);
                    }

                    if (audioTrack != null) {
                        audioTrack.play();
                    }

                    Debugger.i(TAG, "start main loop, playing="+String.valueOf(playing) +
                            "qs=" + queue.size());

                    // Keeps going after stop until every queued blob has been written.
                    while (playing || queue.size() > 0) {
                        doFrame();

                        try {
                            sleep(FRAME_PERIOD);
                        } catch (Exception e) {
                            // not interested
                        }
                    }
                } else {
                    Debugger.e(TAG, "failed to create audio track");
                }
            } catch (Exception e) {
                Debugger.e(TAG, "player exceptioned: ", e);
                // Ends the session; the finally block still releases the track and notifies the
                // listener.
                playing = false;
            } finally {
                Debugger.i(TAG, "cleanup player");

                // Blobs still queued are discarded, so the next session starts empty.
                synchronized (queue) {
                    queue.clear();
                }

                if (audioTrack != null) {
                    Debugger.i(TAG, "cleanup audioTrack");

                    try {
                        audioTrack.flush();
                        audioTrack.stop();
                    } catch (Exception e) {
                        // eat it
                        Debugger.e(TAG, "stop", e);
                    } finally {
                        audioTrack.release();
                        audioTrack = null;
                    }
                }

                // The decoder is only released here if expectData is still true; otherwise
                // setExpectData(false) has already released it.
                if (expectData) {
                    synchronized (vocoder) {
                        if (vocoderReady) {
                            Debugger.i(TAG, "cleanup decoder");
                            vocoder.cleanupDecoder();
                            vocoderReady = false;
                        }
                    }
                }
                Debugger.i(TAG, "done cleanup player");
                if (listener != null) {
                    listener.playerStopped();
                }
            }
        }

        /**
         * Called once per frame period. While expectData is true it writes every queued blob, pads
         * when the track runs low and ends playback after too long a silence; otherwise it only
         * keeps the track fed with silence.
         */
        private void doFrame()
        {
            if (audioTrack == null) {
                Debugger.w(TAG, "doFrame: audioTrack null");
                return;
            }

            // Head position counts samples; with mono 16-bit audio each is 2 bytes.
            long pp  = audioTrack.getPlaybackHeadPosition() * 2; // convert from frames to bytes

            if (expectData) {
                boolean hasData = false;
                // Drains the whole queue in one call, not just one blob.
                while(!queue.isEmpty()) {
                    hasData = true;
                    byte[] audioBytes = null;
                    int audioBytesLen = 0;
                    OutputBlob ob = null;

                    synchronized (queue) {
                        try {
                            ob = queue.firstElement();
                        } catch (NoSuchElementException e) {
                            // handled by the null check below
                        }
                        if (ob == null) {
                            Debugger.w(TAG, "doFrame: NoSuchElementException");
                            return;
                        }
                        // The blob is removed under the lock before decoding, so decoding happens
                        // outside the queue lock.
                        queue.removeElement(ob);
                    }

                    if (ob.type == OutputBlob.VOCODED) {
                        short[] data = null;
                        synchronized (vocoder) {
                            // Blobs taken while the decoder is not ready yield no audio and are
                            // skipped.
                            if (vocoderReady) {
                                data = vocoder.decode(ob.data);
                            }
                        }

                        if (data != null) {
                            // Packs each decoded sample low byte first, to match
                            // ENCODING_PCM_16BIT.
                            audioBytes = new byte[2 * data.length];
                            for (int i = 0; i < data.length; i++) {
                                audioBytes[i*2  ] = (byte)(data[i] & 0xFF);
                                audioBytes[i*2+1] = (byte)((data[i] >> 8) & 0xFF);
                            }
                            audioBytesLen = audioBytes.length;
                        }
                    } else {
                        audioBytes = ob.data;
                        audioBytesLen = ob.length;
                    }

                    if (audioBytes != null) {
                        if (audioTrack != null) {
                            try {
                                audioTrack.write(audioBytes, 0, audioBytesLen);
                            } catch (IllegalStateException e) {
                                // ignored
                            }
                            // Counts the bytes even if the write threw, so remain may overstate
                            // buffered audio.
                            lastBufferPosition += audioBytesLen;
                        }

                        Debugger.i(TAG, "PlayedPcmOut["+playedCount+"] = " + audioBytesLen);
                    }

                    playedCount++;

                    // Any dequeued blob, even one that produced no audio, resets the silence run.
                    framesSinceNonSilence = 0;
                }

                // Bytes written but not yet played, e.g. 5760 written and 5120 played leaves 640,
                // which is not below the threshold.
                long remain = lastBufferPosition - pp;

                // Nothing queued and the track is about to run dry: pad with silence
                if (!hasData && remain < UNDERFLOW_BUFFER) {
                    Debugger.w(TAG, "UNDERFLOW! "+lastBufferPosition+" - "+pp +" = "+remain + " < " + UNDERFLOW_BUFFER);
                    framesSinceNonSilence++;
                    synchronized (queue) {
                        nonCoreGeneratedSilenceFrames += UNDERFLOW_FRAME_COUNT;
                    }
                    if (audioTrack != null) {
                        try {
                            audioTrack.write(pcmSilenceBytes, 0, UNDERFLOW_BUFFER);
                        } catch (IllegalStateException e) {
                            // ignored
                        }
                        lastBufferPosition += UNDERFLOW_BUFFER;
                    }
                    listener.silenceStarted(framesSinceNonSilence);
                }

                // Ends the session once stop was called or after 25 consecutive padded frames with
                // no queued data.
                if (playing && framesSinceNonSilence < MAX_NUM_SILENT_FRAMES) {
                    return;
                }

                if (modeContinuousPlayback) {
                    // In continuous mode the thread and track stay alive; only decoding stops, and
                    // the listener is told playback stopped.
                    setExpectData(false);
                    if (listener != null) {
                        listener.playerStopped();
                    }
                } else {
                    AudPly.this.stop();
                }

                return;
            }

            // Not expecting data: keep the track fed with silence
            long remain = lastBufferPosition - pp;

            // Tops up with 640 bytes of silence whenever fewer than 640 unplayed bytes remain, so
            // the track keeps playing.
            if (remain < UNDERFLOW_BUFFER) {
                if (audioTrack != null) {
                    try {
                        audioTrack.write(pcmSilenceBytes, 0, UNDERFLOW_BUFFER);
                    } catch (IllegalStateException e) {
                        // ignored
                    }
                    lastBufferPosition += UNDERFLOW_BUFFER;
                }
            }
        }
    }
}
