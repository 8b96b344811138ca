/*
 * Shows the advanced settings screen, stored in the same preference file as MainActivity. It loads
 * the fixed preferences from XML, then inflates the shortcut options layout only to read it: each
 * CheckBox found there becomes a CheckBoxPreference in the defaultsettings category, keyed by the
 * checkbox tag, titled with its text and given a summary from a tag-keyed map.
 */
package it.miverix.webready;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.HashMap;

public class AdvancedSettings extends PreferenceActivity {
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before getSharedPreferences and addPreferencesFromResource, or both would use
		// the default preference file instead of the shared one.
		this.getPreferenceManager().setSharedPreferencesName(MainActivity.SETTINGS_PREFERENCENAME);
		
		prefs =  this.getPreferenceManager().getSharedPreferences();
		
		this.addPreferencesFromResource(R.xml.advanced_settings);
		
		// A tag missing from this map gets a null summary, so that checkbox shows none.
		HashMap<String, String> summaries = new HashMap<String, String>();
		
		summaries.put("default_checkaskbeforeconnect",getString(R.string.advancedsettings_summary_checkaskbeforeconnect));
		summaries.put("default_checkbackground",getString(R.string.advancedsettings_summary_checkbackground));
		summaries.put("default_checkimmediate",getString(R.string.advancedsettings_summary_checkimmediate));
		summaries.put("default_checkturnoffwifi",getString(R.string.advancedsettings_summary_checkturnoffwifi));
		summaries.put("default_checkicon",getString(R.string.advancedsettings_summary_checkicon));
		
		 PreferenceCategory defaults = (PreferenceCategory) findPreference("defaultsettings");
		 // Build one checkbox preference for each checkbox of the shortcut options layout
		 ViewGroup defaultOptions = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.shortcutactivity_options, null).findViewById(R.id.shortcutactivity_optionslinear);

		 for(int i=0; i<defaultOptions.getChildCount(); i++){
			 View child = defaultOptions.getChildAt(i);
			 
			 if(child instanceof CheckBox){
					CheckBox checkbox = (CheckBox)child;
					
					String key = (String)checkbox.getTag();
					
					CheckBoxPreference check = new CheckBoxPreference(this);
					check.setTitle(checkbox.getText());
					check.setKey(key);
			        // Shows the stored value; a key never saved reads as unchecked.
			        check.setChecked(prefs.getBoolean(check.getKey(), false));
			        check.setSummary(summaries.get(key));
					defaults.addPreference(check);
			 }
		 }
	}
}
