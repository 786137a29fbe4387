/*
 * Stand-in for the StandOut floating-window library, which no registry here serves: only the
 * members that this app calls or overrides, written from its callers.
 */
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wei.mark.standout.ui.Window;

/**
 * A service that shows floating windows over other apps. The static calls send intents to the
 * service, which acts on them in onStartCommand.
 */
public abstract class StandOutWindow extends Service {

	public static final int DEFAULT_ID = 0;
	private static final String ACTION_SHOW = "SHOW";
	private static final String ACTION_CLOSE_ALL = "CLOSE_ALL";
	private static final String EXTRA_ID = "id";

	/** Windows by id, shown or hidden, until they are closed. */
	private final Map<Integer, Window> windows = new HashMap<Integer, Window>();
	private WindowManager windowManager;

	public static void show(Context context, Class<?> cls, int id) {
		context.startService(getShowIntent(context, cls, id));
	}

	public static Intent getShowIntent(Context context, Class<?> cls, int id) {
		return new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id);
	}

	public static void closeAll(Context context, Class<?> cls) {
		context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
	}

	public abstract void createAndAttachView(int id, FrameLayout frame);

	public abstract String getAppName();

	public abstract int getAppIcon();

	public abstract StandOutLayoutParams getParams(int id, Window window);

	public int getFlags(int id) {
		return 0;
	}

	/** Returns true to keep the window open. */
	public boolean onClose(int id, Window window) {
		return false;
	}

	public String getPersistentNotificationTitle(int id) {
		return getAppName();
	}

	public String getPersistentNotificationMessage(int id) {
		return "";
	}

	public Intent getPersistentNotificationIntent(int id) {
		return null;
	}

	public Animation getShowAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	}

	public Animation getHideAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	}

	public List<DropDownListItem> getDropDownItems(int id) {
		return Collections.emptyList();
	}

	public boolean isExistingId(int id) {
		return windows.containsKey(id);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only show and close-all intents act in this stub, and any other or null intent is
		// ignored; StandOut also handles restore, close, hide and send-data actions.
		if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
			show(intent.getIntExtra(EXTRA_ID, DEFAULT_ID));
		} else if (intent != null && ACTION_CLOSE_ALL.equals(intent.getAction())) {
			closeAll();
		}
		return START_NOT_STICKY;
	}

	/** Creates and adds the window on its first show; adds a hidden window back. */
	private void show(int id) {
		Animation animation = getShowAnimation(id);
		Window window = windows.get(id);
		if (window == null) {
			window = new Window(this, id);
			windows.put(id, window);
			windowManager.addView(window, getParams(id, window));
			startForeground(getClass().hashCode(), notification(id));
		} else if (window.getParent() == null) {
			windowManager.addView(window, window.getLayoutParams());
		}
		// A window's root view runs no view animation of its own: its content does.
		window.getChildAt(0).startAnimation(animation);
	}

	/** Plays the hide animation, then takes the window off the screen; its id stays. */
	public void hide(int id) {
		// Here a window hides even without FLAG_WINDOW_HIDE_ENABLE and no separate hidden
		// notification is posted; in StandOut a window without that flag is closed instead, and a
		// hidden one gets its own notification.
		final Window window = windows.get(id);
		Animation animation = getHideAnimation(id);
		window.getChildAt(0).startAnimation(animation);
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				takeOffScreen(window);
			}
		}, animation.getDuration());
	}

	private void takeOffScreen(Window window) {
		if (window.getParent() != null) {
			windowManager.removeView(window);
		}
	}

	private void closeAll() {
		for (Iterator<Map.Entry<Integer, Window>> it = windows.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Window> entry = it.next();
			if (!onClose(entry.getKey(), entry.getValue())) {
				takeOffScreen(entry.getValue());
				it.remove();
			}
		}
		if (windows.isEmpty()) {
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf();
		}
	}

	private Notification notification(int id) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(getPackageName(), getAppName(),
				NotificationManager.IMPORTANCE_LOW));
		Notification.Builder builder = new Notification.Builder(this, getPackageName())
				.setSmallIcon(getAppIcon())
				.setContentTitle(getPersistentNotificationTitle(id))
				.setContentText(getPersistentNotificationMessage(id))
				.setOngoing(true);
		Intent intent = getPersistentNotificationIntent(id);
		if (intent != null) {
			builder.setContentIntent(PendingIntent.getService(this, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	/** An overlay window's layout; Integer.MIN_VALUE as x or y centres it on that axis. */
	public class StandOutLayoutParams extends WindowManager.LayoutParams {
		public StandOutLayoutParams(int id, int width, int height, int xpos, int ypos) {
			super(width, height, TYPE_APPLICATION_OVERLAY,
					FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
			gravity = Gravity.TOP | Gravity.LEFT;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			x = xpos == Integer.MIN_VALUE ? (metrics.widthPixels - width) / 2 : xpos;
			y = ypos == Integer.MIN_VALUE ? (metrics.heightPixels - height) / 2 : ypos;
		}
	}

	/** A row of the window's drop-down menu. */
	public static class DropDownListItem {
		public final int icon;
		public final String description;
		public final Runnable action;

		public DropDownListItem(int icon, String description, Runnable action) {
			this.icon = icon;
			this.description = description;
			this.action = action;
		}
	}
}
