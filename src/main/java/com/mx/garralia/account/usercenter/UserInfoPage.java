/*
 * Shows the signed-in user's profile as rows of a SimpleList and lets the user change the avatar,
 * open the nickname, gender, birthdate and password editors, or log out. An anonymous online user
 * sees only a guest nickname row plus the logout button. Rows are addressed by fixed numeric ids
 * shared by initInfoList, refreshUserInfo and onItemClick, so an id must change in all three at
 * once. The page is on the event bus from onCreate to onDetach, and account events refresh all
 * rows or a single one. An avatar change runs from the dialog to ImagePicker and onPathReady, then
 * saves a JPEG to a temp path. A background upload follows, and UserInfoHandler reports its
 * result.
 */
package com.mx.garralia.account.usercenter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountUtils;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.CacheDirs;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.AccountEvent;
import com.mx.garralia.pwdmaster.PwdMasterHelper;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SimpleList;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class UserInfoPage extends BaseFragment implements ImagePicker.PathCallback,
        SimpleList.OnItemClickListener {
	
	private SimpleList infoList;
	private MxToolBar toolBar;
	private Button logoutButton;
	private ImageView avatarView;
    private TextView verifyDescView;
    private TextView accountValueView;
    private SpaceStatisticsLayout spaceLayout;
	private ImagePicker avatarHelper;
	private static final int RESULT_OK = 0;
	private static final String TAG = "UserInfoPage";
	private String userId;
	private String userTag;
	/**
	 * Sentinel meaning no upload result has been recorded; the completion callback sends nothing
	 * while the value still equals it.
	 */
	private static final int UPLOAD_IMAGE_DEFAULT_RESULT = -6453;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bus registration spans onCreate to onDetach, longer than the view, which is built later
		// in onCreateView.
		BusProvider.getInstance().register(this);
		if(!AccountManager.getInstance().isOnlineAnonymous()){
			TaskManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // An empty stored password marks a light login. On a TaskManager thread, the
                    // query is first made with the second flag false and, if it returns nonzero,
                    // repeated with that flag true.
                    boolean isLightLogin = TextUtils.isEmpty(AccountManager.getInstance().getOnlineUser().password);
                    if (AccountManager.getInstance().queryUserInfo(isLightLogin, false) != 0) {
                        AccountManager.getInstance().queryUserInfo(isLightLogin, true);
                    }
                }
            });
		}
		initAvatarHelper();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// infoList, toolBar and logoutButton must be found before initToolbar, because it goes on
		// to initInfoList, which fills the list and wires the logout button.
		View view = inflater.inflate(R.layout.account_userinfo_page_layout, null);
		infoList = (SimpleList) view.findViewById(R.id.account_userinfo_list);
		toolBar = (MxToolBar) view.findViewById(R.id.toolbar);
		logoutButton = (Button)view.findViewById(R.id.log_out_btn);
		initToolbar();
		return view;
	}
	
	/**
	 * Both a general account change and a successful user-info query refresh every row (type 0).
	 */
	@Subscribe
	public void onUpdateUserInfo(AccountChangeEvent event) {
		refreshUserInfo(0);
	}
	
	@Subscribe
	public void onUserInfoSuccess(AccountEvent.AccountUserInfoSuccessEvent event) {
		refreshUserInfo(0);
	}
	
	@Subscribe
	public void onAvatarDownload(AccountEvent.AccountAvatarDownloadEvent event) {
		AccountUtils.loadAvatar(avatarView);
	}
	
	/**
	 * Types posted by UserInfoActivity after a successful edit refresh only the matching row.
	 */
	@Subscribe
	public void onRefreshUserInfo(UserInfoNotifyType type){
		refreshUserInfo(type.getType());
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Cached on each resume for the avatar flow. userId names the temp file built by
		// getAvatarPath, and the avatar file path is the copy target after a successful upload.
		userId = AccountManager.getInstance().getUserId();
		userTag = AccountManager.getInstance().getOnlineUser().getAvatarFilePath();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		BusProvider.getInstance().unregister(this);
	}
	
	private void initAvatarHelper() {
		avatarHelper = new ImagePicker(getActivity());
		avatarHelper.setCallback(this);
		// The avatar's height and width dimension resources, converted to pixels, are passed to
		// the picker along with the temp directory.
		int px = getResources().getDimensionPixelSize(R.dimen.account_avatar_height);
		int width = getResources().getDimensionPixelSize(R.dimen.account_avatar_width);
		avatarHelper.configure(AppEnvironment.tempDir, 1, 1, width, px);
	}

	private void initToolbar() {
		toolBar.setTitle(R.string.account_userinfo_message);
		toolBar.getNavigationView().setImageResource(R.drawable.max_icon_back);
		toolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		initInfoList();
	}

	private void initInfoList() {
	    //离线注册用户不显示空间状态
        if(!AccountManager.getInstance().isOnlineAnonymous()){ 
        	RippleView rippleView = (RippleView)View.inflate(getActivity(), R.layout.account_userinfo_avatar_layout, null);
        	avatarView = (ImageView) rippleView.findViewById(R.id.account_avatar_iv);
        	AccountUtils.loadAvatar(avatarView);
        	rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
				@Override
				public void onRippleComplete(RippleView rv) {
					showAvatarDialog();
				}
        	});
            // These item ids are the keys refreshUserInfo and onItemClick use: 198657 nickname,
            // 198658 level, 198659 gender, 198660 birthdate, 198661 account, 198662 password,
            // 198663 avatar and 198664 storage usage. Clicks on the avatar row go through the
            // ripple listener rather than onItemClick.
            infoList.addItemView(rippleView, 198663, 2);
            spaceLayout = new SpaceStatisticsLayout(getContext());
            infoList.addItemView(spaceLayout, 198664, 2);
            infoList.addItem(R.string.account_userinfo_nickname, AccountManager.getInstance().getOnlineUser().nickname + "", 198657);
            
            // The level text is the formatter string with its %n placeholder replaced by the
            // user's level.
            infoList.addItem(R.string.account_userinfo_level, getString(R.string.account_level_formatter).
            		replace("%n", AccountManager.getInstance().getOnlineUser().level), 198658);
            LogUtils.warn(TAG, "Gender:" + AccountManager.getInstance().getGender());
            LogUtils.warn(TAG, "Birthday:" + AccountManager.getInstance().getBirthday());
            infoList.addItem(R.string.account_userinfo_gender, AccountManager.getInstance().getGenderText(getActivity(), AccountManager.getInstance().getGenderCode()), 198659);
            infoList.addItem(R.string.account_userinfo_birthdate, AccountManager.getInstance().getBirthdayFormatted(), 198660, 2);
            
            View accView = View.inflate(getActivity(), R.layout.account_userinfo_account_vertify_state_layout, null);
            TextView keyView = (TextView)accView.findViewById(R.id.key_tv);
            keyView.setText(R.string.account_userinfo_account);
            accountValueView = (TextView)accView.findViewById(R.id.value_tv);
            accountValueView.setText( AccountManager.getInstance().getOnlineUser().accountName + "");
            verifyDescView = (TextView)accView.findViewById(R.id.description_tv);
            // Runs after verifyDescView is assigned, since updateVerifyState writes into it.
            updateVerifyState();
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the account row fills the list width
            // and wraps its height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            accView.setLayoutParams(params);
            infoList.addItemView(accView, 198661);
            
            infoList.addItem(R.string.account_userinfo_password, getString(R.string.account_userinfo_change_password_message), 198662, 2);
            
            infoList.setOnItemClickListener(this);
        }else {
            infoList.addItem(R.string.account_userinfo_nickname, getContext().getResources().getString(R.string.guest_nickname), 198657);
        }
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	int  accountType = AccountManager.getInstance().getRegisterType();
                LogUtils.info(TAG, "accountType:"+ accountType);
                // A register type of -1 is left as is; any other type is stored incremented under
                // "register_type", so 0 is saved as 1.
                if(accountType != -1){
                    SharedPrefUtils.putInt(getContext(), "register_type", ++ accountType);
                }
                //重置pwd主密码活动时间
                PwdMasterHelper.resetActiveTime();
                // After logout the account screen is started and the host activity finished, and
                // only then are the logout bus event and the analytics event sent.
                AccountManager.getInstance().logout();
                Intent i = new Intent();
                i.setClass(getActivity(), AccountActivity.class);
                startActivity(i);
                getActivity().finish();
                BusProvider.getInstance().post(new AccountEvent.AccountLogoutEvent());
                FlurryAnalytics.logEvent("user_center_logout");
            }
        });
	}
	
	private void refreshUserInfo(int type) {
		if(!AccountManager.getInstance().isOnlineAnonymous()){
			// Type 0 refreshes every text row, the avatar and the verification text. Type 1
			// reloads only the avatar, and types 2 to 4 one row each, matching the codes
			// UserInfoActivity posts. Other types, and any type for an anonymous user, change
			// nothing, which keeps these calls off views built only for signed-in users.
			if(type == 0){
				infoList.setItemValue(198657, AccountManager.getInstance().getNickname() + "");
				infoList.setItemValue(198658, getString(R.string.account_level_formatter).
						replace("%n", AccountManager.getInstance().getOnlineUser().level));
				infoList.setItemValue(198659, AccountManager.getInstance().getGenderText(getActivity(), AccountManager.getInstance().getGenderCode()));
				infoList.setItemValue(198660, AccountManager.getInstance().getBirthdayFormatted());
				AccountUtils.loadAvatar(avatarView);
				updateVerifyState();
			}else{
				if(type == 1){
					AccountUtils.loadAvatar(avatarView);
				}else if(type == 2){
					infoList.setItemValue(198657, AccountManager.getInstance().getNickname() + "");
				}else if(type == 3){
					infoList.setItemValue(198659, AccountManager.getInstance().getGenderText(getActivity(), AccountManager.getInstance().getGenderCode()));
				}else if(type == 4){
					infoList.setItemValue(198660, AccountManager.getInstance().getBirthdayFormatted());
				}
			}
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.warn(TAG, "onActivityResult —— userInfo");
		// The picker takes data, resultCode and requestCode in that order, unlike this method's
		// own parameter order.
		avatarHelper.onActivityResult(data, resultCode, requestCode);
	}
	
	private void updateVerifyState() {
	    LogUtils.warn(TAG, "1");
	    // Register type 0 shows verified for status "3" and not verified for "2", and leaves the
	    // text unchanged for any other status. Type 1 always shows verified, and other types leave
	    // the text as it was.
	    if (AccountManager.getInstance().getRegisterType() == 0){
	        LogUtils.warn(TAG, "2");
	        if("3".equals(AccountManager.getInstance().getStatus())) {
	            LogUtils.warn(TAG, "3");
	            verifyDescView.setText(getString(R.string.account_userinfo_vertify_success_message));
	        }else if("2".equals(AccountManager.getInstance().getStatus())) {
	            LogUtils.warn(TAG, "4");
	            verifyDescView.setText(getString(R.string.account_userinfo_not_vertify_message));
	        }
	    }else if (AccountManager.getInstance().getRegisterType() == 1){
	        LogUtils.warn(TAG, "5");
	        verifyDescView.setText(getString(R.string.account_userinfo_vertify_success_message));
	    }
	}

	@Override
	public void onItemClick(View view, int id) {
		PageCallback callback = null;
		// Actions go to the host only when it implements PageCallback; with UserInfoActivity,
		// codes 2 to 5 open the nickname, gender, birthdate and password pages. Ids without a
		// case, such as the level and account rows, do nothing.
		if(getActivity() instanceof PageCallback) {
			callback = (PageCallback) getActivity();
		}
		switch(id) {
		case 198657:
			if(callback != null) {
				callback.handleAction(2, null);
			}
			break;
		case 198659:
			if(callback != null) {
				callback.handleAction(3, null);
			}
			break;
		case 198660:
			if(callback != null) {
				callback.handleAction(4, null);
			}
			break;
		case 198662:
			if(callback != null) {
				callback.handleAction(5, null);
			}
			break;
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	
    private void showAvatarDialog() {
        View localView = View.inflate(getActivity(), R.layout.account_userinfo_change_avatar_dialog_layout, null);
        final Dialog localDialog = new MxAlertDialog.Builder(getActivity())
        	.setView(localView)
        	.setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING | MxAlertDialog.FLAG_NO_HORIZONTAL_PADDING | MxAlertDialog.FLAG_NO_BOTTOM_PADDING)
        	.setActivityWidth(getActivity()).create();
        localDialog.show();
        View.OnClickListener mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button has no case and falls to default; every button dismisses the
                // dialog after its action.
                switch (v.getId()) {
                default:
                    break;
                case R.id.camera_btn:
                    avatarHelper.startCamera();
                    break;
                case R.id.photo_album_btn:
                    avatarHelper.startGallery();
                    break;
                }
                localDialog.dismiss();
            }
        };
        localView.findViewById(R.id.camera_btn).setOnClickListener(mListener);
        localView.findViewById(R.id.photo_album_btn).setOnClickListener(mListener);
        localView.findViewById(R.id.cancel_btn).setOnClickListener(mListener);
    }

    @Override
    public void onPathReady(final String path) {
        // A null path, or a file BitmapFactory cannot decode, ends the flow without saving or
        // uploading.
        if (path != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
            	saveAndUploadAvatar(bitmap);
            }
        }
    }

    private void saveAndUploadAvatar(final Bitmap bm) {
        String head = AccountManager.getInstance().getOnlineUser().getAvatarFilePath();
        if(!TextUtils.isEmpty(head))
            LogUtils.warn(TAG, head +"; " + new File(head).isDirectory());
        //选择的头像，负责存到缓存处
        ImageUtils.saveBitmap(bm, getAvatarPath(), Bitmap.CompressFormat.JPEG, 60);
        //上传头像到服务器
        uploadAvatar(getAvatarPath());
    }

    private void uploadAvatar(final String path) {
        LogUtils.warn("filename", "updateHeadIcon  filename: " + path);
        // Only a non-empty path to an existing file is uploaded, and the saved image is shown
        // right away as a local preview while the upload runs.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            showAvatar(ImageUtils.decodeFromFile(new File(path)));
            // An AtomicInteger carries the result from the worker thread that uploads to the
            // completion callback that reads it.
            final AtomicInteger uploadResult = new AtomicInteger(UPLOAD_IMAGE_DEFAULT_RESULT);
            TaskManager.getInstance().executeWithCallback(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread: the file is turned into a data URI, and
                        // AccountManager.uploadAvatar returns the result code.
                        String dataUri = AccountUtils.getAvatarDataUri(path);
                        uploadResult.set(AccountManager.getInstance().uploadAvatar(dataUri));
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Only a recorded result is sent, as the message code to a freshly created
                        // handler. The reset back to the sentinel means a second run of this
                        // callback sends nothing.
                        if (uploadResult.get() != UPLOAD_IMAGE_DEFAULT_RESULT) {
                            createHandler().sendEmptyMessage(uploadResult.get());
                            uploadResult.set(UPLOAD_IMAGE_DEFAULT_RESULT);
                        }
                    }
                });
        }
    }

    private void showAvatar(Bitmap bm) {
        // A bitmap is shown cropped to a circle; with null, the stored avatar is reloaded instead,
        // but only while the fragment is attached to an activity.
        if(avatarView != null && bm != null) {
            avatarView.setImageBitmap(ImageUtils.toCircle(bm));
        }else if(getActivity()!= null){
            if(avatarView != null)
                AccountUtils.loadAvatar(avatarView);
        }
    }

    private String getAvatarPath() {
        // The temp file is named by the user id cached in onResume, so each account gets its own
        // file in the temp directory.
        return CacheDirs.getTempDir() + userId;
    }

    private String getUserTag(){
        return userTag;
    }
	
	/**
	 * Each upload result gets a new handler, bound like any no-argument Handler to the looper of
	 * the calling thread.
	 */
	public Handler createHandler() {
		return new UserInfoHandler(this);
	}
	
	static class UserInfoHandler extends Handler {
	    /**
	     * A weak reference lets a queued message run without keeping the page alive.
	     */
	    private WeakReference<UserInfoPage> pageRef;
        
        public UserInfoHandler(UserInfoPage page) {
            pageRef = new WeakReference<UserInfoPage>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Code 0 means success, and the uploaded temp file is copied to the account's
                // avatar path. Any other code, or an exception in either branch, shows the failure
                // message and reloads the stored avatar over the local preview.
                if (msg.what == 0) {
                    SnackbarManager.getInstance().showTextResource(R.string.account_userinfo_change_avatar_success_message);
                    FileUtils.copyFile(pageRef.get().getAvatarPath(),
                            pageRef.get().getUserTag());
                } else {
                    SnackbarManager.getInstance().showTextResource(R.string.account_userinfo_change_avatar_failure_message);
                    if (pageRef != null && pageRef.get() != null) {
                        pageRef.get().showAvatar(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarManager.getInstance().showTextResource(R.string.account_userinfo_change_avatar_failure_message);
                if (pageRef != null && pageRef.get() != null) {
                    pageRef.get().showAvatar(null);
                }
            }
        }
    };
    
}
