/*
 * Generates 8-bit stereo PCM at 44100 Hz and plays it through static-mode AudioTrack instances on
 * the music stream. The constructor prebuilds a one-second square wave; play() loops it,
 * playForTest() loops a variant, and send() overwrites the start of that same buffer with an
 * encoded packet and plays it. Starting playback raises the stream volume to the stored maximum,
 * and stop() releases the track and restores the volume read at construction. The playing flag
 * makes play() and playForTest() no-ops until stop() runs.
 */
package com.norlalin.mobilereader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

/**
 * Plays the generated square-wave tones and data packets that drive the reader.
 */

public class MobileReaderPlayer {
	/**
	 * Read once at construction; restoreVolume always returns to this value.
	 */
	private int previousVolume;
	private int maxVolume;
	private int streamType = AudioManager.STREAM_MUSIC;
	private AudioManager audioManager;
	private boolean playing = false;
	private Context context;

	private byte[] toneBuffer;
	public static final byte PACKET_START = 2;
	public static final byte PACKET_END = 3;
	private AudioTrack track = null;
	private static boolean debugOn = false;
	private static String tag = "";
	
	private onNoisyAudioStreamListener noisyListener = null;
	private NoisyReceiver noisyReceiver = null;
	
	private void initVolume(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(streamType);
		previousVolume = audioManager.getStreamVolume(streamType);
		
		log("+++++++++maxVolume:" + maxVolume);
		log("+++++++++preVolume:" + previousVolume);
		
		 // On Motorola devices the target is one step below the stream maximum.
		 if (Build.MANUFACTURER.equalsIgnoreCase("motorola")) {
		        log("matches motorola ......");
		        maxVolume-=1;
		  }
	}
	
	private void raiseVolume() {
		// Only ever raises the volume, never lowers it.
		if (audioManager.getStreamVolume(streamType) < maxVolume) {
			log("Set Volume To Max===============> " + maxVolume);
			audioManager.setStreamVolume(streamType, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		}
	}

	private void restoreVolume() {
		if (audioManager.getStreamVolume(streamType)  != previousVolume)
		{
			audioManager.setStreamVolume(streamType, previousVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}

	public static void log(String aMessage) {
		if (debugOn) {
			Log.d(tag, aMessage + '\n');
		}
	}

	public void setAudioStreamListener(onNoisyAudioStreamListener streamListener){
		noisyListener = streamListener;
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

	public MobileReaderPlayer(Context cont) {
		initVolume(cont);
		context = cont;

		// 88200 bytes are 44100 two-channel 8-bit frames, one second. Each half period is about
		// 4.41 frames, giving 44100 / 8.82 = 5000 Hz, swinging between 0 and 0xFF on both
		// channels.
		toneBuffer = new byte[88200];
		for (int i = 0; i < 44100; i++) {
			if (((int) Math.round(i / 4.41))
					% 2 == 0) {
				toneBuffer[i * 2] = 0;
				toneBuffer[i * 2 + 1] = 0;
			} else {
				toneBuffer[i * 2] = (byte) (0xFF);
				toneBuffer[i * 2 + 1] = (byte) (0xFF);
			}
		}
	}

	/**
	 * Same timing as the constructor's wave, but every third low half period is also driven high;
	 * e.g. i=0 gives round 0, even, 0/2 % 3 == 0, so high.
	 */
	public void playForTest() {
		if (playing) {
			return;
		}

		playing = true;
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		
		registerNoisyReceiver();
		try {
			raiseVolume();
			track = new AudioTrack(AudioManager.STREAM_MUSIC,
					44100,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_8BIT,
					88200,
				        AudioTrack.MODE_STATIC);
			byte[] tmp= new byte[88200];
			for (int i = 0; i < 44100; i++) {
				if (((int) Math.round(i / 4.41))
						% 2 == 0) {
					if (((int)Math.round(i / 4.41) / 2) % 3 == 0){
						tmp[i * 2] = (byte) (0xFF);
						tmp[i * 2 + 1] = (byte) (0xFF);
					} else {
			tmp[i * 2] = 0;
			tmp[i * 2 + 1] = 0;
					}
				} else {
					tmp[i * 2] = (byte) (0xFF);
					tmp[i * 2 + 1] = (byte) (0xFF);
				}
			}
		track.write(tmp, 0, tmp.length);
		// Loops frames 0 to 44100, the whole second, with -1 meaning endlessly.
		track.setLoopPoints(0, 44100, -1);
		track.play();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			playing = false;
		}
	}

	/**
	 * toneBuffer is never rebuilt, so after send() its start still holds the last packet.
	 */
	public void play() {
		if (playing) {
			return;
		}

		playing = true;
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		
		registerNoisyReceiver();
		try {
			raiseVolume();
			track = new AudioTrack(AudioManager.STREAM_MUSIC,
					44100,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_8BIT,
					88200,
				        AudioTrack.MODE_STATIC);

		track.write(toneBuffer, 0, toneBuffer.length);
		track.setLoopPoints(0, 44100, -1);
		track.play();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			playing = false;
		}
	}

	/**
	 * Does nothing unless playing; the track is released and dropped, so the next start must build
	 * a new one.
	 */
	public void stop() {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (playing) {
			unregisterNoisyReceiver();
			playing = false;
			track.flush();
			track.stop();
			track.release();
			track = null;
			restoreVolume();
		}
	}

	/**
	 * Each bit becomes ten high bytes then ten low bytes for 1, reversed for 0: 20 bytes, or 10
	 * stereo frames.
	 */
	private int writeBitPulse(byte[] buff, int pos, int bit) {
		int b1;
		int b0;

		if (bit > 0) {
			b1 = 255;
			b0 = 0;
		} else {
			b1 = 0;
			b0 = 255;
		}
		int HALF_BIT_SIZE = 10;
		for (int i = 0; i < HALF_BIT_SIZE; ++i) {
			buff[i + pos] = (byte) b1;
		}

		pos += HALF_BIT_SIZE;

		for (int i = 0; i < HALF_BIT_SIZE; ++i) {
			buff[i + pos] = (byte) b0;
		}
		return 2 * HALF_BIT_SIZE;
	}

	/**
	 * Writes the byte's bits most significant first, always 8 × 20 = 160 buffer bytes.
	 */
	private int writeByte(byte[] buff, int bufOffset, int src) {
		byte val = (byte) src;

		int startOffset = bufOffset;
		for (int i = 0; i < 8; ++i) {
			bufOffset += writeBitPulse(buff, bufOffset, val & 0x80);
			val <<= 1;
		}
		return bufOffset - startOffset;
	}

	private static byte crcUpdate(byte [] buff, int offset, int len, byte crc) {
		byte sum = crc;

		for (int i = offset; i < offset + len; ++i) {

			sum = crcStep(buff[i], sum);

		}

		return sum;
	}

	/**
	 * Bitwise CRC-8 with polynomial 0x07, unreflected; the byte cast drops each shifted-out top
	 * bit.
	 */
	private static byte crcStep(byte src, byte crc) {
		byte polynomial = 0x07;
		byte sum = (byte) (crc ^ src);
		int msb;

		for (int i = 0; i < 8; ++i) {
			msb = sum & 0x80;
			if (msb > 0) {
				sum <<= 1;
				sum = (byte) (sum ^ polynomial);
			} else {
				sum <<= 1;
			}

		}

		return sum;
	}
	
	/**
	 * Packet layout: six zero bytes, a 1 start bit, START, a one-byte length holding len's low 8
	 * bits, the payload, END, the CRC, a 0 stop bit and 50 low samples. That uses 1690 + 160·len
	 * bytes, so len must be at most 540 to fit toneBuffer.
	 */
	public boolean send(byte [] buff, int len) {
		int whole = 0;

		for (int i = 0; i < 6; ++i) {
			whole += writeByte(toneBuffer, whole, 0);
		}

		whole += writeBitPulse(toneBuffer, whole, 1);// Start Bit

		whole += writeByte(toneBuffer, whole, PACKET_START);// Write START_PACKET


		 whole += writeByte(toneBuffer, whole, len);	

		for (int i = 0; i < len; ++i) {
			whole += writeByte(toneBuffer, whole, buff[i]);
		}
			
		// The CRC starts at 0 and covers START, the length byte, the payload and END, in that
		// order.
		byte crc = crcStep(PACKET_START, (byte) 0);
		
		crc = crcStep((byte) len, crc);

		
		crc = crcUpdate(buff, 0, len, crc);

		whole += writeByte(toneBuffer, whole, PACKET_END);
		crc = crcStep(PACKET_END, crc);

		// Write CRC
		whole += writeByte(toneBuffer, whole, crc);

		whole += writeBitPulse(toneBuffer, whole, 0);//Stop Bit

		for (int i = 0; i < 50; ++i) {
			toneBuffer[whole + i] = 0;
		}
		whole += 50;

		// Releases any running track and restores volume; playing is then set directly, so no
		// noisy receiver is registered for this playback.
		stop();

		playing = true;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Computed for 16-bit output but used only to round the write size up, e.g. 9690 bytes
		// with a minimum of 4000 becomes (2 + 1) · 4000 = 12000.
		int minBufSize = AudioTrack.getMinBufferSize(
				44100,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		log("++++++++mBuffer.length+++++ -> " + toneBuffer.length);
		log("+++++++bufOffset++++++--> " + whole);
		log("++++++minBufSize --> " + minBufSize);
		log("++++++mFrameSize --> " + toneBuffer.length);

		if (minBufSize < whole) {
			int minFrame = (whole / minBufSize +1) * minBufSize;
			whole = minFrame;
		}

		try {

			raiseVolume();
			track = new AudioTrack(AudioManager.STREAM_MUSIC,
					44100,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_8BIT,
					toneBuffer.length,
				        AudioTrack.MODE_STATIC);

			int ret = track.write(toneBuffer, 0, whole);
			log("Write  byte == " + ret);
			// whole / 2 converts bytes to stereo 8-bit frames; loop count 1 repeats the section
			// once after the first pass. send() returns true even if the track failed.
			int ret2 = track.setLoopPoints(0, whole / 2, 1);
			log("setLoopPoints ret ====> " + ret2);
			track.play();
		} catch (IllegalStateException e) {
			log("audioManager Error!!!");
			e.printStackTrace();
			playing = false;
		}

		return true;
	}
	
	private void registerNoisyReceiver(){
		// Guards against registering the same receiver twice.
		if (noisyReceiver != null)
			return;
		
		noisyReceiver = new NoisyReceiver();
		IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		context.registerReceiver(noisyReceiver, intentFilter);
	}
	
	private void unregisterNoisyReceiver(){
		if (noisyReceiver == null)
			return;
		
		context.unregisterReceiver(noisyReceiver);
		noisyReceiver =  null;
	}
	
    /**
     * Forwards the system's becoming-noisy broadcast to the listener, if set.
     */
    class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            	log("ACTION_AUDIO_BECOMING_NOISY++++++++++++++");
            	if (noisyListener != null)
            		noisyListener.onReceiver();
            }
        }
    }


    public interface onNoisyAudioStreamListener{
    	public void onReceiver();
    }
}
