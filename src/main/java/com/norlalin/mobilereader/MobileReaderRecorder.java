/*
 * Captures 44.1 kHz mono 16-bit microphone audio on a background thread and keeps only a burst
 * whose filtered energy rises above a device threshold and a calibrated ambient level. start()
 * opens the recorder and runs run() on a new thread. run() reads 100 ms blocks, filters them
 * through AudioCommon, and reports BEGIN_RECEIVE, then RECEIVE_OK or BUF_OVERFLOW, through the
 * callback before it exits. stop() halts the recorder, joins the thread and releases it.
 * calibrateEnergyFilter() assigns and then clears the same audioRecord field, and the static
 * buffers are shared by all instances.
 */
package com.norlalin.mobilereader;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class MobileReaderRecorder implements Runnable
{	
	/**
	 * 441000 samples is 10 seconds at 44100 Hz. The same length is passed to AudioRecord as its
	 * buffer size in bytes.
	 */
	private static short[] recordBuffer = new short[441000];
	private AudioRecord audioRecord;
	private Thread recordThread;
	/**
	 * Volatile so that the reader thread sees stop() clear it.
	 */
	private volatile boolean recording = false;
	private CallInterface callback;
	/**
	 * Number of valid samples at the start of recordBuffer, which is what dumpRecording writes.
	 */
	public int recordedLength = 0;
	/**
	 * Guards against calling audioRecord.stop() twice, since both stop() and run() may stop the
	 * recorder.
	 */
	private boolean recorderStopped = true;
	/**
	 * 4410 samples is one 100 ms block at 44100 Hz.
	 */
	private static short[] readBuffer = new short[4410];
	
	private static boolean debugEnabled = false;
	private static String logTag = "";
	
	public static void log(String msg)
	{
		if( debugEnabled )
			Log.d(logTag, msg + '\n');
	}
	
	public static void setDebugMode(String tag, boolean enable){
		if (enable) {
			debugEnabled = true;
			// An empty tag with logging enabled falls back to the default tag. A null tag throws
			// here.
			if (tag.length() < 1) {
				logTag = "gd-seed";
			} else {
				logTag = tag;
			}
		} else {
			debugEnabled = false;
			logTag = tag;
		}
	}
	
	private int energyThreshold = 100000;
	/**
	 * Stays -1 until calibration sets it, so until then only energyThreshold gates capture,
	 * because any energy above that threshold also exceeds -1.
	 */
	private int energyFilter = -1;

	/**
	 * callback message
	 */
	public enum RecordStatus {
		BEGIN_RECEIVE, RECEIVE_OK, BUF_OVERFLOW
	}
	
	public interface CallInterface
	{
		void call(RecordStatus status);
	}

	public MobileReaderRecorder(CallInterface callbackFunc) {
		recordedLength = 0;
		callback = callbackFunc;
		
		if (Build.MODEL.equalsIgnoreCase("GT-P7510"))
			energyThreshold = 300000;
	}
	
	/**
	 * The thread is joined before release() so the recorder is not freed while run() is still
	 * reading from it.
	 */
	public void stop() {
		if(recording) {
			if (!recorderStopped) {
				recorderStopped = true;
				audioRecord.stop();
			}
			recording = false;
			try {
				if (recordThread != null && recordThread.isAlive()) {
					recordThread.join();
					recordThread = null;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	/**
	 * Returns true without opening a new recorder if a recording is already in progress.
	 */
	public boolean start() {
		if (!recording) {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, recordBuffer.length);
			recordThread = new Thread(this);
			recordedLength = 0;
			try {
				audioRecord.startRecording();
				if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					return false;
				}
				recorderStopped = false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			}
			// The recording flag is set before the thread starts, so the first check in run() does
			// not end the loop.
			if (recordThread != null) {
				recording = true;
				recordThread.start();
			}
		}
		return true;
	}
	
	public short[] getRecordBuffer() {
		return recordBuffer;
	}
	
	/**
	 * 检测环境能量值，以此为能量过滤门限
	 */
	public void calibrateEnergyFilter()
	{
		int i;
		log("++++++++++++++++++DetectEnergyFilter++++++++++++++++");
		
		short[] raw_xk_back = new short[4];
		double[] xk = new double[4410]; // 100ms buffer
		double[] xk_back = new double[4];
		int nsamples = 0;
		double meanSumEnergy = 0;
		// Makes four 100 ms reads and ignores the first two. The average energy of the last two,
		// times 30, becomes the filter. For example, energies of 2000 and 4000 average to 3000,
		// which gives an energyFilter of 90000.
		int nreads = 4;
		int jump_frames = 2; // skips the first jump_frames reads
		
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, recordBuffer.length);
		
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			log("++++++++++++++++++Error ------->>>>>>>:");
			e.printStackTrace();
		}
		
		for (i = 0; i < nreads; ++i) {
			int data_len = audioRecord.read(readBuffer, 0, readBuffer.length);
			// If startRecording failed, reads return below 1, nsamples stays 0, and energyFilter
			// is left unchanged.
			if (data_len < 1) {
				continue;
			}
			
			if (i < jump_frames) {
				continue;
			}
			
			AudioCommon.applyFilter(readBuffer, raw_xk_back, xk, xk_back, data_len);
			
			double mean = AudioCommon.meanSquare(xk, data_len);
			log("energy --> " + (int)mean);
			
			// update previous low frequency data
			System.arraycopy(readBuffer, readBuffer.length - 4, raw_xk_back, 0, 4);
			System.arraycopy(xk, xk.length - 4, xk_back, 0, 4);
			
			++nsamples;
			meanSumEnergy += (mean > 0 ? mean : -mean);
		}
		
		audioRecord.release();
		audioRecord = null;
		
		if (nsamples < 1)
			return;
		
		meanSumEnergy = meanSumEnergy / nsamples;
		energyFilter = (int)(meanSumEnergy * 30);
		log("++++++++++++++++++energyFilter:"+energyFilter);
		
		log("++++++++++++++++++energyFilter End!");
	}
	
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		boolean receiving= false ;
		int nframe_index = 0;
		short[] raw_xk_back = new short[4];
		double[] xk = new double[4410]; // 100ms buffer
		double[] xk_back = new double[4];
		
		while (true) {
			// The read comes before the flag check, so after stop() the loop ends once the pending
			// read returns.
			int data_len = audioRecord.read(readBuffer, 0, readBuffer.length);
			if (!recording) {
				return;
			}
			
			if (data_len < 1) {
				continue;
			}
			
			AudioCommon.applyFilter(readBuffer, raw_xk_back, xk, xk_back, data_len);
			
			// ==> Calculate Mean Energy
			double mean = AudioCommon.meanSquare(xk, data_len);
			
			// update previous low frequency data
			System.arraycopy(readBuffer, readBuffer.length - 4, raw_xk_back, 0, 4);
			System.arraycopy(xk, xk.length - 4, xk_back, 0, 4);
			
			int logInterval = 8;
			// While idle, energy is logged on every ninth block.
			if (++nframe_index > logInterval) {
				nframe_index = 0;
				if (!receiving) {
					log("energy:" + (int)mean);
					log("dataLength:" + data_len);
				}
			}
			
			if (receiving) {
				log("energy:" + (int)mean);
			}
			
			// A loud block starts the capture if none has started yet, then is appended to the
			// burst.
			if (mean > energyFilter && mean > energyThreshold) {
				if (!receiving) {
					receiving = true;
					log("Begin ---> energyFilter:\t" + energyFilter);
					log("Begin ---> energy:\t\t" + (int)mean);
					
					callback.call(RecordStatus.BEGIN_RECEIVE);
				}
				
				// For example, 437000 recorded samples plus a 4410-sample block would give 441410,
				// which exceeds 441000 and ends the capture with BUF_OVERFLOW.
				if (recordedLength + data_len > recordBuffer.length) {
					if (!recorderStopped) {
						recorderStopped = true;
						audioRecord.stop();
					}
					if (callback != null) {
						callback.call(RecordStatus.BUF_OVERFLOW);
					}
					
					break;
				} 
				
				System.arraycopy(readBuffer, 0,
						recordBuffer, recordedLength, data_len);
				recordedLength += data_len;
				continue;
			}
			
			// The first quiet block after loud ones is appended as the tail, then the recorder
			// stops and RECEIVE_OK is reported.
			if (receiving) {
				if (recordedLength + data_len > recordBuffer.length) {
					if (!recorderStopped) {
						recorderStopped = true;
						audioRecord.stop();
					}
					if (callback != null) {
						callback.call(RecordStatus.BUF_OVERFLOW);
					}
					break;
				}
				
				log("End   ---> energyFilter:\t" + energyFilter);
				log("End   ---> energy:\t\t" + (int)mean);
				
				System.arraycopy(readBuffer, 0, recordBuffer, recordedLength,
						data_len);
				recordedLength += data_len;
				if (!recorderStopped) {
					recorderStopped = true;
					audioRecord.stop();
				}
				if (callback != null) {
					callback.call(RecordStatus.RECEIVE_OK);
				}
				
				break;
			} else {
				// While idle, only the latest quiet block is kept at the start of the buffer, so a
				// captured burst begins with the 100 ms before it.
				System.arraycopy(readBuffer, 0, recordBuffer, 0, data_len);
				recordedLength = data_len;
				continue;
			}
		}
	}

	/**
	 * write the current records to a file
	 * @param fileName filename to dump
	 */
	public void dumpRecording(final String fileName) {
		log("Write --> " + fileName);
		writeBufferToFile(recordBuffer, recordedLength, fileName);
	}
	
	/**
	 * Writes raw little-endian 16-bit samples with no header. The array has room for one extra
	 * sample, so the file ends with two zero bytes.
	 */
	private static void writeBufferToFile(short[] buffer, int bufLen, String filename) {
		if (buffer == null) {
			log("Buffer is NULL!");
			return ;
		}
		
		String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/gd-seed/debug_out/";
		OutputStream os;
		try {
			byte[] data = new byte[(bufLen + 1) * 2];
			for (int i = 0; i < bufLen; ++i) {
				data[i*2 + 1] = (byte)((buffer[i] >>> 8) & 0xFF);
				data[i*2] = (byte)((buffer[i] >>> 0) & 0xFF);
			}
			
			String fullFileName = directory + filename;
			log(fullFileName);
			
			File file = new File(fullFileName);
			if (!file.getParentFile().exists()) {
				boolean ok = file.getParentFile().mkdirs();
				// If the directory cannot be created, the method returns without writing and
				// without logging.
				if (!ok) return;
			}
			
			if (!file.exists()) {
				file.createNewFile();
			}
			
			os = new FileOutputStream(fullFileName);        
			try {
				os.write(data);     
			} finally {
				os.close();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
