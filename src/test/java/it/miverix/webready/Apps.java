/*
 * Test helpers shared by the webready tests. install registers a launchable app with an icon in
 * Robolectric's package manager, and pick opens ShortcutActivity and taps an app by its label. ok
 * confirms the latest alert dialog, and shortcut chains these three to get the intent a launcher
 * would store. waitFor is the polling loop that every asynchronous check relies on.
 */
package it.miverix.webready;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Helper dei test. */
class Apps {
	/** Installa nel package manager di Robolectric un'app con un'activity di avvio e la sua icona. */
	static ActivityInfo install(Context context, String packageName, String label) {
		// Tests expect the component name to be the package name plus ".Main", for example
		// "org.example.browser.Main".
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		ActivityInfo activity = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
		activity.nonLocalizedLabel = label;
		// Icon id 1 is the id that the addDrawableResolution call below maps to this app's
		// drawable.
		activity.icon = 1;
		// Returned so that a test can set exported back to false afterwards.
		activity.exported = true;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
		// A plain white 48×48 icon; ShortcutActivityTest reads its white pixels back from the
		// shortcut icon.
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.WHITE);
		shadowOf(context.getPackageManager()).addDrawableResolution(packageName, 1, new BitmapDrawable(context.getResources(), icon));
		return activity;
	}

	/** Aspetta, facendo girare il looper principale, finché la condizione non è vera. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Idles before each check, so the first try has no delay. It gives up after 2000 tries 20
		// ms apart, about 40 seconds.
		for (int i = 0; i < 2000; i++, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out");
	}

	/** Apre ShortcutActivity, aspetta la lista delle app e tocca quella con l'etichetta data. */
	static ShortcutActivity pick(ComponentName caller, String label) throws InterruptedException {
		ActivityController<ShortcutActivity> controller = Robolectric.buildActivity(ShortcutActivity.class);
		// The caller must be set before setup so the activity sees it when created; with a caller,
		// the shortcut is returned as the result instead of broadcast.
		if (caller != null)
			shadowOf(controller.get()).setCallingActivity(caller);
		ShortcutActivity activity = controller.setup().get();
		ListAdapter list = activity.getListAdapter();
		// A one-element array, because the lambda cannot assign a local variable. If labels
		// repeat, the last match wins.
		int[] found = {-1};
		waitFor(() -> {
			for (int i = 0; i < list.getCount(); i++)
				if (label.equals(((ShortcutActivity.PopupContextMenuItem) list.getItem(i)).getText()))
					found[0] = i;
			return found[0] >= 0;
		});
		// Clicks by position, with no view and item id 0.
		activity.getListView().performItemClick(null, found[0], 0);
		return activity;
	}

	static void ok() {
		// The positive button of the options dialog that the pick opened; the looper is idled so
		// work it posts runs before the caller checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installa l'app e ne crea lo shortcut come un launcher che lo chiede, con le opzioni date spuntate. */
	static Intent shortcut(Context context, String packageName, int... options) throws InterruptedException {
		// The label is the package name itself, so pick can find the app by its package.
		install(context, packageName, packageName);
		ShortcutActivity activity = pick(new ComponentName("org.example.launcher", "org.example.launcher.Home"), packageName);
		for (int option : options)
			((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(option)).setChecked(true);
		ok();
		// The launcher caller makes the activity return the shortcut as its result, and that
		// result's shortcut intent is returned.
		return shadowOf(activity).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}
}
