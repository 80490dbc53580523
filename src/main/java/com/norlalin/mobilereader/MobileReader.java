/*
 * Drives an audio-jack card reader and reports its progress through one CallInterface listener. A
 * headset-plug receiver, registered in the constructor, marks the device available only when a
 * headset with a microphone is plugged in. On plug-in it mutes several streams, runs a test tone
 * while the recorder calibrates, then reports DEVICE_PLUGIN; on plug-out it restores the saved
 * audio state. open() starts the tone player and recorder, and each finished recording is decoded
 * through SignalDecoder into an internal 2048-byte buffer that read() copies out. An optional
 * one-shot timer, armed by open() or setTimerout(), reports TIMER_OUT.
 */
package com.norlalin.mobilereader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.SignalDecoder;

public class MobileReader {
	/**
	 * Static, so every instance shares the debug switch and log tag that setDebugOn sets.
	 */
	private static boolean debugOn = false;
	private static String tag = "";
	private boolean opened = false;
	private byte[] buffer;
	/**
	 * Count of valid bytes in buffer; open() and close() reset it to 0.
	 */
	private int decodedLength = 0;
	private MobileReaderPlayer player;
	private MobileReaderRecorder recorder;
	private Context context;
	private HeadsetReceiver headsetReceiver;
	private String HeadsetAction = Intent.ACTION_HEADSET_PLUG;
	private boolean deviceAvailable = false;

	private CallInterface callback;
	
	private Timer timer = null;
	private TimerTask timerTask = null;
	private int timeout = 0;
	/**
	 * Captured at plug-in so the plug-out branch can put the speakerphone and audio mode back.
	 */
	boolean savedSpeakerphone = false;
	private int savedAudioMode = AudioManager.MODE_NORMAL;

	class HeadsetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// getInt returns 0 for a missing extra, so an absent "state" or "microphone" counts as
			// unavailable.
			int state = intent.getExtras().getInt("state");
			int microphone = intent.getExtras().getInt("microphone");

			deviceAvailable = (state == 1 && microphone == 1);
			
			log("deviceIsAvailable :" + deviceIsAvailable());
			// Runs before the listener check, so an unplug stops playback and recording even with
			// no listener set.
			if (!deviceIsAvailable()) {
				close();
			}
			
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			// With no listener, none of the muting, test tone or calibration below happens.
			if (callback == null) {
				return;
			}
			
			if (deviceIsAvailable()) {
				savedSpeakerphone = audioManager.isSpeakerphoneOn();
				savedAudioMode = audioManager.getMode();

				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(false);

				audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
				audioManager.setStreamMute(AudioManager.STREAM_DTMF, true);
				audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION,  true);
				audioManager.setStreamMute(AudioManager.STREAM_RING,  true);
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM,             false);
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC,           false);
		
				
				log("Device plug in");
				// Calibration runs while the looping test tone plays; the player is stopped only
				// afterwards, before the plug-in is reported.
				player.playForTest();
				log("playForTest  end!");
				recorder.calibrateEnergyFilter();
				player.stop();
				log("mPlayer stop ++++++++ \n");
				callback.call(ReaderStatus.DEVICE_PLUGIN);
				log("Send Broadcast ++++++++ \n");
			} else {
				log("Device plug out");
				callback.call(ReaderStatus.DEVICE_PLUGOUT);
				
				audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
				audioManager.setStreamMute(AudioManager.STREAM_DTMF, false);
				audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION,  false);
				audioManager.setStreamMute(AudioManager.STREAM_RING,  false);
				
				// Restores the values saved at the last plug-in, or false and MODE_NORMAL if none
				// was seen.
				audioManager.setSpeakerphoneOn(savedSpeakerphone);
				audioManager.setMode(savedAudioMode);
			}
		}

	}

	/**
	 * The trailing numbers match each constant's ordinal().
	 */
	public enum ReaderStatus {
		BEGIN_RECEIVE, // 0, 
		END_RECEIVE, //  1,
		DECODE_OK,  // 2,
		DECODE_ERROR, // 3,
		RECEIVE_ERROR, // 4,
		DEVICE_PLUGOUT, // 5,
		BUF_OVERFLOW, // 6,
		DEVICE_PLUGIN,// 7,
		TIMER_OUT // 8
	}

	public interface CallInterface {
		void call(ReaderStatus status);
	}

	public void log(String log) {
		if (debugOn) {
			Log.d(tag, log + '\n');
		}
	}

	public static void setDebugOn(String debugTag, boolean debug) {
		if (debug) {
			debugOn = true;

			// When enabling, an empty tag becomes "gd-seed"; when disabling, the given tag is kept
			// as is. The result is pushed to the player, recorder and decoder.
			if (debugTag.length() < 1) {
				tag = "gd-seed";
			} else {
				tag = debugTag;
			}
		} else {
			debugOn = false;
			tag = debugTag;
		}

		MobileReaderPlayer.setDebugOn(tag, debug);
		MobileReaderRecorder.setDebugMode(tag, debug);
		SignalDecoder.setDebugOn(tag, debug);
	}

	public String getVersion() {
		return "3.07";
	}

	/**
	 * The player encodes len bytes of data as a packet and plays it in place of any running tone.
	 */
	public void write(byte[] data, int len) {// Write data
		player.send(data, len);
	}

	public boolean open() {
		return open(true);
	}

	/**
	 * Fails at once without a device. The player is stopped first because play() does nothing
	 * while already playing; with play false only recording starts. setTimerout runs after opened
	 * is set so the stored timeout gets armed.
	 */
	public boolean open(boolean play) {
		if (false == deviceAvailable) {
			return false;
		}
		
		decodedLength = 0;
		player.stop();
		
		if (play)
			player.play();
		
		recorder.stop();
		if (!recorder.start()) {
			player.stop();
			return false;
		}
		opened = true;
		setTimerout(timeout);
		return opened;
	}

	public void close() {
		if (opened == true) {
			stopTimers();
			player.stop();
			recorder.stop();
			opened = false;
			decodedLength = 0;
		}
	}

	/**
	 * A null array asks for the decoded length without copying. Otherwise copies the smaller of
	 * both lengths, e.g. 10 decoded bytes into a 4-byte array gives 4.
	 */
	public int read(byte[] data) {
		if (data == null) {
			return decodedLength;
		}
		int len = data.length > decodedLength ? decodedLength : data.length;

		System.arraycopy(buffer, 0, data, 0, len);
		log("return len:" + len);
		return len;
	}

	public void setOnDataListener(CallInterface call) {
		// Passing null unregisters the headset receiver; nothing re-registers it, so plug events
		// stop for good.
		if (null == call && headsetReceiver != null) {
			context.stopService(new Intent(HeadsetAction).setPackage(context.getPackageName()));
			context.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
		callback = call;
	}

	public boolean deviceIsAvailable() {
		return deviceAvailable;
	}

	public MobileReader(Context cont) {
		context = cont;
		player = new MobileReaderPlayer(context);
		buffer = new byte[2048];
		recorder = new MobileReaderRecorder(new MobileReaderRecorder.CallInterface() {
			@Override
			public void call(MobileReaderRecorder.RecordStatus status) {
					// Recorder events are ignored while no headset with a mic is present or no
					// listener is set.
					if (!deviceIsAvailable() || callback == null) {
						return;
					}
				if (MobileReaderRecorder.RecordStatus.BEGIN_RECEIVE == status) {
					callback.call(ReaderStatus.BEGIN_RECEIVE);
				} else if (MobileReaderRecorder.RecordStatus.BUF_OVERFLOW == status) {
					callback.call(ReaderStatus.BUF_OVERFLOW);
				} else if (MobileReaderRecorder.RecordStatus.RECEIVE_OK == status) {
					callback.call(ReaderStatus.END_RECEIVE);
					// A decoded result is accepted as a framed packet when byte 0 is 2, the
					// second-last byte is 3 and the total is 4 plus the unsigned length byte, e.g.
					// a 5-byte payload gives length 9 with tmp[1]=5 and tmp[7]=3. A result
					// starting with 96 is accepted as is. Anything else resets the length and the
					// next of the four modes is tried.
					short[] record = recorder.getRecordBuffer();

					if (callback != null) {
						if (record!= null) {
							byte[] tmp = new byte[2048];

							// Try each of the four decode modes until one yields a valid packet
							for (int i = 0; i < 4; ++i) {
								log("decode mode: " + i);
								decodedLength = SignalDecoder.decode(
										record,
										recorder.recordedLength, tmp, i);

								log("mDeocdeDataLength:" + decodedLength);
								log("tmp[0] -> " + tmp[0]);
								if (decodedLength > 2)
								{
								log("tmp[mDeocdeDataLength - 2] -> " + tmp[decodedLength - 2]);
								log("tmp[1] + 4 -> " + (4 + (tmp[1] & 0xFF)));
								}
								if (decodedLength > 1
										&& 2 == tmp[0]
										&& 3 == tmp[decodedLength - 2]
										&& decodedLength == 4 +  (tmp[1] & 0xFF)) {
									log("data len:" + tmp[1]);
									break;
								}
								else if (decodedLength > 0
										&& 96 == tmp[0])
								{
									break;
								}
								else {
									decodedLength = 0;
								}
								
							}

							// Framed packets lose two header and two trailer bytes, so 9 decoded
							// bytes leave the 5 payload bytes from tmp[2]. Results starting with
							// 96 are copied whole. Failing every mode reports RECEIVE_ERROR; a
							// null record reports DECODE_ERROR.
							if (decodedLength > 0) {
								log("Decode Ok");
								if (96 == tmp[0])
								{
									System.arraycopy(tmp, 0, buffer, 0, decodedLength);
								}
								else
								{
								decodedLength = decodedLength - 4;
								System.arraycopy(tmp, 2, buffer, 0,
										decodedLength);
								log("mDeocdeDataLength:" + decodedLength);
								}
								callback.call(ReaderStatus.DECODE_OK);
							} else {
								log("Decode Error");
								callback.call(ReaderStatus.RECEIVE_ERROR);
							}
						} else {
							callback.call(ReaderStatus.DECODE_ERROR);
						}
					}
				}
			}
		});
		// A becoming-noisy event marks the device unavailable and reports plug-out only when a
		// listener is set; it does not call close().
		player.setAudioStreamListener(new MobileReaderPlayer.onNoisyAudioStreamListener() {
			@Override
			public void onReceiver() {
				if (callback != null) {
					deviceAvailable = false;
					callback.call(ReaderStatus.DEVICE_PLUGOUT);
				}
			}
		});

		headsetReceiver = new HeadsetReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(HeadsetAction);

		context.startService(new Intent(HeadsetAction).setPackage(context.getPackageName()));
		context.registerReceiver(headsetReceiver, filter);
	}

	public void writeRecoderToFile(String filePath) {
		if (recorder != null)
		recorder.dumpRecording(filePath);
	}
	private void  stopTimers () {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Any pending timer is cancelled first. The value is stored even while closed, so a later
	 * open() arms it; values below 1 leave no timer.
	 */
	public void setTimerout(int ms)
	{
		stopTimers();
		timeout = ms;
		if (timeout < 1)
		{
			return;
		}
		if (opened == false)
		{
			return;
		}
		// A fresh Timer each time, since a cancelled Timer cannot schedule again. It fires once on
		// its own thread and does not close the reader.
		timer = new Timer();
	    timerTask = new TimerTask() {
	    	@Override
	    	public void run() {
	    		log("++++++++++Timer Out++++++++");
	    		if (callback != null)
	    			callback.call(ReaderStatus.TIMER_OUT);
	    	}
	    };

		timer.schedule(timerTask, timeout);

	}
}
