/*
 * Lets the user turn one of the device's launcher activities into a home-screen shortcut that
 * opens ApnConnectorActivity with the chosen package, activity name and option flags. onCreate
 * fills a ListaMenuAdapter with one PopupContextMenuItem per launcher activity. A Worker thread
 * then calls loadInfos on each item to fill in its label and icon, while a main-thread Handler
 * refreshes the list at growing intervals. Tapping a row opens a dialog whose checkboxes start
 * from a hidden default set read from preferences. OK builds the install-shortcut intent with
 * createShortcut, then either broadcasts it or returns it as the activity result.
 */
package it.miverix.webready;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.miverix.utils.Worker;

import java.util.ArrayList;
import java.util.List;

public class ShortcutActivity extends ListActivity {

	/**
	 * Extra keys that createShortcut puts on the intent for ApnConnectorActivity: PACKAGENAME and
	 * ACTIVITYNAME name the picked launcher activity, and the other four carry the dialog's
	 * checkbox states.
	 */
	public static final String WEBREADY_EXTRA_IMMEDIATE = "it.miverix.webready.extra.IMMEDIATE";
	public static final String WEBREADY_EXTRA_BACKGROUND = "it.miverix.webready.extra.BACKGROUND";
	public static final String WEBREADY_EXTRA_PACKAGENAME = "it.miverix.webready.extra.PACKAGENAME";
	public static final String WEBREADY_EXTRA_ACTIVITYNAME = "it.miverix.webready.extra.ACTIVITYNAME";
	public static final String WEBREADY_EXTRA_ASKBEFORECONNECT = "it.miverix.webready.extra.ASKBEFORECONNECT";
	public static final String WEBREADY_EXTRA_TURNOFFWIFI = "it.miverix.webready.extra.TURNOFFWIFI";

	// Per calcolare l'altezza della lista
	private static final int LIST_PREFERED_HEIGHT = 65;

	/**
	 * Settings shared with MainActivity: onCreate reads checkbox defaults from it, using each
	 * checkbox's tag as the key, and the dialog's OK handler writes lastShortcut.
	 */
	private SharedPreferences prefs;

	// Adattatore lista delle icone
	protected class ListaMenuAdapter extends BaseAdapter {

		/**
		 * Supplies resources, theme and the context for new TextViews in getView.
		 */
		private Context context = null;

		// Lista delle icone nella lista
		private ArrayList<PopupContextMenuItem> mItems = new ArrayList<PopupContextMenuItem>();

		// Costruttore
		public ListaMenuAdapter(Context context) {
			this.context = context;
		}

		// Aggiungi una voce alla lista
		public void addItem(PopupContextMenuItem menuItem) {

			mItems.add(menuItem);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		/**
		 * Returns the item's actionTag; onCreate gives every item 0, so all rows share id 0 and
		 * onListItemClick works by position.
		 */
		@Override
		public long getItemId(int position) {
			PopupContextMenuItem item = (PopupContextMenuItem) getItem(position);
			return item.actionTag;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PopupContextMenuItem item = (PopupContextMenuItem) getItem(position);
			Resources res = context.getResources();
			// The list only hands back views this adapter created, so the cast holds; fixed
			// styling is applied only to new views below, while tag, text and icon are rebound on
			// every call because a recycled view still shows the previous row.
			TextView temp = (TextView) convertView;

			// Crea la view
			if (temp == null) {
				temp = new TextView(context);

				AbsListView.LayoutParams param = new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				temp.setLayoutParams(param);
				temp.setPadding((int) toPixel(res, 15), 0, (int) toPixel(res, 15), 0);
				temp.setGravity(Gravity.CENTER_VERTICAL);
				Theme th = context.getTheme();

				// Imposta il testo come large
				TypedValue tv = new TypedValue();
				// The large text style is applied only if the theme resolves the attribute;
				// otherwise the TextView keeps its default appearance.
				if (th.resolveAttribute(android.R.attr.textAppearanceLarge, tv,
						true))
					temp.setTextAppearance(context, tv.resourceId);

				// Converts LIST_PREFERED_HEIGHT from dip to pixels for the row's minimum height,
				// e.g. 65 dip at density 2.0 gives 130 px.
				temp.setMinHeight((int) toPixel(res, LIST_PREFERED_HEIGHT));
				temp.setCompoundDrawablePadding((int) toPixel(res, 14));

			}

			temp.setTag(item);
			temp.setText(item.getText());
			// setCompoundDrawables draws the drawable at its existing bounds, so an icon shows
			// only after loadInfos has sized it; until then image is null and the row shows text
			// only.
			temp.setCompoundDrawables(item.getImage(), null, null, null);
			return temp;
		}

		/**
		 * Converts dip to pixels with the display density, e.g. 15 dip at density 1.5 gives 22.5,
		 * which callers truncate to 22.
		 */
		private float toPixel(Resources res, int dip) {

			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
					res.getDisplayMetrics());
		}

	}

	private ListaMenuAdapter menuAdapter = null;

	// Voce di un menu
	protected class PopupContextMenuItem {
		/**
		 * text and image are volatile because the Worker thread writes them in loadInfos while
		 * getView reads them on the main thread; each new reference becomes visible to the other
		 * thread.
		 */
		private volatile CharSequence text; // Etichetta del menu
		private volatile Drawable image; // Immagine della voce del menu
		final public int actionTag; // per identificare il tipo di azione
									// scatenata dalla voce
		private final ActivityInfo activityInfo;

		/**
		 * Replaces the package-name text set in onCreate with the activity's label, and the null
		 * image with its icon; each call reloads and overwrites both, so the worker and
		 * createShortcut may each run it for the same item.
		 */
		private void loadInfos() {

			String label = activityInfo.loadLabel(mPackageManager).toString();
			if (label == null)
				label = mPackageManager
						.getApplicationLabel(activityInfo.applicationInfo).toString();
			setText(label);

			Drawable icon = activityInfo.loadIcon(mPackageManager);
			float px = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, LIST_PREFERED_HEIGHT,
					getResources()
							.getDisplayMetrics());
			// Makes the icon square at 70% of the row height, e.g. 130 px rows give 0.7 × 130 = 91
			// px bounds; createShortcut later uses these bounds to rasterize non-bitmap icons.
			icon.setBounds(0, 0, (int) (0.7f * px), (int) (0.7f * px));
			setImage(icon);
		}

		public PopupContextMenuItem(PackageManager packageManager,
				ActivityInfo activityInfo, CharSequence text, Drawable image,
				int actionTag) {
			this.text = text;
			this.image = image;
			this.actionTag = actionTag;
			this.activityInfo = activityInfo;

		}

		public CharSequence getText() {
			return text;
		}

		public void setImage(Drawable image) {
			this.image = image;
		}

		public void setText(CharSequence text) {
			this.text = text;
		}

		private Drawable getImage() {
			return image;
		}
	}// PopupContextMenuItem

	private PackageManager mPackageManager;

	/**
	 * Builds the install intent from the item and the dialog's options and sends it as a
	 * broadcast.
	 */
	private void sendShortcut(PopupContextMenuItem item, View optionsView) {

		Intent i = createShortcut(item, optionsView);
		sendShortcut(i);

	}

	private void sendShortcut(Intent i) {

		sendBroadcast(i);

	}

	/**
	 * Calls loadInfos first, so the label and icon are current even if the worker has not reached
	 * this item yet. optionsView must come from the shortcutactivity_options layout, because five
	 * checkboxes are looked up in it by id.
	 */
	private Intent createShortcut(PopupContextMenuItem item, View optionsView) {

		if (item == null)
			throw new IllegalArgumentException("Item was null");

		item.loadInfos();

		Intent shortcutIntent = new Intent();
		shortcutIntent.setAction(Intent.ACTION_VIEW);
		shortcutIntent.setComponent(new ComponentName(getPackageName(),
				ApnConnectorActivity.class.getName()));
		shortcutIntent.putExtra(
				ShortcutActivity.WEBREADY_EXTRA_ACTIVITYNAME,
				item.activityInfo.name);
		shortcutIntent.putExtra(
				ShortcutActivity.WEBREADY_EXTRA_PACKAGENAME,
				item.activityInfo.packageName);
		shortcutIntent
				.putExtra(
						ShortcutActivity.WEBREADY_EXTRA_BACKGROUND,
						((CheckBox) optionsView
								.findViewById(R.id.shortcutActivity_checkBackground))
								.isChecked());
		shortcutIntent
				.putExtra(
						ShortcutActivity.WEBREADY_EXTRA_IMMEDIATE,
						((CheckBox) optionsView
								.findViewById(R.id.shortcutActivity_checkImmediate))
								.isChecked());
		shortcutIntent
				.putExtra(
						ShortcutActivity.WEBREADY_EXTRA_ASKBEFORECONNECT,
						((CheckBox) optionsView
								.findViewById(R.id.shortcutActivity_checkAskBeforeConnect))
								.isChecked());
		shortcutIntent
				.putExtra(
						ShortcutActivity.WEBREADY_EXTRA_TURNOFFWIFI,
						((CheckBox) optionsView
								.findViewById(R.id.shortcutActivity_checkTurnOffWifi))
								.isChecked());
		// NEW_TASK lets the launcher start the intent from outside any task, and CLEAR_TOP closes
		// activities above an existing ApnConnectorActivity instead of stacking another.
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Intent addIntent = new Intent();

		// The outer intent carries the launch intent, the name and the icon, which the receiving
		// launcher uses to create the shortcut.
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.getText());

		// An icon extra is added only when an image exists, which is the case after the loadInfos
		// call above.
		if (item.getImage() != null) {
			CheckBox checkIcon = (CheckBox) optionsView
					.findViewById(R.id.shortcutActivity_checkIcon);
			Drawable image = item.getImage();
			Bitmap orig;
			// A BitmapDrawable's own bitmap is used at its native size, which may differ from the
			// bounds that loadInfos set.
			if (image instanceof BitmapDrawable)
				orig = ((BitmapDrawable) image).getBitmap();
			else {
				// Icone vettoriali o a livelli: disegnate su una bitmap della misura impostata da loadInfos
				orig = Bitmap.createBitmap(image.getBounds().width(),
						image.getBounds().height(), Bitmap.Config.ARGB_8888);
				image.draw(new Canvas(orig));
			}
			// Draws the app's badge in the bottom-right corner with a 2 px margin, e.g. a 96×96
			// icon and a 24×24 badge put the badge at (70, 70).
			if (checkIcon.isChecked()) {
				Bitmap drawed = Bitmap.createBitmap(orig.getWidth(),
						orig.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(drawed);
				Bitmap over = BitmapFactory.decodeResource(getResources(),
						R.drawable.shortcut_icon);

				canvas.drawBitmap(orig, 0, 0, null);
				canvas.drawBitmap(over, orig.getWidth() - over.getWidth() - 2,
						orig.getHeight() - over.getHeight() - 2, null);
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, drawed);
			} else {
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, orig);
			}
		}
		// Broadcast action that launchers listen for to install a shortcut; the same intent is
		// also returned as the result when there is a caller.
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		return addIntent;

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Goes by position, because getItemId is the same for every row.
		showOptionsDialog(position);

	}

	private void showOptionsDialog(final int itemIndex) {

		final PopupContextMenuItem item = (PopupContextMenuItem) getListAdapter()
				.getItem(itemIndex);
		// A fresh copy of the options layout is inflated each time, so changes made in the dialog
		// never alter the hidden defaults.
		final View optionsView = LayoutInflater.from(this).inflate(
				R.layout.shortcutactivity_options, null);

		// Imposta le opzioni
		LinearLayout defaultOptions = (LinearLayout) findViewById(R.id.shortcutactivity_optionslinear);
		// The hidden default options are found through the activity's view tree and their states
		// are copied by id into the dialog's copy; this relies on both inflations of the same
		// layout sharing ids.
		for (int i = 0; i < defaultOptions.getChildCount(); i++) {
			View child = defaultOptions.getChildAt(i);
			if (child instanceof CheckBox) {
				((CheckBox) optionsView.findViewById(child.getId()))
						.setChecked(((CheckBox) child).isChecked());
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);

		builder.setIcon(android.R.drawable.ic_menu_add);

		// Ripristina messaggi
		optionsView.findViewById(R.id.shortcutactivity_dialogMessage)
				.setVisibility(View.VISIBLE);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s;

						// Stores the hash of targetActivity, which is set for activity aliases, or
						// otherwise of the package name, as lastShortcut.
						if (item.activityInfo.targetActivity != null)
							s = item.activityInfo.targetActivity;
						else
							s = item.activityInfo.packageName;

						prefs.edit().putInt("lastShortcut", s.hashCode())
								.commit();

						// Crea lo shortcut
						if (getCallingActivity() == null)
							// Invia lo shortcut
							sendShortcut(item, optionsView);
						else
							// Invia il risultato
							setResult(RESULT_OK,
									createShortcut(item, optionsView));
						// finish follows both branches: with no calling activity the shortcut is
						// broadcast, and when started for a result it is returned through
						// setResult instead.
						finish();
					}

				});

		builder.setTitle(R.string.shortcutActivity_addShortcut);
		builder.setView(optionsView);
		AlertDialog diag = builder.create();
		diag.show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences(MainActivity.SETTINGS_PREFERENCENAME, 0);

		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.shortcutactivity_layout);
		LinearLayout linear = (LinearLayout) findViewById(R.id.shortcutActivity_linear);

		// Aggiungi le opzioni
		ViewGroup defaultOptions = (ViewGroup) LayoutInflater.from(this)
				.inflate(R.layout.shortcutactivity_options, null);
		// The hidden option set is added to the activity layout and serves as the store of default
		// checkbox states that showOptionsDialog copies from.
		defaultOptions.setVisibility(View.GONE);
		linear.addView(defaultOptions, 0);
		for (int i = 0; i < defaultOptions.getChildCount(); i++) {
			View child = defaultOptions.getChildAt(i);
			if (child instanceof CheckBox) {
				final CheckBox checkbox = (CheckBox) child;
				// Each checkbox's tag is its preference key; a key not yet saved reads as false.
				final String key = (String) checkbox.getTag();
				checkbox.setChecked(prefs.getBoolean(key, false));
			}
		}

		// Indica il caricamento in corso
		setProgressBarIndeterminateVisibility(true);

		// Contiene l'activity che ha chiamato questa
		ComponentName callingActivity = getCallingActivity();
		if (callingActivity == null) {
			if (ApnConnectorActivity.println_debug())
				ApnConnectorActivity.println("callingActivity: null");
		} else if (ApnConnectorActivity.println_debug()) {
			ApnConnectorActivity.println("callingActivity: "
					+ callingActivity.getClassName());
		}

		// Imposta il settaggio per il text filter
		getListView().setTextFilterEnabled(true);

		mPackageManager = getPackageManager();

		// Crea un adattatore
		menuAdapter = new ListaMenuAdapter(this);

		// Crea la lista delle activity disponibili
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Only activities that show in the launcher are listed; an empty result leaves the list
		// empty and the worker ends at once.
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> activities = mPackageManager.queryIntentActivities(
				intent, 0);

		// Items start with the package name as their text and no icon until loadInfos runs.
		for (ResolveInfo info : activities)
			menuAdapter.addItem(new PopupContextMenuItem(mPackageManager,
					info.activityInfo, info.activityInfo.packageName, null, 0));

		// Handler per aggiornare la lista
		final Handler updateListHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// The Handler is created on the main thread in onCreate, so this refresh runs
				// there even though the worker thread sends the messages.
				menuAdapter.notifyDataSetChanged();
			}

		};

		// Imposta l'adapter
		setListAdapter(menuAdapter);

		// Carica le informazioni in background
		Worker loadInfos = new Worker(0, null) {

			@Override
			protected void onWorkerRun(Bundle result) throws Exception {

				// The refresh interval starts at 200 ms and grows by 200 ms after each refresh up
				// to 2000 ms: 200, 400, 600 … 2000.
				long aspetta = 200;
				long time = System.currentTimeMillis();

				int index = 0;
				while (true) {

					if (System.currentTimeMillis() - time > aspetta) {
						time = System.currentTimeMillis();
						updateListHandler.sendEmptyMessage(0);
						aspetta = Math.min(200 + aspetta, 2000);
					}
					int length = menuAdapter.getCount();

					// The item count is fixed once onCreate has filled the adapter, so the loop
					// ends after the last item is loaded.
					if (index > length - 1)
						break;
					else if (index < length) {

						PopupContextMenuItem item = (PopupContextMenuItem) menuAdapter
								.getItem(index);
						item.loadInfos();

						index++;
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException ignored) {
						}

					}

				}// while

			}

		};
		// On either completion or error the list gets a final refresh and the progress spinner is
		// hidden.
		loadInfos.setListenerStatus(new Worker.WorkerListenerStatus() {

			@Override
			public void onWorkerError(Worker worker, Intent arguments,
					Exception error) {
				updateListHandler.sendEmptyMessage(0);
				setProgressBarIndeterminateVisibility(false);
			}

			@Override
			public void onWorkerComplete(Worker worker, Intent arguments,
					Bundle result) {
				updateListHandler.sendEmptyMessage(0);
				setProgressBarIndeterminateVisibility(false);
			}

			@Override
			public void onWorkerProgress(Worker worker, Intent arguments,
					Bundle progress, String progressMessage, int progressValue) {

			}

			@Override
			public void onWorkerFinish(Worker thisWorker, Intent arguments) {
			}
		});
		// Starts the loading once the adapter is set, so the list appears with placeholder texts
		// at once.
		loadInfos.start();

	}

}
