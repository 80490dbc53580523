/*
 * Drives a MobileReader through one command and reply under Robolectric, the way a calling app
 * would. The listener releases a latch on DECODE_OK. The device plugs in, the reader opens and
 * writes, and the device answers. The test then waits up to five seconds and reads the payload.
 * read(null) gives the length to size the buffer, and read(data) fills it. Closing, unplugging and
 * turning debug off end the run.
 */
package com.norlalin.mobilereader;

import android.content.Context;

import device.AudioJackReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The calling app's part, with the reader stand-in: plug in, open, send a command, read the
 * reply, close and unplug. Run it with mvn test -Dtest=MobileReaderExample.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileReaderExample {
	@Test
	public void example() throws InterruptedException {
		ShadowLog.stream = System.out; // shows the debug log
		MobileReader.setDebugOn("", true);
		Context context = RuntimeEnvironment.getApplication();
		MobileReader reader = new MobileReader(context);
		// The reply is decoded while the test waits, so the latch blocks here until DECODE_OK or
		// the time limit.
		final CountDownLatch decoded = new CountDownLatch(1);
		reader.setOnDataListener(new MobileReader.CallInterface() {
			@Override
			public void call(MobileReader.ReaderStatus status) {
				System.out.println("status: " + status);
				if (status == MobileReader.ReaderStatus.DECODE_OK) {
					decoded.countDown();
				}
			}
		});

		AudioJackReader device = new AudioJackReader();
		device.plugIn(context);
		System.out.println("version " + reader.getVersion() + ", available: " + reader.deviceIsAvailable());
		reader.open();
		reader.write(new byte[] { 0x10, 0x20 }, 2);
		// reply wraps these bytes as 2, 3, payload, 3, CRC-8, and read gives back only the three
		// payload bytes.
		device.reply(new byte[] { (byte) 0x90, 0x00, 0x42 });
		if (decoded.await(5, TimeUnit.SECONDS)) {
			byte[] data = new byte[reader.read(null)];
			reader.read(data);
			System.out.println("read: " + Arrays.toString(data));
		}
		reader.close();
		device.unplug(context);
		MobileReader.setDebugOn("", false);
	}
}
