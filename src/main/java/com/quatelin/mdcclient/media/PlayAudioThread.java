/*
 * Buffers incoming audio bytes and plays them on a background thread through a streaming
 * voice-call AudioTrack. The constructor builds the track and starts a thread on run(). addContent
 * appends chunks to an accumulation buffer and hands off a batch once it passes 16000 bytes while
 * no earlier batch is pending. run loops under the shared lock: it takes a pending batch, or takes
 * the accumulated bytes once they pass 8000 or after a flush, then writes them to the track
 * outside the lock. flushContent lets the loop drain what is left and end, and stopPlay ends it at
 * its next check; the track is then stopped if it was started, and released.
 */
package com.quatelin.mdcclient.media;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.quatelin.mdcclient.debug.RMLogger;

public class PlayAudioThread implements Runnable {
    
    /**
     * Created in the constructor; after that only the playing thread uses it. It is started lazily
     * in run and released when run ends.
     */
    private AudioTrack m_AudioTrack;
    /**
     * Monitor guarding the pending batch, the accumulation buffer and the flush and stop flags.
     * The producer methods notify on it and run waits on it.
     */
    private Integer m_SynchronizationLock;
    /**
     * Batch handed off by addContent, or null when none is pending. run takes it and sets it back
     * to null, so at most one batch waits at a time.
     */
    private byte m_AudioContentToPlay[];
    /**
     * Bytes gathered since the last handoff. It is never null and becomes an empty array after
     * each handoff.
     */
    private byte m_AccumulatedContent[];
    /**
     * Read and written only by the playing thread, so play() is called once, before the first
     * write.
     */
    private boolean m_IsPlaying;
    /**
     * Set by flushContent and never reset.
     */
    private boolean m_IsFlushDone;
    /**
     * Set by stopPlay and never reset.
     */
    private boolean m_ShouldStopPlaying;
    private RMLogger m_RMLogger;
    
    public PlayAudioThread(int i_SampleRateInHz, int i_ChannelConfig, int i_AudioFormat, int i_BufferSizeInBytes) {
        
        super();
        
        // MODE_STREAM means the data is pushed in pieces through write rather than loaded all at
        // once.
        m_AudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, i_SampleRateInHz, i_ChannelConfig, i_AudioFormat, i_BufferSizeInBytes, AudioTrack.MODE_STREAM);
        m_SynchronizationLock = new Integer(13);
        m_IsFlushDone = false;
        m_IsPlaying = false;
        m_ShouldStopPlaying = false;
        m_AccumulatedContent = new byte[0];
        m_AudioContentToPlay = null;
        m_RMLogger = RMLogger.getInstance();

        // The thread is started after every field is assigned, so run sees them initialised.
        new Thread(this).start();
    }

    /**
     * Empty arrays are ignored. Each call copies the old and new bytes into a fresh array. For
     * example, 10000 accumulated plus 7000 gives 17000, which is over 16000, so with no batch
     * pending those 17000 bytes become the batch and accumulation restarts empty. If a batch is
     * still pending, the buffer keeps growing until run takes it.
     */
    public void addContent(byte[] i_AudioContent) {
        /*
         * accumulate the content. once more than 16000 bytes are gathered and nothing is waiting to be played, hand it over and notify the sleeping thread
         */
        if (i_AudioContent.length > 0) {
            synchronized (m_SynchronizationLock) {
                byte storeContent[] = m_AccumulatedContent;
                m_AccumulatedContent = new byte[m_AccumulatedContent.length + i_AudioContent.length];
                System.arraycopy(storeContent, 0, m_AccumulatedContent, 0, storeContent.length);
                System.arraycopy(i_AudioContent, 0, m_AccumulatedContent, storeContent.length, i_AudioContent.length);

                if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                    m_RMLogger.log(this, "STREAM_DEBUG: add " + i_AudioContent.length + " bytes, bringing total accumulated to " + m_AccumulatedContent.length + ".", RMLogger.DEBUG_CAT_FLOW);
                }
                // The test is strict, so exactly 16000 bytes does not trigger a handoff.
                if ((m_AccumulatedContent.length > 16000) && (m_AudioContentToPlay == null)) {
                    if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                        m_RMLogger.log(this, "STREAM_DEBUG: notify about there being " + m_AccumulatedContent.length + " bytes to play.", RMLogger.DEBUG_CAT_FLOW);
                    }
                    m_AudioContentToPlay = m_AccumulatedContent;
                    m_AccumulatedContent = new byte[0];
                    m_SynchronizationLock.notifyAll();
                }
            }
        }
    }

    /**
     * After this call, run plays whatever remains, even under 8000 bytes, and exits once nothing
     * is left.
     */
    public void flushContent() {
        /*
         * mark the stream as flushed and wake the playing thread
         */
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
            m_RMLogger.log(this, "STREAM_DEBUG: flush.", RMLogger.DEBUG_CAT_FLOW);
        }

        synchronized (m_SynchronizationLock) {
            if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                m_RMLogger.log(this, "STREAM_DEBUG: notify about flush.", RMLogger.DEBUG_CAT_FLOW);
            }

            m_IsFlushDone = true;
            m_SynchronizationLock.notifyAll();
        }
    }

    /**
     * Stop is checked first on every pass, so pending and accumulated bytes are dropped rather
     * than played.
     */
    public void stopPlay() {
        /*
         * ask the playing thread to stop and wake it
         */
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
            m_RMLogger.log(this, "STREAM_DEBUG: stop.", RMLogger.DEBUG_CAT_FLOW);
        }

        synchronized (m_SynchronizationLock) {
            if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                m_RMLogger.log(this, "STREAM_DEBUG: notify about stop.", RMLogger.DEBUG_CAT_FLOW);
            }

            m_ShouldStopPlaying = true;
            m_SynchronizationLock.notifyAll();
        }
    }

    public void run() {
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
            m_RMLogger.log(this, "STREAM_DEBUG: run...", RMLogger.DEBUG_CAT_FLOW);
        }
        boolean breakLoop = false;
        while (!breakLoop) {
            // Reset on every pass; it is filled only by a branch that found bytes to play.
            byte audioContentToPlay[] = null;

            synchronized (m_SynchronizationLock) {
                if (m_ShouldStopPlaying) {
                    if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                        m_RMLogger.log(this, "STREAM_DEBUG: stopping... break loop.", RMLogger.DEBUG_CAT_FLOW);
                    }
                    breakLoop = true;
                    // The continue re-tests the while condition, which is now false, leaving the
                    // loop and the synchronized block.
                    continue;
                } else if ((m_AudioContentToPlay != null)) {
                    if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                        m_RMLogger.log(this, "STREAM_DEBUG: pick up the " + m_AudioContentToPlay.length + " bytes that are waiting for us to play.", RMLogger.DEBUG_CAT_FLOW);
                    }
                    audioContentToPlay = m_AudioContentToPlay;
                    m_AudioContentToPlay = null;
                }
                else if ((m_AccumulatedContent.length > 8000) || ((m_IsFlushDone) && (m_AccumulatedContent.length > 0))) {
                    if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                        m_RMLogger.log(this, "STREAM_DEBUG: steal " + m_AccumulatedContent.length + " bytes to play.", RMLogger.DEBUG_CAT_FLOW);
                    }
                    audioContentToPlay = m_AccumulatedContent;
                    m_AccumulatedContent = new byte[0];
                } else if (m_IsFlushDone) {
                    if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                        m_RMLogger.log(this, "STREAM_DEBUG: flushed... break loop.", RMLogger.DEBUG_CAT_FLOW);
                    }
                    breakLoop = true;
                    continue;
                } else {
                    if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                        m_RMLogger.log(this, "STREAM_DEBUG: wait.", RMLogger.DEBUG_CAT_FLOW);
                    }

                    /*
                     * we've got no audio content to play, so just wait around until we've got some
                     */
                    try {
                        // wait releases the lock, so addContent, flushContent and stopPlay can run
                        // and notify.
                        m_SynchronizationLock.wait();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                        m_RMLogger.log(this, "STREAM_DEBUG: notifcation received.", RMLogger.DEBUG_CAT_FLOW);
                    }

                    // Wake-ups from flush or no reason bring no batch, and a stop takes priority
                    // over a batch. Continuing re-evaluates all the flags at the top of the loop.
                    if (m_ShouldStopPlaying || (m_AudioContentToPlay == null) || (m_AudioContentToPlay.length == 0)) {
                        continue;
                    }
                    
                    // A batch delivered during the wait is taken here directly instead of looping
                    // back for it.
                    audioContentToPlay = m_AudioContentToPlay;
                    m_AudioContentToPlay = null;
                }
            }

            // The write happens after the lock is released, so producers can keep adding while the
            // track consumes a batch.
            if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                m_RMLogger.log(this, "STREAM_DEBUG: play " + audioContentToPlay.length + " bytes.", RMLogger.DEBUG_CAT_FLOW);
            }

            if (!m_IsPlaying) {
                /*
                 * audio track is not playing yet
                 */
                m_AudioTrack.play();
                m_IsPlaying = true;
            }
            /*
             * hand the data to the audio track
             */
            m_AudioTrack.write(audioContentToPlay, 0, audioContentToPlay.length);
        }

        // Stop is called only if play was; release then frees the track on both the flush exit and
        // the stop exit.
        if (m_IsPlaying) {
            m_AudioTrack.stop();
        }
        m_AudioTrack.release();
        
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
            m_RMLogger.log(this, "STREAM_DEBUG: ... run is done.", RMLogger.DEBUG_CAT_FLOW);
        }
    }
}
