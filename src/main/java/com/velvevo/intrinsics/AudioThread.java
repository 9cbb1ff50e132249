/*
 * Streams 16-bit stereo PCM at 44100 Hz to a streaming AudioTrack. A native routine fills a byte
 * buffer on each pass of the loop in run(). The loop runs until exit(), called from another
 * thread, sets the volatile flag. On the way out the track is flushed, stopped and released.
 */
package com.velvevo.intrinsics;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

class AudioThread extends Thread {

	private static final String LP = "RobinHood-JAVA";
	/**
	 * Volatile so the loop in run() sees a flag set by exit() on another thread.
	 */
	private volatile boolean threadFinished_;
	
	private static final int SAMPLE_RATE = 44100; //Hz
	private static final int CHANNELS = 2;
	private static final int BIT_PER_SAMPLE = 16; 
		
     private native static void fillAudioBuffer(byte[] buffer);

    @Override
    public void run() {
    	Log.i(LP, "AudioThread::run()");
    	int audioBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, 
    																			AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
    																			AudioFormat.ENCODING_PCM_16BIT);
    	
        // Enforces a floor of 16 KiB; for example, a reported minimum of 8192 bytes becomes 16384.
        if (audioBufferSize < 16 * 1024) {
        	audioBufferSize = 16 * 1024;
        }
        
         final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
        									              SAMPLE_RATE, 
                        								  AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
                        								  AudioFormat.ENCODING_PCM_16BIT, 
                        								  audioBufferSize, 
                        								  AudioTrack.MODE_STREAM);
          
        // Each chunk is a quarter of the track buffer: with 16384 bytes the native code fills 4096
        // bytes, which is 1024 stereo 16-bit frames.
        final int audioDataSize = audioBufferSize / 4;
        final byte[] audioData = new byte[audioDataSize];

         try {
        	Log.i(LP, "AudioThread begin loop");
        	
        	audioTrack.play();
            
            while (!threadFinished_) {
            	
            	 fillAudioBuffer(audioData);
                 // In streaming mode this byte-array write blocks until the chunk is queued, which
                 // paces the loop.
                 audioTrack.write(audioData, 0, audioDataSize);
                 try {
                	  Thread.sleep(1);
				} catch (InterruptedException e) {
					// no action here
				}
            }

             Log.i(LP, "AudioThread end loop");

         } finally {
            // Runs even if the native fill or a write throws, so the track is always released.
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
        }
    }
    
    
    public void  exit() {
    	Log.i(LP, "AudioThread::exit()");
    	
    	// exit() does not wait; the thread stops only after its current write returns and the flag
    	// is checked again.
    	threadFinished_ = true;
    }

}
