/*
 * Edits one account's settings, which are the sync timer, whether a signature is used, and the
 * signature text, all kept in a SharedPreferences file named after the account. setPrefsName must
 * be called before the fragment is created, because onCreate reads the stored values from that
 * file. onCreate then loads the preference XML, points the preference manager at the same file,
 * and copies the values into the widgets and summaries. While the fragment is resumed it listens
 * to that file and keeps the summaries and the signature field's enabled state in step with each
 * change.
 */
package qualerex.emailpro.com.preference;

import qualerex.emailpro.com.InboxList;
import qualerex.emailpro.com.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.util.Log;

public final class AccountSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	/**
	 * Name of the per-account preferences file; it stays empty until setPrefsName is called.
	 */
	private String prefsName = "";
    private String defaultSignature = "";
    /**
     * frequencyWords and frequencyValues are parallel resource arrays: the word at position i
     * labels the stored value at position i.
     */
    private String[] frequencyWords;
    private String[] frequencyValues;
    
    public final void setPrefsName(final String name) 
    {
        prefsName = name;
    }
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        //Retrieving shared prefs for appropriate account(based on the setPrefs name)
        final SharedPreferences prefs = AccountSettingsActivity.activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        //Retrieves the preferences from the shared preferences (retrieved above). 
        final String timerValue = prefs.getString("timer", "0");
        
        final boolean signatureFlag = prefs.getBoolean("signatureFlag", true);
        
        defaultSignature = prefs.getString("signatureName", "Sent from Email Pro");
            
        frequencyWords = getResources().getStringArray(R.array.settings_frequency_words);
        frequencyValues = getResources().getStringArray(R.array.settings_frequency_values);
        //need the account settings XML to set the summary headers.
        addPreferencesFromResource(R.xml.account_settings);
        
        //sets this fragment's SharedPreferences name
        getPreferenceManager().setSharedPreferencesName(prefsName);
        
        int index = 0;
        Preference pref = getPreferenceManager().findPreference("timer"); 
        final ListPreference timerPref = (ListPreference) findPreference("timer");
        
        // Looks for the stored timer value among the allowed values. After the break, index holds
        // the match position; for example, a match at position 2 gives the summary
        // frequencyWords[2].
        for(index = 0; index < frequencyValues.length; index++)
        {
            if(frequencyValues[index].equals(timerValue))
            {
                timerPref.setValue(frequencyValues[index]);
                break;
            }
        }

        pref.setPersistent(true);
        pref.setSummary(frequencyWords[index]);
        
        pref = getPreferenceManager().findPreference("signatureFlag");
        CheckBoxPreference signature = (CheckBoxPreference) findPreference("signatureFlag");
        signature.setChecked(signatureFlag);
        pref.setPersistent(true);
        
        pref = getPreferenceManager().findPreference("signatureName");
        EditTextPreference signatureNamePref = (EditTextPreference)findPreference("signatureName");
        signatureNamePref.getEditText().setSingleLine(false);
        signatureNamePref.getEditText().setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE); 
        signatureNamePref.setText(defaultSignature);//set initial value to shared preference text
        
        // The signature text can only be edited while the signature checkbox is on;
        // onSharedPreferenceChanged keeps this rule in effect later.
        if(signatureFlag)
        	signatureNamePref.setEnabled(true);
        else
        	signatureNamePref.setEnabled(false);
        
        pref.setPersistent(true);
        // The summary shows the current signature text below the field's title.
        pref.setSummary(defaultSignature);
        
    } //end onCreate

    /**
     * This Method listens to changes in the Settings
     * and changes the data below the header(summary)
     * accordingly.
     * 
     * @param sharedPreferences The SharedPreferences
     * @param key The name of the pref that has changed
     */
    @Override
    public final void onSharedPreferenceChanged(
            final android.content.SharedPreferences sharedPreferences,
            final String key)
    {
        Log.v("ASA", "Key " + key);
        
        Preference pref = findPreference(key);
        
        // Each branch handles one key; changes to any other key are only logged.
        if(key.equals("timer"))
        {
            final String timerValue = sharedPreferences.getString(key, "0");
            
            int index = 0;
            
            // Same lookup as in onCreate: the summary word comes from the position where the new
            // value matches.
            for(; index < frequencyValues.length; index++)
            {
                if(frequencyValues[index].equals(timerValue))
                    break;
            } 
            
            pref.setSummary(frequencyWords[index]);
            
            // Only a timer change calls InboxList.requestPreferenceRefresh; signature changes do
            // not.
            InboxList.requestPreferenceRefresh();
        }
        else if(key.equals("signatureFlag"))
        {
        	CheckBoxPreference signatureFlagPref = (CheckBoxPreference) findPreference("signatureFlag");
        	EditTextPreference sigNamePref = (EditTextPreference) findPreference("signatureName");
        	// Mirrors onCreate: the signature text field is enabled exactly when the checkbox is
        	// checked.
        	if(signatureFlagPref.isChecked())
        		sigNamePref.setEnabled(true);
        	else
        		sigNamePref.setEnabled(false);
        }
        else if(key.equals("signatureName"))
        {
        	((EditTextPreference) findPreference("signatureName"))
                    .setSummary(sharedPreferences.getString(key, "Sent from Email Pro"));
        }

        Log.v("ASA", "Pref changed");
    }
    
    @Override
    public final void onResume() 
    {
        super.onResume();
        // Registering here and removing the listener in onPause means changes are handled only
        // while the screen is in the foreground.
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
