/*
 * The host's part of a start, done on Robolectric as a phone's window system and device would:
 * it adds an accelerometer, builds Main up to window focus, creates and sizes the surface, lets
 * the game run a few seconds, then pauses, stops and destroys it, and prints the app's log lines,
 * the engine stand-in's journal and the swap count. Run by the README's start command; not part of
 * the default test run. The tests launch the game through the same helpers.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velvevo.robinhood2d.Main;
import com.velvevo.robinhood2d.R;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static ActivityController<Main> launch() {
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class)
				.create().start().resume().visible().windowFocusChanged(true);
		idle();
		return controller;
	}

	public static SurfaceView view(Main main) {
		return (SurfaceView)main.findViewById(R.id.glsurf);
	}

	public static void createSurface(Main main) {
		SurfaceHolder holder = view(main).getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view(main)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	public static void changeSurface(Main main, int height) {
		SurfaceHolder holder = view(main).getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view(main)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(holder, PixelFormat.RGB_565, view(main).getWidth(), height);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Path journalPath(Main main) {
		return Paths.get(main.getFilesDir().getParent(), "engine.log");
	}

	public static String journal(Main main) {
		try {
			return Files.exists(journalPath(main)) ? new String(Files.readAllBytes(journalPath(main))) : "";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	@Test
	public void start() {
		ActivityController<Main> controller = launch();
		Main main = controller.get();
		createSurface(main);
		changeSurface(main, view(main).getHeight());
		for (int i = 0; i < 60; ++i) {
			idle();
			sleep(50);
		}
		boolean logoCleared = view(main).getBackground() == null;
		int stereo = ((ShadowStereoSurfaceView.StereoHolder)view(main).getHolder()).getS3DType();
		controller.pause().stop().destroy();

		System.out.println("---- app log ----");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RobinHood-JAVA")) {
			System.out.println(item.msg);
		}
		System.out.println("---- engine journal ----");
		System.out.print(journal(main));
		System.out.println("---- device ----");
		System.out.println("buffer swaps: " + EGLContext.getSwapCount());
		System.out.println("logo background cleared: " + logoCleared);
		System.out.println("stereo type of the surface holder: " + stereo);
	}
}
