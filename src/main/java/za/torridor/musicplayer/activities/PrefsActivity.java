/*
 * Shows a preference screen built from the preferences_screen resource through the deprecated
 * addPreferencesFromResource.
 */
package za.torridor.musicplayer.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import za.torridor.musicplayer.R;

public class PrefsActivity extends PreferenceActivity  {
	
    @SuppressWarnings("deprecation")
	@Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          this.addPreferencesFromResource(R.layout.preferences_screen);
    }

	
}
