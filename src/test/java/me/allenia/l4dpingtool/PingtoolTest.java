/*
 * Each test writes settings to the default shared preferences, calls open() to run MainActivity
 * and start Pingtool from the intent it sends, then reads the floating window that Robolectric's
 * shadow window manager holds. open() has to run before any helper, because it sets service and
 * window, which text(), tapMenuItem and closeAll use. Robolectric only records started services,
 * so the tests pass each intent to onStartCommand themselves. After every test, closeAll shuts the
 * windows and fails if any thread threw meanwhile.
 */
package me.allenia.l4dpingtool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

/** Starts the app as its users do: MainActivity, then the service intent it sends, to Pingtool. */
@RunWith(RobolectricTestRunner.class)
public class PingtoolTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private Pingtool service;
	private Window window;
	/**
	 * The uncaught-exception handler adds to this list from the ping thread while the test thread
	 * reads it, hence a thread-safe list; an empty list means no crash.
	 */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

	@Before
	public void pingThisMachine() {
		// Without this handler, an exception that kills a thread other than the test's, such as
		// the ping loop, would not fail the test, so it is kept for closeAll to check.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Pings go to the local machine, so they can succeed without a network; number settings
		// are written as strings throughout these tests.
		prefs.edit().putString("host", "127.0.0.1").putString("interval", "300").apply();
	}

	@After
	public void closeAll() {
		// Emptying the started-service queue makes the next getNextStartedService return the
		// close-all intent sent just below, not one left from earlier.
		shadowOf(app).clearStartedServices();
		StandOutWindow.closeAll(app, Pingtool.class);
		// Passing the close-all intent to the service makes StandOutWindow close every window and
		// stop.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Tests also call closeAll midway, so a crash before a reopen fails at that point.
		assertEquals("ping thread crashed", List.of(), crashes);
	}

	private void open() {
		// MainActivity must finish itself once setup ends, having sent the service intent that is
		// read next.
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(Pingtool.class.getName(), intent.getComponent().getClassName());
		// create() runs before the command so the service has its window manager when startId 1
		// shows the window.
		service = Robolectric.buildService(Pingtool.class, intent).create().startCommand(0, 1).get();
		window = shownWindow();
		assertNotNull(window);
	}

	/**
	 * Returns null once hide or close has taken the window off the screen, which the hide and
	 * settings tests check.
	 */
	private Window shownWindow() {
		WindowManager windowManager = app.getSystemService(WindowManager.class);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view instanceof Window) {
				return (Window) view;
			}
		}
		return null;
	}

	private String text(int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	/**
	 * An empty total field counts as 0, so await conditions can compare it before any ping is
	 * counted.
	 */
	private int total() {
		return text(R.id.total).isEmpty() ? 0 : Integer.parseInt(text(R.id.total));
	}

	private int entries() {
		// The count is pieces minus one; limit -1 keeps a trailing empty piece, so a log ending in
		// the marker still counts, e.g. "x OK! time=" splits into two pieces, one entry.
		return text(R.id.log).split("OK! time=", -1).length - 1;
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	private void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Each turn sleeps 10 ms so the ping thread can run, then idles the main looper so that
		// work posted there, such as view updates, takes effect before the next check.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void tapMenuItem(String description) {
		// Tapping the title-bar icon opens the drop-down menu as a popup, which idling lets
		// appear.
		assertTrue(window.findViewById(R.id.window_icon).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ViewGroup list = (ViewGroup) popup.getContentView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.description)).getText().equals(description)) {
				assertTrue(row.performClick());
				// A tapped row dismisses the popup before it runs the item's action.
				assertFalse(popup.isShowing());
				return;
			}
		}
		fail("no menu item " + description);
	}

	@Test
	public void startOpensTheWindowAndPingsTheHost() throws Exception {
		open();
		assertNotNull(window.findViewById(R.id.scroller));
		assertEquals("L4D Pingtool", text(R.id.title));
		assertEquals(View.VISIBLE, window.findViewById(R.id.hide).getVisibility());
		assertEquals(View.GONE, window.findViewById(R.id.close).getVisibility());
		assertEquals(View.GONE, window.findViewById(R.id.maximize).getVisibility());
		assertEquals("L4D Pingtool is started!", ShadowToast.getTextOfLatestToast());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("L4D Pingtool is running...", notification.extras.getString(Notification.EXTRA_TITLE));

		await(() -> text(R.id.log).contains("OK! time="));
		assertTrue(text(R.id.log).contains("Host addr: 127.0.0.1"));
		Spanned log = (Spanned) ((TextView) window.findViewById(R.id.log)).getText();
		assertEquals(Color.GREEN, log.getSpans(0, log.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		// Stats give a count and its share of the total: one success in one ping is 1(100%), with
		// no loss 0(0%).
		assertEquals("1(100%)", text(R.id.success));
		assertEquals("0(0%)", text(R.id.loss));
		assertEquals("1", text(R.id.total));
	}

	@Test
	public void unresolvableHostOpensTheWindowWithoutPinging() throws Exception {
		prefs.edit().putString("host", "no-such-host.invalid").apply();
		open();
		// Half a second in which the ping thread could have pinged, then posted updates run; the
		// total must still be 0.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, total());
	}

	@Test
	public void reopenedWindowRunsOnePingLoop() throws Exception {
		open();
		await(() -> total() > 0);
		// After the close, DEFAULT_ID is shown again on the same service, which builds a fresh
		// Window and so a fresh ping loop.
		closeAll();
		service.onStartCommand(StandOutWindow.getShowIntent(app, Pingtool.class, StandOutWindow.DEFAULT_ID), 0, 3);
		Thread.sleep(500);
		// Counts threads with a PingLoop frame on their stack; exactly one fails both if the old
		// loop outlives its window and if the new one never starts.
		await(() -> Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().endsWith("$PingLoop"))).count() == 1);
	}

	@Test
	public void failedPingIsLoggedAsLoss() throws Exception {
		prefs.edit().putString("timeout", "0").putBoolean("hide_host", false).apply();
		open();
		await(() -> text(R.id.log).contains("TIMED OUT!"));
		assertTrue(text(R.id.log).startsWith("> TIMED OUT!"));
		assertEquals("0(0%)", text(R.id.success));
		assertEquals("1(100%)", text(R.id.loss));
		assertEquals("1", text(R.id.total));
		// Closing lets the next open read the changed settings.
		closeAll();

		// Emptied number fields: the ping fails without a timeout and the loop goes on.
		prefs.edit().putString("timeout", "").putString("interval", "").putString("log_count_clear", "")
				.putString("scroll_amount", "").apply();
		open();
		await(() -> total() >= 2);
		assertTrue(text(R.id.log).startsWith("> CAN'T CONNECT!"));
	}

	@Test
	public void logEmptiesEveryLogCountClearEntriesOnlyWithLogClear() throws Exception {
		// With log_count_clear 1 the log is emptied after every entry, so three pings leave only
		// the latest; log_clear is unset, so its default must allow clearing.
		prefs.edit().putString("log_count_clear", "1").putString("interval", "50").apply();
		open();
		await(() -> total() >= 3 && entries() > 0);
		assertEquals(1, entries());
		closeAll();

		// log_count_clear is still 1 from above, so with log_clear off the entries pile up: at
		// least two after three pings.
		prefs.edit().putBoolean("log_clear", false).apply();
		open();
		await(() -> total() >= 3);
		assertTrue(entries() >= 2);
	}

	@Test
	public void badStyleValueKeepsTheLayoutDefaults() {
		// font_size is not a number, yet show_stats must still hide the stats and the log must
		// keep the zero left padding of its layout.
		prefs.edit().putBoolean("show_stats", false).putString("font_size", "big").apply();
		open();
		assertEquals(View.GONE, window.findViewById(R.id.stats).getVisibility());
		assertEquals(0, window.findViewById(R.id.log).getPaddingLeft());
	}

	@Test
	public void menuClearsTheLog() throws Exception {
		open();
		await(() -> entries() > 0);
		tapMenuItem("Clear logs");
		assertEquals("", text(R.id.log));
	}

	@Test
	public void menuOpensSettingsAndTheReopenedWindowFollowsThem() throws Exception {
		open();
		shadowOf(app).clearStartedServices();
		tapMenuItem("Settings");
		// Once that intent is delivered the window is gone and the stop toast shows, so choosing
		// Settings closes Pingtool before the settings screen opens.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		assertNull(shownWindow());
		assertEquals("L4D Pingtool has been stopped!", ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.class.getName(), started.getComponent().getClassName());

		ListView list = Robolectric.buildActivity(Settings.class, started).setup().get().getListView();
		int position = 0;
		// Rows are walked until the show_stats key; if the key were absent, the index would run
		// past the list and throw.
		while (!"show_stats".equals(((Preference) list.getItemAtPosition(position)).getKey())) {
			position++;
		}
		// Clicking the row toggles show_stats, so the window opened next must hide the stats.
		list.performItemClick(null, position, 0);
		open();
		assertEquals(View.GONE, window.findViewById(R.id.stats).getVisibility());
	}

	@Test
	public void hideButtonHidesAndTheNotificationShowsAgain() {
		open();
		assertTrue(window.findViewById(R.id.hide).performClick());
		// The hide button posts the removal for after the fade-out's duration; advancing the main
		// looper by a second runs that post.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shownWindow());
		assertTrue(service.isExistingId(StandOutWindow.DEFAULT_ID));

		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The foreground notification's tap intent is a service show intent, and assertSame proves
		// the hidden Window object is added back rather than rebuilt.
		service.onStartCommand(shadowOf(notification.contentIntent).getSavedIntent(), 0, 2);
		assertSame(window, shownWindow());
	}

	@Test
	public void draggingTheBodyMovesTheWindow() {
		open();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
		int x = params.x;
		int y = params.y;
		// Down at (50, 100), then a move to (80, 140), is a drag of (30, 40); the grab offset is
		// kept, so the window lands at x + 30, y + 40.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 80, 140, 0));
		params = (WindowManager.LayoutParams) window.getLayoutParams();
		assertEquals(x + 30, params.x);
		assertEquals(y + 40, params.y);
	}
}
