/*
 * Shows a floating StandOut window that pings one host again and again and logs each result with
 * its round-trip time. createAndAttachView inflates the layout, reads preferences, resolves the
 * host and starts a background thread running PingLoop. That thread blocks on each reachability
 * check and posts every view change through a Handler built on the window's thread. The loop stops
 * when the shared toggle field is replaced by a new Boolean object, which onClose and the Settings
 * menu item both do. The success, lost and total counters are written by the loop thread and read
 * by the posted stats runnables.
 */
package me.allenia.l4dpingtool;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class Pingtool extends StandOutWindow {

	private TextView logs;
	private TextView tv_success;
	private TextView tv_lost;
	private TextView tv_total;
	private ScrollView scroll;
	private HorizontalScrollView stats;
	private InetAddress addr;
	private SharedPreferences prefs;
	private Handler handler;
	
	/**
	 * Counts log entries written since the last clear. The loops compare it against
	 * log_count_clear.
	 */
	private int log_count;
	/**
	 * Used as an identity token, not as a value: each loop keeps the instance that was current
	 * when it was built and runs only while toggle is still that same object.
	 */
	private volatile Boolean toggle;
	private int success;
	private int total;
	private int lost;
	
	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pinger, frame, true);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	logs = (TextView) view.findViewById(R.id.log);
    	tv_success = (TextView) view.findViewById(R.id.success);
    	tv_lost  = (TextView) view.findViewById(R.id.loss);
    	tv_total  = (TextView) view.findViewById(R.id.total);
    	scroll = (ScrollView) view.findViewById(R.id.scroller);
    	stats = (HorizontalScrollView) view.findViewById(R.id.stats);
    	handler = new Handler();
    	
    	
    	// Counters start from zero for each newly attached window.
    	log_count = 0;
    	success = 0;
    	total = 0;
    	lost = 0;
    	try{
    		// The default host applies when no "host" preference is set. A name that cannot be
    		// resolved leaves addr null.
    		addr = InetAddress.getByName(prefs.getString("host", "203.0.113.10"));
    	}catch(UnknownHostException e){ addr = null; }
    	// A fresh instance is needed so the new loop gets a token that no earlier loop holds. An
    	// interned value such as Boolean.valueOf(true) would be shared with any older loop and
    	// would not stop it.
    	toggle = new Boolean(true);
    	// A host that does not resolve gets no ping loop.
    	if (addr != null) new Thread(ping()).start();
		Toast.makeText(this, "L4D Pingtool is started!", Toast.LENGTH_SHORT).show();
		
		// The stats row is shown unless show_stats is false.
		stats.setVisibility(prefs.getBoolean("show_stats", true)?View.VISIBLE:View.GONE);
    	// All four styling calls share one try, so the first bad value skips the rest. For
    	// example, an unparsable font_color leaves the default color and padding.
    	try{
    		logs.setTextSize(Float.valueOf(prefs.getString("font_size", "15")));
    		logs.setTextColor(Color.parseColor(prefs.getString("font_color", "#FFFFFF")));
    		logs.setPadding(Integer.valueOf(prefs.getString("padding_left", "5")), 
    				0, 0, Integer.valueOf(prefs.getString("padding_bottom", "50")));
    	}catch(Exception e){}
	}

	@Override
	public boolean onClose(int id, Window window) {
		// Replacing the token makes the running loop exit at its next check, after any ping and
		// sleep already under way.
		toggle = new Boolean(false);
		Toast.makeText(this, "L4D Pingtool has been stopped!", Toast.LENGTH_SHORT).show();
		return super.onClose(id, window);
	}

	@Override
	public String getAppName() {
		return "L4D Pingtool";
	}

	@Override
	public int getAppIcon() {
		return R.drawable.icon;
	}

	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		// Requests a 200 by 250 window. The last two arguments are passed through to
		// StandOutLayoutParams as given.
		return new StandOutLayoutParams(id, 200, 250,
				Integer.MIN_VALUE, 0);
	}

	@Override
	public int getFlags(int id) {
		// The close button is disabled, while hiding and dragging the window by its body are
		// enabled.
		return super.getFlags(id)
				| StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
				| StandOutFlags.FLAG_DECORATION_SYSTEM
				| StandOutFlags.FLAG_DECORATION_CLOSE_DISABLE
				| StandOutFlags.FLAG_DECORATION_MAXIMIZE_DISABLE
				| StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
				| StandOutFlags.FLAG_BODY_MOVE_ENABLE;
	}

	@Override
	public String getPersistentNotificationTitle(int id) {
		return "L4D Pingtool is running...";
	}

	@Override
	public String getPersistentNotificationMessage(int id) {
		return "http://pingtool.example";
	}

	@Override
	public Intent getPersistentNotificationIntent(int id) {
		// Tapping the persistent notification shows the window with the same id again.
		return StandOutWindow.getShowIntent(this, Pingtool.class, id);
    }

    @Override
    public Animation getShowAnimation(int id) {
        // The slide-in animation is used only when the id already exists, such as when a hidden
        // window is restored. A first show uses the default animation.
        if (isExistingId(id)) {
            return AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        } else {
            return super.getShowAnimation(id);
        }
    }

    @Override
    public Animation getHideAnimation(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    }

	@Override
	public List<DropDownListItem> getDropDownItems(int id) {
		List<DropDownListItem> items = new ArrayList<DropDownListItem>();
		// Each item runs its Runnable when chosen.
		items.add(new DropDownListItem(R.drawable.icon, "Clear logs", new ClearLogs()));
        items.add(new DropDownListItem(R.drawable.icon, "Settings", new OpenSettings()));
        return items;
	}
	
	
	/*
	 * LOOP STYLES
	 */
	
	class PingLoop implements Runnable {
		// The flag set when this loop was made. Closing or reopening the window sets a new one, which
		// ends this loop.
		private final Boolean running = toggle;
		public void run(){
			while (toggle == running){
				// When log_count_clear is reached (default 100), a clear is posted and the counter
				// resets. The reset happens even if log_clear is off, which turns off the actual
				// clearing.
				if (log_count >= intPreference("log_count_clear", "100")){
					handler.post(new ClearLogTask());
					log_count = 0;
				}
				
				// The timer starts before the header is built. Any lookup done by
				// getCanonicalHostName below therefore counts toward the reported time.
				long start = System.currentTimeMillis();
				
				final String format;
				// With hide_host true (the default), each entry gets a separator line and a host
				// header. With hide_host false, entries get only a "> " prefix.
				if (!prefs.getBoolean("hide_host", true)){
					format = "> ";
				}else{
					format = new StringBuffer()
					.append("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014<br>")
					.append("Host name: ")
						.append((addr.getCanonicalHostName().matches("^.*[a-zA-Z].*$"))?
							addr.getCanonicalHostName():
							"Unknown")
						.append("<br>Host addr: ")
						.append(addr.getHostAddress()).append("<br>Remarks: ")
					.toString();
				}
		    		
				//STATS UPDATE
				total++;
				// total is raised on this thread before posting, so total is at least 1 by the
				// time any stats runnable divides by it.
				handler.post(new TotalUpdate());
				
				//PING DONE
				if (isPingOK()){
					success++;
					handler.post(new UpdateStatsLostFirst());
					// rtt covers the whole blocking isReachable call, plus the header building
					// above.
					long rtt = (System.currentTimeMillis() - start);
					String color = "ffffff";
					// The color is chosen by the first bucket that fits. For example, 800 ms gives
					// ffcc00, and anything over 5000 ms keeps the white default.
					if (rtt <= 500){
						color = "00ff00";
					} else if (rtt > 500 && rtt <= 750){
						color = "ffff00";
					} else if (rtt > 750 && rtt <= 1000){
						color = "ffcc00";
					} else if (rtt > 1000 && rtt <= 1500){
						color = "ffaa00";
					} else if (rtt > 1500 && rtt <= 3000){
						color = "ff7700";
					} else if (rtt > 3000 && rtt <= 5000){
						color = "ff5500";
					}
					handler.post(logWriterRunnable(Html.fromHtml(new StringBuffer()
							.append(format).append("<font color=\"#")
							.append(color).append("\">OK! time=")
							.append(rtt).append("ms.</font><br/>")
						.toString()))
					);
				//PING FAILED
				}else{
					lost++;
					handler.post(new UpdateStatsSuccessFirst());
					// A failure faster than the timeout preference (default 5000 ms) is logged as
					// CAN'T CONNECT. For example, a failure after 120 ms is CAN'T CONNECT. A
					// failure that took the full timeout or longer is logged as TIMED OUT.
					if ((System.currentTimeMillis() - start) < intPreference("timeout", "5000")){
						handler.post(logWriterRunnable(Html.fromHtml(new StringBuffer()
								.append(format).append("<font color=\"#ff0000\">CAN'T CONNECT!</font><br/>")
							.toString()))
						);
					}else{
						handler.post(logWriterRunnable(Html.fromHtml(new StringBuffer()
								.append(format).append("<font color=\"#ff0000\">TIMED OUT!</font><br/>")
							.toString()))
						);
					}
				}
				log_count++;
				//FREEZE THE THREAD FOR A MOMENT
				try{ Thread.sleep(intPreference("interval", "1000")); }catch(InterruptedException e){}
			}
		}
		
		class ClearLogTask implements Runnable{
			public void run(){
				// Clearing happens only when log_clear is true. The counter was already reset
				// either way.
				if (prefs.getBoolean("log_clear", true)){
					logs.setText(null);
				}
			}
		}
		
		class UpdateStatsSuccessFirst implements Runnable{
			/**
			 * Percentages are truncated to int. For example, success 2 of total 3 shows 66%.
			 */
			public void run(){
				tv_success.setText(new StringBuffer()
					.append(String.valueOf(success))
					.append("(").append(String.valueOf((int)(((float)success/(float)total)*100))).append("%)")
				.toString());
				tv_lost.setText(new StringBuffer()
					.append(String.valueOf(lost))
					.append("(").append(String.valueOf((int)(((float)lost/(float)total)*100))).append("%)")
				.toString());
			}
		}
		
		class UpdateStatsLostFirst implements Runnable{
			/**
			 * This does the same as UpdateStatsSuccessFirst, but updates lost before success.
			 */
			public void run(){
				tv_lost.setText(new StringBuffer()
					.append(String.valueOf(lost))
					.append("(").append(String.valueOf((int)(((float)lost/(float)total)*100))).append("%)")
				.toString());
				tv_success.setText(new StringBuffer()
					.append(String.valueOf(success))
					.append("(").append(String.valueOf((int)(((float)success/(float)total)*100))).append("%)")
				.toString());
			}
		}
		
		class TotalUpdate implements Runnable{
			public void run(){
				tv_total.setText(String.valueOf(total));
			}
		}
		
	}
	
	// Log-only loop without statistics; ping() does not use it
	class LogLoop implements Runnable {
		private final Boolean running = toggle;
		public void run(){
			// The same token check as PingLoop, so replacing toggle also stops this loop.
			while (toggle == running){
				if (log_count >= intPreference("log_count_clear", "100")){
					handler.post(new ClearLogTask());
					log_count = 0;
				}
				
				long start = System.currentTimeMillis();
				
				final String format;
				if (!prefs.getBoolean("hide_host", true)){
					format = "> ";
				}else{
					format = new StringBuffer()
					.append("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014<br>")
					.append("Host name: ")
						.append((addr.getCanonicalHostName().matches("^.*[a-zA-Z].*$"))?
							addr.getCanonicalHostName():
							"Unknown")
						.append("<br>Host addr: ")
						.append(addr.getHostAddress()).append("<br>Remarks: ")
					.toString();
				}
				//PING DONE
				if (isPingOK()){
					long rtt = (System.currentTimeMillis() - start);
					String color = "ffffff";
					if (rtt <= 500){
						color = "00ff00";
					} else if (rtt > 500 && rtt <= 750){
						color = "ffff00";
					} else if (rtt > 750 && rtt <= 1000){
						color = "ffcc00";
					} else if (rtt > 1000 && rtt <= 1500){
						color = "ffaa00";
					} else if (rtt > 1500 && rtt <= 3000){
						color = "ff7700";
					} else if (rtt > 3000 && rtt <= 5000){
						color = "ff5500";
					}
					handler.post(logWriterRunnable(Html.fromHtml(new StringBuffer()
							.append(format).append("<font color=\"#")
							.append(color).append("\">OK! time=")
							.append(rtt).append("ms.</font><br/>")
						.toString()))
					);
				//PING FAILED
				}else{
					if ((System.currentTimeMillis() - start) < intPreference("timeout", "5000")){
						handler.post(logWriterRunnable(Html.fromHtml(new StringBuffer()
								.append(format).append("<font color=\"#ff0000\">CAN'T CONNECT!</font><br/>")
							.toString()))
						);
					}else{
						handler.post(logWriterRunnable(Html.fromHtml(new StringBuffer()
								.append(format).append("<font color=\"#ff0000\">TIMED OUT!</font><br/>")
							.toString()))
						);
					}
				}
				log_count++;
				//FREEZE THE THREAD FOR A MOMENT
				try{ Thread.sleep(intPreference("interval", "1000")); }catch(InterruptedException e){}
			}
		}
		
		class ClearLogTask implements Runnable{
			public void run(){
				if (prefs.getBoolean("log_clear", true)){
					logs.setText(null);
				}
			}
		}
	}
	

	
	
	/**
	 * PingLoop captures toggle when it is constructed, so this must be called after toggle is set.
	 */
	public Runnable ping(){
		return new PingLoop();
	}
    
    public Runnable logWriterRunnable(Spanned string){
    	return new AppendLogRunnable(string);
    }
	
	
	public boolean isPingOK(){
		boolean pingable = false;
		try{
			// The timeout is parsed directly here, not through intPreference. A non-numeric
			// timeout therefore makes every ping return false, just like an unreachable host or an
			// IOException.
			pingable = addr.isReachable(Integer.valueOf(prefs.getString("timeout", "5000")));
		}catch(NumberFormatException e){
		}catch(IOException e){}
		return pingable;
	}

	/**
	 * Reads a whole-number preference. A value that is not a number, such as an emptied field, gives
	 * the default.
	 */
	public int intPreference(String key, String defaultValue){
		try{
			// defaultValue must itself be numeric, or this fallback throws NumberFormatException.
			return Integer.valueOf(prefs.getString(key, defaultValue));
		}catch(NumberFormatException e){
			return Integer.valueOf(defaultValue);
		}
	}
	
	


	class OpenSettings implements Runnable{
		public void run(){
			// Stops the loop and closes every Pingtool window before opening Settings.
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside an
			// activity.
			toggle = new Boolean(false);
			StandOutWindow.closeAll(Pingtool.this, Pingtool.class);
			
			Intent it = new Intent(getApplicationContext(), Settings.class);
			
			it.addFlags(Intent.FLAG_FROM_BACKGROUND |
						Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplication().startActivity(it);
		}
	}
	
	class AppendLogRunnable implements Runnable{
		private final Spanned finalText;
		public void run() {
			// Each entry is appended to the log, then the view scrolls down by scroll_amount
			// pixels (default 100).
			logs.append(finalText);
			scroll.scrollBy(0, intPreference("scroll_amount", "100"));
		}

		AppendLogRunnable(Spanned text){
			finalText = text;
		}
	}
	
	class AppendLogTask implements Runnable{
		private final Spanned finalText;
		public void run(){
			logs.append(finalText);
			// This does the same as AppendLogRunnable, but the scroll default is 25.
			scroll.scrollBy(0, intPreference("scroll_amount", "25"));
		}
		AppendLogTask(Spanned text){
			finalText = text;
		}
	}
	
	class ClearLogs implements Runnable{
		public void run(){
			// Resetting log_count makes the automatic clear count again from this manual clear.
			log_count = 0;
			logs.setText(null);
		}
	}
	
	

}
