/*
 * Hosts a native game loop run by a NativeLoader thread and feeds it key, touch, trackball, focus
 * and lifecycle events from the activity. onCreate builds the loader, registers a headset-plug
 * receiver and checks that the data archive path exists and is readable. Only if it is does it set
 * up the GL surface with the loader; otherwise thread_ is cleared and a dialog closes the
 * activity. Every handler checks thread_ for null before forwarding. Stopping or destroying the
 * activity asks the loader to exit, waits for it, then kills the process.
 */
package com.velvevo.robinhood2d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.velvevo.intrinsics.ControlEvent;
import com.velvevo.intrinsics.HeadsetPlugReceiver;
import com.velvevo.intrinsics.MainSurfaceView;
import com.velvevo.intrinsics.NativeLoader;

import java.io.File;

public class Main extends Activity
{
	private static final String LP = "RobinHood-JAVA";
	private NativeLoader thread_;
	private boolean paused_ = true;
	private MainSurfaceView surface_ = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		Log.i(LP, "onCreate starts");
    	super.onCreate(savedInstanceState);
    	// Sends hardware volume keys to the music stream, which is why onKeyDown and onKeyUp pass
    	// the volume keys on to the default handler.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Thread.currentThread().setName("MainActivity");
		thread_ = new NativeLoader(getAssets(),
				getFilesDir().getAbsolutePath(), 
				getResources().getConfiguration().locale, 
				this);

		BroadcastReceiver hpReceiver = new HeadsetPlugReceiver();
		registerReceiver(hpReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
		
		// Without readable data at the archive path, thread_ becomes null and only a dialog is
		// shown; every handler below then skips forwarding.
		String dataArPath = thread_.getDataPath(NativeLoader.DPT_ARCHIVE_DIR);
		File checkData = new File(dataArPath);
		if(checkData.exists() && checkData.canRead())
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.main);
			surface_ = (MainSurfaceView)findViewById(R.id.glsurf);
			surface_.init(this, thread_);
		}
		else
		{
			thread_ = null;
			AlertDialog adlg = new AlertDialog.Builder(this).create();
			adlg.setTitle(getString(R.string.app_name));
			adlg.setMessage(getString(R.string.msg_no_data_prefix) + 
					dataArPath + 
					getString(R.string.msg_no_data_postfix));
			String okTitle = getString(R.string.msg_ok);
			adlg.setButton(okTitle, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					finish();
				}
			});
			
			adlg.show();
		}
		Log.i(LP, "onCreate ends");
    }

    @Override
    protected void onStop()
    {
		if(thread_ != null)
    	{
    		// exit is called before join so the loader can end its loop. An interrupted join is
    		// ignored, and the process is killed either way, so later callbacks such as onDestroy
    		// may never be reached.
    		thread_.exit();
	    	try 
	    	{
				thread_.join();
			}
	    	catch (InterruptedException e) 
			{
			}
    	}
    	super.onStop(); 
		android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override
    protected void onDestroy()
    {
		Log.i(LP, "onDestroy starts");
    	if(thread_ != null)
    	{
    		thread_.exit();
	    	try 
	    	{
				thread_.join();
			}
	    	catch (InterruptedException e) 
			{
			}
    	}
    	super.onDestroy(); 
		android.os.Process.killProcess(android.os.Process.myPid());
		Log.i(LP, "onDestroy ends");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean result = false;
    	// Call, end-call and home keys keep the platform's default handling. Every other key, the
    	// back key included, is sent to the loader when there is one and reported as handled, so
    	// the default handler never sees it.
    	if(keyCode == KeyEvent.KEYCODE_CALL		||
    	   keyCode == KeyEvent.KEYCODE_ENDCALL	||
    	   keyCode == KeyEvent.KEYCODE_HOME
    	  )
    	{
		    result = super.onKeyDown(keyCode, event);
    	}
    	else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
    			keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    	{
		    result = super.onKeyDown(keyCode, event);
    	}
    	else
    	{   		
    		if(thread_ != null)
    		{
    			thread_.addKeyEvent(keyCode, event);
    		}
    		result = true;
    	}
    	
		return result;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	boolean result = false;
    	
    	// Uses the same key split as onKeyDown, so every key whose press reaches the loader also
    	// has its release forwarded.
    	if(keyCode == KeyEvent.KEYCODE_CALL		||
    	   keyCode == KeyEvent.KEYCODE_ENDCALL	||
    	   keyCode == KeyEvent.KEYCODE_HOME
    	  )
    	{
		    result = super.onKeyUp(keyCode, event);
    	}
    	else if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
    			keyCode == KeyEvent.KEYCODE_VOLUME_UP))
    		result = super.onKeyUp(keyCode, event);
    	else{    		
    		if(thread_ != null)
    		{
    			thread_.addKeyEvent(keyCode, event);
    		}
    		result = true;
    	}
    	
		return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
		if(thread_ != null)
		{
			thread_.addTouchEvent(ev);    		
			try 
			{
				// Blocks the UI thread for 20 ms after each forwarded touch event, which limits
				// how fast events can be queued to the loader; touches are always reported as
				// consumed.
				Thread.sleep(20);
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev)
    {
		boolean result = false;    	
		if(thread_ != null)
		{
			// Trackball actions other than ACTION_MOVE return false and never reach the default
			// handler.
			if(MotionEvent.ACTION_MOVE == ev.getAction())
			{
				result = thread_.addTrackballEvent(ev);
				try 
				{
					Thread.sleep(20);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}    		
    	else
        	result = super.dispatchTrackballEvent(ev);
    	return result;
    }
    
    @Override
    protected void onResume()
    {
    	paused_ = false;
    	if(thread_ != null)
    	{
			// Resume is queued before super.onResume, whereas onPause queues the pause only after
			// super.onPause has run.
			thread_.addSystemEvent(ControlEvent.ce_RESUME_EVENT);
    	}
    	super.onResume();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	if(thread_ != null)
    	{
			thread_.addSystemEvent(ControlEvent.ce_PAUSE_EVENT);
    	}
    	paused_ = true;
    }
        
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	// Gaining focus without a loader happens only after the data check has failed, so the
    	// activity finishes. On gain super is called after queueing, and on loss before queueing.
    	if(hasFocus)
    	{
    		if(thread_ != null)
    		{
    			thread_.addSystemEvent(ControlEvent.ce_SET_FOCUS_EVENT);
    		}
    		else
    			finish();
    		
    		super.onWindowFocusChanged(hasFocus);
    	}
    	else
    	{
			super.onWindowFocusChanged(hasFocus);
    		if(thread_ != null)
    		{
    			thread_.addSystemEvent(ControlEvent.ce_RESET_FOCUS_EVENT);
    		}
    	}
    }
}
