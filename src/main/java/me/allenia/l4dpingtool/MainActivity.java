/*
 * Launcher activity that opens the floating ping window under the default id, then finishes so no
 * screen stays behind.
 */
package me.allenia.l4dpingtool;

import android.app.Activity;
import android.os.Bundle;

import wei.mark.standout.StandOutWindow;

public class MainActivity extends Activity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        StandOutWindow.show(this, Pingtool.class, StandOutWindow.DEFAULT_ID);
        finish();
    }

}
