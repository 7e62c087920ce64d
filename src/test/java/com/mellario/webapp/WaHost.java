package com.mellario.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.mellario.webapp.statistics.StatisticsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does for the app: binds the real StatisticsService, starts the
 * main screen and runs its main looper while background work finishes.
 */
public final class WaHost {

	/** Registers the real StatisticsService for bindService, as Android would create it. */
	public static void bindStatistics() {
		Application app = RuntimeEnvironment.getApplication();
		StatisticsService service = Robolectric.buildService(StatisticsService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, StatisticsService.class), service.onBind(null));
	}

	/** Runs the main looper until cond holds or timeoutMs passes; false on timeout. */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return cond.getAsBoolean();
	}

	/** Advances the main looper's clock, running what falls due. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the main screen and runs it past the splash and the start-up requests. */
	public static ActivityController<WaMainActivity> launchMain() {
		bindStatistics();
		ActivityController<WaMainActivity> controller = Robolectric.buildActivity(WaMainActivity.class).setup();
		final WaMainActivity activity = controller.get();
		waitFor(() -> activity.mbInitWork, 20000);
		idleFor(3000);
		return controller;
	}
}
