package za.torridor.shared.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shared base of the apps' main activities: it keeps the live instance, through which the shared
 * preference classes find the app's resources.
 */
public abstract class AbstractBaseTorriDorActivity extends FragmentActivity
{
	/**
	 * Holds the activity created last; each later onCreate replaces it.
	 */
	private static AbstractBaseTorriDorActivity INSTANCE;

	public static AbstractBaseTorriDorActivity getInstance()
	{
		return INSTANCE;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Set first, so everything the creation starts can reach the activity.
		INSTANCE = this;
		super.onCreate(savedInstanceState);
	}

	/**
	 * The app's string resource of that name, or 0 when it has none.
	 */
	public int getStringResourceIdByName(final String name)
	{
		// Looked up by name at runtime, so a renamed resource yields 0 rather than a build error.
		return getResources().getIdentifier(name, "string", getPackageName());
	}

	/**
	 * The app's preference screen resource.
	 */
	public abstract int getPreferencesScreenId();
}
