/*
 * Shows a rate-this-app prompt and a plain info dialog. mostraSchermataVotazione asks
 * mostrareSchermata whether to prompt, using a first-launch timestamp and a voted flag kept in the
 * caller's SharedPreferences. Confirming sets the voted flag and opens the store page for this
 * package, so later unforced calls stay silent.
 */
package it.miverix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import it.miverix.webready.R;

public class Votazione {
	/**
	 * 7*24*60*60*1000 = 604,800,000, which fits in int range before widening to long, so the
	 * constant does not overflow.
	 */
	private static final long VOTAZIONE_INTERVALLO = 7 * 24 * 60 * 60 * 1000; // 7 giorni
	public static final String VOTAZIONE_VOTATO = "votazione_votato"; 
	public static final String VOTAZIONE_DATAPRIMOAVVIO = "votazione_dataprimoavvio"; 

	public static void mostraSchermataVotazione(final Context context, final SharedPreferences prefs,boolean forzaRiproposizione) {
		// forzaRiproposizione bypasses both the seven-day wait and the voted flag.
		if(forzaRiproposizione || mostrareSchermata(prefs)) {
			final String title = context.getString(R.string.votaci_title);
			final String message = context.getString(R.string.votaci_message);
			final String pos = context.getString(android.R.string.ok);
			final String neg = context.getString(android.R.string.cancel);
			final String marketURL = "market://details?id=" + context.getPackageName();
			final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setButton(pos, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(VOTAZIONE_VOTATO, true).commit();
					context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(marketURL)).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
				}
			});
			// Cancel only dismisses; the voted flag stays false, so the prompt can return on a
			// later call.
			alertDialog.setButton2(neg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * The first call saves the current time and returns false because almost no time has passed.
	 * Example: first launch at T, later call at T plus eight days returns true unless voted.
	 */
	private static boolean mostrareSchermata(SharedPreferences prefs) {
		// Se è il primo avvio, posticiparlo di qualche giorno 
		long data = prefs.getLong(VOTAZIONE_DATAPRIMOAVVIO, 0);
		// 0 means no first-launch time has been saved yet.
		if (data == 0) {
			data = System.currentTimeMillis();
			prefs.edit().putLong(VOTAZIONE_DATAPRIMOAVVIO,data).commit();
		}
		if (prefs.getBoolean(VOTAZIONE_VOTATO, false)) {  
			return false;
		}else {
			return (System.currentTimeMillis() - data) > VOTAZIONE_INTERVALLO;
		}
	}

	public static void mostraSchermataInfo(Context context) {
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setIcon(android.R.drawable.ic_menu_info_details);
		builder.setMessage(R.string.votaci_info_message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setTitle(R.string.votaci_info_title);
		AlertDialog diag=builder.create();
		diag.show();
	}
}
