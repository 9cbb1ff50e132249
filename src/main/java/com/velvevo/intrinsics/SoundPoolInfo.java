/*
 * Pairs one five-stream music SoundPool with counters of its loads and unloads.
 */
package com.velvevo.intrinsics;

import android.media.AudioManager;
import android.media.SoundPool;

class SoundPoolInfo {
	public final SoundPool pool_ = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	public int loadsNum_ = 0;
	public int unloadsNum_ = 0;	
}
