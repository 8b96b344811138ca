package it.miverix.webready;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

/** Installa nel package manager di Robolectric un'app con un'activity di avvio e la sua icona. */
class Apps {
	static ActivityInfo install(Context context, String packageName, String label) {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		ActivityInfo activity = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
		activity.nonLocalizedLabel = label;
		activity.icon = 1;
		activity.exported = true;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.WHITE);
		shadowOf(context.getPackageManager()).addDrawableResolution(packageName, 1, new BitmapDrawable(context.getResources(), icon));
		return activity;
	}
}
