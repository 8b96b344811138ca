/*
 * Turns on mobile data by one of several strategies chosen by an integer mode passed to
 * activateMobileData, which dispatches to a private helper. The strategies are a fire-and-forget
 * broadcast, starting another app's activity with extras, a reflective call into the telephony
 * service, or renaming the preferred APN entry in the telephony carriers provider by stripping a
 * prefix or suffix. The Context given to the constructor is the only shared state and supplies
 * resources, the content resolver and intent delivery. Failures reported to the caller are
 * ApnUtilsException tagged with the mode, and unknown modes throw IllegalArgumentException.
 */
package it.miverix.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import it.miverix.webready.R;

import java.lang.reflect.Method;

public class ApnUtils {

    private Context context;
    
    /**
     * Mode values accepted by activateMobileData; MODE_THROWERROR does nothing but fail with the
     * localized activation-error message.
     */
    public static final int MODE_THROWERROR  = 0;
    public static final int MODE_APNDROID    = 1;
    public static final int MODE_DIRECT      = 2;
    public static final int MODE_RENAMEPREFIX= 3;
    public static final int MODE_RENAMESUFFIX= 4;
    public static final int MODE_JUICEDEFENDER = 5;

    public ApnUtils(Context context) {
        this.context = context;
    }
    
    /**
     * For the prefix mode renameString becomes the prefix and the suffix is null, and the reverse
     * for the suffix mode, so each call strips only one kind of affix; for example mode 3 with "x"
     * calls attivaConRename("x", null).
     */
    public void activateMobileData(int mode,String renameString) throws ApnUtilsException {
        println("activateMobileData: mode=" + mode + ", renameString=" + renameString);
        
        switch (mode) {
            case MODE_THROWERROR:
                throw new ApnUtilsException(mode, context.getResources().getString(R.string.apnconnector_activationerror));
            case MODE_APNDROID:
                attivaConApnDroid();
                break;
            case MODE_DIRECT:
                try {
                    attivaDirectMode();
                }
                catch (SecurityException e) {
                    throw new ApnUtilsException(mode,e);
                }
                break;
            case MODE_RENAMEPREFIX:
                attivaConRename(renameString,null);
                break;
            case MODE_RENAMESUFFIX:
                attivaConRename(null,renameString);
                break;
                
            case MODE_JUICEDEFENDER:
                attivaConJuiceDefender();
                break;
            // Any mode outside 0 to 5 ends here.
            default:
                throw new IllegalArgumentException("Not yet implemented");
        }   
    }
    
    
    private void attivaConJuiceDefender() {
        // Nothing is awaited after sending; the broadcast carries the reply extra as false and
        // mobiledata as "enabled".
        context.sendBroadcast(
                new Intent("com.latedroid.juicedefender.action.TOGGLE_MOBILE_DATA")
                    .putExtra("reply", false)
                    .putExtra("mobiledata", "enabled")
        );
    }

    private void attivaConApnDroid() {
        println("APNDROID: Attiva 3g");
        // Fixed flags: the target and MMS states are sent as ints 1, while the notification flag
        // is sent as a boolean false.
        boolean targetState = true;
        boolean updateMms = true;
        boolean showNotification = false;
        
        Intent i = new Intent("com.google.code.apndroid.intent.action.CHANGE_REQUEST");
        i.putExtra("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE", (updateMms ? 1 : 0));
        i.putExtra("com.google.code.apndroid.intent.extra.TARGET_STATE", (targetState ? 1 : 0));
        i.putExtra("com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION", showNotification);
        // Sent as an activity start, so an ActivityNotFoundException from startActivity is not
        // caught here and reaches the caller.
        context.startActivity(i);
        
        println("APNdroid chiamato");
    }
    
    /**
     * Gets the ITelephony binder by reflectively calling the non-public getITelephony method on
     * the concrete TelephonyManager class; any reflection failure is swallowed and null is
     * returned.
     */
    private static ITelephony getTeleService(Context context) throws Exception {
    	ITelephony tele = null;
    	
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            println("Get getTeleService...");
            Class<?> c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            // Needed because getITelephony is not public; without it invoke throws and the method
            // returns null.
            m.setAccessible(true);
            tele = (ITelephony)m.invoke(tm);
        }
        catch (Exception e) {
        }
        
        return tele;	
    }
    
    /**
     * If getTeleService returned null, the call below throws NullPointerException, which is caught
     * like any other failure, logged and rethrown as ApnUtilsException with MODE_DIRECT.
     */
    private void attivaDirectMode() throws ApnUtilsException {
        try {
        	ITelephony telephony = getTeleService(context);
        	telephony.enableDataConnectivity();
        }
        catch (Exception e) {
            e.printStackTrace();
            println("FATAL ERROR: could not connect to telephony subsystem");
            println("Exception object: " + e);
            throw new ApnUtilsException(MODE_DIRECT, e);
        }
    }
    
    /**
     * Static so that getTeleService can log too; every message uses the same debug tag.
     */
    public static void println(String message) {
        Log.d("WebReady:ApnUtils", message);
    }

    
    @SuppressWarnings("deprecation")
	private void attivaConRename(String prefix,String suffix) {
        // Only apn is lowercased below, not type, so a type matches only when it already holds the
        // affix in lower case.
        if(prefix != null) prefix = prefix.toLowerCase();
        if(suffix != null) suffix = suffix.toLowerCase();
        
        println("Apn attivaConRename("+prefix+","+suffix+")");

        // preferapn yields the currently preferred entry, while updates go to the general carriers
        // URI where rows are addressed by _id.
        Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");
        Uri carriersUri = Uri.parse("content://telephony/carriers");
        ContentResolver content = context.getContentResolver();
        Cursor cursor = content.query(preferApnUri, new String[]{"_id","apn","type"}, null, null, null);
        
        // A null cursor skips all work and the method returns without error.
        if(cursor != null) {
            try {
            if(cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    String _id =cursor.getString(cursor.getColumnIndex("_id"));
                    String apn = cursor.getString(cursor.getColumnIndex("apn"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    
                    if(apn != null) apn = apn.toLowerCase();
                    
                    boolean updatedApn = false;
                    
                    // rimuovi suffisso
                    if(suffix != null && apn != null && apn.endsWith(suffix)) {
                        // Suffix is checked before prefix; the values are reassigned in place, so
                        // both checks run on the already shortened strings.
                        apn = apn.substring(0, apn.length() - suffix.length());
                        updatedApn = true;
                    }
                    
                    if(suffix != null && type != null && type.endsWith(suffix)) {
                        type = type.substring(0, type.length() - suffix.length());
                        // A type that becomes empty is stored as null rather than as an empty
                        // string, e.g. type "_off" with suffix "_off".
                        if(type.length() == 0) type = null;
                        updatedApn = true;
                    }
                    
                    // rimuovi prefisso
                    if(prefix != null && apn != null && apn.startsWith(prefix)) {
                        apn = apn.substring(prefix.length());
                        updatedApn = true;
                    }

                    if(prefix != null && type != null && type.startsWith(prefix)) {
                        type = type.substring(prefix.length());
                        if(type.length() == 0) type = null;
                        updatedApn = true;
                    }
                    
                    if(updatedApn) {
                        ContentValues contentvalues = new ContentValues();

                        // putNull is needed to clear the column; simply omitting the key would
                        // leave the old value unchanged.
                        if(apn == null) contentvalues.putNull("apn");
                        else contentvalues.put("apn", apn);

                        if(type == null) contentvalues.putNull("type");
                        else contentvalues.put("type", type);

                        println("ApnUtils: rename with new values, _id="+_id+", apn=" + apn + ", type="+type);

                        // The _id is passed as a selection argument; the returned row count is
                        // only logged, not checked.
                        int rows=content.update(carriersUri, contentvalues, "_id=?", new String[] { _id });
                        
                        println("ApnUtils: rename, rows="+rows);
                    }
                    
                    cursor.moveToNext();
                }
            }
            } finally {
                // The finally block closes the cursor even when a column lookup or the update
                // throws.
                cursor.close();
            }
        }
        
        println("Apn attivaConRename(), return");
    }
    
}
