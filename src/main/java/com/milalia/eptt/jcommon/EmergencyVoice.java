/*
 * Collects recorded voice blobs and replays them to a registered observer in bursts of about one
 * second each. Recorder callbacks append blobs to blobQueue, and startVoiceDelivery sends the
 * first burst at once. Each sendNextBurst hands out copies, keeps the originals in sentBlobQueue
 * and schedules the next burst on a util timer. A generation counter makes any timer left over
 * from an earlier run do nothing. The listener and observer are called without checks, so both
 * must be registered before recording or delivery begins.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;

import java.util.Vector;

/**
 * Queues recorded voice blobs and delivers copies of them to the registered
 * observer in timed bursts.
 */
public class EmergencyVoice implements Voice.Observer {
	private final static String TAG = "EV";
	private final static int BURST_PERIOD = 1000;
	private final static int BURST_PERIOD_ADVANCE_TIMEOUT = 50;

	public interface Listener {
		public void voiceRecordComplete();
		public void voiceRecordError(int error);
		public void voiceDeliveryComplete();
	}

	private Voice voice;
	private Util util;
	private Vector<Voice.VoiceBlob> blobQueue = new Vector<Voice.VoiceBlob>();
	private Vector<Voice.VoiceBlob> sentBlobQueue = new Vector<Voice.VoiceBlob>();
	private Listener listener;
	private boolean running = false;
	private long lastSendTime = 0;
	private Voice.Observer observer;
	/**
	 * Bumped by every start and quit; a timer acts only if this still matches the value it
	 * captured.
	 */
	private volatile int generation = 0;

	public EmergencyVoice(Voice voice, Util util) {
		this.voice = voice;
		this.util = util;
	}

	public void registerListener(Listener listener) {
		this.listener = listener;
	}

	public void registerObserver(Voice.Observer observer) {
		this.observer = observer;
	}

	/**
	 * Frees every queued and already sent blob, then bumps generation so a pending burst timer is
	 * ignored.
	 */
	public void quit() {
		// dump the queues
		synchronized(sentBlobQueue) {
			while(!sentBlobQueue.isEmpty()) {
				Voice.VoiceBlob b = sentBlobQueue.elementAt(0);
				sentBlobQueue.removeElementAt(0);
				voice.freeVoiceBlob(b);
			}
		}
		synchronized(blobQueue) {
			while(!blobQueue.isEmpty()) {
				Voice.VoiceBlob b = blobQueue.elementAt(0);
				blobQueue.removeElementAt(0);
				voice.freeVoiceBlob(b);
			}
		}
		++generation;
		running = false;
	}

	public int startVoiceDelivery() {
		Debugger.i(TAG, "startVoiceDelivery");
		if (!running) {
			running = true;
			++generation;
			lastSendTime = util.getTimeMs();
			sendNextBurst();
		} else {
			Debugger.e(TAG, "already running");
		}
		return 0;
	}

	/**
	 * Only clears the flag; the next timer-driven sendNextBurst sends nothing and re-queues the
	 * blobs.
	 */
	public int stopVoiceDelivery() {
		Debugger.i(TAG, "stopVoiceDelivery");
		running = false;
		return 0;
	}


	@Override
	public void recordedVoiceBlob(Voice.VoiceBlob blob) {
		synchronized(blobQueue) {
			blobQueue.add(blob);
		}
	}

	@Override
	public void voiceBlobBurstComplete() {
		// Means nothing to Emergency Voice
	}

	@Override
	public void recordComplete() {
		listener.voiceRecordComplete();
	}

	@Override
	public void error(int error, String msg) {
		Debugger.e(TAG, "recorder error " + error);
		listener.voiceRecordError(error);
	}

	private void sendNextBurst() {
		long now = util.getTimeMs();
		long delta = now - lastSendTime;

		// this is how many blobs we will send in this burst
		int blobDuration = voice.getEmergencyBurstNumFrames() * 20;
		// Each frame counts as 20 ms, and the count is rounded up to cover a full second; for
		// example, 3 frames gives 60 ms, and 1000/60 = 16 with remainder 40, so 17 blobs.
		int blobCount = 1000/blobDuration + (1000%blobDuration > 0 ? 1 : 0);

		Debugger.i(TAG, "sendNextBurst: " + blobCount + " blobs per burst");

		int actual;
		// Checking running on every pass lets a stop halt a burst midway; the unlocked size check
		// is repeated under the lock.
		for(actual=0; running && blobQueue.size() > 0 && actual < blobCount; ++actual) {
			// send a blob
			Voice.VoiceBlob blob;
			synchronized(blobQueue) {
				if (blobQueue.isEmpty())
					break;
				blob = blobQueue.elementAt(0);
				blobQueue.removeElementAt(0);
			}
			// keep the original blob until delivery is finished
			sentBlobQueue.add(blob);

			// send a copy of the blob to the application
			Voice.VoiceBlob vb = voice.allocateVoiceBlob();
			// The observer gets its own copy, including the padding bytes, while the original
			// stays in sentBlobQueue until delivery ends.
			vb.blobNum = blob.blobNum;
			vb.length = blob.length;
			vb.padLength = blob.padLength;
			for(int i = 0; i < blob.length+blob.padLength; ++i)
				vb.data[i] = blob.data[i];

			observer.recordedVoiceBlob(vb);
		}

		if (actual > 0) {
			// send burst complete
			observer.voiceBlobBurstComplete();
		}

		// With nothing left to send, no timer is scheduled, so delivery ends here.
		if (blobQueue.isEmpty()) {
			Debugger.i(TAG, "done sending blobs. dump them.");
			// free the sent blobs
			while(!sentBlobQueue.isEmpty()) {
				Voice.VoiceBlob b = sentBlobQueue.elementAt(0);
				sentBlobQueue.removeElementAt(0);
				voice.freeVoiceBlob(b);
			}
			listener.voiceDeliveryComplete();
			observer.recordComplete();
			return;
		}

		if (!running) {
			// re-queue the already sent blobs ahead of the remaining ones,
			// so the next delivery starts again from the first blob
			synchronized(blobQueue) {
				// Appending the unsent blobs after the sent ones, then moving everything back,
				// restores the original order; for example, sent A,B and unsent C become A,B,C.
				int count = 0;
				while(!blobQueue.isEmpty()) {
					Voice.VoiceBlob b = blobQueue.elementAt(0);
					blobQueue.removeElementAt(0);
					sentBlobQueue.add(b);
					++count;
				}
				Debugger.i(TAG, "did not finish sending blobs. re-queue " + count + " blobs");
				while(!sentBlobQueue.isEmpty()) {
					Voice.VoiceBlob b = sentBlobQueue.elementAt(0);
					sentBlobQueue.removeElementAt(0);
					blobQueue.add(b);
				}
			}
			return;
		}

		// expire 950ms from now
		long nextPeriod = BURST_PERIOD - BURST_PERIOD_ADVANCE_TIMEOUT;
		// A late burst shortens the next wait; for example, delta 1100 gives 950 - 100 = 850 ms.
		if(delta > BURST_PERIOD)
			nextPeriod -= (delta - BURST_PERIOD);

		Debugger.i(TAG, "schedule burst timer for " + nextPeriod);

		// schedule the next timer
		final int gen = generation;
		util.scheduleTimer(new Util.Timer() {
			@Override
			public void expired() {
				if (gen == generation)
					sendNextBurst();
			}
		}, nextPeriod);

		// Set after scheduling, so the next delta measures the gap between bursts.
		lastSendTime = util.getTimeMs();
	}
}
