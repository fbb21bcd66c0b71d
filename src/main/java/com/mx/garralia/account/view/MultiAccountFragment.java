/*
 * Lists the saved accounts, newest login first, in swipeable rows with a delete button, and sends
 * the user to the next page by passing a result tag to accountListener. Choosing an account, by
 * row click, ripple completion or an unfinished auto login found in onResume, goes through
 * onAccountSelected. Anonymous accounts log in on a background executor and open the main activity
 * at once. Other accounts copy their name, password and extra data into the shared getAccountInfo
 * object, then open the password page when 30 or more days have passed since logout, or the
 * loading page otherwise. Deleting a row removes it locally and posts a DeleteUserEvent on the
 * bus.
 */
package com.mx.garralia.account.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.widget.SlideBaseAdapter;
import com.mx.garralia.account.widget.SlideListView;
import com.mx.garralia.event.DeleteUserEvent;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.statistics2.StatisticsManager;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.garralia.widget.RippleView;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.image.transform.CircleTransformation;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 多用户管理页面
 */

public class MultiAccountFragment extends AbstractAccountBaseFragment{
	private static final String LOG_TAG = "MultiAccountFragment";
	private SlideListView accountListView;
	private AccountListAdapter accountAdapter;

	@Override
	protected void prepareStyle() {
		style.hint = "";
		style.visibility = View.INVISIBLE;
		style.tipVisibility = View.GONE;
		style.focusVisibility = View.VISIBLE;
		style.errorText = getLocalizedString(R.string.account_next_add_new_account);
		style.hiddenVisibility = View.VISIBLE;
		style.loadingVisibility = View.VISIBLE;
	}

	@Override
	protected ViewGroup createContentView(LayoutInflater inflater) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.account_multi_layout,
				null);
		initViews(view);
		return view;
	}

	private void initViews(ViewGroup view) {

		accountListView = (SlideListView) view.findViewById(R.id.slide_list_view);
		// The footer is added before setAdapter, which older ListView versions require.
		addFooterGap();
		accountAdapter = new AccountListAdapter(getContext(), AccountManager.getInstance()
				.getDisplayUsers());
		accountListView.setAdapter(accountAdapter);
		accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				List<AccountInfo2> users = AccountManager.getInstance().getDisplayUsers();
				// The footer gap sits after the last account, so its position equals the user
				// count; with 3 users the footer is position 3 and is ignored.
				if (position < users.size()) {
					onAccountSelected(users.get(position));
				}
			}
		});

		FragmentActivity context = getActivity();
		if (context instanceof AccountActivity) {
			((AccountActivity) context).setToolbarVisibility(View.INVISIBLE);
		}
	}

	private void addFooterGap() {
		if (accountListView != null) {
			final View gapView = new View(getContext());
			gapView.setBackgroundColor(getResources().getColor(R.color.account_gap_view_bg_color));
			// The footer is added with no data object and marked selectable.
			accountListView.addFooterView(gapView, null, true);
			accountListView.setFooterDividersEnabled(true);
		}
	}

	@Override
	public void onShowAnimation() {
		setAccountType(4);
		super.onShowAnimation();
	}

	public class AccountListAdapter extends SlideBaseAdapter {

		private List<AccountInfo2> accounts;

		/**
		 * The list is kept by reference, so the sort below and later row deletions both change the
		 * caller's list.
		 */
		public AccountListAdapter(Context context, ArrayList<AccountInfo2> accounts) {
			super(context);
			this.accounts = accounts;
			// Most recent login first. Equal times return 0 and keep their order. The sort changes
			// the list passed in.
			Collections.sort(this.accounts, new Comparator() {
				public int compare(Object o1, Object o2) {
					return compareAccounts((AccountInfo2) o1, (AccountInfo2) o2);
				}

				public int compareAccounts(AccountInfo2 user1, AccountInfo2 user2) {
					// Example: login times 200 and 100 give -1, so the account with 200 comes
					// first.
					if (user1.lastLoginTime == user2.lastLoginTime) {
						return 0;
					}
					return user1.lastLoginTime > user2.lastLoginTime ? -1 : 1;
				}
			});
		}

		@Override
		public SlideListView.SlideItemView getSlideItemView(int position) {
			return super.getSlideItemView(position);
		}

		@Override
		public int getFrontLayoutId(int position) {
			return R.layout.row_front_view;

		}

		@Override
		public int getLeftBackLayoutId(int position) {
			return 0;
		}

		@Override
		public int getRightBackLayoutId(int position) {
			return R.layout.row_right_back_view;
		}

		@Override
		public int getViewTypeCount() {
			// A single view type is enough because every row uses the same front and back layouts.
			return 1;
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change when a row above is deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row caches its child views in a ViewHolder tag; recycled rows reuse it and
			// skip the lookups.
			if (convertView == null) {
				convertView = createItemView(position);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.account);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.account_avatar);
				holder.deleteButton = (ImageView) convertView.findViewById(R.id.del_password_btn);
				holder.passwordContainer = (RippleView) convertView.findViewById(R.id.password_info_container);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// final so the listeners created below can capture this row's account.
			final AccountInfo2  account = accounts.get(position);

			// With the memory cache skipped and no disk cache, the avatar is loaded again on every
			// bind; the default avatar shows while it loads, and the result is cropped to a
			// circle.
			Glide.with(MultiAccountFragment.this).load(account.getAvatarUrl()).skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.placeholder(R.drawable.account_default_user_avator)
					.transform(new BitmapTransformation[]{new CircleTransformation(getActivity())})
					.into(holder.avatarView);
			holder.nameView.setText(account.accountName);
			// Listeners are set again on each bind because recycled rows would otherwise still
			// point at their previous account.
			holder.passwordContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
				@Override
				public void onRippleComplete(RippleView rippleView) {
					onAccountSelected(account);
				}
			});

			// Some row layouts may lack a delete button, so it is checked for null.
			if (holder.deleteButton != null) {
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes by the position captured at bind time, then notifyDataSetChanged
						// rebinds every row so later rows get their new positions.
						accounts.remove(position);
						deleteAccount(account);
						notifyDataSetChanged();
						UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
								.setPageType("Registerlogin").withModule("deleteacountlist").setEnableFlag("accListPage"));
					}
				});
			}

			return convertView;
		}

		class ViewHolder {
			private TextView nameView;
			private ImageView avatarView;
			private ImageView deleteButton;
			private RippleView passwordContainer;
		}
	}

	@Override
	protected String getPageName() {
		return "tag_multi_account_login";
	}

	@Override
	public void onResume() {
		super.onResume();

		// An unfinished auto login is resumed as if the user had picked that account; a null
		// result is only logged by onAccountSelected.
		if (AccountManager.getInstance().hasIncompleteAutoLogin()) {
			AccountInfo2 user = AccountManager.getInstance().loadAutoLoginUser();
			onAccountSelected(user);
		}

	}

	@Override
	void onClickNext() {
		// Adding a new account leads to the login page.
		showLoginPage();
		FlurryAnalytics.logEvent("login_add_new_account");
		UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
				.setPageType("Registerlogin").withModule("addacountlist").setEnableFlag("accListPage"));
	}

	public void showLoginPage() {
		accountListener.onResult(getPageName(), "tag_account_login");
	}

	private void onAccountSelected(AccountInfo2  account) {

		if (account != null) {
			if (AccountManager.getInstance().isAnonymous(account)) {
				// Anonymous login runs in the background and enterMainActivity is called without
				// waiting for it to finish.
				AsyncExecutor.getInstance().execute(new Runnable() {
					public void run() {
						AccountManager.getInstance().loginAnonymous();
					}
				});
				UeipAnalytics.getInstance().sendEvent(
						EventBuilder.create().setDataType("ui")
								.setPageType("Registerlogin").withModule("login")
								.setEnableFlag("accListPage"));
				enterMainActivity();

			} else {
				int overdues = StatisticsManager.getInstance().getDaysSinceLogout(
						account.userId);

				// Credentials go into the shared account info before the page changes, so the next
				// page can read them.
				getAccountInfo().userName = account.accountName;
				getAccountInfo().password = account.password;
				getAccountInfo().loginExtra = account.loginExtra;
				// getAccountType throws if the account name is empty.
				getAccountInfo().type = getAccountType(account.accountName);

				// Example: 29 days goes to the loading page, 30 days to the password page.
				if (overdues >= 30) {
					accountListener.onResult(getPageName(), "tag_account_input_pwd");
					// The event origin is chosen from the account type: 2 is a phone login,
					// anything else an email login.
					UeipAnalytics.getInstance().sendEvent(
							EventBuilder.create().setDataType("ui").setPageType("Registerlogin")
									.withModule("login").setEnableFlag("accListPage")
									.setOrigin(getAccountInfo().type == 2 ? "phoneLoginError" : "mailLoginPage")
									.setExtraData("密码过期"));
				} else {
					accountListener.onResult(getPageName(), "tag_account_loading");
				}
			}
		} else {
			LogUtils.info(LOG_TAG, "user is null");
		}
	}

	private void deleteAccount(AccountInfo2  account) {
		// Only posts the event; the row has already been removed from the adapter's list by the
		// caller.
		BusProvider.getInstance().post(new DeleteUserEvent(account));
	}

	 /**
	 * @param account phone or email
     * @return 1 for an e-mail address, 2 for a phone number
     */
	private int getAccountType(String account) {

		if (TextUtils.isEmpty(account)) {
			throw new IllegalArgumentException("verifyAccountType account is null");
		}

		return account.contains("@") ? 1
				: 2;
	}

}
