/*
 * Stands in for the device's sound mixer where the Android host here has none: a SoundPool load
 * from an asset file descriptor gets a sound id as a load from a path does, under the path
 * pathOf(descriptor), so its plays are recorded like theirs. Listed in robolectric.properties.
 */
package stubs;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {

	public static String pathOf(AssetFileDescriptor afd) {
		return "asset@" + afd.getStartOffset() + "+" + afd.getLength();
	}

	@Implementation
	protected int load(AssetFileDescriptor afd, int priority) {
		return load(pathOf(afd), priority);
	}
}
