/*
 * Covers the connection modes chosen through the settings_connectionmode value. "0" is refused.
 * "1" starts a change-request activity. "5" broadcasts a mobile-data toggle. "3" and "4" rewrite
 * the preferred APN row in the telephony content provider, which ApnTable provides in two of the
 * tests. Every test starts with no active network but the phone in service, so the connector
 * always has to bring data up. Rows are inserted through PREFERAPN and read back from CARRIERS by
 * id, so the assertions show what the connector changed.
 */
package it.miverix.webready;

import static it.miverix.webready.ApnConnectorActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import it.miverix.utils.ApnUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ApnModesTest {
	private static final Uri CARRIERS = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERAPN = Uri.parse("content://telephony/carriers/preferapn");
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	/**
	 * Rebuilt before each test, because every test installs its app into a fresh Robolectric
	 * environment.
	 */
	private Intent shortcut;

	@Before
	public void noNetworkYet() throws Exception {
		shortcut = Apps.shortcut(app, "org.example.browser");
		noNetwork(ServiceState.STATE_IN_SERVICE);
	}

	/**
	 * Turns the switch on with the given mode, opens the shortcut and waits only for the dialog,
	 * leaving status checks to the caller.
	 */
	private ApnConnectorActivity connect(String mode) throws InterruptedException {
		switchOn(mode);
		ApnConnectorActivity connector = open(shortcut);
		Apps.waitFor(() -> connector.currentDialog != null);
		return connector;
	}

	private long apn(Uri table, String apn, String type) {
		ContentValues values = new ContentValues();
		values.put("apn", apn);
		values.put("type", type);
		// The provider must return a URI ending in the new row's id; that id is what row() looks
		// up later.
		return Long.parseLong(resolver.insert(table, values).getLastPathSegment());
	}

	private String row(long id) {
		try (Cursor cursor = resolver.query(CARRIERS, new String[] {"apn", "type"}, "_id=?", new String[] {Long.toString(id)}, null)) {
			cursor.moveToFirst();
			// String concatenation renders a null column as "null", as in the expected
			// "internet|null".
			return cursor.getString(0) + "|" + cursor.getString(1);
		}
	}

	@Test
	public void modeZeroAndRoamingWithoutDataRoamingRefuse() throws Exception {
		// Mode "0" cannot activate data and points the user to the preferences.
		waitForStatus(connect("0"), R.string.apnconnector_activationerror, R.id.apnconnector_dialog_preferences);

		// Roaming with mode "connect" but data roaming turned off in system settings is refused
		// before any mode runs.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCENAME, 0).edit().putString("settings_roamingmode", "connect").commit();
		Settings.Secure.putInt(resolver, "data_roaming", 0);
		waitForStatus(connect("1"), R.string.roaming_mode_disabled, R.id.apnconnector_dialog_preferences);
	}

	@Test
	public void apndroidIsAskedAndTheConnectorGoesOnOnceTheNetworkIsUp() throws Exception {
		ApnConnectorActivity connector = connect("1");
		Intent request = waitForStart();
		assertEquals("com.google.code.apndroid.intent.action.CHANGE_REQUEST", request.getAction());
		// Both target states are expected to be 1, with the notification extra false.
		assertEquals(1, request.getIntExtra("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE", 0));
		assertEquals(1, request.getIntExtra("com.google.code.apndroid.intent.extra.TARGET_STATE", 0));
		assertFalse(request.getBooleanExtra("com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION", true));
		waitForStatus(connector, R.string.apnconnector_status_waiting3g, R.id.apnconnector_dialog_cancel);

		try (VerifierServer verifier = new VerifierServer(app.getPackageName())) {
			// Once a mobile connection is reported and the verifier accepts, the connector moves
			// on and launches the target.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
			assertEquals("org.example.browser.Main", waitForStart().getComponent().getClassName());
		}
	}

	@Test
	public void juiceDefenderIsToldToTurnDataOn() throws Exception {
		ApnConnectorActivity connector = connect("5");
		waitForStatus(connector, R.string.apnconnector_status_waiting3g, R.id.apnconnector_dialog_cancel);
		// The toggle is the first broadcast the app sends in this test.
		Intent toggle = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.latedroid.juicedefender.action.TOGGLE_MOBILE_DATA", toggle.getAction());
		assertEquals("enabled", toggle.getStringExtra("mobiledata"));
		assertFalse(toggle.getBooleanExtra("reply", true));
		cancel(connector);
	}

	@Test
	public void renameModesStripThePreferredApn() throws Exception {
		Robolectric.setupContentProvider(ApnTable.class, "telephony");
		// "NoData" is the marker the rename modes strip. Mode "3" works on prefixes and mode "4"
		// on suffixes, matched without regard to case.
		app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCENAME, 0).edit().putString("settings_connectionmode_string", "NoData").commit();
		long other = apn(CARRIERS, "nodatamms", "nodatamms");
		long preferred = apn(PREFERAPN, "NoDataInternet", "nodatadefault");
		// Example: "NoDataInternet"/"nodatadefault" loses the marker from both fields and is
		// lowercased to "internet|default". The other row, not preferred, keeps its values.
		ApnConnectorActivity connector = connect("3");
		waitForStatus(connector, R.string.apnconnector_status_waiting3g, R.id.apnconnector_dialog_cancel);
		cancel(connector);
		assertEquals("internet|default", row(preferred));
		assertEquals("nodatamms|nodatamms", row(other));

		preferred = apn(PREFERAPN, "WEBnodata", "defaultnodata");
		// Mode "4": "WEBnodata"/"defaultnodata" becomes "web|default".
		cancel(connect("4"));
		assertEquals("web|default", row(preferred));
	}

	@Test
	public void renameRules() throws Exception {
		Robolectric.setupContentProvider(ApnTable.class, "telephony");
		ApnUtils utils = new ApnUtils(app);
		// A type equal to the whole prefix "OFF." is left empty and reads back as null. The suffix
		// call that follows finds nothing to strip, so the row stays "internet|null".
		long preferred = apn(PREFERAPN, "Off.Internet", "off.");
		utils.activateMobileData(ApnUtils.MODE_RENAMEPREFIX, "OFF.");
		assertEquals("internet|null", row(preferred));
		utils.activateMobileData(ApnUtils.MODE_RENAMESUFFIX, "off.");
		assertEquals("internet|null", row(preferred));

		preferred = apn(PREFERAPN, "Web", "mms.off");
		// Only the type ends with ".OFF", yet the name "Web" is expected lowercased too.
		utils.activateMobileData(ApnUtils.MODE_RENAMESUFFIX, ".OFF");
		assertEquals("web|mms", row(preferred));
		preferred = apn(PREFERAPN, "Web", "default");
		// Neither field starts with "off", so the row is left as it was, case included.
		utils.activateMobileData(ApnUtils.MODE_RENAMEPREFIX, "off");
		assertEquals("Web|default", row(preferred));
	}
}
