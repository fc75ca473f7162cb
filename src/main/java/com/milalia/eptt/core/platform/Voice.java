/*
 * Connects the core to the platform audio path per call id: recording, playback and mode queries
 * return int codes, recorded audio comes back as VoiceBlob objects through the Observer registered
 * for that call, and blobs are allocated and freed here. A VoiceBlob can be filled straight from a
 * received Network.Packet.
 */
package com.milalia.eptt.core.platform;

public interface Voice {
    void cleanup(int callId);

    void fillHole(int callId);

    int getMode(int callId);

    int getEmergencyBurstNumFrames();

    int getVocoderFormat();

    int startVoiceRecord(int callId);

    int stopVoiceRecord(int callId);

    boolean getRecorderBusy();

    int startVoicePlayback(int callId);

    int playVoiceBlob(int callId, Voice.VoiceBlob voiceBlob);

    int stopVoicePlayback(int callId);

    VoiceBlob allocateVoiceBlob();

    void freeVoiceBlob(VoiceBlob voiceBlob);

    void registerObserver(int callId, Observer observer);

    interface Observer {
        void voiceBlobBurstComplete();

        void recordComplete();

        void recordedVoiceBlob(VoiceBlob blob);

        void error(int errorId, String context);

        final class Error {
            public static final int ERROR_PLAYER_STOPPED = 0;
            public static final int ERROR_PLAYER_UNDERFLOW = 1;
            public static final int ERROR_RECORDER_STOPPED = 2;
            public static final int ERROR_RECORDER_UNAVAILABLE = 3;
        }
    }

    final class ReturnCode {
        public static final int SUCCESS = 0;
        public static final int SUCCESS_STILL_PLAYING = 1;
        public static final int FAILURE_GENERAL = 2;
        public static final int FAILURE_NOT_ALLOWED = 3;
        public static final int FAILURE_BUSY = 4;
        public static final int FAILURE_BAB_BLOB = 5;
    }

    final class Mode {
        public static final int IDLE = 0;
        public static final int RECORD = 1;
        public static final int PLAY = 2;
    }

    class VoiceBlob {
        /**
         * Shared by all VoiceBlob instances: each new blob takes the current value as blobNum and
         * raises it, so blobs are numbered 0, 1, 2 in creation order.
         */
        private static int count = 0;

        public byte[] data = null;
        public int length = 0;
        public int padLength = 0;
        public int blobNum = count++; // default auto-increment, allow platform override

        /**
         * data must already be allocated with room for length bytes; the next length bytes are
         * read from the packet's cursor into the start of data, and bytes after that keep their
         * old values.
         */
        public void unpack(Network.Packet packet, int length) {
            if (length < 0 || data == null || length > data.length) {
                throw new IndexOutOfBoundsException();
            }
            this.length = length;
            for (int i = 0; i < length; i++) {
                data[i] = (byte) packet.unpack8();
            }
        }
    }
}
