// A stand-in for the card reader hardware on the headset jack, for Robolectric: it sends the
// headset plug events and, as the phone's microphone, the reader's Manchester-coded replies.
package device;

import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

public class AudioJackReader implements ShadowAudioRecord.AudioRecordSource {
	private static final int HALF_BIT = 11; // samples: about 2000 bit/s at 44100 Hz
	private static final short LEVEL = 10000;
	private static final int PREAMBLE_BITS = 48;

	private short[] sending = new short[0];
	private int position = 0;

	public void plugIn(Context context) {
		ShadowAudioRecord.setSource(this);
		headsetPlug(context, 1);
	}

	public void unplug(Context context) {
		headsetPlug(context, 0);
	}

	private static void headsetPlug(Context context, int state) {
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", state).putExtra("microphone", state));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * From the next read on, the reader transmits these bytes.
	 */
	public synchronized void send(byte... bytes) {
		sending = signal(bytes);
		position = 0;
	}

	/**
	 * Sends the reader's frame: 2, len, payload, 3, CRC-8 over all before it.
	 */
	public void reply(byte... payload) {
		byte[] frame = new byte[payload.length + 4];
		frame[0] = 2;
		frame[1] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 2, payload.length);
		frame[payload.length + 2] = 3;
		int crc = 0;
		for (int i = 0; i < payload.length + 3; ++i) {
			crc ^= frame[i] & 0xFF;
			for (int bit = 0; bit < 8; ++bit) {
				crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1;
			}
		}
		frame[payload.length + 3] = (byte) crc;
		send(frame);
	}

	/**
	 * The samples that send transmits: 48 preamble 0 bits, the start bit 1, the bytes MSB first
	 * and the stop bit 0.
	 */
	public static short[] signal(byte... bytes) {
		int bitCount = PREAMBLE_BITS + bytes.length * 8 + 2;
		short[] samples = new short[bitCount * 2 * HALF_BIT];
		for (int bit = 0; bit < bitCount; ++bit) {
			int data = bit - PREAMBLE_BITS - 1;
			boolean one = data == -1
					|| (data >= 0 && data < bytes.length * 8 && ((bytes[data / 8] << (data % 8)) & 0x80) != 0);
			int start = bit * 2 * HALF_BIT;
			Arrays.fill(samples, start, start + HALF_BIT, one ? LEVEL : (short) -LEVEL);
			Arrays.fill(samples, start + HALF_BIT, start + 2 * HALF_BIT, one ? (short) -LEVEL : LEVEL);
		}
		return samples;
	}

	/**
	 * Fills size samples with what the reader sends, silence when nothing, in real time.
	 */
	@Override
	public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
		synchronized (this) {
			for (int i = 0; i < size; ++i) {
				buf[offset + i] = position < sending.length ? sending[position++] : 0;
			}
		}
		try {
			Thread.sleep(size * 1000L / 44100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return size;
	}
}
