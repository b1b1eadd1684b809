/*
 * Records microphone audio on a background thread, encodes it to MP3 with SimpleLame, writes it to
 * mFileName and plays that file back through a MultiPlayer. The mode field is shared with the
 * recording thread: onRecord(true) sets it and starts the thread, and stopRecording or release
 * change it to end the read loop. After a normal stop the thread loads the new file into the
 * player.
 */
package cn.talsarel.neorecord.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.uraroji.garage.android.lame.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {
	public static final int mSampleRate = 8000;
	private AudioRecord audioRecord;
	private String mFileName;
	private MultiPlayer mPlayer;
	private Context mContext;
	private MultiPlayer.DurationListener listener;
	/**
	 * MODE_WAIT means idle, or set after an error or release; MODE_ING keeps the read loop
	 * running; MODE_OVER is a requested stop whose file gets loaded into the player.
	 */
	public static final byte MODE_WAIT = 0;
	public static final byte MODE_ING = 1;
	public static final byte MODE_OVER = 2;

	public static final byte PLAY_MODE_ING = 0; // 播放状态中
	public static final byte PLAY_MODE_WAIT = 1;// 播放状态等待

	private byte mode = MODE_WAIT;

	static {
		System.loadLibrary("mp3lame");
	}

	public byte getPlayMode() {
		return mPlayer == null ? PLAY_MODE_WAIT : mPlayer.isPlaying() ? PLAY_MODE_ING
				: PLAY_MODE_WAIT;
	}

	public String getmFileName() {
		return mFileName;
	}

	/**
	 * Recreates the player if release or stopPlay dropped it, then loads the file before storing
	 * its name.
	 */
	public void setmFileName(String mFileName) {
		if (mPlayer == null) {
			mPlayer = new MultiPlayer(mContext,listener);
		}
		mPlayer.setDataSource(mFileName);
		this.mFileName = mFileName;
	}
	public byte getMode() {
		return mode;
	}

	public AudioRecorder(Context mContext, String filename, MultiPlayer.DurationListener listener) {
		this.mFileName = filename;
		this.mContext = mContext;
		this.listener = listener;
		mPlayer = new MultiPlayer(mContext,listener);
	}

	public void onRecord(boolean start) {
		if (start) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	/**
	 * A player that exists but is not initialized returns -1 without retrying; only a null player
	 * is rebuilt, and only if the file exists.
	 */
	public long getDuration() {
		if (mPlayer != null && mPlayer.isInitialized()) {
			return mPlayer.duration();
		} else {
			// 需要重新设置播放
			if (mPlayer == null) {
				mPlayer = new MultiPlayer(mContext,listener);
				File file = new File(mFileName);
				if (file.exists()) {
					mPlayer.setDataSource(mFileName);
					if (mPlayer.isInitialized()) {
						return mPlayer.duration();
					}
				}
			}
			return -1;
		}

	}

	/**
	 * Only flips the flag; the recording thread sees it on its next loop check, then flushes,
	 * closes the file and loads it into the player.
	 */
	private void stopRecording() {
		mode = MODE_OVER;
	}

	public void release() {
		// MODE_WAIT also ends a running recording, and its thread then frees the recorder without
		// reloading the player.
		mode = MODE_WAIT;
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * An existing player keeps whatever source it has; a source is set only when the player is
	 * recreated.
	 */
	public void playBack() {
		if (mPlayer == null) {
			mPlayer = new MultiPlayer(mContext,listener);
			mPlayer.setDataSource(mFileName);
		}
		mPlayer.start();
	}

	public boolean isPlaying() {
		return mPlayer == null ? false : mPlayer.isPlaying();
	}

	public void stopPlay() {
		// Dropping the player makes the next playBack rebuild it from mFileName.
		mPlayer.stop();
		mPlayer = null;
	}

	private void startRecording() {
		mode = MODE_ING;
		new Thread() {
			FileOutputStream output = null;

			@Override
			public void run() {

				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				int minBufferSize = AudioRecord.getMinBufferSize(
						mSampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// A negative value is an error code rather than a buffer size.
				if (minBufferSize < 0) {
					showError();
					Log.w("NeoBaby", "minBufferSize < 0");
					return;
				} else {
					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
							mSampleRate, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							minBufferSize * 2);

					// The MP3 buffer below is sized from this array: 7200 + 80000 × 2 × 1.25 =
					// 207200 bytes.
					short[] audio = new short[80000];
					// 7200 is min. number of bytes
					byte[] mp3buffer = new byte[(int) (7200 + (audio.length * 2 * 1.25))];

					try {
						output = new FileOutputStream(new File(mFileName));
					} catch (FileNotFoundException e) {
						Log.w("NeoBaby", e);
						showError();
						return;
					}

					// Init

					SimpleLame.init(mSampleRate, 1, mSampleRate, 32);

					try {
						try {
							audioRecord.startRecording();
						} catch (IllegalStateException e) {
							showError();
							Log.w("NeoBaby", e);
						}

						try {
							while (mode == MODE_ING) {
								int bytesRead = audioRecord.read(audio, 0,
										minBufferSize);
								// Setting MODE_WAIT here keeps the finally block from loading a
								// partial file into the player.
								if (bytesRead < 0) {
									showError();
									Log.w("NeoBaby", "readSize < 0");
									mode = MODE_WAIT;
									break;
								}
								if (bytesRead > 0) {
									// The mono samples go in as both left and right; the result is
									// the count of MP3 bytes produced, which can be 0 while the
									// encoder buffers input.
									int encResult = SimpleLame.encode(
											audio, audio, bytesRead,
											mp3buffer);
									if (encResult < 0) {
										showError();

										Log.w("NeoBaby", "encResult < 0");
										mode = MODE_WAIT;
										break;
									}
									if (encResult != 0) {
										try {
											output.write(mp3buffer, 0,
													encResult);
										} catch (IOException e) {
											showError();

											Log.w("NeoBaby", e);
											mode = MODE_WAIT;
											break;
										}
									}
								}
							}

							// Flushing writes out frames still held by the encoder, and runs even
							// after an error broke the loop.
							int flushResult = SimpleLame.flush(mp3buffer);
							if (flushResult < 0) {
								showError();

								Log.w("NeoBaby", "flushResult < 0");
								mode = MODE_WAIT;
							}
							if (flushResult != 0) {
								try {
									output.write(mp3buffer, 0, flushResult);
								} catch (IOException e) {
									showError();

									Log.w("NeoBaby", e);
									mode = MODE_WAIT;
								}
							}

							try {
								output.close();
							} catch (IOException e) {
								showError();

								Log.w("NeoBaby", e);
								mode = MODE_WAIT;
							}
						} finally {
							// Only a requested stop reloads the player with the finished file;
							// MODE_WAIT, set by errors or release, just frees the recorder.
							if (mode == MODE_OVER) {
								audioRecord.stop();
								audioRecord.release();
								// 重新加载播放
								if (mPlayer == null) {
									mPlayer = new MultiPlayer(mContext,listener);
								}
								mPlayer.setDataSource(mFileName);
								audioRecord = null;
							} else if (mode == MODE_WAIT) {
								audioRecord.stop();
								audioRecord.release();
								audioRecord = null;
							}
						}
					} finally {
						SimpleLame.close();
					}
				}
			}
		}.start();
	}

	/** Called on the recording thread, which has no Looper, so the toast is made on the main one. */
	private void showError() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, "录制MP3出错", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
