// Stand-in for the card-reader SDK's AudioReaderConfiguration: the settings of the headset-jack
// (audio) card reader, kept until AudioLink.applyConfiguration takes them.
package com.syvivia.mobile.android.scra;

public class AudioReaderConfiguration {

    public enum WAVE_FORM_SIGNAL_TYPE {
        SQUARE, SINE
    }

    private static AudioReaderConfiguration instance;

    private WAVE_FORM_SIGNAL_TYPE waveForm;
    private int inputSampleRate;
    private float halfBitLimit;
    private int inputAudioFormat;
    private int outputAudioFormat;
    private int inputChannelConfig;
    private int audioSource;
    private int interPacketTimeout;
    private int interTransactionTimeout;
    private int intraPacketTimeout;
    private float lower3BitLimit;
    private int lowerSyncSampleLimit;
    private int maxBitPosition;
    private float readerBaud;
    private float samplesPerBit;
    private float upper3BitLimit;
    private int upperSyncSampleLimit;
    private int outputMode;
    private int outputSampleRate;
    private int outputStreamType;
    private boolean logicInverted;
    private short highComparatorThreshold;
    private short lowComparatorThreshold;
    private short highSample;
    private short lowSample;
    private short logicHigh;
    private short logicLow;

    public static synchronized AudioReaderConfiguration getInstance() {
        if (instance == null) {
            instance = new AudioReaderConfiguration();
        }
        return instance;
    }

    public void setWaveForm(WAVE_FORM_SIGNAL_TYPE waveForm) {
        this.waveForm = waveForm;
    }

    public void setInputSampleRate(int inputSampleRate) {
        this.inputSampleRate = inputSampleRate;
    }

    public void setHalfBitLimit(float halfBitLimit) {
        this.halfBitLimit = halfBitLimit;
    }

    public void setInputAudioFormat(int inputAudioFormat) {
        this.inputAudioFormat = inputAudioFormat;
    }

    public void setOutputAudioFormat(int outputAudioFormat) {
        this.outputAudioFormat = outputAudioFormat;
    }

    public void setInputChannelConfig(int inputChannelConfig) {
        this.inputChannelConfig = inputChannelConfig;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public void setInterPacketTimeout(int interPacketTimeout) {
        this.interPacketTimeout = interPacketTimeout;
    }

    public void setInterTransactionTimeout(int interTransactionTimeout) {
        this.interTransactionTimeout = interTransactionTimeout;
    }

    public void setIntraPacketTimeout(int intraPacketTimeout) {
        this.intraPacketTimeout = intraPacketTimeout;
    }

    public void setLower3BitLimit(float lower3BitLimit) {
        this.lower3BitLimit = lower3BitLimit;
    }

    public void setLowerSyncSampleLimit(int lowerSyncSampleLimit) {
        this.lowerSyncSampleLimit = lowerSyncSampleLimit;
    }

    public void setMaxBitPosition(int maxBitPosition) {
        this.maxBitPosition = maxBitPosition;
    }

    public void setReaderBaud(float readerBaud) {
        this.readerBaud = readerBaud;
    }

    public void setSamplesPerBit(float samplesPerBit) {
        this.samplesPerBit = samplesPerBit;
    }

    public void setUpper3BitLimit(float upper3BitLimit) {
        this.upper3BitLimit = upper3BitLimit;
    }

    public void setUpperSyncSampleLimit(int upperSyncSampleLimit) {
        this.upperSyncSampleLimit = upperSyncSampleLimit;
    }

    public void setOutputMode(int outputMode) {
        this.outputMode = outputMode;
    }

    public void setOutputSampleRate(int outputSampleRate) {
        this.outputSampleRate = outputSampleRate;
    }

    public void setOutputStreamType(int outputStreamType) {
        this.outputStreamType = outputStreamType;
    }

    public void setLogicInverted(boolean logicInverted) {
        this.logicInverted = logicInverted;
    }

    public void setHighComparatorThreshold(short highComparatorThreshold) {
        this.highComparatorThreshold = highComparatorThreshold;
    }

    public void setLowComparatorThreshold(short lowComparatorThreshold) {
        this.lowComparatorThreshold = lowComparatorThreshold;
    }

    public void setHighSample(short highSample) {
        this.highSample = highSample;
    }

    public void setLowSample(short lowSample) {
        this.lowSample = lowSample;
    }

    public void setLogicHigh(short logicHigh) {
        this.logicHigh = logicHigh;
    }

    public void setLogicLow(short logicLow) {
        this.logicLow = logicLow;
    }
}
