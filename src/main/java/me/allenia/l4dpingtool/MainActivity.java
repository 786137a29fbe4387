package me.allenia.l4dpingtool;

import android.app.Activity;
import android.os.Bundle;

import wei.mark.standout.StandOutWindow;

/**
 * Launcher with no screen of its own. It opens the floating ping window and then finishes
 * immediately.
 */
public class MainActivity extends Activity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	try{
        	Class<?> cls = Class.forName("me.allenia.l4dpingtool.Pingtool");
            StandOutWindow.show(this, cls, StandOutWindow.DEFAULT_ID);
    	}catch(ClassNotFoundException e){
    	    throw(new NoClassDefFoundError(e.getMessage()));
    	}
        finish();
    }

}
