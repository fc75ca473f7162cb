/*
 * Carries push-to-talk audio chunks as binary messages in both directions. Outgoing, formatMessage
 * writes the stream state, ID and sequence number, adds the audio format when the chunk opens a
 * stream, then appends the raw payload behind a length prefix that counts itself. Incoming,
 * readMessage parses the same layout from the payload held by the base class. It configures the
 * audio track and compression from a chunk that carries format data and hands each chunk's audio
 * to MediaManager, starting playback when a tail or full chunk arrives.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.media.MediaManager;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

import java.io.ByteArrayOutputStream;

public class PTTMessage extends RMPBinaryMessage
{
    /**
     * Builds an outgoing chunk; for full or head states both designators are written, so they must
     * be non-null or formatting fails and returns an empty string.
     */
    public PTTMessage(HeaderInfo headerInfo, byte[] payload,
            int streamState, int streamID, int sequenceNumber, int streamKind,
            int streamFlags, int sampleRate, int sampleSizeInBits,
            int numberOfChannels, String signDesignator,
            String endianDesignator)
    {
        super(headerInfo, payload, MainAnchorPoint.getAnchor());

        m_StreamState = streamState;
        m_StreamID = streamID;
        m_SequenceNumber = sequenceNumber;
        m_StreamKind = streamKind;
        m_StreamFlags = streamFlags;
        m_SampleRate = sampleRate;
        m_SampleSizeInBits = sampleSizeInBits;
        m_NumberOfChannels = numberOfChannels;
        m_SignDesignator = signDesignator;
        m_EndianDesignator = endianDesignator;
        m_RMLogger = RMLogger.getInstance();
    }

    /**
     * Builds an incoming chunk from raw text; the stream fields keep their defaults until
     * readMessage parses them.
     */
    public PTTMessage(String sMsg, MainAnchorPoint anchor)
    {
        super(sMsg, anchor);
        m_RMLogger = RMLogger.getInstance();
    }

    @Override
    public String formatMessage()
    {
        try
        {
            // The message is built twice, and this first pass only measures the length of
            // everything except the length prefix.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(MessageFormatter.SOM_StartOfMsg);

            baos.write(m_HeaderInfo.formatProtocolSection().getBytes(
                    MainAnchorPoint.getCharset()));

            baos.write(MessageFormatter.SOX_StartOfInfo);

            // State, stream ID and sequence number are written in hexadecimal, so stream ID 255
            // becomes "ff"; readMessage parses them back with radix 16.
            baos.write(Integer.toHexString(m_StreamState).getBytes(
                    MainAnchorPoint.getCharset()));
            baos.write(MessageFormatter.FSP_InfoSecFieldSep);
            baos.write(Integer.toHexString(m_StreamID).getBytes(
                    MainAnchorPoint.getCharset()));
            baos.write(MessageFormatter.FSP_InfoSecFieldSep);
            baos.write(Integer.toHexString(m_SequenceNumber).getBytes(
                    MainAnchorPoint.getCharset()));
            
            // stream kind and flags are only present if this is the beggining of a stream
            if (m_StreamState == PTTMessage.PTT_FULL_MESSAGE | m_StreamState == PTTMessage.PTT_HEAD_MESSAGE)
            {
                // Kind and flags are hex and separated by SSP; sample rate, sample size and
                // channel count are decimal and, with the two designators, are separated by ZSP
                // inside the third SSP subsection.
                baos.write(MessageFormatter.FSP_InfoSecFieldSep);
                baos.write(Integer.toHexString(m_StreamKind).getBytes(
                        MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.SSP_InfoSubSecSep);
                baos.write(Integer.toHexString(m_StreamFlags).getBytes(
                        MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.SSP_InfoSubSecSep);
                baos.write(Integer.toString(m_SampleRate).getBytes(
                        MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.ZSP_InfoZubFieldSep);
                baos.write(Integer.toString(m_SampleSizeInBits).getBytes(
                        MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.ZSP_InfoZubFieldSep);
                baos.write(Integer.toString(m_NumberOfChannels).getBytes(
                        MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.ZSP_InfoZubFieldSep);
                baos.write(m_SignDesignator.getBytes(
                        MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.ZSP_InfoZubFieldSep);
                baos.write(m_EndianDesignator.getBytes(
                        MainAnchorPoint.getCharset()));
            }

            baos.write(MessageFormatter.SOX_StartOfInfo);

            // The payload bytes go in unchanged after a second SOX, which divides the metadata
            // from the audio.
            baos.write(binaryPayload);

            baos.write(MessageFormatter.EOM_EndOfMsg);

            // The prefix counts its own digits; the size includes the SOM byte. Example: a 98-byte
            // body has a 2-digit length, giving 100, and since 100 needs 3 digits one more byte is
            // added, so the prefix reads 101.
            int size = baos.size();
            int msgSizeCharacters = String.valueOf(size).length();
            int totalSize = size + msgSizeCharacters;
            if (String.valueOf(totalSize).length() > msgSizeCharacters)
                totalSize += 1; // add an additional byte

            // The second pass writes the same bytes with the total inserted after SOM; any layout
            // change must be made in both passes or the prefix will not match the message.
            baos = new ByteArrayOutputStream();

            baos.write(MessageFormatter.SOM_StartOfMsg);
            baos.write(String.valueOf(totalSize).getBytes(MainAnchorPoint.getCharset()));
            baos.write(m_HeaderInfo.formatProtocolSection().getBytes(MainAnchorPoint.getCharset()));
            baos.write(MessageFormatter.SOX_StartOfInfo);
            baos.write(Integer.toHexString(m_StreamState).getBytes(MainAnchorPoint.getCharset()));
            baos.write(MessageFormatter.FSP_InfoSecFieldSep);
            baos.write(Integer.toHexString(m_StreamID).getBytes(MainAnchorPoint.getCharset()));
            baos.write(MessageFormatter.FSP_InfoSecFieldSep);
            baos.write(Integer.toHexString(m_SequenceNumber).getBytes(MainAnchorPoint.getCharset()));
            
            // stream kind and flags are only present if this is the beggining of a stream
            if (m_StreamState == PTTMessage.PTT_FULL_MESSAGE | m_StreamState == PTTMessage.PTT_HEAD_MESSAGE)
            {
                baos.write(MessageFormatter.FSP_InfoSecFieldSep);
                baos.write(Integer.toHexString(m_StreamKind).getBytes(MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.SSP_InfoSubSecSep);
                baos.write(Integer.toHexString(m_StreamFlags).getBytes(MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.SSP_InfoSubSecSep);
                baos.write(Integer.toString(m_SampleRate).getBytes(MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.ZSP_InfoZubFieldSep);
                baos.write(Integer.toString(m_SampleSizeInBits).getBytes(MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.ZSP_InfoZubFieldSep);
                baos.write(Integer.toString(m_NumberOfChannels).getBytes(MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.ZSP_InfoZubFieldSep);
                baos.write(m_SignDesignator.getBytes(MainAnchorPoint.getCharset()));
                baos.write(MessageFormatter.ZSP_InfoZubFieldSep);
                baos.write(m_EndianDesignator.getBytes(MainAnchorPoint.getCharset()));
            }

            baos.write(MessageFormatter.SOX_StartOfInfo);
            baos.write(binaryPayload);            
            baos.write(MessageFormatter.EOM_EndOfMsg);

            return new String(baos.toByteArray(), MainAnchorPoint.getCharset());
        }
        catch (Exception e)
        {
            // Any failure, such as a null header or designator, is logged when error logging is
            // on, and the method then returns an empty string.
            if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
                m_RMLogger.log(this, UsefulTools.getExceptionStackTrace(e),
                        RMLogger.DEBUG_CAT_ERROR);
        }

        return "";
    }

    public void readMessage()
    {
        try
        {
            // Metadata runs up to the first SOX in the payload; if there is none, indexOf gives -1
            // and substring throws, so nothing is parsed or played.
            int soxIndex_withinPayload = m_Payload.indexOf(MessageFormatter.SOX_StartOfInfo);
            String metaInfo = m_Payload.substring(0, soxIndex_withinPayload);
            // A limit of -1 keeps trailing empty fields, so field positions stay fixed.
            String[] metaStrings = metaInfo.split(String.valueOf(MessageFormatter.FSP_InfoSecFieldSep), -1);

            m_StreamState = Integer.parseInt(metaStrings[0], 16);
            m_StreamID = Integer.parseInt(metaStrings[1], 16);
            m_SequenceNumber = Integer.parseInt(metaStrings[2], 16);

            // if there are more than 3 fields that mean there are more flags,
            // kinds
            // and attrubutes present
            if (metaStrings.length >= 4)
            {
                // A fourth field is present only on chunks that carry format data; its subsections
                // are kind, flags, then ZSP-separated attributes, of which only rate, sample size
                // and channel count are read back.
                String[] infoStrings = metaStrings[3].split(String.valueOf(MessageFormatter.SSP_InfoSubSecSep), -1);
                m_StreamKind = Integer.parseInt(infoStrings[0], 16);
                m_StreamFlags = Integer.parseInt(infoStrings[1], 16);

                String[] streamAttributes = infoStrings[2].split(String.valueOf(MessageFormatter.ZSP_InfoZubFieldSep), -1);
                m_SampleRate = Integer.parseInt(streamAttributes[0]);
                m_SampleSizeInBits = Integer.parseInt(streamAttributes[1]);
                m_NumberOfChannels = Integer.parseInt(streamAttributes[2]);
                // A chunk that carries format data counts as not yet configured, which triggers
                // the audio setup below.
                m_IsConfigured = false;

            }
            // otherwise it is configured
            else
            {
                // Chunks without format data reuse the settings applied from the chunk that
                // carried them.
                m_IsConfigured = true;
            }

            // Everything after the first SOX is audio; it must be set before setAudioTrack, which
            // passes it on.
            m_Content = m_Payload.substring(soxIndex_withinPayload + 1).getBytes(MainAnchorPoint.getCharset());

            
            // If it is not configured yet, determine the format of the audio
            // and set it
            if (!m_IsConfigured)
            {
                setAudioTrack();
                setCompression(m_StreamFlags);
            }
            
            // play at the tail of a stream, or at a complete single (full) message
            if (MainAnchorPoint.getAnchor().usePTTPlayThread())
            {
                // Every chunk is queued, but only a tail (state 3) or full (state 0) chunk flushes
                // the queue in play-thread mode; other states only accumulate.
                MediaManager.getInstance().enqueueAudio(m_Content);
                if (m_StreamState == PTTMessage.PTT_TAIL_MESSAGE || m_StreamState == PTTMessage.PTT_FULL_MESSAGE)
                {
                    MediaManager.getInstance().flushContent();
                }
            }
            else
            {
                MediaManager.getInstance().enqueueAudio(m_Content);
                if (m_StreamState == PTTMessage.PTT_TAIL_MESSAGE || m_StreamState == PTTMessage.PTT_FULL_MESSAGE)
                {
                    // Without the play thread, the same tail or full condition starts playback
                    // directly.
                    MediaManager.getInstance().playAudio(true);
                }
            }
        }
        catch (Exception e)
        {
            // A parse or playback failure is logged and the chunk is dropped.
            if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
                m_RMLogger.log(this, UsefulTools.getExceptionStackTrace(e),
                        RMLogger.DEBUG_CAT_ERROR);
        }
    }

    private void setAudioTrack()
    {
        MainAnchorPoint.getAnchor().setAudioTrack(m_NumberOfChannels,
                m_SampleSizeInBits, m_SampleRate, m_Content);
    }

    private void setCompression(int flag)
    {
        MediaManager.getInstance().setCompression(flag);
    }

    public int getStreamID()
    {
        return m_StreamID;
    }

    public int getSequenceNumber()
    {
        return m_SequenceNumber;
    }

    public int getStreamState()
    {
        return m_StreamState;
    }

    private RMLogger m_RMLogger;

    /**
     * State 0 is a complete single-chunk message, 1 opens a stream and 3 closes it; any other
     * value is only queued.
     */
    private static final int PTT_FULL_MESSAGE = 0;
    private static final int PTT_HEAD_MESSAGE = 1;
    private static final int PTT_TAIL_MESSAGE = 3;

    private int m_StreamState;
    private int m_StreamID;
    private int m_SequenceNumber;
    private int m_StreamKind;
    private int m_StreamFlags;
    private int m_SampleRate;
    private int m_SampleSizeInBits;
    private int m_NumberOfChannels;
    private String m_SignDesignator;
    private String m_EndianDesignator;
    /**
     * True after reading a chunk without format fields.
     */
    private boolean m_IsConfigured;
    private byte[] m_Content;
}
