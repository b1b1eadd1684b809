/*
 * Records through AudioRecorder under Robolectric with a shadowed microphone and checks the MP3 it
 * writes, then checks the toast shown when the output file cannot be opened. The first test feeds
 * a tone, stops after about 100 ms, waits on a latch that the recorder's listener releases, and
 * scans the file for frame sync bytes. The second idles the main looper until the error toast
 * appears.
 */
package cn.talsarel.neorecord.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Records through AudioRecorder as NewNoteActivity does and reads MP3 frames from its file. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

	@After
	public void tearDown() {
		// Removes the microphone source that the first test installs.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordingWritesMp3Frames() throws Exception {
		// The microphone: a 440 Hz tone, one buffer every 20 ms.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts samples across calls, so each buffer carries on the sine wave where the
			// previous one ended.
			long sample;

			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, sample++) {
					// At 8000 samples a second, sample 5 gives 8000·sin(2π·0.275), about 7900,
					// well inside the short range.
					buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		File file = File.createTempFile("rec", ".mp3");
		// Robolectric's MediaPlayer decodes nothing: it is told the length of the recorded file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		final CountDownLatch reloaded = new CountDownLatch(1);
		AudioRecorder recorder = new AudioRecorder(RuntimeEnvironment.getApplication(),
				file.getPath(), reloaded::countDown);
		recorder.onRecord(true);
		// At 20 ms a read, about five buffers arrive before the stop.
		Thread.sleep(100);
		recorder.onRecord(false);
		// A normal stop reloads the player with the file, which tells the listener.
		assertTrue("recording did not finish", reloaded.await(5, TimeUnit.SECONDS));

		byte[] mp3 = Files.readAllBytes(file.toPath());
		file.delete();
		int frames = 0;
		for (int i = 0; i + 1 < mp3.length; i++) {
			// An MPEG frame header starts with eleven set bits: 0xFF, then a byte whose top three
			// bits are set. Audio bytes can match too, so only a lower bound of two is asserted.
			if ((mp3[i] & 0xff) == 0xff && (mp3[i + 1] & 0xe0) == 0xe0) {
				frames++;
			}
		}
		assertTrue("frames: " + frames + " in " + mp3.length + " bytes", frames >= 2);
		assertTrue((mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
	}

	@Test
	public void aFileThatCannotBeWrittenShowsTheErrorToast() throws Exception {
		File missing = new File(Files.createTempDirectory("rec").toFile(), "gone/rec.mp3");
		AudioRecorder recorder = new AudioRecorder(RuntimeEnvironment.getApplication(), missing.getPath(), null);
		recorder.onRecord(true);
		long end = System.currentTimeMillis() + 5000;
		// Idles the main looper between checks so that work posted to it, such as showing the
		// toast, can run, and gives up after 5 s.
		while (!"录制MP3出错".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("录制MP3出错", ShadowToast.getTextOfLatestToast());
	}
}
