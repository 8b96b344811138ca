/*
 * Launches a target activity only after mobile data is up. It takes a VIEW intent that names a
 * target component, or a SEND intent wrapped in a chooser. Unless preferences or the roaming
 * policy skip it, it starts a Worker. The worker's onWorkerRun polls connectivity, turns on mobile
 * data through ApnUtils, can wait for the user or switch Wi-Fi off, and checks reachability with
 * UrlVerifierThread. Progress reaches a dialog through onWorkerProgress, and button clicks change
 * mDialogAction, which the loop reads on every pass. onWorkerComplete then launches the target or
 * shows an error, and onStop cancels the worker and dismisses the dialog.
 */
package it.miverix.webready;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import it.miverix.utils.ApnUtils;
import it.miverix.utils.ApnUtilsException;
import it.miverix.utils.Worker;

import java.util.Random;

/**
 * Attività che si occupa di abilitare la connessione 3g e di lanciare l'attività
 * specificata (tramite intent).
 */
public class ApnConnectorActivity extends Activity implements Worker.WorkerListenerStatus,Worker.WorkerListenerRun,View.OnClickListener {
	/**
	 * Budget of passes for the worker loop. Only some branches decrement it: the waiting,
	 * emergency, out-of-service, ask-wait and background-delay passes do not. The Wi-Fi switch
	 * branch resets it to this value.
	 */
	private static final int TENTATIVI_INIZIALI = 45;
	/**
	 * Number of connected passes the loop waits before launching when the background extra is set.
	 * These passes skip the reachability check.
	 */
	private static final int CHECKBACKGROUND_DELAY_DEFAULT = 2;
	protected static final int DIALOG_HIDE=2; //nascondi finestra di dialogo
	/**
	 * Only this code makes dialogHandler act; it opens the dialog once.
	 */
	protected static final int DIALOG_SHOW=1; //visualizza finestra di dialogo
	
	/**
	 * Values held in mDialogAction, written by button clicks or by the loop itself; 0 means no
	 * pending choice.
	 */
	private static final int DIALOG_ACTION_CANCEL=1;
	private static final int DIALOG_ACTION_SKIP=2;
	private static final int DIALOG_ACTION_SWITCHTO3G=3;
	private static final int DIALOG_ACTION_SWITCHTOWIFI=4;
	private static final int DIALOG_ACTION_ASKBEFORECONNECT=5;
	private static final int DIALOG_ACTION_ASKBEFORECONNECT_WAIT=6;
	
	/**
	 * Height in dp used to size the target's icon on the skip button, scaled to 70% in
	 * onCreateDialog.
	 */
	private static final int LIST_PREFERED_HEIGHT = 65;

	/**
	 * Cap in ms for the loop's doubling sleep. Starting from 10, the sleeps are 20, 40, 80, 160,
	 * 320, then 500 on every later pass.
	 */
	private static final int WAITTIME_MAXIMUM = 500;
	
	private SharedPreferences prefs=null;
	/**
	 * Lock taken by setDialogAction while it reads threadCheckConnection.
	 */
	Object syncObject = new Object();

	private String activityName;
	private String packageName;
	/**
	 * Non-null only while the worker loop runs a reachability check; setDialogAction interrupts
	 * it.
	 */
	private UrlVerifierThread threadCheckConnection;
	/**
	 * Kept even before the dialog exists, so onCreateDialog can show the right button later.
	 */
	private int showButtonId;
	/**
	 * Target to launch; null makes onCreate finish the activity at once.
	 */
	private Intent shortcutIntent;
	private Worker apnConnectorWorker;
	private boolean askBeforeConnect;
	private boolean checkBackground;
	private boolean checkImmediate;
	private boolean checkTurnOffWifi;
	/**
	 * Set once the success counter runs out and the key package exists; the loop then waits for
	 * the "result" preference before launching, and the skip button is ignored.
	 */
	private boolean checkLicense;

	private ViewAnimator buttonAnimator;
	private ViewAnimator textInfoAnimator;
	
	private ConnectivityManager connection;
	private MyPhoneStateListener phoneListener;
	Random rnd = new Random(System.currentTimeMillis());
	/**
	 * Written on the UI thread by clicks and read on the worker thread at each loop pass.
	 */
	private int mDialogAction=0;
	Dialog currentDialog=null;
	TextView textInfo1=null;
	TextView textInfo2=null;
	
	/**
	 * Collects the incoming action and target names and is handed to UrlVerifierThread.
	 */
	private String startInfo="";
	
	/**
	 * Posting to this handler moves showDialog onto the thread that created it, so the worker
	 * thread can ask for the dialog. A non-null currentDialog makes later requests do nothing.
	 */
	Handler dialogHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			if(println_debug())
				println("DialogHandler: "+msg.what);
			if(msg.what==DIALOG_SHOW && currentDialog==null)
			{
				showDialog(0);
			}
		}	 
	}; 	
	
	/**
	 * Only logs the subtype of each connectivity change; it is registered when the worker starts
	 * and unregistered on completion, error or stop.
	 */
	BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
	        NetworkInfo netinfo = intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
	        println("connectionReceiver:onReceive: "+netinfo.getSubtypeName());
		}

	}; 
	
	private int getDialogAction() {
		return mDialogAction;
	}

	/**
	 * Stores the choice, then interrupts any running reachability thread so the worker is not held
	 * back by a check in progress.
	 */
	private void setDialogAction(int dialogAction) {
		this.mDialogAction = dialogAction;
		synchronized(syncObject){
			UrlVerifierThread check=threadCheckConnection;
			if(check!=null){
				check.interrupt();
			}
			}
		
	}

	/**
	 * Resolves shortcutIntent from the action. VIEW requires both component extras and a target
	 * that exists, is exported and has no permission. It then needs either the companion key
	 * package or a "lastShortcut" hash equal to one of the two names. The intent is then launched
	 * directly or handed to the worker.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = this.getSharedPreferences(MainActivity.SETTINGS_PREFERENCENAME, Context.MODE_PRIVATE);
		String action = getIntent().getAction();
		startInfo+="Action="+action;
		if(println_debug())
			println("Action="+action);
		
		if(action==null){
			shortcutIntent=null;
		}
		else if(action.equalsIgnoreCase(Intent.ACTION_SEND)){
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// Copies data, MIME type, categories and package from the incoming intent into a fresh
			// SEND intent.
			sendIntent.fillIn(getIntent(), 
			      Intent.FILL_IN_DATA | // Data and MIME type of the original Intent
			      Intent.FILL_IN_CATEGORIES | // Categories of the original Intent
			      Intent.FILL_IN_PACKAGE); // Package of the original Intent
				shortcutIntent = Intent.createChooser(sendIntent, getString(R.string.apnconnector_send_3g_is_active)); 			
		}		
		else if(action.equalsIgnoreCase(Intent.ACTION_VIEW)){
			activityName=getIntent().getStringExtra("it.miverix.webready.extra.ACTIVITYNAME");
			packageName=getIntent().getStringExtra("it.miverix.webready.extra.PACKAGENAME");
			startInfo+=", activityName="+activityName;
			startInfo+=", packageName="+packageName;
			
			if(activityName==null || packageName==null){
				Toast.makeText(this, R.string.shortcut_error, 3000).show();
				finish();
				return;
			}
			PackageManager packageManager = getPackageManager();
			try {
				ComponentName componentName=new ComponentName(packageName, activityName);
				ActivityInfo targetInfo = packageManager.getActivityInfo(componentName, 0);
				// Not-exported or permission-guarded targets are refused like missing ones.
				if(!targetInfo.exported || targetInfo.permission!=null){
					Toast.makeText(this, R.string.message_invalid_shortcut, 3000).show();
					finish();
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Toast.makeText(this, R.string.message_invalid_shortcut, 3000).show();
				finish();
				return;
			}
			
			shortcutIntent = new Intent();
			shortcutIntent.setComponent(new ComponentName(packageName, activityName));
			
			try {
				// Probes for a package named after this one plus "key"; only its absence is acted
				// on.
				packageManager.getApplicationInfo(this.getPackageName()+"key", 0);
			} catch (PackageManager.NameNotFoundException e) {
				int hash = prefs.getInt("lastShortcut", 0);
				//analizza se è stato installato uno shortcut con il pacchetto in sostituzione della chiave
				if(
					(activityName!=null && hash==activityName.hashCode()) ||
					(packageName!=null && hash==packageName.hashCode())
				)
				{
					//nessun errore
				}
				else
				{
					// The return leaves shortcutIntent set but starts no worker, so only the error
					// dialog (posted through dialogHandler) stays on screen.
					showErrorMessage(getString(R.string.apnconnector_error_demomode), R.id.apnconnector_dialog_gotomarket);
					return;
				}
			}
			
			checkBackground=getIntent().getBooleanExtra("it.miverix.webready.extra.BACKGROUND",false);
			checkImmediate=getIntent().getBooleanExtra("it.miverix.webready.extra.IMMEDIATE", false);
			
			askBeforeConnect=getIntent().getBooleanExtra("it.miverix.webready.extra.ASKBEFORECONNECT", false);
			checkTurnOffWifi=getIntent().getBooleanExtra("it.miverix.webready.extra.TURNOFFWIFI", false);
		} else {
			shortcutIntent=null;
		}

		if(println_debug())
			println("Avvio di: "+packageName+",,"+activityName);

		if(println_debug())
			println("checkBackground="+checkBackground);
		if(println_debug())
			println("checkImmediate="+checkImmediate);
		if(println_debug())
			println("askBeforeConnect="+askBeforeConnect);
		if(println_debug())
			println("checkTurnOffWifi="+checkTurnOffWifi);

		if(shortcutIntent==null)
			finish();
		else{
			connection = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Skipped unless "isActive" is true. In roaming, "settings_roamingmode" defaults to
			// "skip"; "ask" forces the prompt, and any other value leaves the flags as they are.
			boolean skip=!prefs.getBoolean("isActive",false);
			TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if(telephony.isNetworkRoaming()){
				String roamingMode = prefs.getString("settings_roamingmode", "skip");
				if(println_debug())
					println("Roaming mode: "+roamingMode);
				if(roamingMode.equalsIgnoreCase("skip")){
					skip=true;
				}else if(roamingMode.equalsIgnoreCase("ask")){
					askBeforeConnect=true;
				}			
			}
			if(skip){//se disabilitato
				if(prefs.getBoolean("settingsdisabletoast", true))
					Toast.makeText(this, R.string.apnconnector_disabled, Toast.LENGTH_SHORT).show();
				startIntent(shortcutIntent);
			}else{
				// Registered before the worker starts; until its first callback, getState returns
				// -1 and the loop only reports waiting.
				phoneListener = new MyPhoneStateListener();
				telephony.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);
	
				apnConnectorWorker = new Worker(0,shortcutIntent);
				apnConnectorWorker.setListenerRun(this);
				apnConnectorWorker.setListenerStatus(this);
				// Set before start so the first pass already sees the ask state.
				if(askBeforeConnect)
					this.setDialogAction(DIALOG_ACTION_ASKBEFORECONNECT);
				apnConnectorWorker.start();
	
				registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));			
			}
		}
	}

    /**
     * Acts on the outcome of onWorkerRun. A cancelled worker does nothing. A true "startIntent"
     * launches the target. A user cancel finishes the activity, and anything else shows the
     * failure dialog and a toast. A missing key counts as false.
     */
    public void onWorkerComplete(Worker thisWorker,Intent arguments,Bundle result) 
    {	
		if(println_debug())
			println("onWorkerComplete, cancel="+thisWorker.isCancelling());
		
		try{
			unregisterReceiver(connectionReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(thisWorker.isCancelling()){
		}
		else if(result.getBoolean("startIntent", false)){
			startIntent(arguments);
		}
		else{
			if(this.getDialogAction()==DIALOG_ACTION_CANCEL)
				finish();
			else{
				showErrorMessage(getResources().getString(R.string.apnconnector_failed), R.id.apnconnector_dialog_close);
				Toast.makeText(ApnConnectorActivity.this, R.string.apnconnector_failed, 3000).show();				
			}
		}
    }

	/**
	 * Stores button, message and error flag before the dialog is shown, so a dialog created later
	 * by the handler picks them up. An existing dialog has its progress bar swapped for the error
	 * icon here.
	 */
	private void showErrorMessage(String message, int buttonid) {
		setCurrentButton(buttonid);
		setMessageDialogStatus(message);
		showErrorIcon=true;
		dialogHandler.sendEmptyMessage(DIALOG_SHOW);
		if(this.currentDialog!=null){
			currentDialog.findViewById(R.id.apnconnector_dialog_progressBar).setVisibility(View.GONE);
			currentDialog.findViewById(R.id.apnconnector_dialog_errorIcon).setVisibility(View.VISIBLE);
		}
	}

    /**
     * An ApnUtilsException offers preferences. A SecurityException, thrown when "result" is
     * "false", disables skip and offers the market. Any other error, such as radio power off,
     * shows a toast, drops a pending dialog request and finishes.
     */
    public void onWorkerError(Worker thisWorker, Intent arguments, Exception error) {
        if(println_debug())
        	println("Thread: errore");
        if(error instanceof ApnUtilsException){
            if(println_debug())
            	println("ApnUtilsException="+error.getMessage());
        	showErrorMessage(error.getMessage(), R.id.apnconnector_dialog_preferences);
		}else if(error instanceof SecurityException){
			if(currentDialog!=null)
				currentDialog.findViewById(R.id.apnconnector_dialog_skip).setEnabled(false);
			showErrorMessage(getString(R.string.apnconnector_error_licence),R.id.apnconnector_dialog_gotomarket);
		}
		else{
        	try{
        		unregisterReceiver(connectionReceiver);
        	}catch(Exception e){
        	}
        	if(println_debug())
        		println("Thread: message="+error.getMessage()+", errore="+error);
        	Toast.makeText(ApnConnectorActivity.this, error.getMessage(), 3000).show();
        	dialogHandler.removeMessages(DIALOG_SHOW);        	
        	finish();
        }
    }

	@Override protected void onPause() {
		super.onPause();
		if(println_debug())
			println("UI: onPause");
	}

	@Override protected void onDestroy() {
		if(println_debug())
			println("UI: onDestroy");
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. Each pass reads the active network and mDialogAction, takes the
	 * first matching branch in priority order and then sleeps with a doubling backoff. Launching
	 * happens only through startIntent=true, either from a break or after the loop ends.
	 */
	public void onWorkerRun(Worker thisWorker, Intent arguments, Bundle result) throws Exception { 
		int tentativi = TENTATIVI_INIZIALI;
		boolean startIntent=false;
		int waitTime=10;
		boolean is3Gstarted=false;
		boolean isWifiSignaled=false;
		long time = System.currentTimeMillis();
		
		// Requests the dialog at once; the handler ignores the request if the dialog is already
		// shown.
		dialogHandler.sendEmptyMessageDelayed(DIALOG_SHOW,0);
		
	    ApnUtils apnUtils = new ApnUtils(ApnConnectorActivity.this);
	    int checkBackground_delay = CHECKBACKGROUND_DELAY_DEFAULT;
	    
	    try {
			while(tentativi>0){
				long tempElapsed = (System.currentTimeMillis()-time);			
				if(println_debug())
					println("-- Avviato da "+tempElapsed+"ms"+", tentativi residui: "+tentativi);
				if(thisWorker.isCancelling()){
					break;
				}

				NetworkInfo netinfo = connection.getActiveNetworkInfo();
				// Default "true" means a missing key never aborts; only a stored "false" does.
				if(prefs.getString("result", "true").equalsIgnoreCase("false")){
					throw new SecurityException();
				}
				
				if(this.getDialogAction()==DIALOG_ACTION_CANCEL) {
					if(println_debug())
						println("onWorkerRun: IF-1: getDialogAction()==DIALOG_ACTION_CANCEL");
					break;
				} else if(this.getDialogAction()==DIALOG_ACTION_ASKBEFORECONNECT_WAIT) { 
					if(println_debug())
						println("onWorkerRun: IF-2: getDialogAction()==DIALOG_ACTION_ASKBEFORECONNECT_WAIT");
				} else if(this.getDialogAction()==DIALOG_ACTION_SKIP) {
					if(println_debug())
						println("onWorkerRun: IF-3: getDialogAction()==DIALOG_ACTION_SKIP");
					startIntent=true;
					break;
				}else if(netinfo==null && phoneListener.getState()<0){
					if(println_debug())
						println("onWorkerRun: IF-4: netinfo==null && phoneListener.getState()<0");
					thisWorker.sendWorkerProgress(null, getResources().getString(R.string.apnconnector_status_waiting), 0);						
				}else if(netinfo==null &&  (phoneListener.getState()==ServiceState.STATE_POWER_OFF)){
					if(println_debug())
						println("onWorkerRun: IF-5: netinfo==null && phoneListener.getState()==ServiceState.STATE_POWER_OFF");
					thisWorker.sendWorkerProgress(null, getResources().getString(R.string.apnconnector_status_radiooff), 0);						
					// A plain Exception goes to onWorkerError's last branch, which shows a toast
					// and finishes.
					throw new Exception(getResources().getString(R.string.apnconnector_error_radiopoweroff));
				}else if(netinfo==null && (phoneListener.getState()==ServiceState.STATE_EMERGENCY_ONLY)){
					if(println_debug())
						println("onWorkerRun: IF-6: netinfo==null && phoneListener.getState()==ServiceState.STATE_EMERGENCY_ONLY");
					thisWorker.sendWorkerProgress(null, getResources().getString(R.string.apnconnector_status_emergencyonly), 0);						
				}else if(netinfo==null &&  (phoneListener.getState()==ServiceState.STATE_OUT_OF_SERVICE)){
					if(println_debug())
						println("onWorkerRun: IF-7: netinfo==null && phoneListener.getState()==ServiceState.STATE_OUT_OF_SERVICE");
					thisWorker.sendWorkerProgress(null, getResources().getString(R.string.apnconnector_status_outofservice), 0);						
				}else if(this.getDialogAction()==DIALOG_ACTION_ASKBEFORECONNECT &&
						is3Gstarted==false && ((netinfo==null) || 
								(!checkTurnOffWifi && netinfo.isAvailable()==false) || 
								(checkTurnOffWifi && netinfo.getType()==ConnectivityManager.TYPE_WIFI)
						)) { 
					// With turn-off-Wi-Fi set, an active Wi-Fi network also triggers the prompt.
					// Moving to the WAIT action sends the prompt only once. The connect button
					// sets the action back to 0, which lets the activation branch run on a later
					// pass.
					dialogHandler.sendEmptyMessage(DIALOG_SHOW);
					if(println_debug())
						println("onWorkerRun: IF-8: getDialogAction()==DIALOG_ACTION_ASKBEFORECONNECT "+
								"&& is3Gstarted==false "+
								"&& (netinfo==null "+
								"|| netinfo.isAvailable()==false)"
								);
					this.setDialogAction(DIALOG_ACTION_ASKBEFORECONNECT_WAIT);
					Bundle b = new Bundle();
					b.putInt("showButton", R.id.apnconnector_dialog_connect);
					thisWorker.sendWorkerProgress(b, getString(R.string.apnconnector_connectbefore), 0);
				}else if( is3Gstarted==false && ( (netinfo==null) || (netinfo!= null && netinfo.isAvailable()==false)) ) { //attiva la connessione dati
					if(println_debug())
						println("onWorkerRun: IF-9: is3Gstarted==false && (netinfo==null || netinfo.isAvailable()==false)");
					thisWorker.sendWorkerProgress(null, getResources().getString(R.string.apnconnector_status_activating3g), 0);						
					activateMobileData(apnUtils);
					is3Gstarted=true;
					tentativi--;
				} else if(is3Gstarted==true && checkImmediate){
					if(println_debug())
						println("onWorkerRun: IF-10a: is3Gstarted==true && checkImmediate==true");
					startIntent=true;
					break;
				} else if(is3Gstarted==true && netinfo==null){
					if(println_debug())
						println("onWorkerRun: IF-10b: is3Gstarted==true && netinfo==null");
					thisWorker.sendWorkerProgress(null, getResources().getString(R.string.apnconnector_status_waiting3g), 0);						
					tentativi--;
				} else if(netinfo.isConnected()==false && netinfo.isConnectedOrConnecting()==true){
					if(println_debug())
						println("onWorkerRun: IF-11: netinfo.isConnectedOrConnecting()");
					thisWorker.sendWorkerProgress(null, getString(R.string.apnconnector_status_connecting), 0);						
					tentativi--;
				}else if(checkBackground_delay>0 && checkBackground && netinfo.isConnected()){
					if(println_debug())
						println("onWorkerRun: IF-12a: checkBackground && netinfo.isConnected(), checkBackground_delay="+checkBackground_delay);
					//attendere qualche tempo prima di avviare l'activity
					checkBackground_delay--;
				} else if(checkBackground && netinfo.isConnected()){
					if(println_debug())
						println("onWorkerRun: IF-12b: checkBackground && netinfo.isConnected()");
					startIntent=true;
					break;					
				}else if( (checkTurnOffWifi || this.getDialogAction()==DIALOG_ACTION_SWITCHTO3G ) && netinfo.getType()==ConnectivityManager.TYPE_WIFI) { //disattiva il Wi-Fi per passare al 3G
					if(println_debug())
						println("onWorkerRun: IF-13: (checkTurnOffWifi || this.getDialogAction()==DIALOG_ACTION_SWITCHTO3G ) && netinfo.getType()==ConnectivityManager.TYPE_WIFI");
					tentativi=TENTATIVI_INIZIALI;
					checkTurnOffWifi=false;
					this.setDialogAction(0);
					((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);		
				}
				else if(checkLicense){
						// Default "false" here, so the loop keeps spending attempts until another
						// component stores "true".
						if(prefs.getString("result", "false").equalsIgnoreCase("true")){
							if(println_debug())
								println("onWorkerRun: IF-14b: checkLicense && prefs.getString(\"result\", \"false\").equalsIgnoreCase(\"true\")");
							checkLicense=false;
							startIntent=true;
							break;
						} else {
							if(println_debug())
								println("onWorkerRun: IF-14c: checkLicense: result="+prefs.getString("result", "null"));
							tentativi--;
						}
				}
				else if(netinfo.isConnected()){ //ok a questo punto controllare se raggiungo le pagine
					if(println_debug())
						println("onWorkerRun: IF-14a: netinfo.isConnected()");
					// The first time Wi-Fi is the connected network, the switch-to-3G button is
					// offered once per run.
					if(isWifiSignaled==false && netinfo.getType()==ConnectivityManager.TYPE_WIFI){
						isWifiSignaled=true;
				        Bundle b = new Bundle();
				        b.putInt("showButton", R.id.apnconnector_dialog_switchto3g);
						thisWorker.sendWorkerProgress(b);
					}
					thisWorker.sendWorkerProgress(null, getString(R.string.apnconnector_status_checking3g), 0);						
					// The check gets at most 4 s through join and is interrupted either way before
					// its flags are read.
					threadCheckConnection = new UrlVerifierThread(this, startInfo);
					threadCheckConnection.start();
					try {
						threadCheckConnection.join(4000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					threadCheckConnection.interrupt();
					// Success needs the valid flag set and the invalid flag clear. A set invalid
					// flag becomes an ApnUtilsException, which onWorkerError shows with the
					// preferences button.
					if(	(threadCheckConnection.isConnectionValid()==true) &&
						(threadCheckConnection.isConnectionInvalid()==false)
					) {
						if(println_debug())
							println("threadCheckConnection: OK");
						startIntent=true;
						threadCheckConnection=null;
						// "result_int" starts at 10 and is decremented and saved on every
						// successful check. The first success stores 9, and the eleventh stores
						// -1. At that point, if the key package is installed, a broadcast is sent
						// and the loop waits in the checkLicense branch; otherwise it launches.
						int ripeti = prefs.getInt("result_int", 10);
						if(println_debug())
							println("onWorkerRun: RIPETI="+ripeti);
						--ripeti;
						prefs.edit().putInt("result_int", ripeti).commit();
						if(ripeti<0){
							try {
								PackageManager pm = this.getPackageManager();
								pm.getApplicationInfo(this.getPackageName()+"key", 0);
								sendBroadcast(new Intent("it.miverix.webready.DATAOUT").putExtra("key", MainActivity.ZONE));
								startIntent=false;
								checkLicense=true;
							} catch (PackageManager.NameNotFoundException e) {
								break;
							}
						}else
							break;
					} else {
						//visualizzare un messaggio di errore
						if( threadCheckConnection.isConnectionInvalid()==true ) {
							throw new ApnUtilsException(-1,getString(R.string.apnconnector_error_unauthorized));
						} else {
							thisWorker.sendWorkerProgress(null, getString(R.string.apnconnector_status_checking3gError), 0);	
							if(println_debug())
								println("threadCheckConnection: error");
							tentativi--;
						}
					}
					threadCheckConnection=null;
				}
				// The doubling runs before the sleep, so the first pause is 20 ms, not 10.
				waitTime=Math.min(waitTime*2,WAITTIME_MAXIMUM);
				Thread.sleep(waitTime);				
			}

			if(println_debug())
				println("Thread completato: startIntent="+startIntent);
			// Drops any queued show request so the dialog does not open after the run has ended.
			dialogHandler.removeMessages(DIALOG_SHOW);
			dialogHandler.sendEmptyMessage(DIALOG_HIDE);
			result.putBoolean("startIntent", startIntent);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ApnUtilsException e) {
			throw e;
		}
	}

	/**
	 * Because println_debug returns false and almost all callers test it first, only unguarded
	 * calls such as the connectivity receiver reach Log.w.
	 */
	public static void println(String msg)
	{
		if(ApnConnectorActivity.println_debug()==true)
		{
			Log.d("WebReady",msg);
		}
		else
		{
			Log.w("WebReady",msg);
		}
	}

	/**
	 * Constant switch for the debug logging that is guarded throughout the class.
	 */
	public static boolean println_debug()
	{
		return false;
	}
	
	/**
	 * Avvia l'intent indicato; se nullo termina l'attività.
	 * @param intent 
	 */
	private void startIntent(Intent intent) {
		// Does not finish the activity after launching. Once the launched activity covers it,
		// onStop dismisses the dialog and the dismiss listener finishes.
		if(intent==null){
			if(println_debug())
				println("startIntent, intent=null");
			finish();
		} else {
			if(println_debug())
				println("startIntent, intent Component.getClassName()="+((intent.getComponent()!=null)?intent.getComponent().getClassName():"null"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
		}
	}

	/**
	 * Builds the one dialog. Cancel and dismiss both finish the activity. It replays showButtonId,
	 * lastProgressMessage and the error state, because these may have been set before the dialog
	 * existed.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		if(println_debug())
			println("Creazione finestra di dialogo");
		Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);

		ViewGroup rootView = (ViewGroup)View.inflate(this, R.layout.apconnector_dialog, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				finish();
			}			
		});
		textInfo1 = (TextView)rootView.findViewById(R.id.apnconnector_dialog_textInfo1);
		textInfo2 = (TextView)rootView.findViewById(R.id.apnconnector_dialog_textInfo2);
		
		//ottieni il riferimento a tutti i textview e imposta il listener su di loro (solo quelli cliccabili)
		createTextViewListeners(rootView);
		
		
		buttonAnimator = (ViewAnimator)rootView.findViewById(R.id.apnconnector_dialog_buttonanimator);
		setCurrentButton(showButtonId);
		buttonAnimator.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		buttonAnimator.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		
		if(lastProgressMessage!=null)
			textInfo1.setText(lastProgressMessage);		
		textInfoAnimator = (ViewAnimator)rootView.findViewById(R.id.apnconnector_dialog_animator);
		textInfoAnimator.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
		textInfoAnimator.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
		
		TextView btnSkip = (TextView)rootView.findViewById(R.id.apnconnector_dialog_skip);
		try {
			PackageManager pkg = getPackageManager();
			// Any failure in loading the target's icon or label, including the SEND case without
			// component names, falls back to the plain skip text.
			ComponentName componentName = new ComponentName(packageName, activityName);
			ActivityInfo activityInfo = pkg.getActivityInfo(componentName, 0);
			Drawable activityIcon=activityInfo.loadIcon(pkg);
			String activityLabel=activityInfo.loadLabel(pkg).toString();
			if(println_debug())
				println("Icona: "+(activityIcon!=null)+", "+activityLabel);
			// 65 dp converted to pixels, then scaled by 0.7. For example, at density 2.0 this
			// gives 130 px and then 91 px square.
			float icosize = TypedValue.applyDimension( 
					TypedValue.COMPLEX_UNIT_DIP, LIST_PREFERED_HEIGHT, 
					getResources().getDisplayMetrics() );
			
			icosize*=0.7F;
			activityIcon.setBounds(0, 0, (int)icosize, (int)icosize);
			btnSkip.setCompoundDrawables(activityIcon, null, null, null);
			btnSkip.setText(getString(R.string.apnconnector_skipString,activityLabel));		
		} catch (Exception e) {
			if(println_debug())
				println("Errore nel caricamento dell'icona");
			btnSkip.setCompoundDrawables(null, null, null, null);
			btnSkip.setText(getString(R.string.apnconnector_simpleSkipString));		
		}
		

		// The error icon also shows for a worker that was created but never started. In the
		// key-check error path no worker exists, and showErrorIcon alone decides.
		if(this.showErrorIcon || (apnConnectorWorker!=null && !apnConnectorWorker.isStarted())) {
			rootView.findViewById(R.id.apnconnector_dialog_errorIcon).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.apnconnector_dialog_progressBar).setVisibility(View.GONE);
		}

		dialog.setContentView(rootView);
		currentDialog=dialog;
		return currentDialog;
	}

	/**
	 * Walks the tree depth-first and registers this activity only on clickable TextViews.
	 * Non-clickable ones are ignored, and ViewGroups are searched recursively.
	 */
	private void createTextViewListeners(ViewGroup rootView) {
		for(int c=0;c<rootView.getChildCount();++c){
			View childView = rootView.getChildAt(c);
			if(childView instanceof TextView){
				if(childView.isClickable())
					childView.setOnClickListener(this);
			}else if(childView instanceof ViewGroup){
				createTextViewListeners((ViewGroup)childView);
			}
		}
	}
	
	/**
	 * Unregister may throw if the receiver is already gone, so the exception is ignored.
	 * Dismissing the dialog triggers its listener, which finishes the activity.
	 */
	@Override
	protected void onStop() {
		if(println_debug())
			println("UI: onStop");
		try {
			unregisterReceiver(connectionReceiver);
		} catch (Exception e) {
		}
		if(apnConnectorWorker!=null){
			apnConnectorWorker.cancel();
		}
		if(currentDialog!=null)
			currentDialog.dismiss();
		super.onStop();
	}

	/**
	 * Most buttons just set mDialogAction for the worker loop to read. Connect also shows the
	 * cancel button and clears the action so activation can proceed. Cancel makes the loop stop
	 * and onWorkerComplete finish.
	 */
	public void onClick(View v) {
		if(println_debug())
			println("Ui: onClick");
		if(v.getId()==R.id.apnconnector_dialog_skip){
			if(!checkLicense)
				startIntent(shortcutIntent);
		}else if(v.getId()==R.id.apnconnector_dialog_connect){
			setCurrentButton(R.id.apnconnector_dialog_cancel);
			setDialogAction(0);
		}else if(v.getId()==R.id.apnconnector_dialog_switchto3g){
			setDialogAction(DIALOG_ACTION_SWITCHTO3G);
		}else if(v.getId()==R.id.apnconnector_dialog_switchtowifi){
			setDialogAction(DIALOG_ACTION_SWITCHTOWIFI);
		}else if(v.getId()==R.id.apnconnector_dialog_cancel){
			setDialogAction(DIALOG_ACTION_CANCEL);
		}else if(v.getId()==R.id.apnconnector_dialog_close){
			finish();
		}else if(v.getId()==R.id.apnconnector_dialog_preferences){
			Intent settingsIntent = new Intent(this, MainActivity.class);
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(settingsIntent);
			finish();
		}else if(v.getId()==R.id.apnconnector_dialog_gotomarket){
			MainActivity.gotoMarketUpdate(this);
			finish();
		}
	}




	/**
	 * The message feeds the text animator; a "showButton" entry in the status bundle switches the
	 * visible button.
	 */
	@Override
	public void onWorkerProgress(Worker thisWorker, Intent arguments,
			Bundle status, String message, int progress) {
		setMessageDialogStatus(message);
		if(status.containsKey("showButton"))
			setCurrentButton(status.getInt("showButton",0));
	}


	/**
	 * The id is stored even without an animator. An id of 0, or one that matches no child, leaves
	 * the shown button unchanged.
	 */
	private void setCurrentButton(int buttonId) {
		showButtonId=buttonId;
		if(buttonAnimator!=null && showButtonId!=0){
			for(int c=0;c<buttonAnimator.getChildCount();++c){
				if(buttonAnimator.getChildAt(c).getId()==showButtonId){
					buttonAnimator.setDisplayedChild(c);
					break;
				}
			}
		}
	}
	
	String lastProgressMessage=null;
	private boolean showErrorIcon=false;
	/**
	 * Ignores null and repeated messages. The text goes into whichever of the two views is hidden
	 * before showNext flips them. For example, while textInfo1 is current, the message lands in
	 * textInfo2. Before the dialog exists, only lastProgressMessage is updated.
	 */
	private void setMessageDialogStatus(String message) {
		if(message!=null && !message.equals(lastProgressMessage)){
			if(textInfoAnimator!=null){
				TextView currentView = (TextView)textInfoAnimator.getCurrentView();
				if(currentView.getId()==R.id.apnconnector_dialog_textInfo1)
					textInfo2.setText(message);
				else textInfo1.setText(message);
				textInfoAnimator.showNext();
			}
			lastProgressMessage=message;
		}
	}

	/**
	 * Stops service-state callbacks once the worker ends.
	 */
	@Override
	public void onWorkerFinish(Worker thisWorker, Intent arguments) {
        if(println_debug())
        	println("Thread: onWorkerFinish");
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * In roaming, a "data_roaming" secure setting of 0 raises an ApnUtilsException, and a missing
	 * setting is ignored. The connection mode comes from a string preference parsed as an int and
	 * defaults to ApnUtils.MODE_THROWERROR.
	 */
	public void activateMobileData(ApnUtils apnUtils) throws ApnUtilsException {
		try {
			TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if(telephony.isNetworkRoaming()){
				int roaming=android.provider.Settings.Secure.getInt(getContentResolver(), "data_roaming");
				if(roaming==0)
					throw new ApnUtilsException(-1,getString(R.string.roaming_mode_disabled));
			}
		} catch (Settings.SettingNotFoundException e) {
		}

		int mode = Integer.parseInt(prefs.getString("settings_connectionmode", Integer.toString(ApnUtils.MODE_THROWERROR)));
		String renameString = prefs.getString("settings_connectionmode_string", null);
		apnUtils.activateMobileData(mode,renameString);
	}


	
	/**
	 * Records the latest ServiceState code from the telephony callback for the worker loop to
	 * read; -1 means no callback has arrived yet.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		private int state=-1;
		@Override public void onServiceStateChanged(ServiceState serviceState) { 
			this.state=serviceState.getState();
		}
		
		public int getState(){
			return state;
		}
	}
}
