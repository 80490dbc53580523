/*
 * Tests MobileReader against the AudioJackReader device under Robolectric, grouped by job. The
 * jobs are plug events and audio settings, open and close, sending, receiving, time-out, the
 * recording dump, and the debug log with the version. The listener pushes each status into a
 * blocking queue. next and nextWithin poll it with a limit, so a null result means no event came
 * in that time. The music volume starts at 3, so tests can see open raise it to the maximum and
 * close put it back. The sending and decoding tests check the audio with SignalDecoder, using the
 * same line code that AudioJackReader.signal produces.
 */
package com.norlalin.mobilereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Environment;

import device.AudioJackReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.SignalDecoder;

import com.norlalin.mobilereader.MobileReader.ReaderStatus;

@RunWith(RobolectricTestRunner.class)
public class MobileReaderTest {
	/**
	 * Filled by the listener, which may run on another thread. The blocking queue lets the test
	 * thread wait for it.
	 */
	private final BlockingQueue<ReaderStatus> events = new LinkedBlockingQueue<>();
	private final AudioJackReader device = new AudioJackReader();
	private Context context;
	private AudioManager audioManager;
	private MobileReader reader;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Volume 3 is the baseline that the open, close and plug tests compare against.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		reader = new MobileReader(context);
		reader.setOnDataListener(new MobileReader.CallInterface() {
			@Override
			public void call(ReaderStatus status) {
				events.add(status);
			}
		});
	}

	@After
	public void tearDown() {
		reader.close();
		MobileReader.setDebugOn("", false);
	}

	/**
	 * Returns null after five seconds without an event, so a missing event fails the following
	 * assertEquals instead of hanging.
	 */
	private ReaderStatus next() throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}

	private ReaderStatus nextWithin(long ms) throws InterruptedException {
		return events.poll(ms, TimeUnit.MILLISECONDS);
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		// Robolectric delivers broadcasts through the main looper. Idling it runs the reader's
		// receiver before the next poll.
		ShadowLooper.idleMainLooper();
	}

	private void plugInAndOpen() throws InterruptedException {
		device.plugIn(context);
		assertEquals(ReaderStatus.DEVICE_PLUGIN, next());
		assertTrue(reader.open());
	}

	/**
	 * A reply must produce exactly these three events in this order, with the decode result last.
	 */
	private void assertReceived(ReaderStatus result) throws InterruptedException {
		assertEquals(ReaderStatus.BEGIN_RECEIVE, next());
		assertEquals(ReaderStatus.END_RECEIVE, next());
		assertEquals(result, next());
	}

	// Job 1: plug-in and plug-out

	@Test
	public void plugInSetsUpTheAudioAndUnplugRestoresIt() throws InterruptedException {
		// Non-default values, so the test can see plug-in change them and unplug restore them.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setSpeakerphoneOn(true);

		device.plugIn(context);
		assertEquals(ReaderStatus.DEVICE_PLUGIN, next());
		assertTrue(reader.deviceIsAvailable());
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		assertFalse(audioManager.isSpeakerphoneOn());
		assertTrue(audioManager.isStreamMute(AudioManager.STREAM_RING));
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		device.unplug(context);
		assertEquals(ReaderStatus.DEVICE_PLUGOUT, next());
		assertFalse(reader.deviceIsAvailable());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		assertTrue(audioManager.isSpeakerphoneOn());
		assertFalse(audioManager.isStreamMute(AudioManager.STREAM_RING));
	}

	@Test
	public void headsetWithoutMicIsNoReader() throws InterruptedException {
		// A headset plugged in without a microphone counts as plug-out, and open then fails.
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 0));
		assertEquals(ReaderStatus.DEVICE_PLUGOUT, next());
		assertFalse(reader.deviceIsAvailable());
		assertFalse(reader.open());
	}

	@Test
	public void noisyAudioWhileTheTonePlaysIsPlugOut() throws InterruptedException {
		plugInAndOpen();

		broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertEquals(ReaderStatus.DEVICE_PLUGOUT, next());
		assertFalse(reader.deviceIsAvailable());
	}

	@Test
	public void nullListenerStopsHeadsetEvents() {
		// With no listener, plug-in is not tracked and the device stays unavailable.
		reader.setOnDataListener(null);
		device.plugIn(context);
		assertFalse(reader.deviceIsAvailable());
	}

	@Test
	public void replyAndTimerOutWithNoListenerCrashNoThread() throws InterruptedException {
		final BlockingQueue<Throwable> crashes = new LinkedBlockingQueue<>();
		// Collects exceptions thrown on the reader's threads. A null poll after one second means
		// the reply and the 100 ms time-out both ran without a listener and nothing threw.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		plugInAndOpen();
		reader.setOnDataListener(null);
		reader.setTimerout(100);
		device.reply((byte) 1);
		assertNull(crashes.poll(1, TimeUnit.SECONDS));
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	// Job 2: open and close

	@Test
	public void openPowersTheReaderAndStartsTheRecorderUntilClose() throws InterruptedException {
		// Open fails before any device is plugged in.
		assertFalse(reader.open());
		device.plugIn(context);
		assertEquals(ReaderStatus.DEVICE_PLUGIN, next());

		// open(false) leaves the volume at 3, while open() raises it to the stream's maximum.
		assertTrue(reader.open(false));
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(reader.open());
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		reader.close();
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		// After close, a reply must raise no event within 500 ms.
		device.reply((byte) 1);
		assertNull(nextWithin(500));
	}

	/**
	 * Makes AudioRecord start report ERROR, so open must fail and leave the volume at 3.
	 */
	@Implements(AudioRecord.class)
	public static class ShadowBusyMicrophone {
		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = ShadowBusyMicrophone.class)
	public void openFailsWhenTheMicrophoneDoesNotStart() throws InterruptedException {
		device.plugIn(context);
		assertEquals(ReaderStatus.DEVICE_PLUGIN, next());
		assertFalse(reader.open());
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	// Job 3: send a command

	@Test
	public void writePlaysTheFramedPacket() {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));

		reader.write(new byte[] { 0x12, 0x34, 0x56 }, 2);

		byte[] bytes = played.toByteArray();
		short[] samples = new short[bytes.length];
		for (int i = 0; i < bytes.length; ++i) {
			// The captured track bytes are treated as unsigned 8-bit samples, centred on zero by
			// subtracting 128. The decoder's threshold is half the peak, so the small range still
			// decodes.
			samples[i] = (short) ((bytes[i] & 0xFF) - 128);
		}
		byte[] packet = new byte[16];
		// Six bytes come back: 2, count 2, then 0x12 0x34 (0x56 is beyond the count), 3, and the
		// CRC.
		assertEquals(6, SignalDecoder.decode(samples, samples.length, packet, 0));
		// CRC-8 (0x07) of 02 02 12 34 03 is 0x38
		assertArrayEquals(new byte[] { 2, 2, 0x12, 0x34, 3, 0x38 }, Arrays.copyOf(packet, 6));
	}

	@Test
	public void writeLoopsThePacketInFrames() {
		// With this minimum buffer, the 255-byte packet must be played with loop points that
		// return 0. It is set back to 1024 afterwards.
		ShadowAudioTrack.setMinBufferSize(14144);
		MobileReader.setDebugOn("", true);
		reader.write(new byte[255], 255);
		assertTrue(ShadowLog.getLogsForTag("gd-seed").toString().contains("setLoopPoints ret ====> 0"));
		ShadowAudioTrack.setMinBufferSize(1024);
	}

	// Job 4: receive a reply

	@Test
	public void framedReplyGivesItsPayload() throws InterruptedException {
		plugInAndOpen();
		device.reply(new byte[] { (byte) 0x90, 0x00, (byte) 0xAB });

		assertReceived(ReaderStatus.DECODE_OK);
		assertEquals(3, reader.read(null));
		byte[] payload = new byte[3];
		assertEquals(3, reader.read(payload));
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00, (byte) 0xAB }, payload);
		// A buffer shorter than the payload gets only as many bytes as it holds: 2 of 3 here.
		assertEquals(2, reader.read(new byte[2]));
	}

	@Test
	public void replyStartingWith96ComesBackWhole() throws InterruptedException {
		plugInAndOpen();
		// Sent raw, without the 2/len/3/CRC frame. A reply whose first byte is 96 comes back
		// whole.
		device.send(new byte[] { 96, 1, 2 });
		assertReceived(ReaderStatus.DECODE_OK);
		byte[] packet = new byte[reader.read(null)];
		reader.read(packet);
		assertArrayEquals(new byte[] { 96, 1, 2 }, packet);
	}

	@Test
	public void replyWithNoByteIsReceiveError() throws InterruptedException {
		plugInAndOpen();
		// With no bytes, the signal has only the preamble, start bit and stop bit. Decoding gives
		// RECEIVE_ERROR and an empty read.
		device.send();
		assertReceived(ReaderStatus.RECEIVE_ERROR);
		assertEquals(0, reader.read(null));
	}

	@Test
	public void signalLongerThanTheBufferOverflows() throws InterruptedException {
		plugInAndOpen();
		// (48 + 20800 + 2) bits × 22 samples = 458700 samples, about 10.4 s at 44100 Hz.
		// readInShortArray sleeps in real time, so the overflow event gets 15 s.
		device.send(new byte[2600]);
		assertEquals(ReaderStatus.BEGIN_RECEIVE, next());
		assertEquals(ReaderStatus.BUF_OVERFLOW, events.poll(15, TimeUnit.SECONDS));
	}

	@Test
	public void invertedSignalDecodesOnlyInTheInvertingModes() {
		short[] signal = AudioJackReader.signal(new byte[] { 96, 0x11 });
		for (int i = 0; i < signal.length; ++i) {
			// Negating every sample swaps the highs and lows of each bit.
			signal[i] = (short) -signal[i];
		}
		for (int mode = 0; mode < 4; ++mode) {
			byte[] out = new byte[8];
			int length = SignalDecoder.decode(signal, signal.length, out, mode);
			boolean decoded = length == 2 && out[0] == 96 && out[1] == 0x11;
			// Only modes 1 and 3 multiply by −1 and undo the negation. Modes 0 and 2 must not
			// yield 96, 0x11.
			assertEquals("mode " + mode, (mode & 1) == 1, decoded);
		}
	}

	// Job 5: time-out

	@Test
	public void timerOutFiresOnceOnAnOpenReader() throws InterruptedException {
		reader.setTimerout(100);
		device.plugIn(context);
		assertEquals(ReaderStatus.DEVICE_PLUGIN, next());
		// A time-out is set, but none fires while the reader is not open.
		assertNull(nextWithin(300));
		assertTrue(reader.open());
		// Exactly one TIMER_OUT after open, and none in the next 300 ms.
		assertEquals(ReaderStatus.TIMER_OUT, next());
		assertNull(nextWithin(300));
		// Opening again and then closing must raise no further time-out.
		assertTrue(reader.open());
		reader.close();
		assertNull(nextWithin(300));
	}

	@Test
	public void timerOutBelowOneIsDisabled() throws InterruptedException {
		plugInAndOpen();
		reader.setTimerout(100);
		// A value below one disables the time-out set just before.
		reader.setTimerout(0);
		assertNull(nextWithin(400));
	}

	// Job 6: dump the recording

	@Test
	public void writeRecoderToFileDumpsTheRecording() throws Exception {
		plugInAndOpen();
		device.send(new byte[] { 96, 0x42 });
		assertReceived(ReaderStatus.DECODE_OK);

		reader.writeRecoderToFile("reply.pcm");

		byte[] dump = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"Android/data/gd-seed/debug_out/reply.pcm").toPath());
		int start = 0;
		// Skips the zero bytes of silence before the reply.
		while (dump[start] == 0) {
			++start;
		}
		// Rounds down to an even offset so each 16-bit sample starts there. The samples are
		// compared little-endian, low byte first.
		start &= ~1;
		short[] signal = AudioJackReader.signal(new byte[] { 96, 0x42 });
		for (int i = 0; i < signal.length; ++i) {
			assertEquals((byte) signal[i], dump[start + i * 2]);
			assertEquals((byte) (signal[i] >> 8), dump[start + i * 2 + 1]);
		}
	}

	// Job 7: debug log and version

	@Test
	public void setDebugOnLogsEveryPartUnderOneTag() {
		assertEquals("3.07", reader.getVersion());
		MobileReader.setDebugOn("", true);
		device.plugIn(context);
		// 1200 of the 1276 samples are enough to reach the half-bit log line. The test expects it
		// under the same tag "gd-seed", which an empty debug tag selects.
		SignalDecoder.decode(AudioJackReader.signal(new byte[] { 96 }), 1200, new byte[4], 0);

		String log = ShadowLog.getLogsForTag("gd-seed").toString();
		assertTrue(log.contains("deviceIsAvailable"));
		assertTrue(log.contains("Set Volume To Max"));
		assertTrue(log.contains("energyFilter"));
		assertTrue(log.contains("half bit"));

		MobileReader.setDebugOn("reader", true);
		reader.log("on");
		MobileReader.setDebugOn("reader", false);
		reader.log("off");
		// With debug off, log writes nothing, so only the "on" entry appears under "reader".
		assertEquals(1, ShadowLog.getLogsForTag("reader").size());
	}
}
