package com.mellario.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.LocaleList;
import android.os.Looper;

import com.mellario.webapp.statistics.StatisticsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import stub.WaStubServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Stand-in for the host, the part Android does for the app under Robolectric: starts the stub
 * backend, binds the real StatisticsService, starts the main screen and runs its main looper
 * while background work finishes.
 */
public final class WaHost {

	static {
		try {
			WaStubServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new process for the app, as Android starts one per launch: the app's singletons
	 * (static mInstance fields) and the statistics service link are dropped.
	 */
	public static void newProcess() {
		try {
			Path classes = Paths.get(ClassLoader.getSystemResource("com/mellario/webapp/R.class").toURI())
					.getParent().getParent().getParent().getParent();
			try (Stream<Path> files = Files.walk(classes)) {
				for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
					String name = classes.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
					Class<?> c = Class.forName(name, false, WaHost.class.getClassLoader());
					// Only static fields named mInstance or typed StatisticsService are cleared
					// here; every other static keeps its value, unlike a new Android process,
					// where each class starts over with its statics unset.
					for (Field f : c.getDeclaredFields()) {
						if (Modifier.isStatic(f.getModifiers()) && ("mInstance".equals(f.getName())
								|| f.getType() == StatisticsService.class)) {
							f.setAccessible(true);
							f.set(null, null);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers the real StatisticsService for bindService, as Android would create it. */
	public static void bindStatistics() {
		Application app = RuntimeEnvironment.getApplication();
		StatisticsService service = Robolectric.buildService(StatisticsService.class).create().get();
		// The service is created at once here and onBind gets a null Intent, while Android creates
		// the service when a client binds and hands onBind the binding Intent.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, StatisticsService.class), service.onBind(null));
	}

	/**
	 * Runs the main looper until cond holds or timeoutMs passes; false on timeout. The looper's
	 * clock moves with real time, so delayed work on the app's background loopers runs too.
	 */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idleFor(20);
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

	/**
	 * Runs the main looper one task at a time, moving its clock 16 ms a task, as a device's
	 * clock moves while it works: for work that reposts itself at once until an animation ends.
	 */
	public static void runFrames(long ms) {
		for (long t = 0; t < ms; t += 16) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/**
	 * Moves the clock on without running the main looper, as time passes on a device while a
	 * background thread animates against it.
	 */
	public static void passTime(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	/** Advances the main looper's clock, running what falls due. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the main screen and waits for its background init; the splash still shows. */
	public static ActivityController<WaMainActivity> startMain() {
		newProcess();
		Robolectric.buildContentProvider(WaMediaProvider.class).create("media");
		// The device's locale, which the app's background threads read when they draw.
		LocaleList.setDefault(new LocaleList(Locale.getDefault()));
		bindStatistics();
		ActivityController<WaMainActivity> controller = Robolectric.buildActivity(WaMainActivity.class).setup();
		final WaMainActivity activity = controller.get();
		waitFor(() -> activity.mbInitWork, 20000);
		return controller;
	}

	/** Starts the main screen and runs it past the splash, which sends the start-up requests. */
	public static ActivityController<WaMainActivity> launchMain() {
		ActivityController<WaMainActivity> controller = startMain();
		idleFor(3000);
		return controller;
	}
}
