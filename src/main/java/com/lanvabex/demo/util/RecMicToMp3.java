/*
 * start launches a thread that records 16-bit mono PCM from the microphone and feeds each buffer
 * through a LAME encoder into the MP3 file. stop clears the volatile flag and joins that thread.
 * The loop ends on the cleared flag or at the first error code, and the encoder is flushed only
 * when no error occurred. At most one error message reaches the handler, which has to be set
 * before start. Each start replaces mThread, so stop joins only the latest thread.
 */
package com.lanvabex.demo.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into an MP3 file. Errors are sent as messages: 2 unsupported, 3 file not
 * created, 4 recording not started, 5 read, 6 encode, 7 write, 8 close.
 */
public class RecMicToMp3 {
	private final String mMp3Path;
	private final int mSampleRate;
	private Handler mHandler;
	/**
	 * Volatile so the recording thread sees the write made by stop without other synchronisation.
	 */
	private volatile boolean mRecording;
	private Thread mThread;

	public RecMicToMp3(String mp3Path, int sampleRate) {
		mMp3Path = mp3Path;
		mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public void start() {
		mRecording = true;
		mThread = new Thread() {
			@Override
			public void run() {
				record();
			}
		};
		mThread.start();
	}

	// Returns once the MP3 file is complete.
	public void stop() {
		mRecording = false;
		try {
			// Joining makes stop block until record has flushed the encoder, closed the file and
			// released the recorder.
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void record() {
		// The minimum size is negative for an unsupported rate; that case, like a failing
		// constructor, ends in message 2.
		int size = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord rec = null;
		try {
			// The recorder's internal buffer is twice the minimum, while each read below fills a
			// buffer of exactly the minimum.
			if (size > 0)
				rec = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (rec == null || rec.getState() != AudioRecord.STATE_INITIALIZED) {
			if (rec != null)
				rec.release();
			mHandler.sendEmptyMessage(2);
			return;
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(mMp3Path);
		} catch (IOException e) {
			rec.release();
			mHandler.sendEmptyMessage(3);
			return;
		}
		// The input format matches the recorder: the same sample rate, 16 bits, one channel,
		// signed and little-endian.
		LameEncoder enc = new LameEncoder(new javax.sound.sampled.AudioFormat(mSampleRate, 16, 1, true, false), 16, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[size];
		byte[] mp3 = new byte[enc.getMP3BufferSize()];
		// 0 means no error. The first non-zero code stops the loop and is the only one reported.
		int what = 0;
		try {
			rec.startRecording();
			if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
				what = 4;
		} catch (IllegalStateException e) {
			what = 4;
		}
		// A stop during a read still lets that buffer be encoded before the flag is checked again.
		while (what == 0 && mRecording) {
			int n = rec.read(pcm, 0, pcm.length);
			what = n < 0 ? 5 : encode(enc, pcm, n, mp3, out);
		}
		// Flushes only on success, so the MP3 tail is written only when every buffer was encoded
		// and written.
		if (what == 0)
			what = encode(enc, pcm, -1, mp3, out);
		rec.stop();
		rec.release();
		enc.close();
		try {
			out.close();
		} catch (IOException e) {
			// A close failure is reported only when nothing failed earlier, so the earlier code is
			// kept.
			if (what == 0)
				what = 8;
		}
		if (what != 0)
			mHandler.sendEmptyMessage(what);
	}

	// n < 0 flushes the encoder; returns 0, or 6 (encode) or 7 (write) on error
	private int encode(LameEncoder enc, byte[] pcm, int n, byte[] mp3, FileOutputStream out) {
		int len;
		try {
			len = n < 0 ? enc.encodeFinish(mp3) : enc.encodeBuffer(pcm, 0, n, mp3);
		} catch (RuntimeException e) {
			return 6;
		}
		// A negative length from the encoder counts as an encode error, and nothing is written.
		if (len < 0)
			return 6;
		try {
			out.write(mp3, 0, len);
		} catch (IOException e) {
			return 7;
		}
		return 0;
	}
}
