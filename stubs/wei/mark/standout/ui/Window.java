/*
 * Stand-in for the StandOut floating-window library, which no registry here serves: only what
 * this app uses, written from its callers.
 */
package wei.mark.standout.ui;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import wei.mark.standout.R;
import wei.mark.standout.StandOutWindow;
import wei.mark.standout.StandOutWindow.DropDownListItem;
import wei.mark.standout.constants.StandOutFlags;

/**
 * The view of one floating window: with FLAG_DECORATION_SYSTEM, the system_window_decorators
 * title bar and frame around the body that the service fills.
 */
public class Window extends FrameLayout {

	private final StandOutWindow service;
	private final int id;
	private final int flags;
	private final FrameLayout body;
	private final WindowManager windowManager;
	private boolean dragging;
	private float touchX;
	private float touchY;

	public Window(final StandOutWindow service, final int id) {
		super(service);
		this.service = service;
		this.id = id;
		flags = service.getFlags(id);
		windowManager = service.getSystemService(WindowManager.class);
		if (isSet(StandOutFlags.FLAG_DECORATION_SYSTEM)) {
			LayoutInflater.from(service).inflate(R.layout.system_window_decorators, this, true);
			body = (FrameLayout) findViewById(R.id.body);
			ImageView icon = (ImageView) findViewById(R.id.window_icon);
			icon.setImageResource(service.getAppIcon());
			icon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDropDown(v);
				}
			});
			((TextView) findViewById(R.id.title)).setText(service.getAppName());
			View hide = findViewById(R.id.hide);
			hide.setVisibility(isSet(StandOutFlags.FLAG_WINDOW_HIDE_ENABLE) ? VISIBLE : GONE);
			hide.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					service.hide(id);
				}
			});
			// The close and maximize buttons get only a visibility here, with no click listener,
			// so tapping them does nothing; in StandOut the close button closes the window.
			findViewById(R.id.close).setVisibility(
					isSet(StandOutFlags.FLAG_DECORATION_CLOSE_DISABLE) ? GONE : VISIBLE);
			findViewById(R.id.maximize).setVisibility(
					isSet(StandOutFlags.FLAG_DECORATION_MAXIMIZE_DISABLE) ? GONE : VISIBLE);
		} else {
			body = this;
		}
		service.createAndAttachView(id, body);
	}

	private boolean isSet(int flag) {
		return (flags & flag) != 0;
	}

	/** Lists getDropDownItems below the anchor; a tap closes the list and runs the item. */
	private void showDropDown(View anchor) {
		LinearLayout list = new LinearLayout(getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (final DropDownListItem item : service.getDropDownItems(id)) {
			View row = LayoutInflater.from(getContext()).inflate(R.layout.drop_down_list_item, list, false);
			((ImageView) row.findViewById(R.id.icon)).setImageResource(item.icon);
			((TextView) row.findViewById(R.id.description)).setText(item.description);
			row.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					popup.dismiss();
					item.action.run();
				}
			});
			list.addView(row);
		}
		popup.showAsDropDown(anchor);
	}

	/** With FLAG_BODY_MOVE_ENABLE, a touch that starts on the body drags the window along. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (isSet(StandOutFlags.FLAG_BODY_MOVE_ENABLE)) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int[] location = new int[2];
				body.getLocationOnScreen(location);
				dragging = event.getRawY() >= location[1];
				touchX = event.getRawX() - params.x;
				touchY = event.getRawY() - params.y;
			} else if (dragging && event.getAction() == MotionEvent.ACTION_MOVE) {
				params.x = (int) (event.getRawX() - touchX);
				params.y = (int) (event.getRawY() - touchY);
				windowManager.updateViewLayout(this, params);
			}
		}
		return super.dispatchTouchEvent(event);
	}
}
