/*
 * Lets the user add a quick-dial entry by typing a URL and a title, or by picking one of the
 * history top sites listed under the fields. Each call to show() builds the view, registers the
 * dialog on the event bus and, on tablets, resizes the window before it appears. dismiss() posts a
 * stop event and unregisters. The save handler checks and completes the URL, requires a title,
 * rejects a URL the quick-dial store already matches, then writes the entry, posts add and
 * page-skip events and starts a sync.
 */
package com.mx.garralia.homepage.hometop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.event.AddQuickDialItemDialogStopEvent;
import com.mx.garralia.event.QuickDialPageSkipEvent;
import com.mx.garralia.history.HistoryDb;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialEvent;
import com.mx.garralia.quickdial.sync.QuickDialSync;
import com.mx.garralia.tablet.DialogWindowUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.text.UrlUtils;

import java.util.ArrayList;

public class MxAddCustomUrlDialog extends MxDialog {

	private Context context;
	private LinearLayout topEditContainer;
	private EditText topEditText;
	private LinearLayout bottomEditContainer;
	private EditText bottomEditText;
	private MxToolBar toolbar;
	private Button saveButton;
	private ListView mostVisitList;
	private ArrayList<HistoryDb.HistoryItem> historyItems;
	private HistoryAdapter historyAdapter;
	private View rootView;
	private TextView mostVisitTitle;

	private final static int MSG_QUICKDIAL_EXISTS = 1;

	/**
	 * These limits are applied as input length filters in initView: the title field is capped at
	 * 50 characters and the URL field at 200.
	 */
	private static final int MAX_KEY_WORD_LENGTH = 50;

	private static final int MAX_URL_LENGTH = 200;


	public MxAddCustomUrlDialog(Context context){
		this(context,R.style.MxFullScreenStyle);
		this.context = context;
	}

	public MxAddCustomUrlDialog(Context context, int themeResId) {
		super(context, themeResId);
		this.context = context;
	}

	/**
	 * initView must run before super.show() so the content view and listeners exist when the
	 * window appears; on tablets the window size and animation are set before it is shown.
	 */
	@Override
	public void show(){
		initView();
		if(AppEnvironment.getInstance().isTablet()){
			DialogWindowUtils.sizeDialogWindow(getWindow());
			getWindow().setWindowAnimations(R.style.dialog_bottom_up_anim);
		}
		super.show();
	}

	private void initView(){
		// This registration is paired with the unregister in dismiss(), which every close path
		// here goes through.
		BusProvider.getInstance().register(this);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.mx_home_add_url, null);
		this.setContentView(rootView);

		toolbar=(MxToolBar)rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(getContext().getString(R.string.mx_home_add_custom_url));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MxAddCustomUrlDialog.this.dismiss();
			}
		});
		topEditContainer = (LinearLayout)rootView.findViewById(R.id.ll_edittext_container);
		topEditText = (EditText)rootView.findViewById(R.id.et_edittext);

		bottomEditContainer = (LinearLayout)rootView.findViewById(R.id.ll_bottom_edittext_container);
		bottomEditText = (EditText)rootView.findViewById(R.id.et_bottom_edittext);

		saveButton = (Button)rootView.findViewById(R.id.save_btn);
		mostVisitTitle = (TextView)rootView.findViewById(R.id.most_visit_title);

		topEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_URL_LENGTH)});
		bottomEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_KEY_WORD_LENGTH)});

		mostVisitList = (ListView)rootView.findViewById(R.id.lv_most_visit);
		// Top sites are read on each initView; the same list backs the adapter and the item-click
		// lookup, so a clicked position indexes it directly.
		historyItems = HistoryDb.getTopSites();
		historyAdapter = new HistoryAdapter(historyItems);
		mostVisitList.setAdapter(historyAdapter);

		// Making the toolbar focusable in touch mode and giving it focus keeps the first focus off
		// both edit fields; the item click does the same after filling them.
		toolbar.setFocusable(true);
		toolbar.setFocusableInTouchMode(true);
		toolbar.requestFocus();

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = topEditText.getText().toString().trim();
				if (!isValidUrl(url) || url.equals("http://") || url.equals("https://")){
					topEditContainer.requestFocus();
					hideKeyboard();
					return;
				}

				if (!url.startsWith("mx://") && !url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				
				String title = bottomEditText.getText().toString().trim();
				// An empty title stops the save and moves focus to the title container; the dialog
				// stays open.
				if (TextUtils.isEmpty(title)){
					bottomEditContainer.requestFocus();
					return;
				}

				// When the store reports a match for this URL, the error message is shown and the
				// dialog closes without writing anything.
				if (QuickDialDbUtils.countUnshowingChildrenByUrl(url)){
					SnackbarManager.getInstance().showText(ApplicationHolder.getApplicationContext().getString(R.string.url_save_error_message));
					dismiss();
					return;
				}

				// A result of -1 means no row was written; then no event is posted, no sync starts
				// and the dialog stays open.
				long sid = QuickDialDbUtils.addQuickDial(title, url);
				if(sid != -1){
					BusProvider.getInstance().post(new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_ADD));
					BusProvider.getInstance().post(new QuickDialPageSkipEvent(true));
					QuickDialSync.startSync(0, false);
					SnackbarManager.getInstance().showText(ApplicationHolder.getApplicationContext().getString(R.string.save_success_message));
					dismiss();
				}

			}
		});

		mostVisitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// A history row overwrites both fields; the values still go through the save
				// checks when save is pressed.
				toolbar.requestFocus();
				HistoryDb.HistoryItem item = historyItems.get(position);
				topEditText.setText(item.url);
				bottomEditText.setText(item.title);
			}
		});
	}

	/**
	 * Uses the URL field's window token; the null check covers a call made before initView has
	 * assigned the field.
	 */
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (topEditText != null){
			imm.hideSoftInputFromWindow(topEditText.getWindowToken(), 0);
		}
	}

	/**
	 * Renders history items as a title plus favicon in recycled rows; getItemId always returns 0,
	 * so rows are identified only by position.
	 */
	private class HistoryAdapter extends BaseAdapter{

		private ArrayList<HistoryDb.HistoryItem> items;

		public HistoryAdapter(ArrayList<HistoryDb.HistoryItem> items){
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row stores its icon and title views in a ViewHolder tag, so a recycled
			// convertView skips the findViewById lookups.
			if (convertView == null){
				convertView = View.inflate(getContext(), R.layout.mx_home_add_search_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.iv_add_search);
				holder.title = (TextView)convertView.findViewById(R.id.tv_add_search);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.title.setText(items.get(position).title);
			// Favicon bytes are decoded on every bind; a null favicon clears the image so a
			// recycled row does not keep the previous site's icon.
			if (items.get(position).favicon != null){
				Bitmap icon = BitmapFactory.decodeByteArray(items.get(position).favicon, 0, items.get(position).favicon.length);
				holder.icon.setImageBitmap(icon);
			} else {
				holder.icon.setImageDrawable(null);
			}
			return convertView;
		}

		class ViewHolder{
			ImageView icon;
			TextView title;
		}
	}

	private boolean isValidUrl(String url) {
		return UrlUtils.isWebUrl(url);
	}

	@Override
	public void dismiss(){
		// The stop event is posted while the dialog is still registered, then it unregisters, and
		// super.dismiss() runs last.
		BusProvider.getInstance().post(new AddQuickDialItemDialogStopEvent());
		BusProvider.getInstance().unregister(this);
		super.dismiss();

	}
}
