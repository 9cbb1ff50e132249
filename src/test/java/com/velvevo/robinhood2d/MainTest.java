package com.velvevo.robinhood2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.velvevo.intrinsics.NativeLoader;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.Start;

/** The activity's jobs: start, no data, lifecycle, quit, input, headset, and the event rules. */
public class MainTest extends GameTest {

	@Test
	public void startInitsWakesAndDrawsFrames() {
		// The swap count is static and keeps growing across tests, so it is sampled before play
		// and compared after.
		int swaps = EGLContext.getSwapCount();
		play(0);
		SurfaceView view = Start.view(main);
		AudioManager am = (AudioManager)main.getSystemService(Context.AUDIO_SERVICE);
		// The first journal lines are fixed: init with the data directory's parent plus "/", the
		// surface width and height, the language, the music stream's maximum volume and 1, then
		// one onAwake 0.
		assertTrue(Start.journal(main).startsWith("init " + main.getFilesDir().getParent() + "/ " + view.getWidth() + " "
				+ view.getHeight() + " en-US " + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + " 1\nonAwake 0\n"));
		await("a frame", () -> EGLContext.getSwapCount() > swaps && view.getBackground() == null);
	}

	@Test
	public void withoutDataOnlyADialogShowsAndFinishes() {
		// Renaming the package code path makes the data missing for this test; the finally block
		// must rename it back or later tests lose their data.
		File data = new File(RuntimeEnvironment.getApplication().getPackageCodePath());
		File away = new File(data.getPath() + ".away");
		assertTrue(data.renameTo(away));
		try {
			main = Robolectric.buildActivity(Main.class).create().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
			assertEquals(main.getString(R.string.msg_no_data_prefix) + data.getPath() + main.getString(R.string.msg_no_data_postfix),
					shadowOf(dialog).getMessage().toString());
			assertEquals(main.getString(R.string.msg_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Start.idle();
			assertTrue(main.isFinishing());
			// The dialog path never starts a loader thread.
			assertNull(loader());

			// Even a full launch up to window focus finishes at once and writes no journal.
			main = Robolectric.buildActivity(Main.class).create().start().resume().visible().windowFocusChanged(true).get();
			assertTrue(main.isFinishing());
			assertFalse(Start.journalPath(main).toFile().exists());
		} finally {
			assertTrue(away.renameTo(data));
		}
	}

	@Test
	public void pauseResumeAndSurfaceChangeRecreateTheGame() {
		play(0);
		int mark = mark();
		controller.pause();
		// A pause must save, sleep and reset OpenGL, in that order.
		assertTrue(since(mark, "resetOpenGL").contains("onSave\nonSleep\nresetOpenGL\n"));
		mark = mark();
		controller.resume();
		since(mark, "onAwake 0");
		mark = mark();
		// A surface change at full height runs the same sleep sequence, then wakes again.
		Start.changeSurface(main, Start.view(main).getHeight());
		assertTrue(since(mark, "onAwake 0").contains("onSave\nonSleep\nresetOpenGL\n"));
	}

	@Test
	public void stopEndsTheLoaderAndExitGameFinishes() {
		play(0);
		NativeLoader loader = loader();
		// exitGame only marks the activity finishing; the loader thread ends and the journal gets
		// deInit only once the activity stops.
		loader.exitGame();
		assertTrue(main.isFinishing());
		controller.pause().stop();
		assertFalse(loader.isAlive());
		assertTrue(Start.journal(main).endsWith("deInit\n"));
	}

	@Test
	public void keysReachTheEngineButSystemKeysDoNot() {
		play(0);
		int mark = mark();
		// Of these seven keys only A (29) and PAGE_UP (92) may reach the engine, each as a press
		// then a release; the volume, call, end call and home keys are kept from it.
		for (int code : new int[] { KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_CALL,
				KeyEvent.KEYCODE_ENDCALL, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_PAGE_UP }) {
			main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			main.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		assertEquals("onKeyPressed 29\nonKeyRelease 29\nonKeyPressed 92\nonKeyRelease 92\n", since(mark, "onKeyRelease 92"));
	}

	@Test
	public void touchesReachTheEngineShiftedUpByTheAnnunciator() {
		// play(25) sizes the surface 25 pixels short, so y 100 and 300 arrive as 75 and 275. A
		// move reports both pointers; a pointer-up at index 1 releases only pointer id 5.
		play(25);
		int mark = mark();
		main.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE));
		main.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		assertEquals("onPointerDragged 10 75 3\nonPointerDragged 200 275 5\nonPointerRelease 200 275 5\n",
				since(mark, "onPointerRelease"));
	}

	/** Two fingers, ids 3 and 5, at (10, 100) and (200, 300). */
	private static MotionEvent touch(int action) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; ++i) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = 3 + 2 * i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 190 * i;
			coords[i].y = 100 + 200 * i;
		}
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void trackballMovesReachTheEngine() {
		play(0);
		int mark = mark();
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, -1f, 0);
		// While the trackball keyboard is enabled, the move goes to the engine and dispatch
		// returns false. Once it is disabled, dispatch returns true.
		assertFalse(main.dispatchTrackballEvent(move));
		assertEquals("onTrackball 0.5 -1\n", since(mark, "onTrackball"));
		loader().setEnableTrackBallKeyboard(false);
		assertTrue(main.dispatchTrackballEvent(move));
	}

	@Test
	public void headsetPlugSetsTheWiredHeadsetRouting() {
		launch();
		AudioManager am = (AudioManager)main.getSystemService(Context.AUDIO_SERVICE);
		main.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
		// Idling the main looper delivers the broadcast before the routing is read.
		Start.idle();
		assertTrue(am.isWiredHeadsetOn());
		main.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
		Start.idle();
		assertFalse(am.isWiredHeadsetOn());
	}

	@Test
	public void onlyTheLastMissingReasonWakesAndAnyLossSleepsOnce() {
		play(0);
		int mark = mark();
		// Focus loss, pause and resume in a row must give a single sleep sequence. The resume
		// alone must not wake while focus is still missing. isAudioTrackEnabled and onDraw lines
		// may interleave, so they are filtered out.
		controller.windowFocusChanged(false);
		controller.pause();
		controller.resume();
		String lost = Start.journal(main).substring(mark);
		assertEquals("onSave\nonSleep\nresetOpenGL\n", lost.replace("isAudioTrackEnabled\n", ""));
		controller.windowFocusChanged(true);
		assertEquals("onAwake 0\n", since(mark + lost.length(), "onAwake 0").replace("isAudioTrackEnabled\n", "").replace("onDraw\n", ""));
	}

	@Test
	public void eventsWrapAroundTheRing() {
		play(0);
		StringBuilder expected = new StringBuilder();
		for (int code = 1000; code < 1300; ++code) {
			main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			expected.append("onKeyPressed ").append(code).append('\n');
			// Waiting after codes 1149 and 1299 drains the queue before it fills, so 300 events
			// pass through and the ring's slots are reused past its end in order.
			if ((code - 1000) % 150 == 149) {
				since(0, "onKeyPressed " + code + "\n");
			}
		}
		assertTrue(Start.journal(main).contains(expected));
	}

	@Test
	public void the201stPendingEventIsDroppedWithALogLine() {
		// No surface change is sent yet, so the 198 keys (codes 1000 to 1197) stay pending. The
		// test expects 1000 to 1196 to be kept and 1197, the 201st pending event, to be dropped
		// with an error log line.
		launch();
		Start.createSurface(main);
		StringBuilder expected = new StringBuilder();
		for (int code = 1000; code < 1198; ++code) {
			main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			expected.append("onKeyPressed ").append(code).append('\n');
		}
		assertTrue(ShadowLog.getLogsForTag(NativeLoader.LP).stream()
				.anyMatch(item -> item.type == Log.ERROR && item.msg.equals("message queue overflow")));
		// Only after this surface change do the pending events reach the journal.
		Start.changeSurface(main, Start.view(main).getHeight());
		String journal = since(0, "onKeyPressed 1196\n");
		assertTrue(journal.contains(expected.substring(0, expected.indexOf("onKeyPressed 1197"))));
		assertFalse(journal.contains("onKeyPressed 1197"));
	}

	@Test
	public void getTickCountGivesTheEventTimeOnlyDuringDispatch() {
		launch();
		Start.createSurface(main);
		long queued = System.currentTimeMillis();
		Start.sleep(300);
		// Both start at Long.MAX_VALUE and keep the minimum tick count read on the loader thread
		// at each log line.
		AtomicLong inDispatch = new AtomicLong(Long.MAX_VALUE);
		AtomicLong beforeDispatch = new AtomicLong(Long.MAX_VALUE);
		PrintStream stream = ShadowLog.stream;
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				if (Thread.currentThread().getName().equals("NativeLoader")) {
					(line.contains("language =") ? beforeDispatch : inDispatch).accumulateAndGet(NativeLoader.getTickCount(), Math::min);
				}
			}
		};
		try {
			Start.changeSurface(main, Start.view(main).getHeight());
			// The wake logs its thread dump during the dispatch of the surface event.
			await("a log line with the event's time", () -> inDispatch.get() <= queued);
		} finally {
			// ShadowLog.stream is static, so it is restored even when the wait times out.
			ShadowLog.stream = stream;
		}
		assertTrue(beforeDispatch.get() >= queued + 300);
	}
}
