/*
 * Checks ShortcutActivity and AdvancedSettings. ShortcutActivity turns a picked app into a
 * shortcut that opens ApnConnectorActivity, with the ticked options stored as extras, and the
 * default_ preferences from AdvancedSettings pre-tick those options. Without a calling activity
 * the shortcut is broadcast as an install request. With a caller it is returned as the activity
 * result and nothing is broadcast. Native graphics mode gives the icon bitmaps real pixels: the
 * broadcast icon carries a badge colour near its lower-right corner, and the returned one stays
 * plain.
 */
package it.miverix.webready;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCENAME, Context.MODE_PRIVATE);

	private AlertDialog options() {
		// The options dialog that pick opens is the latest alert dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void sendsTheShortcutToTheLauncherWithTheChosenOptions() throws Exception {
		Apps.install(app, "org.example.browser", "Browser");
		// Defaults pre-tick immediate and icon, while background stays unticked because it has no
		// default set.
		prefs.edit().putBoolean("default_checkimmediate", true).putBoolean("default_checkicon", true).commit();
		ShortcutActivity activity = Apps.pick(null, "Browser");
		assertTrue(((CheckBox) options().findViewById(R.id.shortcutActivity_checkImmediate)).isChecked());
		assertFalse(((CheckBox) options().findViewById(R.id.shortcutActivity_checkBackground)).isChecked());
		((CheckBox) options().findViewById(R.id.shortcutActivity_checkTurnOffWifi)).setChecked(true);
		Apps.ok();

		// The install request is the last broadcast sent.
		Intent add = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
		assertEquals("Browser", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(new ComponentName(app, ApnConnectorActivity.class), shortcut.getComponent());
		assertEquals("org.example.browser", shortcut.getStringExtra(ShortcutActivity.WEBREADY_EXTRA_PACKAGENAME));
		assertEquals("org.example.browser.Main", shortcut.getStringExtra(ShortcutActivity.WEBREADY_EXTRA_ACTIVITYNAME));
		// The extras mirror the checkboxes: immediate from its default, turn-off-wifi ticked by
		// hand, background and ask-before-connect unticked.
		assertTrue(shortcut.getBooleanExtra(ShortcutActivity.WEBREADY_EXTRA_IMMEDIATE, false));
		assertFalse(shortcut.getBooleanExtra(ShortcutActivity.WEBREADY_EXTRA_BACKGROUND, true));
		assertFalse(shortcut.getBooleanExtra(ShortcutActivity.WEBREADY_EXTRA_ASKBEFORECONNECT, true));
		assertTrue(shortcut.getBooleanExtra(ShortcutActivity.WEBREADY_EXTRA_TURNOFFWIFI, false));
		Bitmap icon = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		// The top-left area holds the app's white icon, and 10 pixels in from the lower-right
		// corner holds the badge colour.
		assertEquals(Color.WHITE, icon.getPixel(2, 2));
		assertEquals(0xFF2E7D32, icon.getPixel(icon.getWidth() - 10, icon.getHeight() - 10));
		// The last shortcut is recorded as the package name's hashCode.
		assertEquals("org.example.browser".hashCode(), prefs.getInt("lastShortcut", 0));
		assertTrue(activity.isFinishing());

		Apps.install(app, "org.example.vector", "Vector");
		// A layered drawable instead of a bitmap is still drawn into the icon, blue at the corner,
		// with the same badge.
		shadowOf(app.getPackageManager()).addDrawableResolution("org.example.vector", 1, new LayerDrawable(new Drawable[] {new ColorDrawable(Color.BLUE)}));
		Apps.pick(null, "Vector");
		Apps.ok();
		icon = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		assertEquals(Color.BLUE, icon.getPixel(2, 2));
		assertEquals(0xFF2E7D32, icon.getPixel(icon.getWidth() - 10, icon.getHeight() - 10));
	}

	@Test
	public void returnsTheShortcutToItsCallerWithThePlainIcon() throws Exception {
		Apps.install(app, "org.example.mail", "Mail");
		ShortcutActivity activity = Apps.pick(new ComponentName("org.example.launcher", "org.example.launcher.Home"), "Mail");
		Apps.ok();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("org.example.mail", ((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra(ShortcutActivity.WEBREADY_EXTRA_PACKAGENAME));
		Bitmap icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		// The lower-right pixel is still white, so the returned icon has no badge.
		assertEquals(Color.WHITE, icon.getPixel(icon.getWidth() - 10, icon.getHeight() - 10));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertEquals("org.example.mail".hashCode(), prefs.getInt("lastShortcut", 0));
	}

	@Test
	public void advancedSettingsKeepTheDefaultOptions() throws Exception {
		AdvancedSettings settings = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
		PreferenceCategory defaults = (PreferenceCategory) settings.findPreference("defaultsettings");
		// The defaults category holds five preferences.
		assertEquals(5, defaults.getPreferenceCount());
		CheckBoxPreference background = (CheckBoxPreference) settings.findPreference("default_checkbackground");
		assertEquals(settings.getString(R.string.shortcut_layout_checkbackground), background.getTitle());
		assertEquals(settings.getString(R.string.advancedsettings_summary_checkicon), settings.findPreference("default_checkicon").getSummary());
		// Ticking the background default makes the next pick pre-tick that box. The icon box stays
		// unticked, since preferences start empty in each test.
		background.setChecked(true);

		Apps.install(app, "org.example.maps", "Maps");
		Apps.pick(null, "Maps");
		assertTrue(((CheckBox) options().findViewById(R.id.shortcutActivity_checkBackground)).isChecked());
		assertFalse(((CheckBox) options().findViewById(R.id.shortcutActivity_checkIcon)).isChecked());
	}

	@Test
	public void bothScreensOpenFromTheMainScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (String key : new String[] {"addshortcut", "edit_advanced_settings"}) {
			Preference pref = main.findPreference(key);
			pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		}
		// The two preferences and menu item 2 start activities in that order, and each
		// getNextStartedActivity call consumes one of them.
		shadowOf(main).clickMenuItem(2);
		assertEquals(ShortcutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AdvancedSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ShortcutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
