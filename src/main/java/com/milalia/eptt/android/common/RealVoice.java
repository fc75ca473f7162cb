/*
 * Android audio engine behind the Voice interface for push-to-talk calls. It routes sound to the
 * speaker, earpiece, wired headset or Bluetooth, and it holds audio focus and the media-button
 * receiver. It also saves and restores volume and ringer state, plays signalling tones, feeds
 * received voice blobs to an AudPly player and drives an AudRec recorder. A background init thread
 * loads the native codec and the tone files, sets one device flag and creates the player and
 * recorder. Calls run callStart, then start and stop playback or record as the floor changes, then
 * cleanup. The shared fields inCall, mode, waitRecord and currentAudioFocus are read and written
 * from the handler, timers, listener callbacks and short-lived threads.
 */
package com.milalia.eptt.android.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.EmergencyVoice;
import com.milalia.eptt.opus.Opus;
import com.milalia.eptt.vocoder.Vocoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes itself to requestAudioFocus and abandonAudioFocus as the focus listener, and to
 * HeadsetReceiver as the wired-headset listener. Because of that, onAudioFocusChange and
 * headsetState arrive here alongside the Voice calls from the core.
 */
public class RealVoice implements Voice, HeadsetReceiver.Listener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "RV";

    /**
     * The ordinal of each constant indexes the tone filename array read by the init thread, so the
     * order must match getDefaultToneFilenames and any array passed to the constructor.
     */
    public enum ToneEnum {
        END_OF_THE_WORLD,
        CALL_START,
        FLOOR_DENY,
        FLOOR_TAKEN,
        FLOOR_REVOKE,
        FLOOR_IDLE,
        FLOOR_GRANT,
        CALL_LOST,
        CUSTOM_TONE
    }

    /**
     * Receives the Bluetooth events that BluetoothListener forwards; every forward is skipped
     * while no listener is set.
     */
    public interface Listener {
        void bluetoothAudioConnected(boolean yes);
        void bluetoothDeviceConnected(String id, String name);
        void bluetoothDeviceDisconnected(String id);
    };

    /**
     * Volumes here are percentages of the stream maximum, kept separately for the wired-headset
     * and no-headset cases. getStoredVolume receives the current percentage as its default.
     */
    public interface AudioSettings {
        int getStoredVolume(boolean isHeadsetPlugged, int defaultVol);
        void storeVolume(boolean isHeadsetPlugged, int vol);
    }

    private static final int CALL_START_VIBRATE_DURATION = 2000; // msec
    private static final int FLOOR_GRANT_VIBRATE_DURATION = 100; // msec
    /**
     * Negative sentinel for no focus held. releaseAudioFocus only abandons when the value is above
     * zero, and the platform gain constants are positive.
     */
    private static final int AUDIOFOCUS_UNKNOWN = -99;

    /**
     * Passed to setMode on the earpiece branch of setupAudio and setupSpeakerphone for one device
     * check.
     */
    private static final int MODE_FMRADIO = 4;

    // bitrate for CBR
    private static final int CBR_RATE[] = new int[]{10, 10, 10, 5, 2, 2, 2};

    private final Context ctx;
    /**
     * Both stay null until the init thread creates them, which is why most uses check for null
     * first.
     */
    private AudRec recorder = null;
    private AudPly player = null;

    /**
     * Selects the tone for the repeating new-message alert: RX_NEW_MESSAGE_ALERT_TONE_CUSTOM picks
     * customTone, and any other index falls back to callStart.
     */
    public static final int RX_NEW_MESSAGE_ALERT_TONE_ESCHAT_RINGTONE = 1;
    public static final int RX_NEW_MESSAGE_ALERT_TONE_CUSTOM = 255;

    /**
     * Byte-swapped PCM loaded by loadBeep; each stays null when its resource is missing, and every
     * play method then skips that tone.
     */
    private byte[] endOfTheWorld = null;
    private byte[] callStart = null;
    private byte[] floorDeny = null;
    private byte[] floorTaken = null;
    private byte[] floorRevoke = null;
    private byte[] floorIdle = null;
    private byte[] floorGrant = null;
    private byte[] callLost = null;
    private byte[] customTone = null;

    /**
     * Loop flag for playRxNewMessageTask; the task reposts itself only while this is true.
     */
    private boolean rxNewMessageAlertEnabled;
    private int rxNewMessageAlertIndex = RX_NEW_MESSAGE_ALERT_TONE_ESCHAT_RINGTONE;

    /**
     * Repeat period of the new-message alert loop, in milliseconds.
     */
    private static final long RX_NEW_MESSAGE_START_DELAY = 3000L;
    /**
     * Repeat period of the endless call-start alert loop, in milliseconds.
     */
    protected static final long ENDLESS_CALL_START_DELAY = 5000L;
    /**
     * Delay before voiceCallEnded asks for audio focus again while a call is still active.
     */
    private static final int REQUEST_AUDIO_FOCUS_AFTER_CS_CALL_DELAY = 5000;

    /**
     * Both end up pointing to the same object: the init thread assigns the Opus instance to
     * vocoder.
     */
    private Vocoder vocoder;
    private Opus opus;
    /**
     * Set when recording was requested while the floor-grant tone plays;
     * AudPlyListener.silenceStarted starts the recorder and clears it. stopVoiceRecordInternal,
     * stopVoicePlayback and cleanup also clear it.
     */
    private boolean waitRecord = false;
    /**
     * One of Voice.Mode.IDLE, PLAY or RECORD; many routing decisions keep the recorder open only
     * when this is not RECORD.
     */
    private int mode = Voice.Mode.IDLE;
    /**
     * Speakerphone state captured by the first setupAudio of a call and written back by cleanup.
     */
    private boolean lastSpeakerPhoneState;
    /**
     * Index into CBR_RATE set by setNetworkSpeedType. It is read at callStart and in
     * getVocoderFormat.
     */
    private int lastNetworkSpeedType = 0;

    // beep volume scale
    static final int BEEP_SCALE_NUMERATOR = 3;
    static final int BEEP_SCALE_DENOMIATOR = 4; // 75%
    /**
     * Holds the last granted or reported focus value, or AUDIOFOCUS_UNKNOWN. requestAudioFocus
     * returns early while this is a gain value.
     */
    private int currentAudioFocus = AUDIOFOCUS_UNKNOWN;
    /**
     * Route preference used when no wired headset is plugged and the earpiece is not forced; reset
     * from config at callStart and by startVoiceRecordEmergency.
     */
    private boolean speakerPhoneDesired = true;

    /**
     * Ringer mode and ring volume saved by callStart and put back by cleanup, guarded by
     * lastRingerStateSaved.
     */
    private int lastRingerMode;
    private int lastRingerAudioVolume;
    /**
     * While true, setupAudio and setupSpeakerphone pick the earpiece even if speakerphone is
     * desired; it is set and cleared only under the isKyoceraHydroXtrm flag.
     */
    private boolean forceEarpiece = false;
    // used as a trigger to re-apply the speakerphone setting in the delayed cleanup
    private boolean doSetupSpeakerphone;
    /**
     * Created on the thread that builds this object, so both alert loops run on that thread's
     * looper.
     */
    private Handler handler = new Handler();

    private boolean lastRingerStateSaved = false;
    /**
     * Inverted flag: true means lastSpeakerPhoneState has not been captured for the current call,
     * so setupAudio captures it and cleanup restores only when it is false.
     */
    private boolean audioStateNotSaved = true;
    /**
     * Frame count used by fillHole to size a synthetic blob. It is refreshed from the vocoder at
     * call start and from the first byte of every received blob.
     */
    private int lastNumFrames;
    /**
     * Stream used for volume, playback and focus requests. The init thread and the player
     * callbacks may switch it between the voice-call and music streams.
     */
    private int audioStream = AudioManager.STREAM_VOICE_CALL;
    /**
     * Device flags set once by the init thread. Its else-if chain sets at most one of them.
     */
    private boolean isSamsung = false;
    private boolean isCasioCommando4G = false;
    private boolean isKyoceraBrigadier = false;
    private boolean isKyoceraHydroXtrm = false;
    private boolean isKyoceraHydroLife = false;
    private boolean isLg = false;
    private boolean isZebra = false;
    /**
     * True between callStart and cleanup; many callbacks only change routing or the recorder while
     * it is set.
     */
    private boolean inCall = false;
    /**
     * Starts true, so the first callStart restores the stored volume before the UI has ever come
     * to the foreground.
     */
    private boolean inBackground = true;
    /**
     * Reset by startVoicePlayback, so playVoiceBlob adds one voice jitter buffer per playback
     * session.
     */
    private boolean firstBlobReceived = false;

    /**
     * Stays null below API 14 or while config disallows Bluetooth; every use checks for null or
     * goes through isBluetoothAvailable.
     */
    private Bluetooth bluetooth = null;
    private BluetoothListener bluetoothListener = new BluetoothListener();

    /**
     *  Bluetooth Headset Listener Implementation
     */
    private final class BluetoothListener implements Bluetooth.Listener {
        @Override
        public void audioConnected() {
            Debugger.i(TAG, "Bluetooth Audio Connected, inCall=" + inCall);
            if (inCall) {
                // When not transmitting (mode != RECORD), the recorder is started with delivery
                // off. This keeps the headset input open without sending audio.
                if (null != recorder && recorder.getRecordState() != AudRec.State.RECORDING) {
                    if (mode != Voice.Mode.RECORD)
                        recorder.setDeliverAudio(false);
                    recorder.startRecord();
                }
                if (null != player)
                    startPlayerIfNeededAndAble();
                setupVolume(true);
            }
            if (null != listener)
                listener.bluetoothAudioConnected(true);
        }
        @Override
        public void deviceNotReady(int btuState)
        {
            Debugger.i(TAG, "deviceNotReady: " + btuState);
            // BTU_STATE_CALL_START is the usage timer started in callStart. It is handled as a lost
            // Bluetooth link.
            if (btuState == Bluetooth.BTU_STATE_CALL_START)
                audioDisconnected(false);
        }
        @Override
        public void audioDisconnected(boolean restart) {
            boolean connected = false;
            boolean attemptedConnection = false;

            Debugger.i(TAG,
                    "Bluetooth Audio Disconnected: " + inCall + ", " + bluetooth + ", " + restart);
            if (inCall) {
                // Closes a recorder that was held open with delivery off for the headset, and
                // switches delivery back on so the next record starts normally. A plugged wired
                // headset under the isCasioCommando4G flag keeps the recorder open.
                if (mode != Voice.Mode.RECORD) {
                    if (!(isCasioCommando4G && isHeadsetPluggedIn())) {
                        recorder.stopRecord();
                        recorder.setDeliverAudio(true);
                    }
                }

                if (null != bluetooth) {
                    // Clean up without restart before rescanning, so scanBluetooth starts from a
                    // released link.
                    bluetooth.cleanup(false);
                    connected = bluetooth.scanBluetooth();
                    attemptedConnection = true;
                }

                // Reset is false, so the built-in route is chosen without forcing the volume up to
                // the profile minimum.
                setupAudio(false);

                startPlayerIfNeededAndAble();
            }
            if (null != listener) {
                // Scan here only if the in-call branch has not scanned already, so one event never
                // scans twice.
                if (null != bluetooth && !attemptedConnection) {
                    connected = bluetooth.scanBluetooth();
                }
                // bluetooth is dereferenced only when connected is true, and connected can only
                // become true after a non-null bluetooth was scanned.
                listener.bluetoothAudioConnected(connected && bluetooth.isReady());
            }
        }
        @Override
        public void deviceConnected(String id, String name) {
            if (null != listener)
                listener.bluetoothDeviceConnected(id, name);
        }
        @Override
        public void deviceDisconnected(String id) {
            if (null != listener)
                listener.bluetoothDeviceDisconnected(id);
        }
    };

    /**
     * Stays null if registration threw; isHeadsetPluggedIn then reports false.
     */
    private HeadsetReceiver headsetReceiver = null;
    private Configuration config;

    private EmergencyVoice emergencyVoice = null;
    /**
     * Registered with the audio manager on every focus gain, and unregistered on focus loss and in
     * quit.
     */
    private ComponentName remoteControlReceiver = null;

    public void setRemoteControlReceiver(ComponentName cn) {
        remoteControlReceiver = cn;
    }

    /**
     * Cleared by waitInit after the join, so later calls return at once.
     */
    private Thread initThread = null;
    private Listener listener = null;
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private Util util;
    public void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Resources are read from the beeps folder next to this class. Entry 0 is the END_OF_THE_WORLD
     * tone and entry 8 the custom tone, matching the ToneEnum ordinals.
     */
    public static String[] getDefaultToneFilenames() {
        return new String[] {
                "error-msg.pcm", "call-start.pcm", "floor-deny.pcm",
                "floor-taken.pcm", "floor-revoke.pcm", "floor-idle.pcm",
                "floor-grant.pcm", "call-lost.pcm", "new-msg.pcm"
        };
    }
    private Vibrator vibrator;
    private AudioManager audioManager;
    private AudioSettings settings;

    /**
     * Returns before initialisation is complete: the codec, tones, player and recorder are set on
     * initThread. Callers that use them, such as callStart, rely on waitInit having returned
     * first.
     */
    public RealVoice(final Context ctx, final String[] toneFilenames, AudioSettings storage, Util util) {
        this.ctx = ctx;
        this.util = util;
        this.settings = storage;
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Clears any microphone mute left set on the audio manager.
        audioManager.setMicrophoneMute(false);
        vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        registerHeadsetReceiver();

        // config is not yet set at this point, so isBluetoothAllowed returns false here. Bluetooth
        // is then created later by configChange or resetBluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && isBluetoothAllowed()) {
            bluetooth = new Bluetooth(ctx, util);
            bluetooth.init();
            bluetooth.setListener(bluetoothListener);
        }

        initThread = new Thread() {
            @Override
            public void run() {
                // The native library must be loaded before the Opus object is built and its native
                // init is called.
                System.loadLibrary("jniopus");
                opus = new Opus();
                opus.init();
                vocoder = opus;

                // A supplied array must hold at least nine names, one per ToneEnum ordinal, or the
                // indexing below throws on the init thread.
                String[] filenames = toneFilenames;
                if (filenames == null) {
                    // fall back to the built-in tones
                    filenames = getDefaultToneFilenames();
                }

                endOfTheWorld = loadBeep(filenames[ToneEnum.END_OF_THE_WORLD.ordinal()]);
                callStart = loadBeep(filenames[ToneEnum.CALL_START.ordinal()]);
                floorDeny = loadBeep(filenames[ToneEnum.FLOOR_DENY.ordinal()]);
                floorTaken = loadBeep(filenames[ToneEnum.FLOOR_TAKEN.ordinal()]);
                floorRevoke = loadBeep(filenames[ToneEnum.FLOOR_REVOKE.ordinal()]);
                floorIdle = loadBeep(filenames[ToneEnum.FLOOR_IDLE.ordinal()]);
                floorGrant = loadBeep(filenames[ToneEnum.FLOOR_GRANT.ordinal()]);
                callLost = loadBeep(filenames[ToneEnum.CALL_LOST.ordinal()]);
                customTone = loadBeep(filenames[ToneEnum.CUSTOM_TONE.ordinal()]);
                // Only the first matching device check applies, so exactly one flag or none ends
                // up true.
                if (AndroidDevice.isSamsung()) {
                    Debugger.i(TAG, "Put media in samsung mode");
                    isSamsung = true;
                    // play through the media stream in normal mode
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioStream = AudioManager.STREAM_MUSIC;
                }
                else if (AndroidDevice.isCasioCommando4G()) {
                    Debugger.i(TAG, "Put media in casio commando 4G mode");
                    isCasioCommando4G = true;
                }
                else if (AndroidDevice.isKyoceraBrigadier()) {
                    Debugger.i(TAG, "Put media in kyocera brigadier mode");
                    isKyoceraBrigadier = true;
                }
                else if (AndroidDevice.isKyoceraHydroXtrm()) {
                    Debugger.i(TAG, "Put media in kyocera hydro xtrm mode");
                    isKyoceraHydroXtrm = true;
                }
                else if (AndroidDevice.isKyoceraHydroLife()) {
                    Debugger.i(TAG, "Put media in kyocera hydro life mode");
                    isKyoceraHydroLife = true;
                    audioStream = AudioManager.STREAM_MUSIC;
                }
                else if (AndroidDevice.isLg()) {
                    Debugger.i(TAG, "Put media in LG mode");
                    isLg = true;
                }
                else if (AndroidDevice.isZebra()) {
                    Debugger.i(TAG, "Put media in Zebra mode");
                    isZebra = true;
                }

                // Player and recorder are built after the vocoder and the device flags, since both
                // take the vocoder and the recorder reads back into this object.
                player = new AudPly(vocoder, ctx);
                player.setListener(new AudPlyListener());
                recorder = new AudRec(RealVoice.this, vocoder, ctx);
                recorder.setListener(new AudRecListener());
                if (RealVoice.this.isZebra) {
                    // Prioritize this audio source for Zebra devices
                    recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                }
                // Runs after the stream choice above, so the stored percentage is applied to the
                // stream actually used.
                restoreCurrentVolume();
            }
        };
        initThread.start();
    }

    /**
     * Brings the Bluetooth helper in line with config: it is created when allowed and missing, and
     * quit and dropped when disallowed. An allowed, existing helper is left as is.
     */
    @TargetApi(14)
    public void configChange() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            boolean allow = isBluetoothAllowed();

            Debugger.i(TAG, "configChange: " + allow + ", " + bluetooth);

            if (allow && bluetooth == null) {
                bluetooth = new Bluetooth(ctx, util);
                bluetooth.init();
                bluetooth.setListener(bluetoothListener);
            } else if (!allow) {
                if (bluetooth != null) {
                    bluetooth.quit();
                    bluetooth = null;
                }
            }
        }
    }

    /**
     * Blocks until initThread finishes. An interrupt is swallowed and the thread reference is
     * dropped anyway.
     */
    public void waitInit() {
        if (initThread != null) {
            try {
                initThread.join();
            } catch (Exception ignore) {
            }
            initThread = null;
        }
    }

    // stops bluetooth, the recorder and the receivers
    public void quit() {
        // Clearing the flag first makes a new-message alert run that is still posted end without
        // posting again.
        rxNewMessageAlertEnabled = false;
        if (bluetooth != null) {
            bluetooth.quit();
            bluetooth = null;
        }

        if (recorder != null)
            recorder.quit();

        // Unregister failures, such as a receiver that was never registered, are swallowed so quit
        // always completes.
        if (headsetReceiver != null) {
            try {
                ctx.unregisterReceiver(headsetReceiver);
            } catch (Exception e) {
            }
        }

        if (remoteControlReceiver != null) {
            try {
                audioManager.unregisterMediaButtonEventReceiver(remoteControlReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the volume under the current headset state, so restoreCurrentVolume can bring it back
     * later.
     */
    public void enterBackground() {
        Debugger.i(TAG, "enterBackground");
        inBackground = true;
        storeCurrentVolume(isHeadsetPluggedIn());
    }

    public void leaveBackground() {
        Debugger.i(TAG, "leaveBackground");
        inBackground = false;

        // During a call only focus is reclaimed; the volume is restored when idle.
        if (inCall)
            requestAudioFocus(true);
        else
            restoreCurrentVolume();
    }

    /**
     * Same pattern as the other tones: a beep jitter buffer without early start, a player start if
     * possible, then the tone at the profile's tone gain.
     */
    public void playEndOfTheWorld() {
        if (null != endOfTheWorld && (null != player)) {
            Configuration.SoundProfile p = getSoundProfile();
            Debugger.i(TAG, "playing endOfTheWorld");
            player.addBeepJitterBuffer(false);
            startPlayerIfNeededAndAble();
            player.playBeep(endOfTheWorld, p.toneGain.use);
        }
    }

    /**
     * Plays the call-start alert and reposts itself every ENDLESS_CALL_START_DELAY ms until
     * playEndlessAlert(false) removes it.
     */
    private Runnable playCallStartTask = new Runnable() {
        @Override
        public void run() {
            Debugger.i(TAG, "playCallStart");
            playCallStart();
            handler.postDelayed(this, ENDLESS_CALL_START_DELAY);
        }
    };

    private Runnable playRxNewMessageTask = new Runnable() {
        @Override
        public void run() {
            Debugger.i(TAG, "playRxNewMessageTask");
            // Disabling clears this flag and removes a posted run, so the loop ends without posting
            // again.
            if (rxNewMessageAlertEnabled) {
                Configuration.SoundProfile p = getSoundProfile();
                // Always true, so the tone plays on every pass that has a player and a tone.
                boolean on = true;
                Debugger.i(
                        TAG,
                        "playRxNewMessage: " + player + ", " + customTone
                                + ", " + on);
                // Index 255 picks the custom tone; any other index uses callStart, and a null tone
                // just skips this pass.
                byte[] snd = callStart;
                if (rxNewMessageAlertIndex == RX_NEW_MESSAGE_ALERT_TONE_CUSTOM)
                    snd = customTone;

                if (player != null) {
                    if (snd != null) {
                        if (on) {
                            Debugger.i(TAG, "playing rxNewMessage");
                            // setupAudio(true) runs on every repeat, reapplying the route and
                            // raising the stream to the profile minimum each time.
                            setupAudio(true);
                            player.addBeepJitterBuffer(false);
                            startPlayerIfNeededAndAble();
                            player.playBeep(snd, p.toneGain.use);
                        }
                    }
                }
                // Repeats every RX_NEW_MESSAGE_START_DELAY ms while the flag stays set.
                handler.postDelayed(this, RX_NEW_MESSAGE_START_DELAY);
            }
        }
    };

    /**
     * Saves the ringer state, takes focus and sets the route, picks the codec quality and marks
     * the call active. Recorder and player start at once, or wait for Bluetooth to become ready.
     * Both vocoder and config must already be set.
     */
    public void callStart(boolean emergencyCallActive) {
        // Example: speed type 3 gives CBR_RATE[3] = 5, and an emergency call overrides that with
        // CBR_RATE[4] = 2.
        int vbrMaxQuality = CBR_RATE[lastNetworkSpeedType];

        speakerPhoneDesired = config.startCallWithSpeaker.use;
        // Saved here and written back by cleanup, so changes made during the call do not persist.
        lastRingerMode = audioManager.getRingerMode();
        lastRingerAudioVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        lastRingerStateSaved = true;

        Debugger.i(TAG, "store ringer volume: " + lastRingerAudioVolume + ", " + lastRingerMode);

        Debugger.i(TAG, "callStart, using vbrMaxQuality: " + vbrMaxQuality
                + ", emergencyCallActive: " + emergencyCallActive
                + ", speakerPhoneDesired: " + speakerPhoneDesired);

        requestAudioFocus(true);
        // Brings back the stored volume when the call starts while in the background, since
        // leaveBackground has not done so.
        if (inBackground)
            restoreCurrentVolume();
        setupAudio(true);

        vocoder.setQuality(emergencyCallActive ? getEmergencyBurstQuality() : vbrMaxQuality);
        // The frame count depends on the quality just set, so it is read after setQuality.
        lastNumFrames = vocoder.getNumFrames();

        inCall = true;

        // A headset that is available but not ready defers the start. The usage timer runs, the
        // recorder stays muted and the player is only switched to continuous mode;
        // BluetoothListener.audioConnected or deviceNotReady completes it.
        if (isBluetoothAvailable() && !bluetooth.isReady()) {
            Debugger.i(TAG, "wait for bluetooth to start recorder and player");
            if (null != bluetooth)
                bluetooth.startBluetoothUsageTimer(Bluetooth.BTU_STATE_CALL_START);
            if (null != recorder)
                recorder.setDeliverAudio(false);
            if (null != player)
                player.setModeContinuousPlayback(true);
        }
        else {
            if (null != bluetooth)
                bluetooth.stopBluetoothUsageTimer();
            // With the isCasioCommando4G wired headset or a ready Bluetooth link, the recorder
            // opens now with delivery off to hold the input. Recording later only turns delivery
            // on.
            if ((isCasioCommando4G && isHeadsetPluggedIn()) || (isBluetoothAvailable() && bluetooth.isReady())) {
                Debugger.i(TAG, "Casio headset hack or bluetooth. Start recorder now");
                if (null != recorder) {
                    recorder.setDeliverAudio(false);
                    if (null == bluetooth || bluetooth.isReady())
                        recorder.startRecord();
                }
            }
            if (null != player) {
                player.setModeContinuousPlayback(true);
                startPlayerIfNeededAndAble();
                // Under the isKyoceraBrigadier flag the call-start tone is queued at gain 0 as
                // soon as the player starts.
                if (isKyoceraBrigadier && (null != callStart))
                    player.playBeep(callStart, 0);
            }
        }
    }

    public int getStream() {
        return audioStream;
    }

    /**
     * Converts to a percentage rounded up. Example: cur 7 of max 15 gives 700/15 = 46, and
     * 46*15/100 = 6 is not 7, so 47 is stored, which maps back to 47*15/100 = 7.
     */
    private void storeCurrentVolume(boolean isHeadsetPlugged) {
        if (null == settings) {
            return;
        }
        int cur = audioManager.getStreamVolume(audioStream);
        int max = audioManager.getStreamMaxVolume(audioStream);
        int vol = (cur * 100) / max;
        if ((vol * max / 100) != cur)
            vol += 1;
        Debugger.i(TAG, "storeCurrentVolume (" + isHeadsetPlugged + ") = " + vol);
        settings.storeVolume(isHeadsetPlugged, vol);
    }

    /**
     * Computes the current percentage the same way as storeCurrentVolume. The stream is set only
     * when the stored percentage differs from it; the current one is the default, so a missing
     * entry changes nothing.
     */
    private void restoreCurrentVolume() {
        if (null == audioManager || null == settings)
            return;
        boolean isHeadsetPlugged = isHeadsetPluggedIn();
        int cur = audioManager.getStreamVolume(audioStream);
        int max = audioManager.getStreamMaxVolume(audioStream);
        int vol = (cur * 100) / max;
        if ((vol * max / 100) != cur)
            vol += 1;
        int stored = settings.getStoredVolume(isHeadsetPlugged, vol);
        if (stored != vol) {
            Debugger.i(TAG, "restoreCurrentVolume " + audioStream + " (" + isHeadsetPlugged + ") = " + stored);
            audioManager.setStreamVolume(audioStream, stored * max / 100, 0);
        }
    }

    public int getCurrentVolume() {
        int cur = audioManager.getStreamVolume(audioStream);
        Debugger.i(TAG, "currentVolume=" + cur);
        return cur;
    }

    public void playCallStart() {
        // Ringer mode decides the alert. In normal mode the profile picks ring and vibrate;
        // vibrate mode always vibrates and never plays; silent mode does neither.
        int rm = getRingerMode();
        Configuration.SoundProfile p = getSoundProfile();
        boolean play = rm == AudioManager.RINGER_MODE_NORMAL && p.ringOnIncomingCall.use;
        boolean vib = (rm == AudioManager.RINGER_MODE_NORMAL && p.vibrateOnIncomingCall.use)
                || rm == AudioManager.RINGER_MODE_VIBRATE;

        Debugger.i(TAG, "playCallStart: rm=" + rm + ", play=" + play + ", vib=" + vib);

        if (vib)
            vibrator.vibrate(CALL_START_VIBRATE_DURATION);

        if (player != null) {
            if (callStart != null) {
                if (play) {
                    Debugger.i(TAG, "playing callStart");
                    player.addBeepJitterBuffer(false);
                    startPlayerIfNeededAndAble();
                    player.playBeep(callStart, p.toneGain.use);
                }
            }
        }
    }

    /**
     * Plays only when a player and the tone exist and the sound profile enables the deny tone.
     */
    public void playFloorDeny() {
        Configuration.SoundProfile p = getSoundProfile();

        if (player != null) {
            if (floorDeny != null) {
                if (p.playDenyTone.use) {
                    Debugger.i(TAG, "playing floorDeny");
                    player.addBeepJitterBuffer(false);
                    startPlayerIfNeededAndAble();
                    player.playBeep(floorDeny, p.toneGain.use);
                }
            }
        }
    }

    /**
     * Played when someone else's voice playback starts; gated on the profile's taken-tone flag.
     */
    public void playFloorTaken() {
        Configuration.SoundProfile p = getSoundProfile();

        if (player != null) {
            if (floorTaken != null) {
                if (p.playTakenTone.use) {
                    Debugger.i(TAG, "playing floorTaken");
                    player.addBeepJitterBuffer(false);
                    startPlayerIfNeededAndAble();
                    player.playBeep(floorTaken, p.toneGain.use);
                }
            }
        }
    }

    /**
     * Same gating as the other floor tones, on the profile's revoke-tone flag.
     */
    public void playFloorRevoke() {
        Configuration.SoundProfile p = getSoundProfile();

        if (player != null) {
            if (floorRevoke != null) {
                if (p.playRevokeTone.use) {
                    Debugger.i(TAG, "playing floorRevoke");
                    player.addBeepJitterBuffer(false);
                    startPlayerIfNeededAndAble();
                    player.playBeep(floorRevoke, p.toneGain.use);
                }
            }
        }
    }

    /**
     * Same gating as the other floor tones, on the profile's idle-tone flag.
     */
    public void playFloorIdle() {
        Configuration.SoundProfile p = getSoundProfile();

        if (player != null) {
            if (floorIdle != null) {
                if (p.playIdleTone.use) {
                    Debugger.i(TAG, "playing floorIdle");
                    player.addBeepJitterBuffer(false);
                    startPlayerIfNeededAndAble();
                    player.playBeep(floorIdle, p.toneGain.use);
                }
            }
        }
    }

    /**
     * Returns true only when the grant tone was actually queued. startVoiceRecordInternal then
     * defers the recorder until the player reports enough silence after the tone.
     */
    public boolean playFloorGrant() {
        Configuration.SoundProfile p = getSoundProfile();

        if (p.vibrateOnGrant.use)
            vibrator.vibrate(FLOOR_GRANT_VIBRATE_DURATION);
        boolean play = false;
        if (player != null) {
            if (floorGrant != null) {
                if (p.playGrantTone.use) {
                    Debugger.i(TAG, "playing floorGrant");
                    play = true;
                    // For these device flags the beep buffer and the tone are queued with the
                    // start flag set.
                    boolean startPlay = isSamsung || isKyoceraHydroLife || isKyoceraBrigadier || isLg;
                    player.addBeepJitterBuffer(startPlay);
                    startPlayerIfNeededAndAble();
                    player.playBeep(floorGrant, p.toneGain.use, startPlay);
                    // Under these two flags one or two more beep jitter buffers are queued after
                    // the tone, which lengthens the wait before silenceStarted passes its
                    // threshold.
                    if (isKyoceraHydroXtrm || isZebra) {
                        player.addBeepJitterBuffer(true);
                        if (isZebra) {
                            player.addBeepJitterBuffer(true);
                        }
                    }
                }
            }
        }
        return play;
    }

    /**
     * Reapplies the route with volume reset before the tone, so it is heard even after cleanup has
     * changed the route.
     */
    public void playCallLost() {
        Configuration.SoundProfile p = getSoundProfile();

        if (player != null) {
            if (callLost != null) {
                if (p.playCallLostTone.use) {
                    Debugger.i(TAG, "playing callLost");
                    setupAudio(true);
                    boolean startPlay = isSamsung || isKyoceraHydroLife || isLg;
                    player.addBeepJitterBuffer(startPlay);
                    startPlayerIfNeededAndAble();
                    player.playBeep(callLost, p.toneGain.use);
                }
            }
        }
    }

    /**
     * Shares the END_OF_THE_WORLD tone and its gating.
     */
    public void playTxRTTMessage() {
        playEndOfTheWorld(); // reuse this beep
    }

    /**
     * Plays the call-start tone at gain 0 after a voice call ends, but not under the isZebra flag.
     * While still in a call, focus is requested again after
     * REQUEST_AUDIO_FOCUS_AFTER_CS_CALL_DELAY ms.
     */
    public void voiceCallEnded() {
        if (player != null) {
            if (callStart != null && !isZebra) {
                Debugger.i(TAG, "voiceCallEnded: playing voice call ended beep");
                setupAudio(true);
                if (inCall) {
                    Util.Timer timer = new Util.Timer() {
                        @Override
                        public void expired() {
                            Debugger.w(TAG, "voiceCallEnded requestAudioFocus");
                            requestAudioFocus(true);
                        }
                    };
                    util.scheduleTimer(timer, REQUEST_AUDIO_FOCUS_AFTER_CS_CALL_DELAY);
                }
                player.addBeepJitterBuffer(false);
                startPlayerIfNeededAndAble();
                player.playBeep(callStart, 0);
            }
        }
    }

    /**
     * Four name/value rows; row 0 is a section header whose value is null.
     */
    public String[][] getDebugInfo() {
        String[][] info = new String[4][2];
        info[0][0] = "Voice";
        info[0][1] = null;
        info[1][0] = "LastSpeakerphoneState";
        info[1][1] = Boolean.toString(lastSpeakerPhoneState);
        info[2][0] = "Mode";
        info[2][1] = Integer.toString(mode);
        info[3][0] = "SpeakerPhoneDesired";
        info[3][1] = Boolean.toString(speakerPhoneDesired);
        return info;
    }

    /**
     * Reads a beeps resource into a 128000-byte buffer until EOF and returns a copy with each
     * 16-bit sample's bytes swapped, or null if the resource is missing or an IOException occurs.
     */
    private byte[] loadBeep(String filename) {
        byte[] snd = null;
        try {
            InputStream is = this.getClass().getResourceAsStream("beeps/" + filename);
            if (null != is) {
                byte[] beep = new byte[128000];
                byte[] tmp = beep;
                DataInputStream dis = new DataInputStream(is);
                int i = 0;
                do {
                    try {
                        beep[i++] = dis.readByte();
                    }
                    catch (EOFException eof) {
                        dis.close();
                        // The index was incremented before readByte threw, so i - 1 is the byte
                        // count. Example: four bytes 0x12 0x34 0x56 0x78 give i = 5 and a 4-byte
                        // result 0x34 0x12 0x78 0x56.
                        snd = new byte[i - 1];
                        // swap the byte order of each 16-bit sample
                        for (int j = 0; j < ((i - 1) / 2); j++) {
                            int lsb = (tmp[j * 2 + 1] & 255);
                            int msb = (tmp[j * 2] & 255);
                            int beepEl = ((lsb << 8) | msb);
                            snd[j * 2] = (byte) (beepEl >> 8);
                            snd[j * 2 + 1] = (byte) (beepEl & 0xFF);
                        }
                        break;
                    }
                } while (true);
            }
            else
                Debugger.i(TAG, "Could not find beep resource: " + filename);
        } catch (IOException ioe) {
            Debugger.e(TAG, "loadClip threw up: ", ioe);
        }

        return snd;
    }

    @Override
    public VoiceBlob allocateVoiceBlob() {
        VoiceBlob blob = new VoiceBlob();
        blob.data = new byte[255];
        return blob;
    }

    /**
     * Ends the call: it stops timers, player, recorder and emergency delivery, then restores
     * speaker, ringer and volume state. 500 ms later a timer restores the volume again, cleans up
     * Bluetooth, may reapply the speaker route and releases focus.
     */
    @Override
    public void cleanup(int voiceChannelId) {
        Debugger.i(TAG, "cleanup");
        if (null != bluetooth)
            bluetooth.stopBluetoothUsageTimer();
        // Stored before inCall is cleared and the routes are restored, so it records the volume
        // used during the call.
        storeCurrentVolume(isHeadsetPluggedIn());
        inCall = false;
        waitRecord = false;
        if (null != player) {
            player.stop();
            player.setModeContinuousPlayback(false);
        }
        if (null != recorder)
            recorder.stopRecord();
        if (null != emergencyVoice)
            emergencyVoice.stopVoiceDelivery();
        // Restores the speaker state only if setupAudio captured it during this call, then rearms
        // the capture for the next call.
        if (!audioStateNotSaved) {
            Debugger.i(TAG, "restoreAudioState, spkr " + audioManager.isSpeakerphoneOn()
                    + " -> " + lastSpeakerPhoneState);
            audioStateNotSaved = true;
            audioManager.setSpeakerphoneOn(lastSpeakerPhoneState);
            if (AndroidDevice.isSamsung()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
        if (lastRingerStateSaved) {
            Debugger.i(TAG, "restore ringer volume: " + lastRingerAudioVolume + ", " + lastRingerMode);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, lastRingerAudioVolume, 0);
            audioManager.setRingerMode(lastRingerMode);
            lastRingerStateSaved = false;
        }
        restoreCurrentVolume();
        Util.Timer timer = new Util.Timer() {
            @Override
            public void expired() {
                Debugger.w(TAG, "re-restoreCurrentVolume: " + doSetupSpeakerphone);
                restoreCurrentVolume();
                if (null != bluetooth)
                    bluetooth.cleanup(true);
                // Set by playEndlessAlert, so the route is reapplied once after the call cleanup
                // has reset the speakerphone.
                if (doSetupSpeakerphone) {
                    doSetupSpeakerphone = false;
                    setupSpeakerphone();
                }
                if (isZebra)
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                // Focus is kept while a two-pulse headset is plugged, the same case in which
                // requestAudioFocus asks for it unforced.
                if (!isTwoPulseHeadsetPluggedIn())
                    releaseAudioFocus();
            }
        };
        util.scheduleTimer(timer, 500);
    }

    @Override
    public void freeVoiceBlob(VoiceBlob blob) { }

    @Override
    public int getMode(int voiceChannelId) {
        return mode;
    }

    @Override
    public int getVocoderFormat() {
        int vbrMaxQuality = CBR_RATE[lastNetworkSpeedType];
        return (vbrMaxQuality == 10 ? (byte) 3 :
            (vbrMaxQuality == 5 ? (byte) 4 :
            (vbrMaxQuality == 2 ? (byte) 6 : (byte) 3)));
    }

    @Override
    public int playVoiceBlob(int voiceChannelId, VoiceBlob blob) {
        if (player != null) {
            lastNumFrames = blob.data[0];
            if (!firstBlobReceived) {
                firstBlobReceived = true;
                player.addVoiceJitterBuffer();
            }
            startPlayerIfNeededAndAble();
            return player.playVoiceBlob(blob, false);
        }
        return Voice.ReturnCode.FAILURE_GENERAL;
    }

    /**
     * Starts the player on audioStream unless it is already playing. While Bluetooth is available
     * but not ready, the start is deferred and the usage timer armed. player must be non-null,
     * since isPlaying is called directly.
     */
    private void startPlayerIfNeededAndAble() {
        if (!player.isPlaying()) {
            if (isBluetoothAvailable() && !bluetooth.isReady()) {
                Debugger.i(TAG, "Not starting player yet");
                if (null != bluetooth)
                    bluetooth.startBluetoothUsageTimer(Bluetooth.BTU_STATE_START_PLAYER);
            }
            else {
                if (null != bluetooth)
                    bluetooth.stopBluetoothUsageTimer();
                // Ensure we're using the correct stream to play the player
                if (isSamsung || isKyoceraHydroLife) {
                    if (null != bluetooth)
                        audioStream = AudioManager.STREAM_VOICE_CALL;
                }
                Debugger.i(TAG, "Starting player");
                player.start(audioStream);
            }
        }
    }

    @Override
    public boolean getRecorderBusy() {
        return mode == Voice.Mode.RECORD;
    }

    /**
     * Set by registerObserver or setObserver. stopVoiceRecordInternal calls recordComplete on it,
     * and setEmergencyVoice hands it on.
     */
    private Voice.Observer observer;

    @Override
    public void registerObserver(int voiceChannelId, Voice.Observer observer) {
        this.observer = observer;
    }

    @SuppressLint("InlinedApi")
    private void setupAudio(boolean reset) {
        Debugger.i(TAG, "setupAudio: " + reset
                + ", btAvailable=" + ((null != bluetooth) ? bluetooth.isAvailable() : "false")
                + ", btReady=" + ((null != bluetooth) ? bluetooth.isReady() : "false"));

        if (reset && isZebra)
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Captures the speakerphone state before the first change of a call, so cleanup can put it
        // back.
        if (audioStateNotSaved) {
            lastSpeakerPhoneState = audioManager.isSpeakerphoneOn();
            audioStateNotSaved = false;
        }

        // With a Bluetooth device available the speaker choice and volume step are skipped
        // entirely.
        if (null != bluetooth && bluetooth.isAvailable()) {
            bluetooth.setupAudio();
        } else {
            Debugger.i(TAG, "setupAudio: path: "
                    + ((null != headsetReceiver) ? headsetReceiver.getState() : "null")
                    + ", " + speakerPhoneDesired + ", " + forceEarpiece);
            // Speakerphone needs all three: earpiece not forced, no wired headset and speaker
            // desired; any other case goes to the earpiece or headset.
            if (!forceEarpiece && !isHeadsetPluggedIn()
                    && speakerPhoneDesired) {
                audioManager.setSpeakerphoneOn(true);
                Debugger.i(TAG, "setupAudio: speakerphone: getMode: "
                        + audioManager.getMode());
            } else {
                // On devices matched by this AndroidDevice check with no wired headset, the mode
                // is also changed for the earpiece path.
                if (AndroidDevice.isSamsung() && !isHeadsetPluggedIn())
                    audioManager.setMode(MODE_FMRADIO); // earpiece
                audioManager.setSpeakerphoneOn(false);
                Debugger.i(TAG, "setupAudio: earpiece: getMode: "
                        + audioManager.getMode());
            }

            setupVolume(reset);
        }
    }

    /**
     * Raises the stream to the profile's call-volume floor only when reset is set. Example: max 15
     * and callVolume 60 give min 9, so a current 5 becomes 9, while 12 stays 12. Otherwise the
     * current value is written back unchanged.
     */
    private void setupVolume(boolean reset) {
        int cur = audioManager.getStreamVolume(audioStream);
        Configuration.SoundProfile p = getSoundProfile();
        int max = audioManager.getStreamMaxVolume(audioStream);
        int min = ((max * p.callVolume.use) / 100);

        Debugger.i(TAG, "volume = min:" + min + ", cur:" + cur + ", max:" + max);

        if (reset && cur < min) {
            Debugger.i(TAG, "set stream volume (min) to " + min + "/" + max);
            audioManager.setStreamVolume(audioStream, min, 0);
        } else {
            Debugger.i(TAG, "leave stream volume as " + cur + "/" + max);
            audioManager.setStreamVolume(audioStream, cur, 0);
        }
    }

    /**
     * Same speaker or earpiece choice as setupAudio, but without Bluetooth, state capture or
     * volume changes; used by the delayed cleanup timer.
     */
    private void setupSpeakerphone() {
        Debugger.i(TAG, "setupSpeakerphone: path: "
                + ((null != headsetReceiver) ? headsetReceiver.getState() : "null")
                + ", " + speakerPhoneDesired + ", " + forceEarpiece);
        if (!forceEarpiece && !isHeadsetPluggedIn() && speakerPhoneDesired) {
            audioManager.setSpeakerphoneOn(true);
            Debugger.i(TAG, "setupSpeakerphone: speakerphone: getMode: " + audioManager.getMode());
        } else {
            if (AndroidDevice.isSamsung() && !isHeadsetPluggedIn())
                audioManager.setMode(MODE_FMRADIO); // earpiece
            audioManager.setSpeakerphoneOn(false);
            Debugger.i(TAG, "setupSpeakerphone: earpiece: getMode: " + audioManager.getMode());
        }
    }

    @Override
    public int startVoicePlayback(int voiceChannelId) {
        Debugger.i(TAG, "StartVoicePlayback");
        if (isKyoceraHydroXtrm && forceEarpiece && !isBluetoothAvailable()) {
            forceEarpiece = false;
            setupAudio(false);
        }
        mode = Voice.Mode.PLAY;
        firstBlobReceived = false;
        playFloorTaken();
        return Voice.ReturnCode.SUCCESS;
    }

    @Override
    public int stopVoicePlayback(int voiceChannelId) {
        Debugger.i(TAG, "StopVoicePlayback");
        mode = Voice.Mode.IDLE;
        waitRecord = false;
        return Voice.ReturnCode.SUCCESS;
    }

    @Override
    public int startVoiceRecord(int voiceChannelId) {
        Debugger.i(TAG, "StartVoiceRecord");
        return emergencyVoice != null
                ? emergencyVoice.startVoiceDelivery()
                : startVoiceRecordInternal(false);
    }

    /**
     * Resets the speaker preference and route, then switches the codec to the emergency quality
     * and frame count. It records without waiting for a grant tone.
     */
    public int startVoiceRecordEmergency() {
        Debugger.i(TAG, "StartVoiceRecordEmergency: " + speakerPhoneDesired);
        speakerPhoneDesired = config.startCallWithSpeaker.use;
        setupAudio(true);
        vocoder.setQuality(getEmergencyBurstQuality());
        lastNumFrames = vocoder.getNumFrames();
        return startVoiceRecordInternal(true);
    }

    /**
     * Enters RECORD mode, then either waits for the grant tone to finish (waitRecord) or turns
     * delivery on at once. The recorder is started only if it is not already held open for a
     * headset.
     */
    private int startVoiceRecordInternal(boolean emergency) {
        mode = Voice.Mode.RECORD;
        // The mode is set first, so code that sees the recorder start treats it as transmitting.
        // Emergency recording never plays the grant tone.
        if (!emergency && playFloorGrant()) {
            Debugger.i(TAG, "Waiting to start recorder");
            waitRecord = true;
        } else {
            if (null == recorder)
                return Voice.ReturnCode.FAILURE_GENERAL;
            recorder.setDeliverAudio(true);
            // With Bluetooth available the recorder is not started here; audioConnected or
            // setupAudioForFocusGain opens it, and this only enables delivery.
            if (!(isCasioCommando4G && isHeadsetPluggedIn()) && !isBluetoothAvailable())
                recorder.startRecord();
        }
        return Voice.ReturnCode.SUCCESS;
    }

    @Override
    public int stopVoiceRecord(int voiceChannelId) {
        Debugger.i(TAG, "StopVoiceRecord");
        return emergencyVoice != null
                ? emergencyVoice.stopVoiceDelivery()
                : stopVoiceRecordInternal();
    }

    public int stopVoiceRecordEmergency() {
        Debugger.i(TAG, "StopVoiceRecordEmergency");
        return stopVoiceRecordInternal();
    }

    /**
     * A recorder held open for a headset is only muted, and completion is reported directly;
     * otherwise the recorder is stopped. observer must be set on the muted path and the waitRecord
     * path.
     */
    private int stopVoiceRecordInternal() {
        if (null != recorder) {
            if ((isCasioCommando4G && isHeadsetPluggedIn()) || isBluetoothAvailable()) {
                recorder.setDeliverAudio(false); // Turn OFF audio delivery
                observer.recordComplete();
            } else {
                recorder.stopRecord();
            }
        }
        mode = Voice.Mode.IDLE;
        // The recorder never started, so completion is reported here in its place.
        if (waitRecord) {
            Debugger.w(TAG, "Stop record while waiting to start. Tell core");
            waitRecord = false;
            observer.recordComplete();
        }
        return Voice.ReturnCode.SUCCESS;
    }

    public void setObserver(Voice.Observer observer) {
        this.observer = observer;
    }

    public Voice.Observer getObserver() {
        // While an EmergencyVoice is set it serves as the observer, in place of the one stored
        // here.
        return emergencyVoice == null ? this.observer : emergencyVoice;
    }

    @Override
    public void headsetState(final int state, int microphone) {
        Debugger.i(TAG, "headsetState: " + state + ", " + microphone);
        if (state == HeadsetReceiver.HEADSET_STATE_PLUGGED) {
            if (config.headsetSoundProfile.headsetType.use == Configuration.HEADSET_TYPE_TWO_PULSE) {
                requestAudioFocus(false);
            }
        }

        new Thread() {
            @Override
            public void run() {
                if (inCall) {
                    setupAudio(false);
                    if (isCasioCommando4G && null != recorder && mode != Voice.Mode.RECORD) {
                        if (state == HeadsetReceiver.HEADSET_STATE_PLUGGED) {
                            recorder.setDeliverAudio(false);
                            recorder.startRecord();
                        } else {
                            recorder.stopRecord();
                            recorder.setDeliverAudio(true);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * True for an allowed and available Bluetooth device or a plugged wired headset; this picks
     * the headset sound profile.
     */
    public boolean isHeadset() {
        return (isBluetoothAllowed() && isBluetoothAvailable()) || isHeadsetPluggedIn();
    }

    @TargetApi(14)
    public void resetBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            boolean allow = isBluetoothAllowed();

            Debugger.i(TAG, "resetBluetooth: " + allow + ", " + bluetooth);

            if (allow) {
                if (bluetooth != null)
                    bluetooth.quit();
                bluetooth = new Bluetooth(ctx, util);
                bluetooth.init();
                bluetooth.setListener(bluetoothListener);
            }
        }
    }

    public void mute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    public void setSpeakerphoneState(boolean on) {
        // Stores the preference and reapplies the route without a volume reset.
        speakerPhoneDesired = on;
        setupAudio(false);
    }

    public boolean getSpeakerphoneState() {
        return speakerPhoneDesired;
    }

    public int getRingerMode() {
        return audioManager.getRingerMode();
    }

    /**
     * Starts the call-start loop 100 ms later and marks the speaker route to be reapplied by the
     * next cleanup timer. Turning it off only removes a pending run.
     */
    public void playEndlessAlert(boolean on) {
        if (on) {
            Debugger.i(TAG, "start endless alert task");
            doSetupSpeakerphone = true;
            handler.postDelayed(playCallStartTask, 100L);
        } else {
            Debugger.i(TAG, "stop endless alert task");
            handler.removeCallbacks(playCallStartTask);
        }
    }

    /**
     * Enabling while already enabled is ignored, so the index of the running loop is kept. The
     * first pass runs 100 ms later, then every RX_NEW_MESSAGE_START_DELAY ms.
     */
    public void playRxNewMessageAlert(boolean on, int index) {
        Debugger.i(TAG, "playRxNewMessageAlert: enable=" + on + ", index=" + index);
        if (on) {
            if (!rxNewMessageAlertEnabled) {
                rxNewMessageAlertEnabled = true;
                rxNewMessageAlertIndex = index;
                handler.postDelayed(playRxNewMessageTask, 100L);
            }
        } else {
            rxNewMessageAlertEnabled = false;
            handler.removeCallbacks(playRxNewMessageTask);
        }
    }

    public boolean getRxNewMessageAlertEnabled() {
        return rxNewMessageAlertEnabled;
    }

    public void setNetworkSpeedType(int networkSpeedType) {
        // Must be 0 to 6 for CBR_RATE; it takes effect at the next callStart and getVocoderFormat.
        lastNetworkSpeedType = networkSpeedType;
    }

    @Override
    public void fillHole(int voiceChannelId) {
        Debugger.i(TAG, "fillHole: " + lastNumFrames);
        if (player != null) {
            VoiceBlob blob = allocateVoiceBlob();
            if (null == blob)
                return;
            blob.length = vocoder.fillHole(blob.data, lastNumFrames);
            player.playVoiceBlob(blob, true);
        }
    }

    public void setEmergencyVoice(EmergencyVoice ev) {
        // Only the observer held at this moment is registered with the EmergencyVoice.
        emergencyVoice = ev;
        if (null != emergencyVoice)
            emergencyVoice.registerObserver(observer);
    }

    public int getEmergencyBurstQuality() {
        // Always CBR_RATE[4], which is 2.
        return CBR_RATE[4];
    }

    @Override
    public int getEmergencyBurstNumFrames() {
        return vocoder.getNumFramesForQuality(getEmergencyBurstQuality());
    }

    @SuppressLint("InlinedApi")
    public void requestAudioFocus(boolean force) {
        boolean isTwoPulseHeadset = isTwoPulseHeadsetPluggedIn();

        Debugger.i(TAG, "requestAudioFocus force="
                + force + ", is2PHeadset=" + isTwoPulseHeadset
                + ", currentAudioFocus=" + currentAudioFocus);

        // do we already have one ?
        if (currentAudioFocus == AudioManager.AUDIOFOCUS_GAIN
                || currentAudioFocus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                || (currentAudioFocus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE))
            return;

        // request audio focus when forced or when a two-pulse headset is plugged in
        if (force || isTwoPulseHeadset) {
            try {
                int gain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                if (isTwoPulseHeadset)
                    gain = AudioManager.AUDIOFOCUS_GAIN;
                else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                    gain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
                int result = audioManager.requestAudioFocus(this,
                        audioStream,
                        gain);
                Debugger.i(TAG, "requestAudioFocus result: " + result);
                // The requested gain is stored as the held focus, so it is not requested again
                // until a loss or release.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    currentAudioFocus = gain;
                    setupAudioForFocusGain();
                }
            } catch (Exception e) {
                Debugger.e(TAG, "Fail requestAudioFocus: " + e.toString());
            }
        }
    }

    public void releaseAudioFocus() {
        Debugger.i(TAG, "releaseAudioFocus, currentAudioFocus="
                + currentAudioFocus);
        // Loss values and the sentinel are not positive, so focus is abandoned only while a gain
        // is held. The sentinel is set before abandoning.
        if (currentAudioFocus > 0) {
            try {
                currentAudioFocus = AUDIOFOCUS_UNKNOWN;
                audioManager.abandonAudioFocus(this);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Debugger.i(TAG, "onAudioFocusChange: " + currentAudioFocus + " -> " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                // Repeating the same value is ignored, so setup is not redone for a gain already
                // held.
                if (currentAudioFocus != focusChange) {
                    currentAudioFocus = focusChange;
                    setupAudioForFocusGain();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (currentAudioFocus != focusChange) {
                    currentAudioFocus = focusChange;
                    try {
                        audioManager.unregisterMediaButtonEventReceiver(remoteControlReceiver);
                    } catch (Exception e) {
                    }
                    int result = audioManager.abandonAudioFocus(this);
                    Debugger.i(TAG, "onAudioFocusChange: abandonAudioFocus result: " + result);
                    Debugger.i(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS: "
                            + inCall + ", " + bluetooth);
                    if (inCall) {
                        // Same rule as in audioDisconnected: a recorder held open for a headset is
                        // closed and delivery switched back on, unless transmitting or the
                        // isCasioCommando4G wired headset is plugged.
                        if (mode != Voice.Mode.RECORD &&
                                !(isCasioCommando4G && isHeadsetPluggedIn())) {
                            recorder.stopRecord();
                            recorder.setDeliverAudio(true);
                        }
                        if (null != bluetooth)
                            bluetooth.cleanup(false);
                    }
                }
                break;

            default:
                Debugger.w(TAG, "onAudioFocusChange: IGNORED " + focusChange);
                // Storing an unhandled value such as a duckable loss also lets a later
                // requestAudioFocus try again, since it is not a gain.
                currentAudioFocus = focusChange;
                break;
        }
    }

    /**
     * Re-registers the media button receiver and, during a call, resets the route and volume. It
     * then opens the recorder if transmitting or a headset needs it held open, and starts the
     * player if possible.
     */
    private void setupAudioForFocusGain() {
        Debugger.i(TAG, "setupAudioForFocusGain, inCall=" + inCall
                + ", " + ((null != recorder) ? recorder.getRecordState() : "null")
                + ", " + mode + ", " + isCasioCommando4G + ", " + isHeadsetPluggedIn()
                + ", " + isBluetoothAvailable()
                + ", " + ((null != bluetooth) ? bluetooth.isReady() : "null"));
        try {
            audioManager.registerMediaButtonEventReceiver(remoteControlReceiver);
        } catch (Exception e) {
            Debugger.e(TAG, "Fail setupAudioForFocusGain  requestAudioFocus: " + e.toString());
        }
        if (inCall) {
            setupAudio(true);
            if (null != recorder) {
                // The recorder opens only when not already recording and when transmitting, when
                // the isCasioCommando4G wired headset is plugged or when Bluetooth is ready.
                // Delivery stays off unless in RECORD mode.
                if (recorder.getRecordState() != AudRec.State.RECORDING &&
                        (mode == Voice.Mode.RECORD ||
                        (isCasioCommando4G && isHeadsetPluggedIn()) ||
                        (isBluetoothAvailable() && bluetooth.isReady()))) {
                    if (mode != Voice.Mode.RECORD)
                        recorder.setDeliverAudio(false);
                    recorder.startRecord();
                }
            }
            if (null != player)
                startPlayerIfNeededAndAble();

            setupVolume(true);
        }
    }

    /**
     * During a call, asks an available but not yet ready Bluetooth device to set up audio; called
     * when the player or recorder stops.
     */
    private void switchToBluetoothHeadset() {
        if (null != bluetooth && inCall) {
            boolean available = bluetooth.isAvailable();
            Debugger.i(TAG, "switchToBluetoothHeadset: avail=" + available);
            if (available) {
                if (!bluetooth.isReady())
                    bluetooth.setupAudio();
            }
        }
    }

    /**
     * Registers for wired-headset plug broadcasts once. On failure the receiver is dropped, so
     * headset checks report unplugged.
     */
    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            // install headset listener
            Debugger.i(TAG, "registerHeadsetReceiver");

            try {
                headsetReceiver = new HeadsetReceiver(ctx);
                ctx.registerReceiver(headsetReceiver,
                        new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                headsetReceiver.setListener(this);
            } catch (Exception e) {
                Debugger.e(TAG, "exception in registerHeadsetReceiver: " + e.toString());
                headsetReceiver = null;
            }
        }
    }

    private boolean isHeadsetPluggedIn() {
        if (null == headsetReceiver) {
            return false;
        }
        return headsetReceiver.getState() == HeadsetReceiver.HEADSET_STATE_PLUGGED;
    }

    private boolean isTwoPulseHeadsetPluggedIn() {
        // Dereferences config, so it must be set before focus or cleanup code reaches this.
        return isHeadsetPluggedIn()
                && (config.headsetSoundProfile.headsetType.use == Configuration.HEADSET_TYPE_TWO_PULSE);
    }

    /**
     * Creates a default Configuration when none is set, so later reads of config also see it. The
     * headset profile is used whenever isHeadset is true.
     */
    private Configuration.SoundProfile getSoundProfile() {
        if (null == config) {
            Debugger.e(TAG, "no config. create default one");
            config = new Configuration();
        }
        return isHeadset()
                ? config.headsetSoundProfile
                : config.defaultSoundProfile;
    }

    /**
     * When the recorder stops, a forced earpiece under the isKyoceraHydroXtrm flag is released,
     * and a pending Bluetooth route is set up.
     */
    public class AudRecListener implements AudRec.Listener {
        @Override
        public void recorderStopped() {
            Debugger.i(TAG, "recorderStopped");
            if (isKyoceraHydroXtrm && !isBluetoothAvailable()) {
                forceEarpiece = false;
                setupAudio(false);
            }
            switchToBluetoothHeadset();
        }
    }

    /**
     * False until config and its allowBluetooth entry exist.
     */
    private boolean isBluetoothAllowed() {
        boolean allow = false;
        if (null != config && null != config.allowBluetooth)
            allow = config.allowBluetooth.use;
        Debugger.i(TAG, "isBluetoothAllowed: " + allow + ", " + config);
        return allow;
    }

    private boolean isBluetoothAvailable() {
        return null != bluetooth && bluetooth.isAvailable();
    }

    /**
     * Reacts to the player stopping by switching the stream back for two device flags, releasing a
     * forced earpiece and trying the Bluetooth route.
     */
    public class AudPlyListener implements AudPly.Listener {
        @Override
        public void playerStopped() {
            Debugger.i(TAG, "player stopped");
            if (isSamsung || isKyoceraHydroLife)
                audioStream = AudioManager.STREAM_MUSIC;
            // stop forcing the earpiece
            if (isKyoceraHydroXtrm && !isBluetoothAvailable()) {
                forceEarpiece = false;
                setupAudio(false);
            }
            switchToBluetoothHeadset();
        }
        @Override
        public void silenceStarted(int numFrames) {
            Debugger.i(TAG, "SilenceStarted: " + numFrames);
            int minFrames = 4; // silent frames to wait before starting the recorder
            if ((isCasioCommando4G && isHeadsetPluggedIn()) || isKyoceraBrigadier
                    || isKyoceraHydroLife) {
                minFrames = 8;
            } else if (isKyoceraHydroXtrm) {
                minFrames = 12;
            }
            // waitRecord is set while the floor grant tone plays
            if (waitRecord && numFrames == 8 && isKyoceraHydroXtrm && !isBluetoothAvailable()) {
                forceEarpiece = true;
                setupAudio(false);
            }
            // The flag is cleared before starting, so a later silence report does not start the
            // recorder twice. A recorder already held open for a headset only gets delivery turned
            // on.
            if (waitRecord && numFrames > minFrames) {
                waitRecord = false;
                recorder.setDeliverAudio(true);
                if (!(isCasioCommando4G && isHeadsetPluggedIn()) && !isBluetoothAvailable()) {
                    recorder.startRecord();
                }
            }
        }
    }
}
