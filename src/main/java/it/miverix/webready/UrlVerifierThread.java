/*
 * Background thread that makes one HTTP request to a fixed verification service and turns the
 * response into two flags. run sends the device id, or the current time when no id is available,
 * along with the package name and optional start info as request headers. It then reads the
 * Service and Status response headers. Both flags stay false when the request fails or the Service
 * header does not match, so readers must treat neither flag being set as no verdict.
 */
package it.miverix.webready;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class UrlVerifierThread extends Thread {

	private final Context context;
	private boolean connectionValid = false;
	private boolean connectionInvalid = false;
	private String startInfo;

	public UrlVerifierThread(Context context, String startInfo) {

		this.context = context;
		this.startInfo = startInfo;
	}

	@Override
	public void run() {

		try {

			if (ApnConnectorActivity.println_debug())
				ApnConnectorActivity.println("URL_VERIFIER: start");

			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();

			SharedPreferences prefs = context.getSharedPreferences(
					MainActivity.SETTINGS_PREFERENCENAME, 0);
			// The first run stores a start timestamp, and later runs keep the original value.
			if (!prefs.contains("start"))
				prefs.edit().putLong("start", System.currentTimeMillis())
						.commit();
			prefs.getLong("start", 0);

			URL url = new URL("http://verifier.example/service");
			URLConnection conn = null;
			conn = url.openConnection();
			conn.setDefaultUseCaches(false);
			conn.setConnectTimeout(4000); // lo imposta a 4 sec.
			// The Content-Type header signals which kind of Reference follows: the device id or a
			// timestamp.
			if (deviceId != null) {
				conn.setRequestProperty("Content-Type", "id");
				conn.setRequestProperty("Reference", deviceId);
			} else {
				conn.setRequestProperty("Content-Type", "sdss");
				String time = Long.toString(System.currentTimeMillis());
				conn.setRequestProperty("Reference", time);
			}
			conn.setRequestProperty("Package", context.getPackageName());
			if (startInfo != null)
				conn.setRequestProperty("StartInfo", startInfo);

			conn.connect();
			// Reading the content length makes the connection fetch the response headers that are
			// checked below.
			conn.getContentLength();

			if (ApnConnectorActivity.println_debug())
				ApnConnectorActivity.println("URL_VERIFIER: risposta ricevuta");

			// A verdict is given only when the Service header matches, ignoring case; a missing
			// header gives null, which never matches.
			if ("elawarekeep".equalsIgnoreCase(conn.getHeaderField("Service"))) {

				if ("OK".equalsIgnoreCase(conn.getHeaderField("Status")))
					connectionValid = true;
				else
					connectionInvalid = true;

			}

		} catch (SocketTimeoutException e) {
			if (ApnConnectorActivity.println_debug())
				ApnConnectorActivity.println("Verifica connessione: " + e.getMessage());

		} catch (IOException e) {
			if (ApnConnectorActivity.println_debug())
				ApnConnectorActivity.println("Verifica connessione: " + e.getMessage());

		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException counts as invalid, unlike I/O failures and timeouts,
			// which leave both flags false.
			connectionInvalid = true;
		}

	}// run

	public boolean isConnectionValid() {
		return connectionValid;
	}

	public boolean isConnectionInvalid() {
		return connectionInvalid;
	}

}
