/*
 * Drives ApnConnectorActivity, which a shortcut opens before launching a target app, through its
 * refusal, roaming, verifier, wifi, share and licence paths. The static helpers are reused by
 * ApnModesTest through a static import. They open the activity, seed the preferences file that
 * MainActivity also reads, and fake network and phone state through Robolectric shadows. They also
 * read the status text and the visible button from the two ViewAnimators in the activity's dialog.
 * The connector works asynchronously, so checks poll with Apps.waitFor instead of asserting right
 * after open.
 */
package it.miverix.webready;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ApnConnectorActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file MainActivity writes, where the connector reads its switch and
	 * modes.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCENAME, Context.MODE_PRIVATE);
	private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

	static ApnConnectorActivity open(Intent intent) {
		// setup() runs create, start and resume, so any immediate refusal has already happened
		// when this returns.
		return Robolectric.buildActivity(ApnConnectorActivity.class, intent).setup().get();
	}

	static void switchOn(String mode) {
		// commit() writes synchronously, so the activity opened next already sees the switch on
		// and the chosen mode.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SETTINGS_PREFERENCENAME, Context.MODE_PRIVATE)
				.edit().putBoolean("isActive", true).putString("settings_connectionmode", mode).commit();
	}

	/** Nessuna rete attiva, il telefono nello stato dato. */
	static void noNetwork(int serviceState) {
		Application app = RuntimeEnvironment.getApplication();
		// A null active network makes the connector treat data as down, whatever the service state
		// says.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ServiceState state = new ServiceState();
		state.setState(serviceState);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
	}

	static String status(ApnConnectorActivity connector) {
		// Only valid once currentDialog exists; the animator's current child is the status line
		// being shown.
		ViewAnimator texts = connector.currentDialog.findViewById(R.id.apnconnector_dialog_animator);
		return ((TextView) texts.getCurrentView()).getText().toString();
	}

	static int button(ApnConnectorActivity connector) {
		// Returns the id of the one button the button animator is showing, so a check can name the
		// expected action.
		return ((ViewAnimator) connector.currentDialog.findViewById(R.id.apnconnector_dialog_buttonanimator)).getCurrentView().getId();
	}

	static void waitForStatus(ApnConnectorActivity connector, int message, int button) throws InterruptedException {
		// The string is resolved once, outside the polled condition. The wait fails with a timeout
		// unless the dialog, the text and the button all match at the same moment.
		String text = connector.getString(message);
		Apps.waitFor(() -> connector.currentDialog != null && text.equals(status(connector)) && button(connector) == button);
	}

	static Intent waitForStart() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// peek leaves the intent queued, and getNextStartedActivity then consumes it, so the next
		// call sees the activity started after it.
		Apps.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	static void click(ApnConnectorActivity connector, int id) {
		connector.currentDialog.findViewById(id).performClick();
	}

	static void cancel(ApnConnectorActivity connector) throws InterruptedException {
		// Waiting for the dialog first is needed because the cancel button lives in it and click
		// would fail on a null dialog.
		Apps.waitFor(() -> connector.currentDialog != null);
		click(connector, R.id.apnconnector_dialog_cancel);
		Apps.waitFor(connector::isFinishing);
	}

	@Test
	public void refusesBadShortcutsAndOthersInDemoMode() throws Exception {
		// A view intent with no shortcut extras is rejected at once with a toast.
		ApnConnectorActivity connector = open(new Intent(Intent.ACTION_VIEW).setClass(app, ApnConnectorActivity.class));
		assertTrue(connector.isFinishing());
		assertEquals(app.getString(R.string.shortcut_error), ShadowToast.getTextOfLatestToast());

		Intent shortcut = Apps.shortcut(app, "org.example.browser");
		// The target is installed but not exported, so the shortcut pointing at it is reported as
		// invalid.
		Apps.install(app, "org.example.hidden", "Hidden").exported = false;
		connector = open(new Intent(shortcut).putExtra(ShortcutActivity.WEBREADY_EXTRA_PACKAGENAME, "org.example.hidden")
				.putExtra(ShortcutActivity.WEBREADY_EXTRA_ACTIVITYNAME, "org.example.hidden.Main"));
		assertTrue(connector.isFinishing());
		assertEquals(app.getString(R.string.message_invalid_shortcut), ShadowToast.getTextOfLatestToast());

		Apps.install(app, "org.example.other", "Other");
		connector = open(new Intent(shortcut).putExtra(ShortcutActivity.WEBREADY_EXTRA_PACKAGENAME, "org.example.other")
				.putExtra(ShortcutActivity.WEBREADY_EXTRA_ACTIVITYNAME, "org.example.other.Main"));
		// Even a valid, exported target ends in the demo-mode error here. Its button opens the
		// market page and finishes the activity.
		waitForStatus(connector, R.string.apnconnector_error_demomode, R.id.apnconnector_dialog_gotomarket);
		click(connector, R.id.apnconnector_dialog_gotomarket);
		assertEquals("market://details?id=it.miverix.webreadykey", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(connector.isFinishing());
	}

	@Test
	public void switchedOffOpensAtOnceAndRoamingAsksFirst() throws Exception {
		Intent shortcut = Apps.shortcut(app, "org.example.browser");
		// With the switch still off, the connector only toasts and launches the target directly.
		open(shortcut);
		assertEquals(app.getString(R.string.apnconnector_disabled), ShadowToast.getTextOfLatestToast());
		assertEquals(new ComponentName("org.example.browser", "org.example.browser.Main"), shadowOf(app).getNextStartedActivity().getComponent());

		switchOn("1");
		// Roaming with data roaming allowed and mode "ask", but no network: the dialog asks before
		// connecting, and nothing is launched until Connect is pressed.
		prefs.edit().putString("settings_roamingmode", "ask").commit();
		shadowOf(telephony).setIsNetworkRoaming(true);
		Settings.Secure.putInt(app.getContentResolver(), "data_roaming", 1);
		noNetwork(ServiceState.STATE_IN_SERVICE);
		ApnConnectorActivity connector = open(shortcut);
		waitForStatus(connector, R.string.apnconnector_connectbefore, R.id.apnconnector_dialog_connect);
		assertNull(shadowOf(app).peekNextStartedActivity());
		click(connector, R.id.apnconnector_dialog_connect);
		// After Connect, the visible button becomes Cancel while the change request is sent.
		assertEquals(R.id.apnconnector_dialog_cancel, button(connector));
		assertEquals("com.google.code.apndroid.intent.action.CHANGE_REQUEST", waitForStart().getAction());
		cancel(connector);

		// Emergency-only service shows its own status first, with no way to connect.
		noNetwork(ServiceState.STATE_EMERGENCY_ONLY);
		ApnConnectorActivity shown = open(shortcut);
		String emergency = app.getString(R.string.apnconnector_status_emergencyonly);
		Apps.waitFor(() -> shown.currentDialog != null && emergency.equals(status(shown)));
		// Advances the main looper's clock by a second, so any delayed recheck of the phone state
		// runs after the state flips back to in service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		noNetwork(ServiceState.STATE_IN_SERVICE);
		waitForStatus(shown, R.string.apnconnector_connectbefore, R.id.apnconnector_dialog_connect);
		click(shown, R.id.apnconnector_dialog_connect);
		assertEquals("com.google.code.apndroid.intent.action.CHANGE_REQUEST", waitForStart().getAction());
		cancel(shown);
	}

	@Test
	public void theVerifierDecides() throws Exception {
		switchOn("1");
		Intent shortcut = Apps.shortcut(app, "org.example.browser");
		// With this server the target opens and result_int is stored as 9. With the next server
		// the connector reports unauthorized. With no server left open it fails.
		try (VerifierServer verifier = new VerifierServer(app.getPackageName())) {
			open(shortcut);
			assertEquals("org.example.browser.Main", waitForStart().getComponent().getClassName());
			assertEquals(9, prefs.getInt("result_int", 0));
		}
		try (VerifierServer verifier = new VerifierServer()) {
			ApnConnectorActivity connector = open(shortcut);
			waitForStatus(connector, R.string.apnconnector_error_unauthorized, R.id.apnconnector_dialog_preferences);
			click(connector, R.id.apnconnector_dialog_preferences);
			assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			assertTrue(connector.isFinishing());
		}
		ApnConnectorActivity connector = open(shortcut);
		waitForStatus(connector, R.string.apnconnector_failed, R.id.apnconnector_dialog_close);
		// A failure shows both a toast and the dialog, and Close finishes without launching
		// anything.
		assertEquals(app.getString(R.string.apnconnector_failed), ShadowToast.getTextOfLatestToast());
		click(connector, R.id.apnconnector_dialog_close);
		assertTrue(connector.isFinishing());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void wifiCancelSkipAndRadioOff() throws Exception {
		switchOn("1");
		// This shortcut has the turn-off-wifi option ticked, and wifi is both enabled and the
		// active network.
		Intent shortcut = Apps.shortcut(app, "org.example.browser", R.id.shortcutActivity_checkTurnOffWifi);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		new VerifierServer().close();
		ApnConnectorActivity connector = open(shortcut);
		// The connector turns wifi off by itself; cancelling afterwards launches nothing.
		Apps.waitFor(() -> !wifi.isWifiEnabled());
		cancel(connector);
		assertNull(shadowOf(app).peekNextStartedActivity());

		ApnConnectorActivity skipping = open(shortcut);
		Apps.waitFor(() -> skipping.currentDialog != null);
		// Skip launches the target straight away, but the dialog stays open, so cancel is still
		// needed to finish the activity.
		click(skipping, R.id.apnconnector_dialog_skip);
		assertEquals("org.example.browser.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		cancel(skipping);

		// With the radio off, the connector finishes on its own with a toast instead of waiting
		// for data.
		noNetwork(ServiceState.STATE_POWER_OFF);
		ApnConnectorActivity off = open(shortcut);
		Apps.waitFor(off::isFinishing);
		assertEquals(app.getString(R.string.apnconnector_error_radiopoweroff), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesThroughTheChooserOnceConnected() throws Exception {
		switchOn("1");
		try (VerifierServer verifier = new VerifierServer(app.getPackageName())) {
			// A shared text is not opened directly. Once the connection is verified, it is passed
			// to a chooser whose wrapped send intent keeps the same type and text.
			open(new Intent(Intent.ACTION_SEND).setClass(app, ApnConnectorActivity.class).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, "http://example.org/"));
			Intent chooser = waitForStart();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("text/plain", send.getType());
			assertEquals("http://example.org/", send.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void aRefusedLicenceStopsTheConnector() throws Exception {
		switchOn("1");
		Intent shortcut = Apps.shortcut(app, "org.example.browser");
		// The broadcast stores "false" under "result" asynchronously, so the test waits for the
		// write before opening the connector that reads it.
		app.sendBroadcast(new Intent().setComponent(new ComponentName(app, DataReceiver.class)).putExtra("result", "false"));
		Apps.waitFor(() -> "false".equals(prefs.getString("result", null)));
		ApnConnectorActivity connector = open(shortcut);
		waitForStatus(connector, R.string.apnconnector_error_licence, R.id.apnconnector_dialog_gotomarket);
	}
}
