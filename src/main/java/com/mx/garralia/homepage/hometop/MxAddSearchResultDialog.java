package com.mx.garralia.homepage.hometop;

import android.content.Context;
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
import com.mx.garralia.address.search.SearchKeywordDao;
import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.event.AddQuickDialItemDialogStopEvent;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialEvent;
import com.mx.garralia.quickdial.QuickDialHelper;
import com.mx.garralia.quickdial.sync.QuickDialSync;
import com.mx.garralia.tablet.DialogWindowUtils;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;

import java.util.ArrayList;

public class MxAddSearchResultDialog extends MxDialog{

	private Context context;
	private LinearLayout editContainer;
	private EditText editText;
	private PwdMxToolBar toolbar;
	private Button saveButton;
	private ListView listView;
	private ArrayList<Suggestion> keywords;
	private KeywordAdapter keywordAdapter;
	private View rootView;
	private TextView mostVisitTitle;

	private static final int MAX_KEY_WORD_LENGTH = 50;


	public MxAddSearchResultDialog(Context context){
		this(context,R.style.MxFullScreenStyle);
		this.context = context;
	}

	public MxAddSearchResultDialog(Context context, int themeResId) {
		super(context, themeResId);
		this.context = context;
	}

	/**
	 * initView has to run before super.show() so the view and listeners exist when the window
	 * appears; tablet sizing is applied before showing.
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
		// Paired with the unregister in dismiss().
		BusProvider.getInstance().register(this);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.mx_home_add_search, null);
		this.setContentView(rootView);

		toolbar=(PwdMxToolBar)rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(getContext().getString(R.string.mx_home_add_search_result));
		toolbar.setmNavigationIcon(R.drawable.max_icon_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MxAddSearchResultDialog.this.dismiss();
			}
		});
		editContainer = (LinearLayout)rootView.findViewById(R.id.ll_edittext_container);
		editText = (EditText)rootView.findViewById(R.id.et_edittext);
		// The 50-character filter on the keyword also bounds the length of the search URL built
		// from it.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_KEY_WORD_LENGTH)});

		listView = (ListView)rootView.findViewById(R.id.lv_most_visit);
		saveButton = (Button)rootView.findViewById(R.id.save_btn);
		mostVisitTitle = (TextView)rootView.findViewById(R.id.most_visit_title);

		// Giving the focusable toolbar focus keeps the keyword field from holding focus when the
		// dialog opens.
		toolbar.setFocusable(true);
		toolbar.setFocusableInTouchMode(true);
		toolbar.requestFocus();

		//保存关键字
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The input is trimmed; an empty result skips saving, moves focus to the field's
				// container and hides the keyboard.
				String et_result = editText.getText().toString().trim();
				if (!TextUtils.isEmpty(et_result)){
					String keyword = editText.getText().toString().trim();
					String url = "mx://search?word=" + keyword;
					// A matching stored URL shows the keyword error message and closes the dialog
					// without writing.
					if (QuickDialDbUtils.countUnshowingChildrenByUrl(url)){
						SnackbarManager.getInstance().showText(ApplicationHolder.getApplicationContext().getString(R.string.keyword_save_error_message));
						dismiss();
						return;
					}

					long sid = QuickDialDbUtils.addQuickDial(keyword, url);
					// Only a written row (sid not -1) marks quick dial modified, posts the add
					// event and starts a sync; the success message and dismiss follow after this
					// block.
					if(sid != -1){
						QuickDialHelper.getInstance().markModified();
						BusProvider.getInstance().post(new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_ADD));
						QuickDialSync.startSync(0, false);
					}
					SnackbarManager.getInstance().showText(ApplicationHolder.getApplicationContext().getString(R.string.save_success_message));
					dismiss();
				}else{
					editContainer.requestFocus();
					hideKeyboard();
				}
			}
		});

		// Recent keywords are loaded after the save listener is set; the same list backs the
		// adapter and the position lookup in the click handler.
		keywords = SearchKeywordDao.getInstance().getRecentKeywords();
		keywordAdapter = new KeywordAdapter(keywords);
		listView.setAdapter(keywordAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Picking a keyword only fills the field; saving still needs the save button.
				toolbar.requestFocus();
				Suggestion item = keywords.get(position);
				editText.setText(item.word);
			}
		});

	}

	/**
	 * Uses the keyword field's window token; the null check covers a call before initView has run.
	 */
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (editText != null){
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * Shows each recent keyword with the same fixed search icon; getItemId always returns 0, so
	 * rows are identified by position.
	 */
	private class KeywordAdapter extends BaseAdapter{

		private ArrayList<Suggestion> keywords;

		public KeywordAdapter(ArrayList<Suggestion> items){
			this.keywords = items;
		}

		@Override
		public int getCount() {
			return keywords.size();
		}

		@Override
		public Object getItem(int position) {
			return keywords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new row caches its views in a ViewHolder tag so recycled rows skip the
			// findViewById lookups.
			if (convertView == null){
				convertView = View.inflate(getContext(), R.layout.mx_home_add_search_item, null);
				holder = new ViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.tv_add_search);
				holder.icon = (ImageView)convertView.findViewById(R.id.iv_add_search);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.title.setText(keywords.get(position).word);
			holder.icon.setImageResource(R.drawable.qd_search_icon);

			return convertView;
		}

		class ViewHolder{
			ImageView icon;
			TextView title;
		}
	}

	@Override
	public void dismiss(){
		// Posts the stop event before unregistering, and calls super.dismiss() last.
		BusProvider.getInstance().post(new AddQuickDialItemDialogStopEvent());
		BusProvider.getInstance().unregister(this);
		super.dismiss();
	}
}
