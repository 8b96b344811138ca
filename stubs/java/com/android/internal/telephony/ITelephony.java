// Stand-in, compile only: the phone's hidden telephony interface, with the one member that
// ApnUtils calls. The phone (or Robolectric's android-all) supplies the real one at run time.
package com.android.internal.telephony;

public interface ITelephony {
	boolean enableDataConnectivity();
}
