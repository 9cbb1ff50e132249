/*
 * Stands in for the device's sound mixer where the Android host here has none: a SoundPool load
 * from an asset file descriptor gets a sound id as a load from a path does, under the path
 * pathOf(descriptor), so its plays are recorded like theirs. It keeps the samples loaded and not
 * unloaded since, and the streams stopped. Listed in robolectric.properties.
 */
package stubs;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {

	private final Set<Integer> samples_ = new HashSet<Integer>();
	private final List<Integer> stoppedStreams_ = new ArrayList<Integer>();

	public static String pathOf(AssetFileDescriptor afd) {
		return "asset@" + afd.getStartOffset() + "+" + afd.getLength();
	}

	@Implementation
	protected int load(AssetFileDescriptor afd, int priority) {
		return load(pathOf(afd), priority);
	}

	@Implementation
	protected int load(String path, int priority) {
		int id = super.load(path, priority);
		samples_.add(id);
		return id;
	}

	@Implementation
	protected boolean unload(int soundID) {
		return samples_.remove(soundID);
	}

	@Implementation
	protected void stop(int streamID) {
		stoppedStreams_.add(streamID);
	}

	/** The sound ids loaded and not unloaded since. */
	public Set<Integer> getSamples() {
		return samples_;
	}

	/** The stream ids stopped, in order. */
	public List<Integer> getStoppedStreams() {
		return stoppedStreams_;
	}
}
