package com.velvevo.robinhood2d;

import com.velvevo.intrinsics.NativeLoader;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.Start;

/** Launches the game as the start does, and ends its loader thread after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

	protected ActivityController<Main> controller;
	protected Main main;

	protected void launch() {
		controller = Start.launch();
		main = controller.get();
	}

	/**
	 * Launches the game with its surface shown, the given annunciator height above it, and waits
	 * until the loader has handled every launch event and ticked once.
	 */
	protected void play(int annunciator) {
		launch();
		Start.createSurface(main);
		Start.changeSurface(main, Start.view(main).getHeight() - annunciator);
		await("init", () -> Start.journal(main).contains("init "));
		// A focus event waits until the loader has handled all before it.
		controller.windowFocusChanged(true);
		await("a tick", () -> Start.journal(main).contains("onMotionSensorDataChanged"));
	}

	protected NativeLoader loader() {
		return ReflectionHelpers.getField(main, "thread_");
	}

	@After
	public void end() throws InterruptedException {
		NativeLoader loader = main == null ? null : loader();
		if (loader != null) {
			loader.exit();
			loader.join();
		}
	}

	/** Idles the main looper until done, for five seconds at most. */
	protected static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Start.idle();
			Start.sleep(10);
		}
	}

	protected int mark() {
		return Start.journal(main).length();
	}

	/** The journal written since mark, once it holds the text. */
	protected String since(int mark, String text) {
		await(text, () -> Start.journal(main).substring(mark).contains(text));
		return Start.journal(main).substring(mark);
	}
}
