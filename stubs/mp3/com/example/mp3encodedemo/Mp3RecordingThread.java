// Stand-in for the recorder of the MP3 recording library: reads 16-bit mono PCM from the microphone
// (android.media.AudioRecord) into the queue that Mp3EncodeThread encodes from.
package com.example.mp3encodedemo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

public class Mp3RecordingThread extends Thread {
	static final int SAMPLE_RATE = 44100;

	private final BlockingQueue<short[]> queue;
	private volatile boolean recording = true;

	/** The handler and the flag are part of the caller's signature; this stand-in reports nothing to them. */
	public Mp3RecordingThread(Handler handler, BlockingQueue<short[]> queue, boolean flag) {
		this.queue = queue;
	}

	@Override
	public void run() {
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		short[] buffer = new short[size / 2];
		record.startRecording();
		while (recording) {
			int n = record.read(buffer, 0, buffer.length);
			if (n > 0) {
				queue.add(Arrays.copyOf(buffer, n));
			}
		}
		record.stop();
		record.release();
	}

	/** Returns once the last buffer is in the queue. */
	public void stopRecording() {
		recording = false;
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
