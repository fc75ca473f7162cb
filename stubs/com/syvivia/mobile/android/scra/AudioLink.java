// Stand-in for the card-reader SDK's AudioLink: the link to a card reader on the headset jack. The
// stand-in holds the reader's configuration and whether audio capture is running; with no reader
// on a jack here, no swipe ever arrives at the handler.
package com.syvivia.mobile.android.scra;

import android.os.Handler;

public class AudioLink {

    private static AudioLink instance;

    private Handler handler;
    private AudioReaderConfiguration configuration;
    private boolean running;

    private AudioLink() {
    }

    /**
     * @param handler where the link posts the reader's messages
     */
    public static synchronized AudioLink getInstance(Handler handler) {
        if (instance == null) {
            instance = new AudioLink();
        }
        instance.handler = handler;
        return instance;
    }

    public synchronized void applyConfiguration(AudioReaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public synchronized void startAudio() {
        running = true;
    }

    public synchronized void stopAudio() {
        running = false;
    }
}
