/*
 * Exercises MainActivity: the on/off button, the mode and roaming summaries with their warnings,
 * the upgrade entry, the tutorial dialog, the rating prompt and some menu items. Preference
 * changes go through choose. It calls the registered change listener the way the framework would
 * and stores the value only when the listener accepts it. State shared with the activity lives in
 * the SETTINGS_PREFERENCENAME file, which some tests seed before start.
 */
package it.miverix.webready;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCENAME, Context.MODE_PRIVATE);

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Every key passed here must have a change listener and be a ListPreference or an
	 * EditTextPreference. If the listener returns false, nothing is stored.
	 */
	private void choose(MainActivity main, String key, String value) {
		Preference pref = main.findPreference(key);
		if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
			if (pref instanceof ListPreference)
				((ListPreference) pref).setValue(value);
			else
				((EditTextPreference) pref).setText(value);
		}
		// Idled so UI updates the listener posts are visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void switchesOnAndOffOnlyWithAMode() {
		MainActivity main = start();
		Button button = main.findViewById(R.id.main_buttonControl);
		// With no mode chosen, the button only toasts and the switch stays off.
		button.performClick();
		assertEquals(main.getString(R.string.main_showmessageconnection), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.main_state_isturnedoff), text(main, R.id.main_textStatus));

		choose(main, "settings_connectionmode", "1");
		// With mode "1" the same button turns the switch on: green status, turn-off label and the
		// info text. A second click turns it off again and turns the status red.
		button.performClick();
		assertTrue(prefs.getBoolean(MainActivity.SETTING_ISACTIVE, false));
		assertEquals(main.getString(R.string.main_state_isturnedon), text(main, R.id.main_textStatus));
		assertEquals(Color.GREEN, ((TextView) main.findViewById(R.id.main_textStatus)).getCurrentTextColor());
		assertEquals(main.getString(R.string.main_button_turnoff), button.getText().toString());
		assertEquals(main.getString(R.string.main_status_textInfoWhenOn), text(main, R.id.main_textStatusInfo));
		button.performClick();
		assertFalse(prefs.getBoolean(MainActivity.SETTING_ISACTIVE, true));
		assertEquals(Color.RED, ((TextView) main.findViewById(R.id.main_textStatus)).getCurrentTextColor());
		assertEquals(main.getString(R.string.main_button_turnon), button.getText().toString());
	}

	@Test
	public void modeStringAndRoamingSummariesAndWarnings() {
		MainActivity main = start();
		assertEquals(main.getString(R.string.main_warning_modenotselected), text(main, R.id.main_textWarning));
		Preference rename = main.findPreference("settings_connectionmode_string");
		// Each row gives the mode value, the summary string name and the warning string name. A
		// null warning means none is shown and the rename preference is enabled, as for "3" and
		// "4".
		String[][] modes = {
				{"1", "settings_connectionmode_name_item1", "main_warning_apndroid"},
				{"2", "settings_connectionmode_name_item2", "main_warning_directmode_ginger"},
				{"5", "settings_connectionmode_name_item5", "main_warning_juicedefender"},
				{"3", "settings_connectionmode_name_item3", null},
				{"4", "settings_connectionmode_name_item4", null}};
		for (String[] mode : modes) {
			choose(main, "settings_connectionmode", mode[0]);
			// Strings are looked up by name through string(), so the rows can stay plain text.
			assertEquals(string(main, mode[1]), main.findPreference("settings_connectionmode").getSummary());
			assertEquals(mode[2] == null, rename.isEnabled());
			assertEquals(mode[2] == null ? "" : string(main, mode[2]), text(main, R.id.main_textWarning));
		}
		choose(main, "settings_connectionmode_string", "nodata");
		assertEquals("nodata", rename.getSummary());
		choose(main, "settings_roamingmode", "ask");
		assertEquals(main.getString(R.string.settings_roamingmode_name_item0), main.findPreference("settings_roamingmode").getSummary());

		// Installing these two packages clears the warnings that modes "1" and "5" showed earlier.
		for (String pkg : new String[] {"com.codecarpet.apndroid.pro", "com.latedroid.juicedefender"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		choose(main, "settings_connectionmode", "1");
		assertEquals("", text(main, R.id.main_textWarning));
		choose(main, "settings_connectionmode", "5");
		assertEquals("", text(main, R.id.main_textWarning));
	}

	private String string(Context context, String name) {
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws, so a misspelt
		// row fails the test.
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}

	@Test
	public void goToProOpensTheMarketOrToasts() {
		MainActivity main = start();
		// The first preference on the screen is the upgrade entry.
		Preference pro = main.getPreferenceScreen().getPreference(0);
		assertEquals("Go to PRO!", pro.getTitle());
		pro.getOnPreferenceClickListener().onPreferenceClick(pro);
		assertEquals("market://details?id=it.miverix.webreadykey", shadowOf(app).getNextStartedActivity().getDataString());

		// Once activity checks are on, the market intent resolves to no activity, and the click
		// falls back to a toast.
		shadowOf(app).checkActivities(true);
		pro.getOnPreferenceClickListener().onPreferenceClick(pro);
		assertEquals(main.getString(R.string.main_error_marketnotfound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tutorialWalksItsFramesAndCloses() {
		MainActivity main = start();
		// A fresh start with no first_start flag shows the tutorial at once.
		Dialog tutorial = ShadowDialog.getLatestDialog();
		assertTrue(tutorial.isShowing());
		// The two arrays are parallel: the frame gif and the text expected at each of the four
		// steps. Next is pressed after every step but the last.
		String[] frames = {"tut1frame1", "tut1frame2", "tut1frame3", "tut2frame1"};
		int[] texts = {R.string.tut1text1, R.string.tut1text2, R.string.tut1text3, R.string.tut2text1};
		for (int i = 0; i < 4; i++) {
			assertFrame(tutorial, frames[i], texts[i]);
			if (i < 3)
				tutorial.findViewById(R.id.nextButtonDemo).performClick();
		}
		assertEquals(main.getString(R.string.demofinish), ((Button) tutorial.findViewById(R.id.nextButtonDemo)).getText());
		// Prev steps back one frame; then Next twice walks past the last frame, which closes the
		// dialog.
		tutorial.findViewById(R.id.prevButtonDemo).performClick();
		assertFrame(tutorial, "tut1frame3", R.string.tut1text3);
		tutorial.findViewById(R.id.nextButtonDemo).performClick();
		tutorial.findViewById(R.id.nextButtonDemo).performClick();
		assertFalse(tutorial.isShowing());

		// Menu item 5 reopens the same dialog on the frame it was closed from, the fourth. Three
		// Prev clicks reach the first frame, where Prev reads democancel and closes.
		shadowOf(main).clickMenuItem(5);
		assertTrue(tutorial.isShowing());
		for (int i = 0; i < 3; i++)
			tutorial.findViewById(R.id.prevButtonDemo).performClick();
		assertFrame(tutorial, "tut1frame1", R.string.tut1text1);
		assertEquals(main.getString(R.string.democancel), ((Button) tutorial.findViewById(R.id.prevButtonDemo)).getText());
		tutorial.findViewById(R.id.prevButtonDemo).performClick();
		assertFalse(tutorial.isShowing());
	}

	private void assertFrame(Dialog tutorial, String frame, int text) {
		// The web view's last loaded URL shows which gif frame is displayed.
		assertEquals("file:///android_asset/" + frame + ".gif", shadowOf((android.webkit.WebView) tutorial.findViewById(R.id.demoWebView)).getLastLoadedUrl());
		assertEquals(app.getString(text), ((TextView) tutorial.findViewById(R.id.textDemo)).getText().toString());
	}

	@Test
	public void rateUsAfterSevenDaysAndFromTheMenu() {
		// first_start false skips the tutorial. With a first launch 6 days ago (86400000 ms a
		// day), no rating prompt appears; 8 days ago, it does.
		prefs.edit().putBoolean("first_start", false).putLong("votazione_dataprimoavvio", System.currentTimeMillis() - 6 * 86400000L).commit();
		MainActivity main = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		prefs.edit().putLong("votazione_dataprimoavvio", System.currentTimeMillis() - 8 * 86400000L).commit();
		main = start();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.votaci_message), shadowOf(rate).getMessage().toString());
		// Accepting marks the app as rated and opens its market page.
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("votazione_votato", false));
		assertEquals("market://details?id=it.miverix.webready", shadowOf(app).getNextStartedActivity().getDataString());

		start();
		// Once rated, a new start shows no new prompt, so the latest dialog is still the earlier
		// one.
		assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
		// The menu reopens the prompt (3), an info message (4) and a web page (6).
		shadowOf(main).clickMenuItem(3);
		assertEquals(main.getString(R.string.votaci_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(main).clickMenuItem(4);
		assertEquals(main.getString(R.string.votaci_info_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(main).clickMenuItem(6);
		assertEquals("http://www.youtube.com/watch?v=Q0sYl2lsfJQ", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
