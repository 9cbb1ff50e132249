/*
 * Runs the native game on its own thread. UI-thread callbacks push key, touch, trackball and
 * lifecycle events into a fixed ring buffer. Each tick, run() drains that buffer into native
 * calls, passes on the accelerometer data, fires the native timer and swaps EGL buffers on
 * request. Three lifecycle bits (surface created, activity resumed, window focused) must all be
 * set before the EGL surface, native resources, audio thread and sensor exist, and losing any one
 * tears them down in save-then-sleep order. The public sound, music, vibration, volume and path
 * methods serve native code, and the eventQueue monitor guards both the queue and the latest
 * accelerometer values.
 */
package com.velvevo.intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class NativeLoader extends Thread implements OnPreparedListener, SensorEventListener{

	/**
	 * Capacity of the event ring buffer; once 200 events are pending, new ones are dropped with a
	 * log line.
	 */
	private static final int  QUEUE_COUNT = 200;
		
	public  static final String LP = "RobinHood-JAVA";	
	
    public static final int DPT_ARCHIVE_DIR = 0 ;//!< android archive file directory 
    public static final int DPT_CURRENT_DIR = 1 ;//!< path to the current dir  
    
    public static final int SND_CHANNELS_COUNT = 5;
    
    protected Activity activity_;
    private final Locale locale_;
    /**
     * Slots are preallocated and reused in place, so adding an event never allocates; this array's
     * monitor also guards head, count and x, y, z.
     */
    private ControlEvent [] eventQueue = new ControlEvent[QUEUE_COUNT];
    private String sdCardDir_;
    private int contextWidth;
    private int contextHeight;
    private int annunciatorHeight;
    
    private MediaPlayer mediaPlayer_;
    private SoundPoolWrapper soundPool_;    
    private Vibrator simpleVibrator_;
    private SensorManager sensorMgr_;    
    
    private boolean needPlayMusic;
    private boolean loopMusic;

    // latest accelerometer values
    private float x, y, z;		
    
    private String lastMusic_;
    private boolean lastMusicLoop_;
    private boolean isPauseMusic_;
    
    /**
     * head is the slot of the oldest pending event and count the number pending; the next free
     * slot is (head + count) % QUEUE_COUNT.
     */
    private int head, count;
    private boolean exitThread;
    /**
     * Set by swapBuffer() and cleared by the loop just before eglSwapBuffers, so several requests
     * within one tick produce a single swap.
     */
    private boolean swapBufferReq_;
    private String dataPath;
    private boolean useStereo_;

    private AssetManager assetManager_;

	private  boolean enableTrackBallKeyboard_ = true;
	private  boolean enableMotionSensor_ = false;
    
	public boolean isInitSurface_;
	
	//drawing to the main surface should be done in the main loop after swap buffer call
	//in order to reset background of main surface to the standart background
	private boolean backgroundIsNotReset_ = true;
	
	private static final int REASON_SURFACE_CREATED	= 0x1;
	private static final int REASON_ACTIVITY_RESUME	= 0x2;	
	private static final int REASON_ACTIVITY_FOCUS	= 0x4;
	private static final int REASONS_ALL = REASON_SURFACE_CREATED | REASON_ACTIVITY_RESUME | REASON_ACTIVITY_FOCUS;

	/**
	 * Bitmask of the REASON_* flags currently held; the game counts as awake only when it equals
	 * REASONS_ALL (7).
	 */
	private int awakeReasons_ = 0;
	
	private boolean nativeThreadActive_ = false;
	/**
	 * Cleared whenever an event is added and set only when readQueue() finds the queue empty, so
	 * it stays false until the loader has dispatched everything and polled once more.
	 */
	private boolean queueIsEmpty_ = true;
		
    private EGLDisplay dpy;
    private EGLContext  context;
    private EGLSurface  surface;
    private EGLConfig config;
    	
	private AudioThread audioThread_ = null;
	
    private  static final long TICK_DELAY = 50L;  
    private static boolean isEventTickCount_ = false;
    private static long eventTick_ = 0;
	
	/**
	 * While readQueue() dispatches an event, this returns that event's enqueue time, so native
	 * handlers see when the input happened; at all other times it returns the wall clock.
	 */
	public static long getTickCount()
	{
		if (isEventTickCount_)
		{
			return  eventTick_;			
		}
		
		return System.currentTimeMillis();
	}
	
    /**
     * Checked on every audio thread create and destroy; when it returns false, no AudioThread is
     * ever started or joined.
     */
    private  static native boolean isAudioTrackEnabled();
    
	private static native void init(Object loader, String dataPath, 
			int width, int height, String locale, int volume, boolean useStereo);
	
	private static native void deInit();	
	
	// Function expect to be called in context of OpenGL or 
	// immediately after onAwake
	//
	// Pause signal processing in sequence:
	//	onSave 
	//	the game should release some OpenGL resource (for example textures)
	//  onSleep 
	// 
	// Resume signal processing in sequence:
	// onAwake
	// the game should recreate previously destroyed resources 	
	
   	private static native void onAwake(boolean resumeRequired);

   	private static native void onSave();
	
   	private static native void onSleep();   			
	
	private static native void onDraw();
	
	private static native void onPointerPressed( int x, int y, int pid);
	private static native void onPointerDragged( int x, int y, int pid);
	private static native void onPointerRelease( int x, int y, int pid);
	
	private static native void onKeyPressed( int code);
	private static native void onKeyRelease( int code);
	
	private static native void onTrackball(float x, float y);
	private static native void onMotionSensorDataChanged(float x, float y, float z);
	
	private static native void onTimer();
	
	private static native void resetOpenGL();
	
	static 
	{
		System.loadLibrary("Archercraft");
	}
	
	public void enableStereo(boolean enable) { useStereo_ = enable; }
		
	public void setEnableTrackBallKeyboard(boolean enabled) { enableTrackBallKeyboard_ = enabled; }
	public void setEnableMotionSensor(boolean enabled) {
		enableMotionSensor_ = enabled;
		// Re-evaluated at once, so enabling while fully awake registers the listener immediately
		// and disabling unregisters it.
		updateMotionSensorSupport();
	}
	public void simpleVibratorStart(long milliseconds){
	    if (simpleVibrator_ != null) {
	    	simpleVibrator_.vibrate(milliseconds);
	    }
	}
	public void simpleVibratorStop(){
		if (simpleVibrator_ != null) {
	    	simpleVibrator_.cancel();
	    }
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	
	private void updateMotionSensorSupport() {
		// The listener is registered only when the sensor is enabled and all three awake reasons
		// hold; any other state unregisters it, so registration follows onResume and onPause.
		if (enableMotionSensor_ && (REASONS_ALL == awakeReasons_)) {					
			
			if (null == sensorMgr_) {				
		    	sensorMgr_ = (SensorManager)activity_.getSystemService(Context.SENSOR_SERVICE);								
		    	
		    	// Always uses the first accelerometer in the list; an empty list or a false return
		    	// undoes the registration and leaves sensorMgr_ null, so a later call tries again.
		    	List<Sensor> accelerometers = sensorMgr_.getSensorList(Sensor.TYPE_ACCELEROMETER);
		    	Sensor accelerometer = accelerometers.isEmpty() ? null : accelerometers.get(0);
		    	boolean accelSupported = (null != accelerometer) && sensorMgr_.registerListener( this,
		    												 accelerometer, 
		    												 SensorManager.SENSOR_DELAY_GAME);
		    	if (!accelSupported) {
		    		Log.e(NativeLoader.LP, "accelerometer not supported");		    	
		    		sensorMgr_.unregisterListener(this, accelerometer);
		    		sensorMgr_ = null;
		    	}
		    	
	    		Log.i(NativeLoader.LP, "updateMotionSensorSupport(): sensor is inited");	    	
	    	} 
	    } else if (sensorMgr_ != null) {
	    	sensorMgr_.unregisterListener(this, sensorMgr_.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0));
	    	sensorMgr_ = null;
	    	System.gc();
	    	
	    	Log.i(NativeLoader.LP, "updateMotionSensorSupport(): sensor is uninited");	    		
	    }
	}
	
	
	@Override
	public void onSensorChanged(SensorEvent event) {					
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				
				// Written under the queue lock because run() reads all three values together each
				// tick.
				synchronized (eventQueue) {
					x = event.values[0];
					y = event.values[1];
					z = event.values[2];
				}
			}
	}
	
	public NativeLoader (AssetManager asset, String path, Locale locale, Activity v) {
		setName("NativeLoader");
         
		for (int i = 0; i < QUEUE_COUNT; ++i) {
			eventQueue[i] = new ControlEvent();
		}
		
		head = 0;
		count = 0;
		exitThread = false;

		// If the assets contain dataref.txt, its first line names an external directory,
		// assetManager_ stays null and all files come from that directory; if it cannot be opened,
		// files come from the asset manager. Every path-based method branches on assetManager_
		// being null.
		try {				
            InputStream is = asset.open("dataref.txt",AssetManager.ACCESS_BUFFER);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader (isr);
            assetManager_ = null;
			sdCardDir_ = br.readLine();
            is.close();
            isr.close();
		} catch (IOException e) {
			assetManager_ = asset;
			sdCardDir_ = null;
		}
		
		// Drops the last five characters, e.g. a 20-character path keeps its first 15; a path
		// shorter than five characters throws StringIndexOutOfBoundsException.
		dataPath = path.substring(0, path.length()-5);
		locale_ = locale;
		activity_ = v;		
	}
	
	/**
	 * Only the width and height set before run() begins reach native init(); annunciator is
	 * subtracted from every touch y.
	 */
	void setSize(int width, int height, int annunciator) {
		contextHeight = height;
		contextWidth = width;
		annunciatorHeight = annunciator;		
	}

	private SurfaceView sview_;
	
	void setSurfaceView(SurfaceView sview) { sview_ = sview; }

	/**
	 * Fills the slot after the last pending event and stamps it with the current time; when 200
	 * events are already pending, the new one is only logged and lost.
	 */
	private void add(int eventType, int keyCode, int action, float x, float y, int pid) {
		synchronized (eventQueue) {
			 if(count < QUEUE_COUNT)
			 {
				// Wraps around the array, e.g. head 198 and count 3 give slot 1.
				int index = (head + count) % QUEUE_COUNT;
				ControlEvent ce = eventQueue[index];
				ce.eventType = eventType;
				ce.eventTime_ = System.currentTimeMillis();
				ce.keyCode = keyCode;
				ce.action_ = action;
				ce.x_ = x;
				ce.y_ = y;
				ce.pid_ = pid;
				++count;
				queueIsEmpty_ = false;
			}
			 else
			 {
				 Log.e(NativeLoader.LP,"message queue overflow");
				 
			 }			
		}
	}
	
	public void addKeyEvent(int keyCode, KeyEvent event) {
		add(ControlEvent.ce_KEY_EVENT, keyCode, event.getAction(), 0, 0, 0);
	}

	/**
	 * Queued as ce_TOUCH_EVENT. For down, up and move, every pointer is queued, so a two-finger move
	 * adds two events; for secondary-pointer down and up, only the matching pointer is queued.
	 */
	public void addTouchEvent(MotionEvent event) {
		final int actionBits = event.getAction();
		final int action = actionBits & MotionEvent.ACTION_MASK;
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
		{		
			int count = event.getPointerCount();
			
			for (int i = 0; i < count; ++i) {
				int curPid = event.getPointerId(i);
				// Shifts y up by the annunciator strip, e.g. raw y 100 with a 25-pixel strip gives
				// 75.
				add(ControlEvent.ce_TOUCH_EVENT, 0, action, event.getX(i), event.getY(i) - annunciatorHeight, curPid);
			}
		}
			break;
		
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
		{
			// Takes the bits under ACTION_POINTER_ID_MASK, which hold the pointer's index, not its
			// id, e.g. action bits 0x0106 give 1, while the low byte 6 is ACTION_POINTER_UP.
			final int pid = (actionBits & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

			int count = event.getPointerCount();
			
			for (int i=0; i < count; ++i) {
				int curPid = event.getPointerId(i);
				
				if (i == pid) {
					add(ControlEvent.ce_TOUCH_EVENT, 0, action, event.getX(i), event.getY(i) - annunciatorHeight, curPid);
				}
			}
		}			
			break;		
		
		}
	}
	
	public boolean addTrackballEvent(MotionEvent event) {		
		// Returns true only when the trackball keyboard is disabled.
		add(ControlEvent.ce_TRACKBALL_EVENT, 0, event.getAction(), event.getX(), event.getY(), 0);		
		return enableTrackBallKeyboard_ == false;
	}

	//lifecycle events wait until the native thread has processed the queue
	public void addSystemEvent(int eventType) {
		add(eventType, 0, 0, 0, 0, 0);
		// For lifecycle types (resume, pause, surface created or destroyed, focus, resize), the
		// caller polls every 10 ms until the loader has drained the queue or its thread has ended,
		// so the state change is applied before this returns.
		if ( ControlEvent.ce_RESUME_EVENT == eventType || ControlEvent.ce_PAUSE_EVENT == eventType ||
			 ControlEvent.ce_SET_FOCUS_EVENT == eventType || ControlEvent.ce_RESET_FOCUS_EVENT == eventType ||
			 ControlEvent.ce_CREATE_SURFACE_EVENT == eventType || ControlEvent.ce_DESTROY_SURFACE_EVENT == eventType ||
			 ControlEvent.ce_CHANGE_SURFACE_EVENT == eventType
		   ) 
		{
			while ((nativeThreadActive_ == true) && queueIsEmpty_ == false) {
				try {					
					Thread.sleep(10L);
				} catch (InterruptedException e) {					
				}
			}
		}
		
	}
	
	/**
	 * Pops one event and dispatches it; returns false only when the queue is empty, so run() keeps
	 * calling it until the queue is drained.
	 */
	private boolean readQueue() {
		int eventType;
		
		int keyCode;
		int action;
		float x, y;
		int pid;
		 
		// Fields are copied under the lock and the native call is made after the lock is released,
		// so producers never wait on native code.
		synchronized (eventQueue) {
			if (count == 0) {
				queueIsEmpty_ = true;
				return false;
			}
			
			ControlEvent ce = eventQueue[head];
			eventType = ce.eventType;
			 
			keyCode = ce.keyCode;
			action = ce.action_;
			x = ce.x_;
			y = ce.y_;
			pid = ce.pid_;
			 
			head = (head + 1) % QUEUE_COUNT;
			--count;
			
			isEventTickCount_ = true;
			eventTick_ = ce.eventTime_;
		}


		switch (eventType) {
		case ControlEvent.ce_KEY_EVENT:
			// A press of KEYCODE_PAGE_UP is not forwarded here; on release it is sent as press
			// then release, so native code always gets the pair together.
			if (action == KeyEvent.ACTION_DOWN)
			{
				if (KeyEvent.KEYCODE_PAGE_UP != keyCode) {
					onKeyPressed(keyCode);
				}
			}
			else if (KeyEvent.ACTION_UP == action) {
				
				if (KeyEvent.KEYCODE_PAGE_UP == keyCode) {
					onKeyPressed(keyCode); 
				}
				
				onKeyRelease(keyCode);
			}
			break;
				
		case ControlEvent.ce_TOUCH_EVENT:
			// Touch actions arrive masked, so secondary pointers come as ACTION_POINTER_DOWN and
			// ACTION_POINTER_UP.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				onPointerPressed((int)x, (int)y, pid);
				isEventTickCount_ = false;
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				onPointerRelease((int)x, (int)y, pid);
				isEventTickCount_ = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				onPointerDragged((int)x, (int)y, pid);
				isEventTickCount_ = false;
				return true;
			}
			// Any other touch action is dropped, but the tick override still ends.
			isEventTickCount_ = false;
			return true;

		case ControlEvent.ce_RESUME_EVENT:
			onResume(REASON_ACTIVITY_RESUME);
			break;

		case ControlEvent.ce_PAUSE_EVENT:
			onPause(REASON_ACTIVITY_RESUME);
			break;

		case ControlEvent.ce_TRACKBALL_EVENT:
			onTrackball(x, y);
			break;

		case ControlEvent.ce_CREATE_SURFACE_EVENT:
			onResume(REASON_SURFACE_CREATED);
			break;
		
		case ControlEvent.ce_DESTROY_SURFACE_EVENT:
			onPause(REASON_SURFACE_CREATED);			
			break;
			
		case ControlEvent.ce_SET_FOCUS_EVENT:
			onResume(REASON_ACTIVITY_FOCUS);
			break;
		
		case ControlEvent.ce_RESET_FOCUS_EVENT:
			onPause(REASON_ACTIVITY_FOCUS);			
			break;

		case ControlEvent.ce_CHANGE_SURFACE_EVENT:
			// A resize while fully awake drops and restores the surface bit: 7 becomes 6 in
			// onPause, which tears down; then onResume(1) finds 6|1 == 7 and rebuilds. When not
			// fully awake, a resize is ignored.
			if (REASONS_ALL == awakeReasons_) {
				//just recreate Open GL and surface 
				onPause(REASON_SURFACE_CREATED);
				onResume(REASON_SURFACE_CREATED);
			} 			
		}
		
		isEventTickCount_ = false;
		return true;
	}
	
	
	@Override
	public void run() {
		nativeThreadActive_ = true;
		try {
			dumpThreadList();
			
			soundPool_ = new SoundPoolWrapper();
			AudioManager am = (AudioManager) activity_.getSystemService(Context.AUDIO_SERVICE);
			simpleVibrator_ = (Vibrator) activity_.getSystemService(Context.VIBRATOR_SERVICE);
			
			StringBuffer sbLang = new StringBuffer();
			sbLang.append(locale_.getLanguage().toLowerCase());
			sbLang.append('-');
			sbLang.append(locale_.getCountry().toUpperCase());
			String language = sbLang.toString();
			
			Log.i(LP, "language = " + language);
			// Native init receives this loader for callbacks, the data path, the size from
			// setSize, a language tag such as "en-US" built above, the maximum music volume and
			// the stereo flag.
			init(this, dataPath, contextWidth, contextHeight, language, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), useStereo_);
			
			while (exitThread == false) {
				long startTime = System.currentTimeMillis();
				
				while (readQueue())
					;
				
				float xx, yy, zz;
				synchronized (eventQueue)
				{
					// The x axis is negated before being handed to native code. Values are sent
					// every tick even when no listener is registered, in which case they repeat
					// their last readings.
					xx = -x; 
					yy = y;
					zz = z;
				}
				onMotionSensorDataChanged(xx, yy, zz);
							
				// The native timer runs only while fully awake.
				if (REASONS_ALL == awakeReasons_) {				
					onTimer();
				}
				
				if (swapBufferReq_ == true) {
					
					
					swapBufferReq_ = false;
					
					// On the first swap only, the view's background is cleared on the handler's
					// thread.
					if(backgroundIsNotReset_)
					{
						 resetBackgroundMsg_.sendEmptyMessage(0);
						 backgroundIsNotReset_=false;
					}
					
					EGL10 egl =(EGL10) EGLContext.getEGL();					
					egl.eglSwapBuffers(dpy, surface);
				}
				
				// Sleeps for the rest of the 50 ms tick and at least 1 ms: a 12 ms tick sleeps 38
				// ms, a 70 ms tick sleeps 1 ms.
				final long delay = System.currentTimeMillis() - startTime;
				long sleepDelay = TICK_DELAY - delay;
				
				if (sleepDelay < 1)
					sleepDelay = 1;
								
				try {
					sleep(sleepDelay);
				} catch (InterruptedException e) {
				}
							
			}
			
			// Teardown order: stop the audio thread, then native deInit, then release EGL (a no-op
			// if it is already down), then the sound pool.
			destroyAudioThread();
			
			deInit();
			
			destroySurfaceOpenGL();
			
			soundPool_.release();
			soundPool_ = null;
		} finally {
			// Runs even if native code throws, so threads waiting in addSystemEvent always stop.
			nativeThreadActive_ = false;
		}		
	}

	public void exit() {
		// Only sets a flag; the loop sees it at its next check, finishes that tick and tears down
		// on its own thread.
		exitThread = true;
	}

	public void swapBuffer() {
		swapBufferReq_  = true;
	}

	public void exitGame() {
		activity_.finish();
	}
		
	public int loadSfx(String fileName) {
		// Every ".wav" in the name becomes ".ogg", e.g. "hit.wav" loads "hit.ogg".
		final String s = fileName.replaceAll("\\.wav", ".ogg");
		int sfxId = 0;
		
		// Loads through an asset file descriptor, or from sdCardDir_ + '/' + name when dataref.txt
		// was found; a failed asset open leaves the id at 0.
		if (assetManager_ != null) {
			
			try {
				sfxId = soundPool_.load( assetManager_.openFd(s) );
			} catch (IOException e) {
				Log.e(LP, "couldn't load sfx file < " + s + " >");
			}
		} else {			
			final String path = sdCardDir_ + '/' + s;
			sfxId = soundPool_.load(path);
		 }
		 
		 return sfxId;
	}
		
	  	 /**
	  	  *@param looped : if true sound will continuously repeat forever till stopSfx will be called
	  	  * 			 if false sound will be play once
	  	  */
	public int playSfx(int soundID, float leftVolume, float rightVolume, boolean looped) {
		// Sound id 0 means the load failed, so nothing plays and stream 0 is returned, which
		// stopSfx and setVolumeSfx then ignore.
		return (0 == soundID ? 0 : soundPool_.play(soundID, leftVolume, rightVolume, looped));
	}
	 
		 
	public void stopSfx(int streamID) {		
		if (streamID != 0) {
			soundPool_.stop(streamID);
		}
	}
		
	public void setVolumeSfx(int streamID, float leftVolume, float rightVolume) {
		if (streamID != 0) {
			soundPool_.setVolume(streamID, leftVolume, rightVolume);
		}
	}
	
	public int getNumSndChannels() {
		return SND_CHANNELS_COUNT;
	}

	public void unloadSfx(int soundID) {		
		soundPool_.unload(soundID);
	}

	private double volumeCorrection;
		
	@Override
	public void onPrepared (MediaPlayer mp) {
		// Starts only if neither pauseSound nor stopMusic cleared the request while the player was
		// preparing.
		if(needPlayMusic)
		{
			needPlayMusic = false;
			mp.setLooping(loopMusic);								
			mp.start();
		}
	}
	
	
	/**
	 * Remembers the name and loop flag for resumeSound. Preparation is asynchronous: needPlayMusic
	 * is set before prepareAsync, and onPrepared then starts playback. If the file
	 * cannot be opened, nothing plays.
	 */
	public void playMusic(String fileName, boolean loop) {
		lastMusic_ = fileName;
		lastMusicLoop_ = loop;
		isPauseMusic_ = false;
		mediaPlayer_ = new MediaPlayer();
		mediaPlayer_.setVolume(0.5f,0.5f);
		mediaPlayer_.setOnPreparedListener(this);
		
		try {
			if (assetManager_ != null ) {
				AssetFileDescriptor afd = assetManager_.openFd(fileName); 			
				mediaPlayer_.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				String path = sdCardDir_ + '/' + fileName; 
				mediaPlayer_.setDataSource(path);  					
			}
			
			loopMusic = loop;				
			needPlayMusic = true;
			mediaPlayer_.prepareAsync();
		} catch (IOException e) {
			Log.e(NativeLoader.LP, "coudn't open music file <" + fileName + " >");
			return;
		}
	}
	
	/**
	 * Also forgets the remembered track, so a later resumeSound will not restart it.
	 */
	public void stopMusic() {
		lastMusic_ = null;
		lastMusicLoop_ = false;
		isPauseMusic_ = false;
		needPlayMusic = false;
		//stop the music and release the resource
		if(mediaPlayer_ != null)
		{
			if(mediaPlayer_.isPlaying())
			{
				mediaPlayer_.stop();	
			}			
			mediaPlayer_.reset();			
			mediaPlayer_.release();
			mediaPlayer_ = null; //XXX: gc must cleanup resources
			Runtime.getRuntime().gc();
		}
	}
	
	/**
	 * Marks the music as paused only when something was actually playing, and always cancels any
	 * pending start.
	 */
	public void pauseSound(){
		if (isPauseMusic_ == false) {
			if (mediaPlayer_ != null && mediaPlayer_.isPlaying()) {
				isPauseMusic_ = true;
				mediaPlayer_.pause();
			}
		}
		
		needPlayMusic = false;
	}	
	
	/**
	 * A paused track continues where it stopped; otherwise the remembered track restarts from the
	 * beginning. Name and flag are copied first because stopMusic clears them.
	 */
	public void resumeSound() {
		if (isPauseMusic_ && mediaPlayer_ != null) {
			isPauseMusic_ = false;
			mediaPlayer_.start();
		} else if (lastMusic_ != null) {
			String fname = lastMusic_;
			boolean loop = lastMusicLoop_;
			
			stopMusic();
			playMusic(fname, loop);
		}
	}

	public int getVolume() {	
		AudioManager am = (AudioManager) activity_.getSystemService(Context.AUDIO_SERVICE);
		return  am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	public void setVolume(int val) {
		AudioManager am = (AudioManager) activity_.getSystemService(Context.AUDIO_SERVICE);
	    am.setStreamVolume(AudioManager.STREAM_MUSIC, val, AudioManager.FLAG_PLAY_SOUND);
	}

	public void enableStereoFromNative(boolean enable) { 
		((MainSurfaceView)sview_).enableStereo(enable);		
	}
	
	/**
	 * Adds one reason bit. Only the call that completes the set does the wake-up work: EGL
	 * surface, native onAwake, audio thread, and one redraw if the background has already been
	 * cleared. For example, bits 3 plus flag 4 make 7 and wake the game, while a state already at
	 * 7 returns at once.
	 */
	private void onResume(int flag) {
		if (REASONS_ALL == awakeReasons_) {
			//already resumed
			return;

		} else if (REASONS_ALL == (awakeReasons_ | flag)) {
			createSurfaceOpenGL(); //create surface

			onAwake(false /* the game resources should be recreated */);
			
			createAudioThread();
			
			if (backgroundIsNotReset_ == false) {
				onDraw();
			}			
			
			// The bit is set before updateMotionSensorSupport because that method checks for
			// REASONS_ALL.
			awakeReasons_ |= flag;
			updateMotionSensorSupport();

			dumpThreadList();
			
		} else {
			awakeReasons_ |= flag;
		}
	}
	
	/**
	 * A default Handler is bound to the looper of the thread that constructs the loader, so the
	 * view's background is changed there rather than on the loader thread.
	 */
	private Handler resetBackgroundMsg_ = new Handler() {

		@Override
		public void handleMessage(Message msg) {			
			if (sview_ != null) {
				sview_.setBackgroundResource(0);
			}
		}
	};
	
	/**
	 * From a fully awake state, losing any reason tears down in reverse: audio thread, native save
	 * then sleep, then EGL. The bit is cleared afterwards so the sensor check sees the new state;
	 * when not fully awake, only the bit is cleared.
	 */
	private void onPause(int flag) {
		if (REASONS_ALL != awakeReasons_) { 			
			//not fully resumed
			awakeReasons_ &= ~flag;
		} else {
			destroyAudioThread();
			
			onSave(); 	//save state												
			onSleep(); 	//destroy resources						
			
			destroySurfaceOpenGL(); //free the context and surface
					
			awakeReasons_ &= ~flag;
			updateMotionSensorSupport();
		}
	}	
	
	////////////////////////////////////////////////////////////////////////
	// Open GL functions
	////////////////////////////////////////////////////////////////////////
	
	private void createSurfaceOpenGL() {
		// Guarded so repeated calls create only one context; the context is made current on the
		// loader thread, which also makes the later native GL and swap calls.
		if (isInitSurface_ == false) {
			isInitSurface_ = true;
			
    	    EGL10 egl =(EGL10) EGLContext.getEGL();
    	    dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    	    int[] version = new int[2];
    	    egl.eglInitialize(dpy, version);


    	    int[] configSpecAntialias = new int[]{
    	    		EGL10.EGL_DEPTH_SIZE, 16,
    	    		EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
    	    		EGL10.EGL_SAMPLE_BUFFERS, 1,
    	    		EGL10.EGL_SAMPLES, 4,

    	    		EGL10.EGL_NONE
    	    };

    	    int[] configSpecNormal = new int[]{
    	    		EGL10.EGL_DEPTH_SIZE, 16,
    	    		EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
    	    		EGL10.EGL_NONE
    	    };

    	    EGLConfig[] configs = new EGLConfig[1];
    	    int[] num_config = new int[1];
    	    // Asks for 4-sample multisampling first and falls back to the plain 16-bit depth
    	    // window config if no config matches.
    	    egl.eglChooseConfig(dpy, configSpecAntialias, configs, 1, num_config);
    	    if (num_config[0] == 0) {
    	        egl.eglChooseConfig(dpy, configSpecNormal, configs, 1, num_config);
    	    }

    	    config = configs[0];
    	    context  = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT , null);
    	    surface  = egl.eglCreateWindowSurface(dpy, config, sview_.getHolder(), null);
    	    egl.eglMakeCurrent(dpy, surface, surface, context);

    	    { // Setup OpenGL

    	    	int null_vector[] = new int [4];
    	    	GL10 gl = (GL10)context.getGL();
    	    	gl.glLightModelxv(GL10.GL_LIGHT_MODEL_AMBIENT, null_vector, 0);
    	    	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    	    	// 65536 is 1.0 in 16.16 fixed point.
    	    	gl.glClearDepthx(65536);
    	    	gl.glEnable(GL10.GL_RESCALE_NORMAL);
    	    	gl.glDisable(GL10.GL_NORMALIZE);
    	    	gl.glDepthMask(true);
    	    	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    	    	gl.glFinish();
    	    }
		}
	}
	
	private void destroySurfaceOpenGL() {
       	if (isInitSurface_) {
       		// Native GL cleanup runs while the context is still current, before the context is
       		// unbound and destroyed.
       		resetOpenGL();
       		
       		EGL10 egl =(EGL10) EGLContext.getEGL();
    		egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);	    		
    		egl.eglDestroySurface(dpy, surface);
    		egl.eglDestroyContext(dpy, context);
    		egl.eglTerminate(dpy);    		    		
    		isInitSurface_ = false;
       	}
	}
	
    /**
     * With assets, DPT_ARCHIVE_DIR and DPT_CURRENT_DIR map to package paths and any other type
     * gives "unknown"; with an external directory, the type is ignored.
     */
    public String getDataPath(int type) {
		String dataPath = "unknown";
		if( assetManager_ != null )
		{
			switch(type)
			{
			case DPT_ARCHIVE_DIR:
				dataPath = activity_.getPackageCodePath();
				break;
			case DPT_CURRENT_DIR:
				dataPath = activity_.getPackageCodePath() + "/assets";
				break;
			}
		} else {
			dataPath = sdCardDir_ + "/data.zip";
		}
		
		return dataPath;
	}
	
    /**
     * creates audio thread if there were not done yet
     */
    private void createAudioThread() {
    	if (isAudioTrackEnabled() == true) {
    		if (audioThread_ == null) {
    			audioThread_ = new AudioThread();
    			audioThread_.setName("AudioThread");			
    			audioThread_.start();
    		}
    	}
    }

    private void destroyAudioThread() {
    	if (isAudioTrackEnabled() == true) {
    		if (audioThread_ != null) {		
    			// The join waits for the audio thread to finish before native onSave or deInit
    			// runs.
    			audioThread_.exit();
    			
    			try {
    				audioThread_.join();
    			} catch (InterruptedException e) {				
    			}
    			
    			audioThread_ = null;
    		}		
    	}
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Debug functions
    ////////////////////////////////////////////////////////////////////////
    
    private static void dumpThreadList() {    	
    	Log.i(NativeLoader.LP, "================= begin of dumpThreadsList() =================");
    	
    	// Twice the estimate leaves room for threads started before enumerate; only the returned
    	// count of entries is read.
    	Thread [] threads = new Thread[Thread.activeCount()*2];
    	
    	int count = Thread.enumerate(threads);
    	
    	for(int i = 0; i<count; ++i) {
    		Thread th = threads[i];
    			
    		if (th instanceof HandlerThread) {
    			HandlerThread hth = (HandlerThread)th;		
    			Log.i(NativeLoader.LP, "HandlerThread.name = " + hth.getName() + "; HandlerThread.threadID = " + hth.getThreadId());
    					} else {
    						Log.i(NativeLoader.LP, "Thread.name = " + th.getName() + "; java Thread.Id = " + th.getId());
    					}
    		}
    	
    	Log.i(NativeLoader.LP, "================== end of dumpThreadsList() ==================");
    	
    }
}
