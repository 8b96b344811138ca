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
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCENAME, Context.MODE_PRIVATE);

	private ShortcutActivity startAndPick(ComponentName caller, String label) throws InterruptedException {
		ActivityController<ShortcutActivity> controller = Robolectric.buildActivity(ShortcutActivity.class);
		if (caller != null)
			shadowOf(controller.get()).setCallingActivity(caller);
		ShortcutActivity activity = controller.setup().get();
		ListAdapter list = activity.getListAdapter();
		int found = -1;
		for (long end = SystemClock.uptimeMillis() + 5000; found < 0 && SystemClock.uptimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < list.getCount(); i++)
				if (label.equals(((ShortcutActivity.PopupContextMenuItem) list.getItem(i)).getText()))
					found = i;
		}
		activity.getListView().performItemClick(null, found, 0);
		return activity;
	}

	private AlertDialog options() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void ok() {
		options().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendsTheShortcutToTheLauncherWithTheChosenOptions() throws Exception {
		Apps.install(app, "org.example.browser", "Browser");
		prefs.edit().putBoolean("default_checkimmediate", true).putBoolean("default_checkicon", true).commit();
		ShortcutActivity activity = startAndPick(null, "Browser");
		assertTrue(((CheckBox) options().findViewById(R.id.shortcutActivity_checkImmediate)).isChecked());
		assertFalse(((CheckBox) options().findViewById(R.id.shortcutActivity_checkBackground)).isChecked());
		((CheckBox) options().findViewById(R.id.shortcutActivity_checkTurnOffWifi)).setChecked(true);
		ok();

		Intent add = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
		assertEquals("Browser", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(new ComponentName(app, ApnConnectorActivity.class), shortcut.getComponent());
		assertEquals("org.example.browser", shortcut.getStringExtra(ShortcutActivity.WEBREADY_EXTRA_PACKAGENAME));
		assertEquals("org.example.browser.Main", shortcut.getStringExtra(ShortcutActivity.WEBREADY_EXTRA_ACTIVITYNAME));
		assertTrue(shortcut.getBooleanExtra(ShortcutActivity.WEBREADY_EXTRA_IMMEDIATE, false));
		assertFalse(shortcut.getBooleanExtra(ShortcutActivity.WEBREADY_EXTRA_BACKGROUND, true));
		assertFalse(shortcut.getBooleanExtra(ShortcutActivity.WEBREADY_EXTRA_ASKBEFORECONNECT, true));
		assertTrue(shortcut.getBooleanExtra(ShortcutActivity.WEBREADY_EXTRA_TURNOFFWIFI, false));
		Bitmap icon = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		assertEquals(Color.WHITE, icon.getPixel(2, 2));
		assertEquals(0xFF2E7D32, icon.getPixel(icon.getWidth() - 10, icon.getHeight() - 10));
		assertEquals("org.example.browser".hashCode(), prefs.getInt("lastShortcut", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void returnsTheShortcutToItsCallerWithThePlainIcon() throws Exception {
		Apps.install(app, "org.example.mail", "Mail");
		ShortcutActivity activity = startAndPick(new ComponentName("org.example.launcher", "org.example.launcher.Home"), "Mail");
		ok();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("org.example.mail", ((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra(ShortcutActivity.WEBREADY_EXTRA_PACKAGENAME));
		Bitmap icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		assertEquals(Color.WHITE, icon.getPixel(icon.getWidth() - 10, icon.getHeight() - 10));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertEquals("org.example.mail".hashCode(), prefs.getInt("lastShortcut", 0));
	}

	@Test
	public void advancedSettingsKeepTheDefaultOptions() throws Exception {
		AdvancedSettings settings = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
		PreferenceCategory defaults = (PreferenceCategory) settings.findPreference("defaultsettings");
		assertEquals(5, defaults.getPreferenceCount());
		CheckBoxPreference background = (CheckBoxPreference) settings.findPreference("default_checkbackground");
		assertEquals(settings.getString(R.string.shortcut_layout_checkbackground), background.getTitle());
		assertEquals(settings.getString(R.string.advancedsettings_summary_checkicon), settings.findPreference("default_checkicon").getSummary());
		background.setChecked(true);

		Apps.install(app, "org.example.maps", "Maps");
		startAndPick(null, "Maps");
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
		shadowOf(main).clickMenuItem(2);
		assertEquals(ShortcutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AdvancedSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ShortcutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
