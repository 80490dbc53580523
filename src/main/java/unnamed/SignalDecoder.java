package unnamed;

import android.util.Log;

/**
 * Decodes the reader's replies from recorded samples. The line code is the one that
 * MobileReaderPlayer.send writes: Manchester, 1 is high-then-low and 0 is low-then-high, a
 * preamble of 0 bits, a start bit 1, the bytes MSB first and a stop bit 0.
 */
public final class SignalDecoder {
	private static boolean debugOn = false;
	private static String tag = "";

	private static void log(String aMessage) {
		if (debugOn) {
			Log.d(tag, aMessage + '\n');
		}
	}

	public static void setDebugOn(String debugTag, boolean debug) {
		if (debug) {
			debugOn = true;

			if (debugTag.length() < 1) {
				tag = "gd-seed";
			} else {
				tag = debugTag;
			}
		} else {
			debugOn = false;
			tag = debugTag;
		}
	}

	/**
	 * Decodes the first numSamples samples into out and returns the number of whole bytes
	 * written, 0 when no start bit is found. Bit 0 of mode inverts the polarity; bit 1 takes
	 * the edges from the slope (the difference of consecutive samples) instead of the level.
	 */
	public static int decode(short[] samples, int numSamples, byte[] out, int mode) {
		int sign = (mode & 1) == 0 ? 1 : -1;
		int[] level = new int[numSamples];
		int peak = 0;
		for (int i = 0; i < numSamples; ++i) {
			if ((mode & 2) == 0) {
				level[i] = sign * samples[i];
			} else {
				level[i] = i > 0 ? sign * (samples[i] - samples[i - 1]) : 0;
			}
			peak = Math.max(peak, Math.abs(level[i]));
		}

		// Edges with hysteresis at half the peak, so quiet stretches give none. Each edge is
		// stored as position * 2, plus 1 when it rises.
		int[] edges = new int[numSamples];
		int edgeCount = 0;
		int state = 0;
		for (int i = 0; i < numSamples; ++i) {
			int now = state;
			if (level[i] * 2 > peak) {
				now = 1;
			} else if (level[i] * 2 < -peak) {
				now = -1;
			}
			if (state != 0 && now != state) {
				edges[edgeCount++] = i * 2 + (now > 0 ? 1 : 0);
			}
			state = now;
		}
		if (edgeCount < 9) {
			return 0;
		}

		// The preamble's edges are half a bit apart.
		double halfBit = (edges[8] / 2 - edges[0] / 2) / 8.0;
		log("mode: " + mode + " edges: " + edgeCount + " half bit: " + halfBit);

		// The start bit's mid edge falls after one long high: the last 0's high half and the
		// start bit's high half.
		int e = 1;
		while (e < edgeCount && !(edges[e] % 2 == 0 && isMidBit(edges[e] / 2 - edges[e - 1] / 2, halfBit))) {
			++e;
		}
		if (e >= edgeCount) {
			log("no start bit");
			return 0;
		}

		int lastMid = edges[e] / 2;
		int bits = 1; // a marker bit above the bits of the byte being read
		int byteCount = 0;
		for (++e; e < edgeCount && byteCount < out.length; ++e) {
			int gap = edges[e] / 2 - lastMid;
			if (gap < 1.5 * halfBit) {
				continue; // a bit boundary
			}
			if (!isMidBit(gap, halfBit)) {
				break; // the end of the signal
			}
			lastMid = edges[e] / 2;
			bits = (bits << 1) | (edges[e] % 2 == 0 ? 1 : 0);
			if (bits > 0xFF) {
				out[byteCount++] = (byte) bits;
				bits = 1;
			}
		}
		log("decoded bytes: " + byteCount);
		return byteCount;
	}

	private static boolean isMidBit(int gap, double halfBit) {
		return gap >= 1.5 * halfBit && gap <= 2.5 * halfBit;
	}
}
