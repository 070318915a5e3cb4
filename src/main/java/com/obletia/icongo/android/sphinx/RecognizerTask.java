/*
 * start and stop only change two fields under the object's lock and wake the worker, so they
 * return at once from any thread; run, on its own thread, waits for them and does all recording,
 * decoding and callbacks. The count of unanswered stops ties each stop to exactly one answer, even
 * when stops come faster than recordings. Interrupting the worker thread is the only way out of
 * run.
 */
package com.obletia.icongo.android.sphinx;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * Push-to-talk recognizer. run() is the worker loop: between start() and stop() it records 16 kHz
 * mono PCM16 from the microphone; after stop() it hands the recording to the native decoder of
 * the pocketsphinx_jni library (which the caller loads) and answers every stop() with exactly one
 * onResults (text under "hyp") or onError. While recording, new text heard so far goes to
 * onPartialResults.
 */
public class RecognizerTask implements Runnable {

	/** The microphone could not be opened or read. */
	public static final int ERR_AUDIO = 1;
	/** The decoder gave no text. */
	public static final int ERR_NO_MATCH = 2;

	private static final int RATE = 16000;
	/** At most 30 s of speech is kept. */
	private static final int MAX_BYTES = RATE * 2 * 30;

	/** Decodes 16 kHz mono 16-bit little-endian PCM; null or "" when nothing was recognised. */
	private static native String decode(byte[] pcm, int len);

	private RecognitionListener listener;
	/** True between start() and stop(). */
	private volatile boolean recording = false;
	/** stop() calls not answered yet. */
	private int pendingStops = 0;

	public RecognizerTask() {
	}

	public void setRecognitionListener(RecognitionListener l) {
		listener = l;
	}

	public synchronized void start() {
		recording = true;
		notifyAll();
	}

	public synchronized void stop() {
		recording = false;
		pendingStops++;
		notifyAll();
	}

	public void run() {
		try {
			while (true) {
				synchronized (this) {
					// Sleeps until there is work: a recording to start or a stop to answer.
					while (!recording && pendingStops == 0)
						wait();
				}
				// If start and stop both arrived before the worker woke, recording is already
				// false and that stop is answered below with ERR_NO_MATCH.
				if (recording) {
					ByteArrayOutputStream pcm = new ByteArrayOutputStream();
					boolean ok = record(pcm);
					synchronized (this) {
						// A failed microphone still waits for the stop that it answers.
						while (!ok && recording)
							wait();
						// Either way a stop has arrived by now, since only stop clears recording,
						// so this counts off the stop that ends this recording.
						pendingStops--;
					}
					answer(ok, pcm.toByteArray());
				}
				// Extra stops (without a recording of their own) are answered too.
				while (true) {
					synchronized (this) {
						if (recording || pendingStops == 0)
							break;
						pendingStops--;
					}
					error(ERR_NO_MATCH);
				}
			}
		} catch (InterruptedException e) {
			// The thread ends.
		}
	}

	/** Reads the microphone until stop(); false when it could not be used. */
	private boolean record(ByteArrayOutputStream out) {
		AudioRecord ar = null;
		String partial = null;
		try {
			// Reads in chunks of at least RATE / 5 = 3200 bytes, which is 1600 samples or 0.1 s,
			// with a recorder buffer twice that size.
			int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
			ar = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size * 2);
			if (ar.getState() != AudioRecord.STATE_INITIALIZED)
				return false;
			ar.startRecording();
			byte[] buf = new byte[size];
			while (recording) {
				int n = ar.read(buf, 0, buf.length);
				if (n < 0)
					return false;
				// Past MAX_BYTES new audio is dropped but reading goes on until stop; the last
				// write may overshoot by less than one chunk.
				if (out.size() < MAX_BYTES)
					out.write(buf, 0, n);
				// The whole recording so far is decoded after every chunk, so each step costs more
				// as it grows; a partial result goes out only when its text changes.
				String hyp = hear(out.toByteArray());
				if (hyp != null && hyp.length() > 0 && !hyp.equals(partial) && listener != null) {
					partial = hyp;
					Bundle b = new Bundle();
					b.putString("hyp", hyp);
					listener.onPartialResults(b);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (ar != null) {
				try {
					ar.stop();
				} catch (IllegalStateException e) {
				}
				ar.release();
			}
		}
	}

	private void answer(boolean ok, byte[] pcm) {
		if (!ok) {
			error(ERR_AUDIO);
			return;
		}
		String hyp = hear(pcm);
		if (hyp == null || hyp.length() == 0) {
			error(ERR_NO_MATCH);
			return;
		}
		Bundle b = new Bundle();
		b.putString("hyp", hyp);
		if (listener != null)
			listener.onResults(b);
	}

	/** The decoder's text for a recording; null when it gave none. */
	private static String hear(byte[] pcm) {
		try {
			// An empty recording gives null without a native call, and a missing native library
			// also reads as no text instead of crashing.
			return pcm.length > 0 ? decode(pcm, pcm.length) : null;
		} catch (UnsatisfiedLinkError e) {
			return null;
		}
	}

	private void error(int code) {
		if (listener != null)
			listener.onError(code);
	}
}
