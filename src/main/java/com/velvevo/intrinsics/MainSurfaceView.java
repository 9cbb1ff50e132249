/*
 * Surface view that forwards its surface lifecycle to a NativeLoader as queued control events. On
 * construction it registers itself as the holder callback. If the holder supports stereo, it also
 * switches the holder to side-by-side. init() must run before the first surface callback, because
 * the callbacks use the loader and the activity. The first surfaceChanged sizes, configures and
 * starts the loader thread; later calls only queue a change event.
 */
package com.velvevo.intrinsics;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.S3DSurfaceHolder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class MainSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
 
    private static final String LP = "RobinHood-JAVA";    
    
    private NativeLoader     thread_;
    private Activity                 owner_;
	private SurfaceHolder    sHolder_;  
	/**
	 * True only when the holder implements S3DSurfaceHolder; enableStereo() relies on it before
	 * casting.
	 */
	private boolean          useStereo_;
 
    public MainSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        register();        
    }
     
    public MainSurfaceView(Context context) {
        super(context);
        register();
    }
 
    public void init(Activity owner, NativeLoader thread) {
    	owner_ = owner;
    	thread_ = thread;
    	thread_.setSurfaceView(this);
    }
    
    private void register() {   
    	sHolder_ = getHolder();
    	if (sHolder_ instanceof S3DSurfaceHolder) {
    		S3DSurfaceHolder s3dHolder = (S3DSurfaceHolder)sHolder_;
    		s3dHolder.setS3DType(S3DSurfaceHolder.SURFACE_S3D_TYPE_SS);
    		useStereo_ = true;
    	} else {
    		useStereo_ = false;
    	}
    	
    	sHolder_.addCallback(this);
        sHolder_.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }
 
    // surface changed
    public void surfaceChanged(SurfaceHolder holder, int frmt, int width, int height) {
    	  Log.i(LP, "surfaceChanged");
    	  
    	  // isAlive() stays false until start(), so size and stereo settings are applied before
    	  // the loader thread first runs.
    	  if(!thread_.isAlive()) {
    		  // Get device parameters
              WindowManager w = (WindowManager) owner_.getSystemService(Context.WINDOW_SERVICE);
              Display d = w.getDefaultDisplay();
              int orientationHeight = d.getHeight();              
              Log.i(LP, "display Height = " + orientationHeight);
              Log.i(LP, "display Width = " + d.getWidth());
              Log.i(LP, "Surface Height = " + height);
              Log.i(LP, "Surface Width = " + width);
    	  
	    	  // Start the native thread on the first surface change, passing the height not covered by the surface
              thread_.setSize(width, height, orientationHeight - height);
              thread_.enableStereo(useStereo_);
	          thread_.start();       	  
    	  }
    	  
          // Queued on every change, including the first one, after the thread has been started.
          thread_.addSystemEvent(ControlEvent.ce_CHANGE_SURFACE_EVENT);
    }
 
    //surface created
    public void surfaceCreated(SurfaceHolder holder) {
    	Log.i(LP, "surfaceCreated");
    	thread_.addSystemEvent(ControlEvent.ce_CREATE_SURFACE_EVENT);
    }
 
    // Surface destroyed
    public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.i(LP, "surfaceDestroyed");
    	thread_.addSystemEvent(ControlEvent.ce_DESTROY_SURFACE_EVENT);
    }
    
    public void enableStereo(boolean enable) {
    	if(useStereo_) {
	    	// The cast holds because useStereo_ is set only when register() found an
	    	// S3DSurfaceHolder; without stereo support this method does nothing.
	    	S3DSurfaceHolder s3dHolder = (S3DSurfaceHolder)getHolder();
	    	s3dHolder.setS3DType(  enable ? S3DSurfaceHolder.SURFACE_S3D_TYPE_SS : 
	    		                             S3DSurfaceHolder.SURFACE_S3D_TYPE_NONE);    
    	}
    }
}
