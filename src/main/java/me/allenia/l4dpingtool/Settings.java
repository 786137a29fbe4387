/*
 * Fills the screen from the settings XML resource once the base activity is set up; each row's key
 * names the preference it saves, as with show_stats.
 */
package me.allenia.l4dpingtool;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows every preference that Pingtool reads and saves them in the default shared preferences.
 * The window reads them again when it is opened.
 */
public class Settings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

}
