// Working replacement for the SimpleLame JNI wrapper of LAME (called members only): encodes 16-bit PCM to MP3 with jump3r, the Java port of LAME.
package com.uraroji.garage.android.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.Collections;

import javax.sound.sampled.AudioFormat;

public class SimpleLame {
	private static LameEncoder sEncoder;
	private static int sChannels;

	public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate) {
		sChannels = outChannel;
		AudioFormat source = new AudioFormat(inSamplerate, 16, outChannel, true, false);
		AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, outSamplerate, 16,
				outChannel, 2 * outChannel, outSamplerate, false,
				Collections.<String, Object> singletonMap(LameEncoder.P_BITRATE, outBitrate));
		sEncoder = new LameEncoder(source, target);
	}

	/** Interleaves the channels as little-endian PCM; a mono encoder takes only the left one. */
	public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
		byte[] pcm = new byte[samples * 2 * sChannels];
		int p = 0;
		for (int i = 0; i < samples; i++) {
			for (int c = 0; c < sChannels; c++) {
				short s = c == 0 ? bufferLeft[i] : bufferRight[i];
				pcm[p++] = (byte) s;
				pcm[p++] = (byte) (s >> 8);
			}
		}
		return sEncoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
	}

	public static int flush(byte[] mp3buf) {
		return sEncoder.encodeFinish(mp3buf);
	}

	public static void close() {
		sEncoder.close();
		sEncoder = null;
	}
}
