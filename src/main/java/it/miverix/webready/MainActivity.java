/*
 * Runs the main settings screen and the on/off switch of the app, all kept in one shared
 * preference file named after this class. onCreate loads the XML preferences, sets the custom
 * layout, adds a PRO entry when the key package is absent and wires listeners. It then fills
 * summaries and the warning line through loadSettings and checkSettings. The isActive flag drives
 * the status texts and the button, and onPreferenceChange keeps list summaries in step with new
 * values. A tutorial dialog steps through frames tracked by two fields shared by its next and
 * previous buttons.
 */
package it.miverix.webready;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.miverix.utils.ApnUtils;
import it.miverix.utils.Votazione;

public class MainActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * The fully qualified class name serves as the preference file name; AdvancedSettings and
	 * DataReceiver open the same name, so all three share one file.
	 */
	public static final String SETTINGS_PREFERENCENAME = MainActivity.class.getName();

	public static final byte[] ZONE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Key of the on/off flag; reads fall back to false, so a fresh install starts switched off.
	 */
	public static final String SETTING_ISACTIVE = "isActive";
	public static final boolean SETTING_ISACTIVE_DEFAULT = false;

	/**
	 * Key and stored values of the roaming list preference; skip is the default value.
	 */
	public static final String SETTING_ROAMINGMODE = "settings_roamingmode";
	public static final String SETTING_ROAMINGMODE_ASK = "ask";
	public static final String SETTING_ROAMINGMODE_CONNECT = "connect";
	public static final String SETTING_ROAMINGMODE_SKIP = "skip";
	public static final String SETTING_ROAMINGMODE_DEFAULT = SETTING_ROAMINGMODE_SKIP;
	
	/**
	 * Bound in onCreate to the shared file; stays null until then.
	 */
	SharedPreferences prefs = null;

	/**
	 * Menu item ids, shared by onPrepareOptionsMenu and onMenuItemSelected.
	 */
	private static final int MENU_ADD_SHORTCUT = 2;
	private static final int MENU_VOTACI = 3;
	private static final int MENU_INFO = 4;
	private static final int MENU_TUTORIAL = 5;
	private static final int MENU_VIDEO = 6;

	/**
	 * Dialog id handed to showDialog and matched in onCreateDialog.
	 */
	private static final int STARTDEMO = 0;

	/**
	 * Position in the tutorial: tutorial 1 has frames 1 to 3, tutorial 2 only frame 1. As fields
	 * they keep their values while the dialog is hidden and shown again.
	 */
	private int currentTutorial=1;
	private int currentFrame=1;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		super.onCreate(savedInstanceState);

		this.getPreferenceManager().setSharedPreferencesName(SETTINGS_PREFERENCENAME);
		prefs =  this.getPreferenceManager().getSharedPreferences();
		// Written only when absent, so a value already stored stays as it is; new installs start
		// with true.
		if(!prefs.contains("settingsdisabletoast")){
			prefs.edit().putBoolean("settingsdisabletoast", true).commit();
		}

		// The preference screen must be loaded before any findPreference call below and before
		// checkPackage adds to it.
		this.addPreferencesFromResource(R.xml.settings);

		// PreferenceActivity fills the list view with id android.R.id.list, so this layout has to
		// contain one.
		setContentView(R.layout.main);

		checkPackage();

		statusUpdate();

		findViewById(R.id.main_buttonControl).setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				statusToggle();
			}
		});

		findPreference("settings_connectionmode").setOnPreferenceChangeListener(this);
		findPreference("settings_connectionmode_string").setOnPreferenceChangeListener(this);
		findPreference("settings_roamingmode").setOnPreferenceChangeListener(this); 

		final Activity activity = this;
		findPreference("addshortcut").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(activity, ShortcutActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				return true;
			}
		});

		findPreference("edit_advanced_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getBaseContext(), AdvancedSettings.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				return true;
			}
		});
		
		// Runs after the layout and listeners exist: it copies list labels into summaries and
		// calls checkSettings, which uses the warning view.
		loadSettings();

		// Only the presence of first_start matters, not its value: the first launch saves it and
		// opens the tutorial, later launches call Votazione.mostraSchermataVotazione with false.
		if(!prefs.contains("first_start")){
			prefs.edit().putBoolean("first_start", false).commit();

			showDialog(STARTDEMO);
		}else{
			Votazione.mostraSchermataVotazione(this, prefs, false);
		}
	}

	// The PRO key is a separate package named after this one with a "key" suffix
	private void checkPackage(){
		// getApplicationInfo throws NameNotFoundException when the key package is not installed;
		// only then is the PRO entry built, and the print runs only when the package is found.
		try {
			final PackageManager localPackageManager = getPackageManager();

			ApplicationInfo key = localPackageManager.getApplicationInfo(this.getPackageName() + "key", 0);
			System.out.println(key.toString());
		} catch (PackageManager.NameNotFoundException e) {
			
			Preference prefGotoPro = new Preference(this);
			
			prefGotoPro.setTitle("Go to PRO!");
			prefGotoPro.setSummary(R.string.main_demo_text);
			
			prefGotoPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

				@Override
				public boolean onPreferenceClick(Preference preference) {
					gotoMarketUpdate(getBaseContext());
					
					return true;
				}
				
			});
			
			// Not persisted and given order -1000, so it saves nothing and sorts ahead of
			// preferences with higher order values.
			prefGotoPro.setPersistent(false);
			prefGotoPro.setOrder(-1000);
			
			getPreferenceScreen().addPreference(prefGotoPro);
		}
	}
	
	/**
	 * Picks at most one warning from the current connection mode and shows it, or hides the
	 * warning line when none applies. Branches are tried in order; for example a MODE_DIRECT value
	 * on GINGERBREAD or later shows the direct-mode text, while a MODE_APNDROID value shows its
	 * text only if neither listed package is installed.
	 */
	private void checkSettings(){
		ListPreference connectionModeList = (ListPreference)findPreference("settings_connectionmode");
		String connectionModeListValue = connectionModeList.getValue();
		String warningMessage = null;

		if(Integer.toString(ApnUtils.MODE_DIRECT).equals(connectionModeListValue) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			warningMessage = getString(R.string.main_warning_directmode_ginger);
		}else if(Integer.toString(ApnUtils.MODE_APNDROID).equals(connectionModeListValue)){

			boolean found = false;

			PackageManager packageManager = getPackageManager();

			String[] packages = new String[]{"com.google.code.apndroid","com.codecarpet.apndroid.pro"};

			// getApplicationInfo throws for a missing package; the first package found ends the
			// loop.
			for(int i=0; i<packages.length; i++){
				try {
					packageManager.getApplicationInfo(packages[i], 0);
					found = true;

					break;
				} catch (PackageManager.NameNotFoundException e) { }
			}

			if(!found){
				warningMessage = getString(R.string.main_warning_apndroid);
			}
		}else if(Integer.toString(ApnUtils.MODE_JUICEDEFENDER).equals(connectionModeListValue)){

			boolean found = false;

			PackageManager packageManager = getPackageManager();

			String[] packages = new String[]{"com.latedroid.juicedefender"};

			for(int i=0; i<packages.length; i++){
				try {
					packageManager.getApplicationInfo(packages[i], 0);
					found = true;

					break;
				} catch (PackageManager.NameNotFoundException e) { }
			}

			if(!found){
				warningMessage = getString(R.string.main_warning_juicedefender);
			}

		}else if(Integer.toString(ApnUtils.MODE_THROWERROR).equals(connectionModeListValue)){
			warningMessage = getString(R.string.main_warning_modenotselected);
		}
		
		// A null message empties the text, and GONE also frees its space.
		TextView textWarning = (TextView)findViewById(R.id.main_textWarning);
		textWarning.setText(warningMessage);
		textWarning.setVisibility(warningMessage != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * getEntry gives the label of the current value, or null when the value matches no entry,
	 * leaving the summary empty. The text field is enabled only in the two rename modes, and its
	 * summary falls back to an empty string.
	 */
	private void loadSettings(){
		ListPreference connectionModeList = (ListPreference)findPreference("settings_connectionmode");
		String connectionModeListValue = connectionModeList.getValue();
		String connectionModeListTitle = (String)connectionModeList.getEntry();

		connectionModeList.setSummary(connectionModeListTitle);

		EditTextPreference stringEditPreference = (EditTextPreference)findPreference("settings_connectionmode_string");
		stringEditPreference.setEnabled(Integer.toString(ApnUtils.MODE_RENAMEPREFIX).equals(connectionModeListValue) || Integer.toString(ApnUtils.MODE_RENAMESUFFIX).equals(connectionModeListValue));
		stringEditPreference.setSummary(prefs.getString(stringEditPreference.getKey(), ""));

		ListPreference roamingModeList = (ListPreference)findPreference("settings_roamingmode");
		String roamingModeListTitle = (String)roamingModeList.getEntry();

		roamingModeList.setSummary(roamingModeListTitle);

		checkSettings();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only MENU_ADD_SHORTCUT returns early; the other cases break to the final return, and
		// unknown ids are also reported as handled.
		switch (item.getItemId()) {
		case MENU_ADD_SHORTCUT:
			Intent intent = new Intent(this, ShortcutActivity.class);
			startActivity(intent);

			return true;
		case MENU_VOTACI:
			Votazione.mostraSchermataVotazione(this, prefs, true);
			break;
		case MENU_INFO:
			Votazione.mostraSchermataInfo(this);
			break;
		case MENU_TUTORIAL:
			showDialog(STARTDEMO);
			break;
		case MENU_VIDEO:
			Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=Q0sYl2lsfJQ"));  
			startActivity(viewIntent);
			break;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu opens, so clearing first keeps the items from piling up.
		menu.clear();

		menu.add(0, MENU_ADD_SHORTCUT, 0, R.string.menu_add_shortcut).setIcon(android.R.drawable.ic_menu_add); 
		menu.add(0, MENU_VOTACI, 0, R.string.menu_rate_us).setIcon(android.R.drawable.btn_star_big_off);
		menu.add(0, MENU_INFO, 0, R.string.menu_info).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_TUTORIAL, 0, R.string.demotitle).setIcon(android.R.drawable.ic_menu_view);
		menu.add(0, MENU_VIDEO, 0, R.string.demovideo).setIcon(android.R.drawable.ic_menu_slideshow);

		return true;
	}

	/**
	 * Sets status text, colour, button label and info text from isActive: green with the turn-off
	 * label when on, red with the turn-on label when off.
	 */
	private void statusUpdate(){
		boolean isActive = prefs.getBoolean(SETTING_ISACTIVE, SETTING_ISACTIVE_DEFAULT);

		if(isActive){
			TextView tv = ((TextView)findViewById(R.id.main_textStatus));
			tv.setText(R.string.main_state_isturnedon);
			tv.setTextColor(Color.GREEN);

			((Button)findViewById(R.id.main_buttonControl)).setText(R.string.main_button_turnoff);

			((TextView)findViewById(R.id.main_textStatusInfo)).setText(R.string.main_status_textInfoWhenOn);
		}else{

			TextView tv = ((TextView)findViewById(R.id.main_textStatus));
			tv.setText(R.string.main_state_isturnedoff);
			tv.setTextColor(Color.RED);

			((Button)findViewById(R.id.main_buttonControl)).setText(R.string.main_button_turnon);

			((TextView)findViewById(R.id.main_textStatusInfo)).setText(R.string.main_status_textInfoWhenOff);
		}
	}

	private void statusToggle(){
		boolean currentState = prefs.getBoolean(SETTING_ISACTIVE, SETTING_ISACTIVE_DEFAULT);

		// Only switching on is guarded: a stored connection mode equal to MODE_THROWERROR, or none
		// at all since that is the fallback, shows a toast and leaves the flag unchanged.
		// Switching off always commits the flipped value and refreshes the views.
		if(!currentState && Integer.toString(ApnUtils.MODE_THROWERROR).equalsIgnoreCase(prefs.getString("settings_connectionmode", Integer.toString(ApnUtils.MODE_THROWERROR)))){
			Toast.makeText(this,R.string.main_showmessageconnection, Toast.LENGTH_LONG).show();	
		}else{
			prefs.edit().putBoolean(SETTING_ISACTIVE, !currentState).commit();
			this.statusUpdate();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, final Object newValue) {
		// Keys are compared ignoring case; any other key, or none, changes nothing, and true is
		// always returned so the new value is saved.
		if(preference.getKey() != null){
			if(preference.getKey().equalsIgnoreCase("settings_connectionmode")){ 
				ListPreference connectionModeList = (ListPreference)findPreference("settings_connectionmode");
				EditTextPreference stringEditPreference = (EditTextPreference)findPreference("settings_connectionmode_string");

				String connectionModeListValue = newValue.toString();
				// The label is found by the index of the new value among the entry values, since
				// the stored value is not updated yet.
				String connectionModeListTitle = (String)connectionModeList.getEntries()[connectionModeList.findIndexOfValue((String)newValue)];

				// Same enabling rule as loadSettings, applied to the new value.
				stringEditPreference.setEnabled(Integer.toString(ApnUtils.MODE_RENAMEPREFIX).equals(connectionModeListValue) || Integer.toString(ApnUtils.MODE_RENAMESUFFIX).equals(connectionModeListValue));
				connectionModeList.setSummary(connectionModeListTitle);

				// The new value is stored only after this returns, so check it later
				new Handler().post(new Runnable(){
					@Override
					public void run() {
						checkSettings();
					}
				});
			}else if(preference.getKey().equalsIgnoreCase("settings_connectionmode_string")){
				preference.setSummary(newValue.toString());
			}else if(preference.getKey().equalsIgnoreCase(SETTING_ROAMINGMODE)){
				ListPreference roamingModeList = (ListPreference)findPreference(SETTING_ROAMINGMODE);
				String roamingModeListTitle = (String)roamingModeList.getEntries()[roamingModeList.findIndexOfValue((String)newValue)];

				roamingModeList.setSummary(roamingModeListTitle);
			}
		}

		return true;
	}
	
    /**
     * Static so callers holding only a Context can use it. NEW_TASK is required when starting from
     * a non-activity context such as getBaseContext; with no app to handle the store URI,
     * ActivityNotFoundException is caught and a short toast is shown.
     */
    public static void gotoMarketUpdate(Context context) {

        // Points at the key package, named by adding key to this package name, the same name
        // checkPackage looks for.
        String marketURL = "market://details?id=" + context.getPackageName() + "key";        
        

        Intent proIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL));
        proIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            context.startActivity(proIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.main_error_marketnotfound, Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs call this once per id and reuse the result on later showDialog calls.
		// Any id other than STARTDEMO returns an empty Dialog.
		final Dialog alt = new Dialog(this);

		switch (id) {
		case STARTDEMO:

			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = li.inflate(R.layout.demolayout, (ViewGroup) findViewById(R.id.layoutDemo));

			((WebView)v.findViewById(R.id.demoWebView)).loadUrl("file:///android_asset/tut1frame1.gif");
			((TextView)v.findViewById(R.id.textDemo)).setText(R.string.tut1text1); 
			// The opening content is tutorial 1 frame 1, set only when the dialog is built.
			alt.setTitle(R.string.demotitle);
			alt.setCancelable(true);
			// Next: in tutorial 1, frame 1 goes to 2 and 2 to 3, and frame 3 moves to tutorial 2
			// frame 1 with the finish label. Pressed there, state (2,1) reaches the else branch
			// and cancels the dialog.
			v.findViewById(R.id.nextButtonDemo).setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View view) {
					switch(currentFrame){
					case 1: 
						if(currentTutorial==1){
							((WebView)v.findViewById(R.id.demoWebView)).loadUrl("file:///android_asset/tut1frame2.gif");
							((TextView)v.findViewById(R.id.textDemo)).setText(R.string.tut1text2); 
							((Button)v.findViewById(R.id.nextButtonDemo)).setText(R.string.demonext); 
							((Button)v.findViewById(R.id.prevButtonDemo)).setText(R.string.demoprev); 
							currentTutorial=1;
							currentFrame=2;
						}else{
							alt.cancel();
						}
						break;

					case 2: 
						if(currentTutorial==1){
							((WebView)v.findViewById(R.id.demoWebView)).loadUrl("file:///android_asset/tut1frame3.gif");
							((TextView)v.findViewById(R.id.textDemo)).setText(R.string.tut1text3); 
							((Button)v.findViewById(R.id.nextButtonDemo)).setText(R.string.demonext); 
							((Button)v.findViewById(R.id.prevButtonDemo)).setText(R.string.demoprev); 
							currentTutorial=1;
							currentFrame=3;
						}
						break;

					case 3: 
						if(currentTutorial==1){
							((WebView)v.findViewById(R.id.demoWebView)).loadUrl("file:///android_asset/tut2frame1.gif");
							((TextView)v.findViewById(R.id.textDemo)).setText(R.string.tut2text1); 
							((Button)v.findViewById(R.id.nextButtonDemo)).setText(R.string.demofinish); 
							((Button)v.findViewById(R.id.prevButtonDemo)).setText(R.string.demoprev);
							currentTutorial=2;
							currentFrame=1;
						}
						break;

					default: break;

					}
				}
			});

			// Previous mirrors next: (1,3) back to (1,2), (1,2) back to (1,1) with the cancel
			// label, (2,1) back to (1,3), and pressing it at (1,1) cancels.
			v.findViewById(R.id.prevButtonDemo).setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View view) {
					switch(currentFrame){
					case 1: 
						if(currentTutorial==1){
							alt.cancel();
						}else{
							((WebView)v.findViewById(R.id.demoWebView)).loadUrl("file:///android_asset/tut1frame3.gif");
							((TextView)v.findViewById(R.id.textDemo)).setText(R.string.tut1text3); 
							((Button)v.findViewById(R.id.nextButtonDemo)).setText(R.string.demonext); 
							((Button)v.findViewById(R.id.prevButtonDemo)).setText(R.string.demoprev); 
							currentTutorial=1;
							currentFrame=3;
						}
						break;

					case 2: 
						if(currentTutorial==1){
							((WebView)v.findViewById(R.id.demoWebView)).loadUrl("file:///android_asset/tut1frame1.gif");
							((TextView)v.findViewById(R.id.textDemo)).setText(R.string.tut1text1); 
							((Button)v.findViewById(R.id.nextButtonDemo)).setText(R.string.demonext); 
							((Button)v.findViewById(R.id.prevButtonDemo)).setText(R.string.democancel); 
							currentTutorial=1;
							currentFrame=1;
						}
						break;

					case 3: 
						if(currentTutorial==1){
							((WebView)v.findViewById(R.id.demoWebView)).loadUrl("file:///android_asset/tut1frame2.gif");
							((TextView)v.findViewById(R.id.textDemo)).setText(R.string.tut1text2); 
							((Button)v.findViewById(R.id.nextButtonDemo)).setText(R.string.demonext); 
							((Button)v.findViewById(R.id.prevButtonDemo)).setText(R.string.demoprev); 
							currentTutorial=1;
							currentFrame=2;}
						break;

					default: break;

					}
				}
			});
			alt.setContentView(v);
			break;

		}
		return alt;
	}
}
