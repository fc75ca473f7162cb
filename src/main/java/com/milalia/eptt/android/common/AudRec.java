/*
 * Captures mono 16-bit PCM from an AudioRecord on a background thread, encodes each full block
 * with the vocoder and passes the encoded bytes to the voice observer. A caller's startRecord
 * builds and starts the recorder, sets up the encoder, publishes STARTING and launches the thread
 * if none is running. run() waits on this object's monitor while IDLE, moves STARTING to RECORDING
 * and reads block after block until the state changes. stopRecord only sets STOPPING and wakes the
 * thread, whose finally block reports the stop and calls cleanup to release encoder and recorder
 * and return to IDLE. quit clears running so the outer loop exits.
 */
package com.milalia.eptt.android.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.vocoder.Vocoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The class itself never calls start() on this Thread object; startRecord runs it as the Runnable
 * of a separate thread named VoiceRecorder.
 */
public class AudRec extends Thread {
    private static final String TAG = "RVR";
    private static final String READ_FAILURE_COUNT_DETAILS = "READ_FAILURE";
    /**
     * Short reads are tolerated up to this count per session: after ten short reads the counter is
     * 10 and nothing happens, and the eleventh makes it 11, which reports
     * ERROR_RECORDER_UNAVAILABLE and stops. Only startRecord resets the counter.
     */
    private static final int MAX_READ_FAILURE_COUNT = 10;

    /**
     * Guarded by the vocoder's monitor; it pairs each initEncoder call with exactly one
     * cleanupEncoder call across start and cleanup.
     */
    private boolean vocoderReady = false;

    private Vocoder vocoder;
    private RealVoice voice;

    private int audioSource;
    /**
     * Starts as the platform's minimum buffer in bytes; startRecord may raise it to hold one
     * vocoder block, and the recorder gets twice this value.
     */
    private int inputBufSize;
    /**
     * Volatile because the recorder thread reads state and running in its loop conditions without
     * holding the lock.
     */
    private volatile State state;
    private volatile boolean running;
    protected AudioRecord audioRecord;
    private boolean capturePCM;
    private Listener listener;
    private int readFailureCount;
    /**
     * When false, the loop keeps reading (and capturing PCM), but nothing is encoded and short
     * reads are not counted.
     */
    private boolean deliverAudio;
    /**
     * Set when startRecord arrives while the previous session is still stopping; cleanup consumes
     * it and starts the new session.
     */
    private boolean restartPending;

    /**
     * Opened only when capturePCM is true, which the constructor sets to false; stopRecord closes
     * it and sets it back to null.
     */
    private FileOutputStream fosCapturePCM;

    /**
     * IDLE means no session. startRecord sets STARTING (STOPPING if the recorder cannot be set
     * up), and only the recorder thread moves STARTING to RECORDING. stopRecord sets STOPPING, and
     * cleanup returns to IDLE.
     */
    public enum State {
        IDLE, STARTING, RECORDING, STOPPING
    };

    /**
     * Standard constructor.
     */
    AudRec(RealVoice voice, Vocoder vocoder, Context ctx) {
        super();
        Debugger.i(TAG, "new");

        audioSource = MediaRecorder.AudioSource.DEFAULT;

        this.vocoder = vocoder;
        this.voice = voice;
        readFailureCount = 0;
        deliverAudio = true;
        state = State.IDLE;
        running = false;
        capturePCM = false;

        inputBufSize = AudioRecord.getMinBufferSize(Vocoder.INPUT_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = null;
    }

    public void setListener(Listener newListener) {
        listener = newListener;
    }

    public void setAudioSource(int as) {
        audioSource = as;
    }

    /**
     * Stop the thread.
     */
    public synchronized void quit() {
        Debugger.i(TAG, "quit");
        // Stops an active session first so the thread's finally block releases the recorder before
        // the loop ends.
        if (state != State.IDLE) {
            stopRecord();
        }
        running = false;
        // Leaves delivery enabled for whatever uses this object next.
        setDeliverAudio(true);
        notifyAll(); // wake the recorder thread so it can exit
    }

    public State getRecordState() {
        return state;
    }

    /**
     * Sets whether recorded audio is encoded and delivered to the observer.
     */
    public synchronized void setDeliverAudio(boolean deliverAudio) {
        this.deliverAudio = deliverAudio;
    }

    /**
     * Start recording, creating the recorder and the recording thread as needed.
     */
    public synchronized void startRecord() {
        Debugger.i(TAG, "startRecord, deliverAudio=" + deliverAudio);
        // With the thread still alive and the old recorder not yet released, creating a new one
        // now would overlap it, so the start is deferred.
        if (state == State.STOPPING && running) {
            // The previous session is still stopping; cleanup starts this one afterwards.
            restartPending = true;
            return;
        }
        readFailureCount = 0;
        if (audioRecord == null) // Only create it once per record session
        {
            State startState = State.STARTING;
            try {
                Debugger.i(TAG, "inBufSize: " + inputBufSize + ", Vocoder.getPcmInLen(): " + vocoder.getPcmInLen());
                // Each sample is two bytes. For example, with a 160-sample block and a 256-byte
                // minimum, 320 exceeds 256, so inputBufSize becomes 320 and the recorder is built
                // with 640 bytes, room for two blocks.
                if (vocoder.getPcmInLen() * 2 > inputBufSize) {
                    inputBufSize = vocoder.getPcmInLen() * 2; // make room for a full vocoder input block
                }
                audioRecord = new AudioRecord(audioSource, Vocoder.INPUT_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, inputBufSize * 2);
                Debugger.i(TAG, "AudioRecorder created, state=" + audioRecord.getState());

                // Locking the vocoder serializes encoder setup with cleanup's teardown of the same
                // vocoder instance.
                synchronized (vocoder) {
                    if (!vocoderReady) {
                        vocoder.initEncoder(); // only do this once per session
                    }
                    vocoderReady = true;
                }
                Debugger.i(TAG, "AudioRecorder vocoder initialized");

                // An uninitialized recorder is not started here; the run loop keeps sleeping 100
                // before checking it again while the state stays RECORDING.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.startRecording();
                }
                Debugger.i(TAG, "AudioRecorder started, recorderState=" + audioRecord.getState());
            } catch (Exception e) {
                Debugger.e(TAG, "AudioRecord exception: " + e.getMessage(), e);
                // The run loop then skips recording, and its finally block runs cleanup.
                startState = State.STOPPING;
            }
            // The capture file is opened even when setup failed, and that session then closes it
            // through stopRecord.
            if (capturePCM) {
                String path = Debugger.getInstance().getDebugDirectory() + "/audrec.pcm";
                File f = new File(path);
                try {
                    fosCapturePCM = new FileOutputStream(f);
                } catch (FileNotFoundException e) {
                    Debugger.e(TAG, "FileOutputStream exception: " + e.getMessage(), e);
                }
            }
            // State is published only after the recorder and encoder exist, so the thread never
            // sees STARTING without them.
            state = startState;
        }
        // running is set here when a thread is started, and again by run(), so a repeated call
        // does not start a second thread.
        if (running != true) {
            Debugger.e(TAG, "Record thread not running, starting new thread");
            running = true;
            (new Thread(this, "VoiceRecorder")).start();
        }

        // Wakes the recorder thread if it is blocked in its IDLE wait; a freshly started thread
        // sees the non-IDLE state and skips the wait.
        notify();
    }

    /**
     * Stop recording.
     */
    public synchronized void stopRecord() {
        Debugger.i(TAG, "stopRecord");
        // Only flags the stop; the recorder thread notices it after its current read returns and
        // releases resources itself in cleanup.
        state = State.STOPPING;
        // Cancels any start deferred while stopping, so stop wins over an earlier pending start.
        restartPending = false;
        if (fosCapturePCM != null) {
            try {
                fosCapturePCM.close();
            } catch (IOException e) {
                Debugger.e(TAG, "FileOutputStream exception: " + e.getMessage(), e);
            }
            fosCapturePCM = null;
        }
        notifyAll(); // Wake any threads waiting on this object
    }

    /**
     * The loop which reads from the audio recorder.
     */
    @Override
    public void run() {
        Debugger.i(TAG, "start recorder run loop, thread id=" + this.getId());

        // Urgent audio priority reduces the risk of the recorder's buffer overflowing between
        // reads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        running = true;

        while (running) {
            try {
                synchronized (this) {
                    // wait until recording is requested or the thread is stopped
                    while (running && state == State.IDLE) {
                        try {
                            Debugger.i(TAG, "Recorder.wait()");
                            this.wait();
                            Debugger.i(TAG, "Recorder woke up");
                        } catch (Exception e) {
                            Debugger.e(TAG, "wait", e);
                        }
                    }
                }
                Debugger.i(TAG, "Enter recorder loop, running=" + running + ", state=" + state);

                // The check and the promotion happen under the lock, so a STOPPING set by
                // stopRecord cannot be overwritten by RECORDING.
                synchronized (this) {
                    if (state == State.STARTING) {
                        state = State.RECORDING;
                    }
                }
                while (running && state == State.RECORDING) {

                    short[] shortBuf = new short[vocoder.getPcmInLen()];

                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        // If recording stopped while the session continues, it is restarted before
                        // reading.
                        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            Debugger.i(TAG, "Starting Recorder");
                            audioRecord.startRecording();
                        }

                        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            // read returns the number of samples read, or a negative error code. A
                            // negative code ends the session after this pass.
                            int pcmBufferLen = audioRecord.read(shortBuf, 0, vocoder.getPcmInLen());
                            // The pass continues after a negative code; the loop condition then
                            // ends the session because the state is no longer RECORDING.
                            if (pcmBufferLen < 0) {
                                Debugger.i(TAG, "No data");
                                voice.getObserver().error(Voice.Observer.Error.ERROR_RECORDER_STOPPED, "No Data");
                                state = State.STOPPING;
                            }

                            if (fosCapturePCM != null) {
                                // Writes each sample high byte first, so the sample 0x1234 becomes
                                // the bytes 0x12 then 0x34.
                                byte[] frameBytes = new byte[pcmBufferLen * 2];
                                for (int jj = 0; jj < pcmBufferLen; jj++) {
                                    frameBytes[jj * 2 + 0] = (byte) ((shortBuf[jj] >> 8) & 0xff);
                                    frameBytes[jj * 2 + 1] = (byte) (shortBuf[jj] & 0xff);
                                }
                                fosCapturePCM.write(frameBytes);
                            }

                            if (deliverAudio) {
                                // Only a full block is encoded; a short read is dropped and
                                // counted toward the read-failure limit.
                                if (pcmBufferLen == vocoder.getPcmInLen()) {

                                    Voice.VoiceBlob blob = voice.allocateVoiceBlob();

                                    byte[] encodedData = vocoder.encode(vocoder.getNumFrames(), shortBuf);
                                    Debugger.i(TAG, "encode " + vocoder.getNumFrames() + " frames, "
                                            + shortBuf.length + " pcmLen, " + vocoder.getPcmInLen()
                                            + " pcmInLen, " + encodedData.length + " bytes");
                                    try {
                                        // If the blob is smaller than the encoded data, the copy
                                        // throws and the whole block is dropped.
                                        for (int ii = 0; ii < encodedData.length; ii++) {
                                            blob.data[ii] = encodedData[ii];
                                        }

                                        blob.length = encodedData.length;

                                        voice.getObserver().recordedVoiceBlob(blob);

                                    } catch (IndexOutOfBoundsException e) {
                                        Debugger.e(TAG, "DROPPING ENCODED BYTES: " + vocoder.getPcmInLen()
                                                + ", " + vocoder.getNumFrames() + ", " + encodedData.length, e);
                                        // Skips voiceBlobBurstComplete for the dropped block and
                                        // carries on reading.
                                        continue; // next recording pass
                                    }
                                    voice.getObserver().voiceBlobBurstComplete();
                                } else {
                                    Debugger.w(TAG, "DROPPING BYTES: " + pcmBufferLen);
                                    readFailureCount++;
                                    if (readFailureCount > MAX_READ_FAILURE_COUNT) {
                                        Debugger.e(TAG, "Read Failure Count Exceeded");
                                        voice.getObserver().error(Voice.Observer.Error.ERROR_RECORDER_UNAVAILABLE, READ_FAILURE_COUNT_DETAILS);
                                        state = State.STOPPING;
                                    }
                                }
                            }
                        }

                    } else {
                        Debugger.i(TAG, "Recorder not initialized, waiting 100ms");
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                Debugger.e(TAG, "run", e);
                e.printStackTrace();
            } finally {
                Debugger.i(TAG, "finally");
                // The finally block runs once per pass of the outer loop, including the last pass
                // after quit wakes an IDLE thread, so the listener and the observer get stop
                // callbacks even when that pass recorded nothing.
                if (listener != null) {
                    listener.recorderStopped();
                }
                voice.getObserver().recordComplete();
                cleanup();
            }
        }
        // Releases anything a startRecord set up between the last pass and the exit.
        running = false;
        cleanup();
        Debugger.w(TAG, "Exiting voice recorder");
    }

    /**
     * stop is called only while recording, and release only when the recorder initialized. The
     * state ends as IDLE, unless a start requested while stopping begins a new session here.
     */
    private synchronized void cleanup() {
        Debugger.i(TAG, "cleanup");

        synchronized (vocoder) {
            if (vocoderReady) {
                vocoder.cleanupEncoder();
            }
            vocoderReady = false;
        }

        if (audioRecord != null) {
            Debugger.i(TAG, "cleanup audioRecord");
            // stop is called only while recording and release only when the recorder is
            // initialized, so a recorder that failed setup is dropped without calling either.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
            }
            audioRecord = null;
        }
        state = State.IDLE;
        if (restartPending) {
            restartPending = false;
            // Re-enters startRecord while still holding this lock. The state is now IDLE, so a new
            // recorder is built, and because running is still true no second thread is started;
            // the outer loop's next pass sees STARTING and skips the wait.
            startRecord();
        }
    }

    /**
     * Interface for Record events.
     */
    public interface Listener {
        void recorderStopped();
    }
}
