/*
 * Shows the app-wide settings defined in emailpro_settings. No preferences file name is set, so
 * the widgets read and write the preference manager's default file. The fragment watches that file
 * only between onResume and onPause, and it only logs each change.
 */
package qualerex.emailpro.com.preference;

import qualerex.emailpro.com.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;

public final class EmailProSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Empty public no-argument constructor, which the framework needs to re-create the fragment
     * when the activity is rebuilt.
     */
    public EmailProSettingsFragment()
    {

    }
    
    /**
     * 
     * Called when the fragment is created for the first time
     * Loads the global settings
     * 
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        
        //Load global settings
        addPreferencesFromResource(R.xml.emailpro_settings);
    } //end onCreate

    /**
     * Logs changes in the Settings.
     * 
     * @param sharedPreferences The SharedPreferences
     * @param key The name of the pref that has changed
     */
    @Override
    public final void onSharedPreferenceChanged(
            final android.content.SharedPreferences sharedPreferences,
            final String key)
    {
        //Log the change
        Log.v("EPRO", "Changed to: " + sharedPreferences + ": " + key);
    }

    /**
     * Fires when the fragment is resumed.
     * Listens to preference changes
     */
    @Override
    public final void onResume()
    {
        super.onResume();
        // Paired with the removal in onPause, so no listener stays registered while the fragment
        // is not in the foreground.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stops listening to preference changes when the fragment is paused
     */
    @Override
    public final void onPause()
    {
        super.onPause();
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
}
