package com.velvevo.intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

/**
 * Follows headset plug broadcasts: the "state" extra (1 plugged, 0 unplugged) sets the audio
 * manager's wired headset routing.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

	private static final String LP = "RobinHood-JAVA";

	@Override
	public void onReceive(Context context, Intent intent) {
		int state = intent.getIntExtra("state", 0);
		Log.i(LP, "headset plug state = " + state);
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		am.setWiredHeadsetOn(state == 1);
	}
}
