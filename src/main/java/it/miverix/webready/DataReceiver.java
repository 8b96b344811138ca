/*
 * Copies every extra of a received broadcast into the shared settings file as a string, then
 * stores result_int as 10.
 */
package it.miverix.webready;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

public class DataReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("WebReady", "onReceive");
		SharedPreferences prefs = context.getSharedPreferences(MainActivity.SETTINGS_PREFERENCENAME, 0);
		
		SharedPreferences.Editor edit = prefs.edit(); 
		
		Bundle extras = intent.getExtras();

		Set<String> set = extras.keySet();
		
		for(String s : set){
			edit.putString(s, extras.getString(s));
		}
		
		edit.putInt("result_int", 10);
		// commit writes synchronously, so the values are on disk when onReceive returns.
		edit.commit();
	}
}
