package com.velvevo.robinhood2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.S3DSurfaceHolder;

import com.velvevo.intrinsics.NativeLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowAssetSoundPool;
import stubs.ShadowStereoSurfaceView;
import stubs.Start;

/** What the engine asks of the loader: sound, music, volume, audio, vibration, sensor, paths, stereo. */
public class EngineServicesTest extends GameTest {

	/**
	 * Walks the loader's soundPool_ to its pools_ list and takes each entry's pool_, keeping the
	 * loader's order, so index 0 is the pool that held the first loads.
	 */
	private List<SoundPool> pools(NativeLoader loader) {
		List<SoundPool> pools = new ArrayList<>();
		for (Object info : (List<?>)ReflectionHelpers.getField(ReflectionHelpers.getField(loader, "soundPool_"), "pools_")) {
			pools.add(ReflectionHelpers.getField(info, "pool_"));
		}
		return pools;
	}

	/**
	 * This is the key the sound pool stub records plays under; the tests expect a load of
	 * "hit.wav" to play this asset.
	 */
	private String hitPath() throws IOException {
		return ShadowAssetSoundPool.pathOf(main.getAssets().openFd("hit.ogg"));
	}

	@Test
	public void soundEffectsFromAssetsLoadPlayAndUnload() throws IOException {
		play(0);
		NativeLoader loader = loader();
		// A name with no asset gives id 0, so 0 means no sound.
		assertEquals(0, loader.loadSfx("missing.wav"));
		int id = loader.loadSfx("hit.wav");
		assertNotEquals(0, id);
		int stream = loader.playSfx(id, 1f, 1f, false);
		assertNotEquals(0, stream);
		assertTrue(shadowOf(pools(loader).get(0)).wasPathPlayed(hitPath()));
		loader.setVolumeSfx(stream, 0.5f, 0.5f);
		loader.stopSfx(stream);
		loader.unloadSfx(id);
		// Once the id is unloaded, playing it gives stream 0 rather than failing.
		assertEquals(0, loader.playSfx(id, 1f, 1f, false));
	}

	@Test
	public void unloadingOneSoundOfAPoolFreesItsSampleAndStopsItsLoop() {
		play(0);
		NativeLoader loader = loader();
		// The same name loaded twice gives two separate ids in one pool. Unloading the looping one
		// must leave the other sample loaded and stop only its own stream.
		int looped = loader.loadSfx("hit.wav");
		loader.loadSfx("hit.wav");
		loader.playSfx(looped, 1f, 1f, true);
		ShadowAssetSoundPool mixer = Shadow.extract(pools(loader).get(0));
		loader.unloadSfx(looped);
		assertEquals(1, mixer.getSamples().size());
		assertEquals(1, mixer.getStoppedStreams().size());
	}

	/**
	 * 255 loads give two pools, and ids[254] plays from the second, so the first pool holds ids[0]
	 * to ids[253], 254 loads. Unloading 253 of them keeps that pool alive. The 254th unload
	 * empties it, and only the second pool remains.
	 */
	@Test
	public void a255thLoadOpensAPoolThatIsDroppedOnceAllItsLoadsAreUnloaded() throws IOException {
		play(0);
		NativeLoader loader = loader();
		int[] ids = new int[255];
		for (int i = 0; i < ids.length; ++i) {
			ids[i] = loader.loadSfx("hit.wav");
		}
		List<SoundPool> pools = pools(loader);
		assertEquals(2, pools.size());
		loader.playSfx(ids[254], 1f, 1f, false);
		assertFalse(shadowOf(pools.get(0)).wasPathPlayed(hitPath()));
		assertTrue(shadowOf(pools.get(1)).wasPathPlayed(hitPath()));
		for (int i = 0; i < 253; ++i) {
			loader.unloadSfx(ids[i]);
		}
		assertEquals(2, pools(loader).size());
		loader.unloadSfx(ids[253]);
		assertEquals(List.of(pools.get(1)), pools(loader));
	}

	@Test
	public void musicLoopsPausesResumesAndIsForgottenOnStop() throws IOException {
		launch();
		NativeLoader loader = loader();
		// The media player stub knows a source only by its registered key. This transform turns
		// the asset descriptor into "asset@" plus its offset, the key added on the next line with
		// a 1000 ms duration and no prepare delay.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = main.getAssets().openFd("hit.ogg");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		loader.playMusic("hit.ogg", true);
		// Idling the main looper lets the asynchronous prepare finish so the music starts.
		Start.idle();
		MediaPlayer player = ReflectionHelpers.getField(loader, "mediaPlayer_");
		assertTrue(player.isPlaying() && player.isLooping());
		loader.pauseSound();
		assertFalse(player.isPlaying());
		loader.resumeSound();
		assertTrue(player.isPlaying());
		// Resuming reuses the paused player instead of building a new one.
		assertSame(player, ReflectionHelpers.getField(loader, "mediaPlayer_"));
		loader.stopMusic();
		// After stopMusic, a resume must not bring the music back.
		loader.resumeSound();
		assertNull(ReflectionHelpers.getField(loader, "mediaPlayer_"));
	}

	@Test
	public void volumeIsTheMusicStreams() {
		launch();
		loader().setVolume(7);
		assertEquals(7, loader().getVolume());
	}

	@Test
	public void whileAwakeAnAudioThreadStreamsTheEnginesBuffers() {
		// compareAndSet from false means the flag turns true on the first non-zero byte and stays
		// true.
		AtomicBoolean heard = new AtomicBoolean();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			for (byte b : data) {
				heard.compareAndSet(false, b != 0);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			play(0);
			await("sound", heard::get);
			controller.pause();
			// The check runs right after pause with no wait, so the thread must already be gone.
			assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AudioThread")));
		} finally {
			// The listener list is static, so it is cleared even when the test fails.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void vibrationStartsAndStops() {
		play(0);
		Vibrator vibrator = (Vibrator)main.getSystemService(Context.VIBRATOR_SERVICE);
		loader().simpleVibratorStart(300);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		loader().simpleVibratorStop();
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void theAccelerometerReachesTheEngineWhileAwake() {
		play(0);
		NativeLoader loader = loader();
		SensorManager sensors = (SensorManager)main.getSystemService(Context.SENSOR_SERVICE);
		loader.setEnableMotionSensor(true);
		assertTrue(shadowOf(sensors).hasListener(loader));
		int mark = mark();
		Sensor accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		// The journal shows x with its sign flipped: 1, 2, 3 arrives as -1 2 3.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1f, 2f, 3f }).build());
		assertEquals("onMotionSensorDataChanged -1 2 3\n", since(mark, "onMotionSensorDataChanged"));
		controller.windowFocusChanged(false);
		assertFalse(shadowOf(sensors).hasListener(loader));
		// With the accelerometer removed, regaining focus must log that it is missing, keep the
		// loader thread running, and register no listener.
		shadowOf(sensors).removeSensor(accelerometer);
		controller.windowFocusChanged(true);
		await("the sensor check", () -> ShadowLog.getLogsForTag(NativeLoader.LP).stream().anyMatch(item -> item.msg.equals("accelerometer not supported")));
		assertTrue(loader.isAlive());
		assertFalse(shadowOf(sensors).hasListener(loader));
	}

	@Test
	public void dataPathsComeFromThePackage() {
		launch();
		assertEquals(main.getPackageCodePath(), loader().getDataPath(NativeLoader.DPT_ARCHIVE_DIR));
		assertEquals(main.getPackageCodePath() + "/assets", loader().getDataPath(NativeLoader.DPT_CURRENT_DIR));
		// Any type other than the two constants gives "unknown".
		assertEquals("unknown", loader().getDataPath(2));
	}

	@Test
	public void theEngineSwitchesStereo() {
		play(0);
		ShadowStereoSurfaceView.StereoHolder holder = (ShadowStereoSurfaceView.StereoHolder)Start.view(main).getHolder();
		// The init line carries en-US, then 15, the music stream's maximum volume as MainTest
		// checks, then 1.
		assertTrue(Start.journal(main).startsWith("init ") && Start.journal(main).contains(" en-US 15 1\n"));
		assertEquals(S3DSurfaceHolder.SURFACE_S3D_TYPE_SS, holder.getS3DType());
		loader().enableStereoFromNative(false);
		assertEquals(S3DSurfaceHolder.SURFACE_S3D_TYPE_NONE, holder.getS3DType());
		loader().enableStereoFromNative(true);
		assertEquals(S3DSurfaceHolder.SURFACE_S3D_TYPE_SS, holder.getS3DType());
	}
}
