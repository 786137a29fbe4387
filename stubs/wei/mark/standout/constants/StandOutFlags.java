/*
 * Stand-in for the StandOut floating-window library, which no registry here serves: only the
 * flags that this app uses, written from its callers.
 */
package wei.mark.standout.constants;

/** Window flags, one bit each, combined by StandOutWindow.getFlags. */
public class StandOutFlags {
	/** The window gets the system_window_decorators title bar and frame. */
	public static final int FLAG_DECORATION_SYSTEM = 1;
	public static final int FLAG_DECORATION_CLOSE_DISABLE = 1 << 1;
	public static final int FLAG_DECORATION_MAXIMIZE_DISABLE = 1 << 2;
	/** The title bar shows a hide button. */
	public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 3;
	/** No focus indicator; the stand-in draws none anyway. */
	public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 4;
	/** Dragging the window's body moves the window. */
	public static final int FLAG_BODY_MOVE_ENABLE = 1 << 5;
}
