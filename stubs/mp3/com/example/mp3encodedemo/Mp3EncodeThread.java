// Stand-in for the encoder of the MP3 recording library: encodes the PCM buffers from the queue to an MP3
// file (filepath + fileName) with the jump3r encoder.
package com.example.mp3encodedemo;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

public class Mp3EncodeThread extends Thread {
	private final BlockingQueue<short[]> queue;
	private final File file;
	private volatile boolean encoding = true;

	public Mp3EncodeThread(BlockingQueue<short[]> queue, String filepath, String fileName) {
		this.queue = queue;
		this.file = new File(filepath, fileName);
	}

	@Override
	public void run() {
		LameEncoder encoder = new LameEncoder(new AudioFormat(Mp3RecordingThread.SAMPLE_RATE, 16, 1, true, false),
				64, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		int chunk = encoder.getPCMBufferSize();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// Goes on until stopped and every queued buffer is encoded.
				while (encoding || !queue.isEmpty()) {
					short[] pcm = queue.poll(100, TimeUnit.MILLISECONDS);
					if (pcm == null) {
						continue;
					}
					byte[] bytes = new byte[pcm.length * 2];
					for (int i = 0; i < pcm.length; i++) {
						bytes[2 * i] = (byte) pcm[i];
						bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
					}
					for (int off = 0; off < bytes.length; off += chunk) {
						int n = encoder.encodeBuffer(bytes, off, Math.min(chunk, bytes.length - off), mp3);
						out.write(mp3, 0, n);
					}
				}
				out.write(mp3, 0, encoder.encodeFinish(mp3));
			} finally {
				out.close();
				encoder.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** Returns once the file is complete. */
	public void stopMp3Encode() {
		encoding = false;
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
