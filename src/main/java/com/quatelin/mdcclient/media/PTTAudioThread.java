package com.quatelin.mdcclient.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.widget.Toast;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

//////////////////////////////////////////////////////////////////////
// Class: PTTAudioThread
// Description: This class supports the MTM audio streaming for Push-
//              To-Talk functionality.  This class will stream audio
//              out from the microphone.  It is also responsible for
//              playing incoming audio on the speaker.
//////////////////////////////////////////////////////////////////////
public class PTTAudioThread extends Thread
{
	//////////////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////////////
	private static final int     SAMPLE_RATE          = 8000;          // Hz
	/**
	 * These header values are sent unchanged with every outbound PTT message.
	 */
	private static final int     SAMPLE_SIZE          = 16;			   // bits
	private static final int     CHANNEL_MONO         = 1;
	private static final String  SIGN_DESIGNATOR      = "S";
	private static final String  ENDIAN_DESIGNATOR    = "L";
	/**
	 * The stream-in loop starts draining only once this many packets are queued, unless playback
	 * is already running.
	 */
	private static final int     QUEUE_SIZE           = 5;				   // packets
	private static final int     UNCOMPRESSED_DATA    = 0;
	private static final int     COMPRESSED_DATA      = 1;
	/**
	 * Outbound order is one HEAD message, BODY for every later read, and a TAIL with an empty
	 * payload; FULL is never produced here.
	 */
	private static final int     PTT_FULL_MESSAGE     = 0;
	private static final int     PTT_HEAD_MESSAGE     = 1;
	private static final int     PTT_BODY_MESSAGE     = 2;
	private static final int     PTT_TAIL_MESSAGE     = 3;
	private static final int     PTT_RAW_AUDIO        = 1;
	/**
	 * Equal to UNCOMPRESSED_DATA, so outbound audio takes the uncompressed send branch.
	 */
	private static final int     DATA_COMPRESSION     = 0;
	/**
	 * At 8000 Hz and 16 bits one read is at most 1800 bytes = 900 samples = 112.5 ms of audio. The
	 * same size is used as the deflate and inflate scratch buffer.
	 */
	private static final int     BUFFER_SIZE		  = 1800;

	//////////////////////////////////////////////////////////////////////
	// Member Variables
	//////////////////////////////////////////////////////////////////////
	private AudioTrack       m_Track;
	private Thread           m_StreamIn;
	private Thread           m_StreamOut;
	private boolean          m_IsReadyForPlay;
	private volatile boolean m_IsPTTActive;

	private final int        m_SampleRateInHz;
	private final int        m_ChannelInConfig;
	private final int        m_AudioFormat;
	private final int        m_MinBufferSizeInBytes;
	private final int        m_BufferSizeInBytes;
	private int				 m_StreamState;
	private int              m_StreamID;
	private int              m_SequenceNumber;
	private int              m_StreamKind;
	private int              m_StreamFlags;
	private int              m_SampleRate;
	private int              m_SampleSizeInBits;
	private int              m_NumberOfChannels;
	/**
	 * Filled by the recorder reads of the stream-out thread; incoming audio never uses it.
	 */
	private byte[]           m_Buffer;
	private boolean          m_IsPlaying;
	private boolean          m_IsCompressed;
	private String           m_SignDesignator;
	private String           m_EndianDesignator;
	private PlayAudioThread  m_PlayAudioThread;
	private AudioRecord      m_Record;
	/**
	 * A fresh Integer object used only as the monitor around creating and stopping
	 * m_PlayAudioThread.
	 */
	private Integer          m_SynchronizationLock;
	private RMLogger m_RMLogger = RMLogger.getInstance();

	//////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////
	public PTTAudioThread()
	{
		m_SampleRateInHz       = SAMPLE_RATE;
		m_ChannelInConfig      = AudioFormat.CHANNEL_IN_MONO;
		m_AudioFormat          = AudioFormat.ENCODING_PCM_16BIT;
		// If the hardware rejects these parameters this returns a negative error value, and that
		// value flows into the AudioRecord buffer size.
		m_MinBufferSizeInBytes = AudioRecord.getMinBufferSize(m_SampleRateInHz,
														      m_ChannelInConfig,
														      m_AudioFormat);
		m_BufferSizeInBytes = BUFFER_SIZE;
		m_Buffer 			   = new byte[m_BufferSizeInBytes];
		m_SynchronizationLock  = new Integer(2001);
	}

	//////////////////////////////////////////////////////////////////////
	// Method: startStreamingIn
	//////////////////////////////////////////////////////////////////////
	public void startStreamingIn()
	{
		if(m_StreamIn == null)
		{
			m_StreamIn = new Thread(new Runnable()
			{
				//////////////////////////////////////////////////////////////////////
				// Method: run
				//////////////////////////////////////////////////////////////////////
				@Override
				public void run()
				{
					try
					{
						// Set the PTT flag
						m_IsPTTActive = true;

						if(MainAnchorPoint.getAnchor().usePTTPlayThread())
						{
							// In play-thread mode PlayAudioThread does the playback; this thread
							// only holds until stopStreamingIn clears the flag.
							while(m_IsPTTActive && !Thread.currentThread().isInterrupted())
							{
								//////////////////////////////////////////////////
								// Do nothing while the flag is active
								//////////////////////////////////////////////////
							}
						}
						else
						{
							while(m_IsPTTActive && !Thread.currentThread().isInterrupted())
							{
								// if the stream is ready for playback, then start
								// playing the stream
								if(m_IsReadyForPlay)
								{
									// m_Track must already be set through setAudioTrack. play is
									// called once for each setAudioTrack.
									m_Track.play();

									// clear the flag that indicates when the track
									// is ready for playback
									m_IsReadyForPlay = false;

									// log track is ready for playback (PTT verbose flag)
									if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_PTT) != 0)
										m_RMLogger.log(this,"PTT audio is ready for playback",RMLogger.DEBUG_CAT_PTT);
								}

								// Example: with nothing playing and 4 packets queued, nothing
								// happens; at the 5th packet the whole queue is drained.
								if (isAudioPlaying() || MediaManager.getInstance().getAudioQueue().size() >= QUEUE_SIZE)
								{
									// log the queue size
									if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_PTT) != 0)
										m_RMLogger.log(this,"PTT queue size is " + MediaManager.getInstance().getAudioQueue().size(),RMLogger.DEBUG_CAT_PTT);

									byte[] buffer = null;
									byte[] packet;

									// All queued packets are joined into one array for a single
									// write. Null or empty packets are skipped, so three 1800-byte
									// packets become one 5400-byte write.
									while (!MediaManager.getInstance().getAudioQueue().isEmpty())
									{
										// Each packet is inflated separately, so every compressed
										// packet must be a complete deflate stream.
										if (m_IsCompressed)
											packet = decompress(MediaManager.getInstance().getAudioQueue().remove());
										else
											packet = MediaManager.getInstance().getAudioQueue().remove();

										// test the buffer to see if it has content
										if(packet != null && packet.length > 0)
										{
											if(buffer == null)
											{
												buffer = new byte[packet.length];
												System.arraycopy(packet, 0, buffer, 0, packet.length);
											}
											else
											{
												byte[] temp = new byte[buffer.length + packet.length];
												System.arraycopy(buffer, 0, temp, 0, buffer.length);
												System.arraycopy(packet, 0, temp, buffer.length, packet.length);
												buffer = temp;
											}
										}
									}

									// test the buffer to see if there is anything to play
									if(buffer != null)
									{
										// play the raw audio data
										m_Track.write(buffer, 0, buffer.length);

										// Clearing m_IsPlaying makes the next round wait for
										// QUEUE_SIZE packets again.
										if (MediaManager.getInstance().getAudioQueue().isEmpty())
										{
											// the queue is drained, so mark playback as finished
											playAudio(false);
										}

										// log that audio is currently playing
										if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_PTT) != 0)
											m_RMLogger.log(this,"PTT audio is currently playing",RMLogger.DEBUG_CAT_PTT);
									}
								}
							}
						}
					}
					catch(Exception ex)
					{
						// log the error (basic error flag)
						if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
							m_RMLogger.log(this,UsefulTools.getExceptionStackTrace(ex),RMLogger.DEBUG_CAT_ERROR);

					}
					finally
					{
						// Cleared so the next startStreamingIn builds a new Thread; a finished
						// Thread cannot be started again.
						if(m_StreamIn == Thread.currentThread())
							m_StreamIn = null;
					}
				}
			});
		}

		// start the audio streaming
		m_StreamIn.start();
        RMLogger.getInstance().f(PTTAudioThread.this.getClass(),
    			new String("calling startStreamingIn on on UiThread"));
		LWUITActivity.currentActivity.runOnUiThread(new Runnable() {
		     public void run() {
		          Toast.makeText(LWUITActivity.currentActivity, "Start Streaming In", Toast.LENGTH_SHORT).show();
		     }
		});
	}

	//////////////////////////////////////////////////////////////////////
	// Method: stopStreamingIn
	//////////////////////////////////////////////////////////////////////
	public void stopStreamingIn()
	{
	 	if(m_StreamIn != null)
		{
	 		// The flag is cleared for the loops; the interrupt also ends this thread's loop when a
	 		// new stream-out thread sets the flag again before the loop has seen it cleared.
	 		m_IsPTTActive = false;

	 		m_StreamIn.interrupt();

	 		if(MainAnchorPoint.getAnchor().usePTTPlayThread())
	 		{
	 			// Locked because initializePlayAudioThread may replace m_PlayAudioThread from
	 			// another thread.
	 			synchronized (m_SynchronizationLock)
				{
		 			if(m_PlayAudioThread != null)
			 			m_PlayAudioThread.stopPlay();

			 		m_PlayAudioThread = null;
				}
	 		}
	 		else
	 		{
		 		// release the playback track
		 		if(m_Track != null)
		 			m_Track.release();
	 		}

			// After the track is released, setAudioTrack must supply a new one before the next
			// playback.
			m_StreamIn = null;
			RMLogger.getInstance().f(PTTAudioThread.this.getClass(),
	    			new String("calling stopStreamingIn on on UiThread"));
			LWUITActivity.currentActivity.runOnUiThread(new Runnable() {
			     public void run() {
			          Toast.makeText(LWUITActivity.currentActivity, "Stop Streaming In", Toast.LENGTH_SHORT).show();
			     }
			});
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Method: startStreamingOut
	//////////////////////////////////////////////////////////////////////////
	public void startStreamingOut()
	{
		if(m_StreamOut == null)
		{
			// Initialize the new thread
			m_StreamOut = new Thread(new Runnable()
			{
				//////////////////////////////////////////////////////////////////////
				// Method: run
				//////////////////////////////////////////////////////////////////////
				@Override
				public void run()
				{
					// Every outgoing stream restarts at HEAD; after the first send the state moves
					// to BODY and stays there until the TAIL.
					m_StreamState      = PTT_HEAD_MESSAGE;
					// Math.random is below 1, so the ID falls in 0 to 2147483646 and is chosen
					// anew for each outgoing stream.
					m_StreamID         = (int)Math.floor(Math.random() * Integer.MAX_VALUE);
					// Example: three reads send sequence numbers 1, 2 and 3, and the tail then
					// carries 4.
					m_SequenceNumber   = 1;
					m_StreamKind	   = PTT_RAW_AUDIO;
					m_StreamFlags      = DATA_COMPRESSION;
					m_SampleRate       = SAMPLE_RATE;
					m_SampleSizeInBits = SAMPLE_SIZE;
					m_NumberOfChannels = CHANNEL_MONO;
					m_SignDesignator   = SIGN_DESIGNATOR;
					m_EndianDesignator = ENDIAN_DESIGNATOR;

					// Initialize the audio recorder
					m_Record = new AudioRecord(MediaRecorder.AudioSource.MIC,
										   	   m_SampleRateInHz,
										   	   m_ChannelInConfig,
										   	   m_AudioFormat,
										   	   m_MinBufferSizeInBytes * 20);

					// Start recording
					m_Record.startRecording();

					// Set the PTT flag
					m_IsPTTActive = true;

					while(m_IsPTTActive)
					{
						// Read the audio stream
						int numberOfBytes = m_Record.read(m_Buffer, 0, m_Buffer.length);

						// A negative result means the recorder was released or failed
						if(numberOfBytes < 0)
							break;

						// Update the buffer to fit the record object
						byte[] audio = updateBuffer(numberOfBytes);

						// Send the audio to the anchor point
						if(m_StreamFlags == UNCOMPRESSED_DATA)
							MainAnchorPoint.getAnchor().getOutboundMsgMgr().sendPTTMessage(audio,
																						   m_StreamState,
																						   m_StreamID,
																						   m_SequenceNumber,
																						   m_StreamKind,
																						   m_StreamFlags,
																						   m_SampleRate,
																						   m_SampleSizeInBits,
																						   m_NumberOfChannels,
																						   m_SignDesignator,
																						   m_EndianDesignator);
						else if(m_StreamFlags == COMPRESSED_DATA)
							MainAnchorPoint.getAnchor().getOutboundMsgMgr().sendPTTMessage(compress(audio),
																						   m_StreamState,
																						   m_StreamID,
																						   m_SequenceNumber,
																						   m_StreamKind,
																						   m_StreamFlags,
																						   m_SampleRate,
																						   m_SampleSizeInBits,
																						   m_NumberOfChannels,
																						   m_SignDesignator,
																						   m_EndianDesignator);
						// Set the next stream state
						if(m_StreamState == PTT_FULL_MESSAGE || m_StreamState == PTT_HEAD_MESSAGE)
							m_StreamState = PTT_BODY_MESSAGE;

						// Increment the sequence number
						++m_SequenceNumber;
					}


					// Send mobile PTT message with state = PTT Tail
					MainAnchorPoint.getAnchor().getOutboundMsgMgr().sendPTTMessage(new byte[0],
																				   PTT_TAIL_MESSAGE,
																				   m_StreamID,
																				   m_SequenceNumber,
																				   m_StreamKind,
																				   m_StreamFlags,
																				   m_SampleRate,
																				   m_SampleSizeInBits,
																				   m_NumberOfChannels,
																				   m_SignDesignator,
																				   m_EndianDesignator);
				}
			});
		}

		// start the audio streaming
		m_StreamOut.start();
        RMLogger.getInstance().f(PTTAudioThread.this.getClass(),
    			new String("calling startStreamingOut on on UiThread"));
		LWUITActivity.currentActivity.runOnUiThread(new Runnable() {
		     public void run() {
		          Toast.makeText(LWUITActivity.currentActivity, "Start Streaming Out", Toast.LENGTH_SHORT).show();
		     }
		});
	}

	//////////////////////////////////////////////////////////////////////////
	// Method: stopStreamingOut
	//////////////////////////////////////////////////////////////////////////
	public void stopStreamingOut()
	{
	 	if(m_StreamOut != null)
		{
	 		// Clear the PTT flag
	 		m_IsPTTActive = false;

	 		// Interrupt the PTT Audio thread
	 		m_StreamOut.interrupt();

	 		// Release the record object
	 		m_Record.release();

	 		// Null the PTT audio thread
			m_StreamOut = null;
			RMLogger.getInstance().f(PTTAudioThread.this.getClass(),
	    			new String("calling stopStreamingOut on on UiThread"));
			LWUITActivity.currentActivity.runOnUiThread(new Runnable() {
			     public void run() {
			          Toast.makeText(LWUITActivity.currentActivity, "Stop Streaming Out", Toast.LENGTH_SHORT).show();
			     }
			});
		}
	}

	//////////////////////////////////////////////////////////////////
	// Method: setPTTStreamOut
	//////////////////////////////////////////////////////////////////
	public void setPTTStreamOut(final boolean sendData)
	{
		// The direction switches only while a stream is active; with none running this does
		// nothing. Each start method sets the flag only inside its new thread.
		if(m_IsPTTActive)
		{
			// Switch to sending audio
			if(sendData == true)
			{
				// stop stream-in push-to-talk
				stopStreamingIn();

				// open stream-out push-to-talk
				startStreamingOut();
			}
			else
			{
				stopStreamingOut();

				// open stream-in push-to-talk
				startStreamingIn();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Method: updateBuffer
	//////////////////////////////////////////////////////////////////////////
	public byte[] updateBuffer(int size)
	{
		// size must lie from 0 to m_Buffer.length. A negative read result throws
		// NegativeArraySizeException, and a larger one throws ArrayIndexOutOfBoundsException.
		byte[] buffer = new byte[size];

		for(int index = 0; index < size; ++index)
			buffer[index] = m_Buffer[index];

		return buffer;
	}

	//////////////////////////////////////////////////////////////////////
	// Method: setAudioTrack
	//////////////////////////////////////////////////////////////////////
	public void setAudioTrack(final AudioTrack track)
	{
		m_Track          = track;
		// Arms a single play call in the stream-in loop.
		m_IsReadyForPlay = true;
	}

	//////////////////////////////////////////////////////////////////////
	// Method: initializePlayAudioThread
	//////////////////////////////////////////////////////////////////////
	public void initializePlayAudioThread(final int sampleRateInHz,
										  final int channelConfig,
										  final int audioFormat,
										  final int bufferSizeInBytes)
	{
		synchronized (m_SynchronizationLock)
		{
		 	m_PlayAudioThread = new PlayAudioThread(sampleRateInHz,
		 											channelConfig,
		 											audioFormat,
		 											bufferSizeInBytes);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: setCompression
	//////////////////////////////////////////////////////////////////////
	public void setCompression(final int compression)
	{
		// Any other value leaves the current setting unchanged.
		if(compression == UNCOMPRESSED_DATA)
			m_IsCompressed = false;
		else if(compression == COMPRESSED_DATA)
			m_IsCompressed = true;
	}

	//////////////////////////////////////////////////////////////////////
	// Method: enqueueAudio
	//////////////////////////////////////////////////////////////////////
	public void enqueueAudio(final byte[] buffer)
	{
		// initializePlayAudioThread must have run first, or addContent below throws
		// NullPointerException.
		byte[] audio;

		if(m_IsCompressed)
			audio = decompress(buffer);
		else
			audio = buffer;

		m_PlayAudioThread.addContent(audio);
	}

	//////////////////////////////////////////////////////////////////////
	// Method: flushContent
	//////////////////////////////////////////////////////////////////////
	public void flushContent()
	{
		m_PlayAudioThread.flushContent();
	}

	//////////////////////////////////////////////////////////////////////
	// Method: compress
	//////////////////////////////////////////////////////////////////////
	private byte[] compress(byte[] data)
	{
		// declare the output stream
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		// Compress the bytes
		Deflater deflater = new Deflater();

		try
		{
	        // set compression level to highest
	        deflater.setLevel(Deflater.BEST_COMPRESSION);

	        // set the input
	        deflater.setInput(data);
	        // finish marks the input complete; without it deflater.finished never becomes true and
	        // the loop below never ends.
	        deflater.finish();

	        // create a temporary byte buffer
	        byte[] buffer = new byte[m_BufferSizeInBytes];

	        // loop in order to compress the data
            while(!deflater.finished())
            {
	            // Each pass yields at most m_BufferSizeInBytes bytes, so larger output takes
	            // several passes.
	            int count = deflater.deflate(buffer);

	            // add the compressed buffer to the output stream
	            byteOutputStream.write(buffer, 0, count);
            }

            byteOutputStream.close();
		}
		catch(Exception ex)
		{
			if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				m_RMLogger.log(PTTAudioThread.this,UsefulTools.getExceptionStackTrace(ex),RMLogger.DEBUG_CAT_ERROR);
		}
		finally
		{
			deflater.end();
		}

		// After an exception this returns whatever was written so far, possibly an empty array.
		return byteOutputStream.toByteArray();
	}

	//////////////////////////////////////////////////////////////////////
	// Method: decompress
	//////////////////////////////////////////////////////////////////////
	private byte[] decompress(byte[] data)
	{
		// An empty payload, such as a tail message, yields an empty array without inflating.
		if(data.length != 0)
		{
			// declare the output stream
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

	        // De-compress the bytes
	        Inflater inflater = new Inflater();

			try
			{
				inflater.setInput(data);

		        // create a temporary byte buffer
		        byte[] buffer = new byte[m_BufferSizeInBytes];

		        // loop in order to de-compress the data
	            while(!inflater.finished())
	            {
		            // Each pass yields at most m_BufferSizeInBytes bytes of decompressed audio.
		            int count = inflater.inflate(buffer);

		            // stop when the input ends before the stream is complete
		            if(count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
		            	break;

		            // add the de-compressed buffer to the output stream
		            byteOutputStream.write(buffer, 0, count);
	            }

	            byteOutputStream.close();
			}
			catch(Exception ex)
			{
				if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
					m_RMLogger.log(PTTAudioThread.this,UsefulTools.getExceptionStackTrace(ex),RMLogger.DEBUG_CAT_ERROR);
			}
			finally
			{
				inflater.end();
			}

			return byteOutputStream.toByteArray();
		}
		else
		{
			return new byte[0];
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: playAudio
	//////////////////////////////////////////////////////////////////////
	public void playAudio(final boolean play)
	{
		m_IsPlaying = play;
	}

	//////////////////////////////////////////////////////////////////////
	// Method: isAudioPlaying
	//////////////////////////////////////////////////////////////////////
	public boolean isAudioPlaying()
	{
		return m_IsPlaying;
	}

	//////////////////////////////////////////////////////////////////
	// Method: isPTTActive
	//////////////////////////////////////////////////////////////////
	public boolean isPTTActive()
	{
		return m_IsPTTActive;
	}
}
