/*
 * Shows the preference screen whose resource id is supplied by the shared base activity instance.
 */
package za.torridor.shared.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefsActivity extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(AbstractBaseTorriDorActivity.getInstance().getPreferencesScreenId());
	}
}
