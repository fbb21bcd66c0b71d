/*
 * Shows the signed-in user's alias addresses and drives their loading. initViews restores the
 * cached user info from preferences, applies stored host settings and, if a user id exists and the
 * network is up, asks FakeMailManager for user info; the result callbacks update the shared
 * userInfo and mailListResult objects, write to preferences or FakeMailDao, and post messages to
 * the handler. The chain runs user info, then address list, then a database sync, then a read of
 * the table into the adapter. The handler gives UI feedback only while isActive is set between
 * onResume and onPause.
 */
package com.mx.garralia.fakemail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.fakemail.FakeMailManager.AddressList;
import com.mx.garralia.fakemail.FakeMailManager.ApiResult;
import com.mx.garralia.fakemail.FakeMailManager.FakeAddress;
import com.mx.garralia.fakemail.FakeMailManager.FakeMailInfo;
import com.mx.garralia.utils.WindowUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SkinDividerDecoration;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FakeMailFragment extends MxFragment implements FakeMailAdapter.OnRecyclerClickListener, FakeMailResultListener {
    private final String TAG = "FakeMailFragment";
    /**
     * Prefix of the preferences key holding one user's info as JSON, e.g. USER_INFO_REF_123 for
     * user id 123.
     */
    private final String userInfoKeyPrefix = "USER_INFO_REF_";

    /**
     * Limit of the first address page; a larger server total triggers one more request for
     * everything.
     */
    private final int pageSize = 1000;
    /**
     * Handler message codes: local table loaded, user info arrived, address list synced, and
     * toggle result.
     */
    private final int msgLocalLoad = 0;
    private final int msgUserInfo = 1;
    private final int msgMailList = 2;
    private final int msgUpdateAddress = 3;

    private View rootView = null;
    private MxToolBar toolbar = null;
    private LinearLayout emptyHint = null;
    private RelativeLayout mainContainer = null;
    private RecyclerView recyclerView = null;
    private FakeMailAdapter adapter = null;

    private AddressList mailListResult = null;
    private FakeMailInfo userInfo = null;
    /**
     * Cleared in onPause and set in onResume; while it is false the handler skips snackbars,
     * follow-up requests, local reloads and notifyDataSetChanged, though a local load still hands
     * its data to the adapter.
     */
    private boolean isActive = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onFakeMailEvent receives bus events
        // for the fragment's whole lifetime, not only while visible.
        BusProvider.getInstance().register(this);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fakemail_page, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FakeMailManager.reset();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
    }

    protected void initViews() {
        toolbar = (MxToolBar) rootView.findViewById(R.id.toolbar);
        setupToolbar();
        emptyHint = (LinearLayout) rootView.findViewById(R.id.fakemail_empty_hint);
        mainContainer = (RelativeLayout) rootView.findViewById(R.id.main_container);

        userInfo = FakeMailManager.getInstance().new FakeMailInfo();
        userInfo.userId = AccountManager.getInstance().getUserId();
        LogUtils.warn(TAG, "getuserId:" + userInfo.userId + " deviceId" + AccountManager.getInstance().getDeviceId());

        // Cached info from an earlier successful onUserInfoResult lets refreshContent show the
        // list before, or without, a network reply; unparsable JSON leaves the fresh defaults.
        String strUserInfo = AppEnvironment.getInstance().getPreferences().getString(userInfoKeyPrefix + userInfo.userId, null);
        if (strUserInfo != null) {
            try {
                JSONObject json = new JSONObject(strUserInfo);
                userInfo.fromJson(json);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // Stored hosts are applied before any request, so the URLs built below already use them.
        loadPubHosts();
        new FakeMailPubHosts().fetchPubHosts();

        // Without a user id no listener is registered and no request is sent, so only cached state
        // is shown.
        if (!TextUtils.isEmpty(userInfo.userId)) {
            mailListResult = FakeMailManager.getInstance().new AddressList();
            FakeMailManager.getInstance().setListener(this);
            // Offline, the screen relies on the cached info and the rows already in the database.
            if (NetworkUtils.isNetworkAvailable()) {
                FakeMailManager.getInstance().requestMail(userInfo.userId);
            }
        }
        refreshContent();
        WindowUtils.setupWindow(getActivity());

    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.main_account_menu_fake_mail);
        toolbar.getNavigationView().setImageResource(R.drawable.max_icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

    }

    private void refreshContent() {
        // The list is shown only for an active account with a real email; otherwise the empty hint
        // replaces it.
        if (userInfo.active == false || TextUtils.isEmpty(userInfo.realEmail)) {
            mainContainer.setVisibility(View.GONE);
            emptyHint.setVisibility(View.VISIBLE);
            return;
        }
        mainContainer.setVisibility(View.VISIBLE);
        emptyHint.setVisibility(View.GONE);
        // The RecyclerView and adapter are set up once; later calls only reload rows from the
        // database.
        if (recyclerView == null) {
            recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new FakeMailAdapter(getContext());
            adapter.setMailConfig(userInfo);
            adapter.setOnRecyclerClickListener(this);
            recyclerView.setAdapter(adapter);
            SkinDividerDecoration dividerItemDecoration = new SkinDividerDecoration(R.drawable.common_divider_shape_bg);
            dividerItemDecoration.setLeftInset(getResources().getDimensionPixelSize(R.dimen.common_horizontal_margin));
            dividerItemDecoration.excludePosition(0);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }

        loadLocalMails();
    }

    /**
     * Runs the database read through AsyncExecutor and hands the list to the handler as
     * msgLocalLoad, which applies it to the adapter on the handler's thread.
     */
    private void loadLocalMails() {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.obj = FakeMailDao.queryAllMails();
                msg.what = msgLocalLoad;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * callbacks posting here get their UI work run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgLocalLoad:
                    if (msg.obj != null && adapter != null) {
                        // Replaces the held addresses with the database rows before passing
                        // mailListResult to the adapter.
                        mailListResult.addresses = (List<FakeAddress>) msg.obj;
                        adapter.setMailData(mailListResult);
                        LogUtils.info(TAG, "getUserVisibleHint:" + getUserVisibleHint() + "active:" + isActive);
                        if (isActive) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case msgUserInfo:
                    if (isActive) {
                        if (userInfo.code != FakeMailConfig.ERR_SUCCESS) {
                            // An unknown uid ends silently: no snackbar and no address query.
                            if (userInfo.code == FakeMailConfig.ERR_ACC_UID_NOT_EXIST) {
                                return;
                            }
                            // Codes without localized text yield an empty string, so the server's
                            // message is shown instead; e.g. 1003 gives "" and falls back to
                            // userInfo.message.
                            String msgHint = FakeMailConfig.getErrorMessage(getContext(), userInfo.code);
                            if (msgHint.isEmpty()) {
                                msgHint = userInfo.message;
                            }
                            SnackbarManager.getInstance().showText(msgHint);
                        } else {
                            // Asks for the first page of up to pageSize addresses; the user id
                            // must parse as an integer.
                            FakeMailManager.getInstance().queryAddresses(Integer.valueOf(userInfo.userId), 0, pageSize);
                            refreshContent();
                        }
                    }
                    break;
                case msgMailList:
                    if (isActive) {
                        if (mailListResult.code != FakeMailConfig.ERR_SUCCESS) {
                            String msgHint = FakeMailConfig.getErrorMessage(getContext(), mailListResult.code);
                            if (msgHint.isEmpty()) {
                                msgHint = mailListResult.message;
                            }
                            SnackbarManager.getInstance().showText(msgHint);
                        } else {
                            loadLocalMails();
                            // 服务器总数多于已取到的数量时，一次拉取全部邮箱
                            if (mailListResult.total > mailListResult.addresses.size()) {
                                // Reached when the server total exceeds the size of the held
                                // addresses list, which msgLocalLoad fills from the table: e.g.
                                // total 1500 after a first page of 1000 requests skip 0, limit
                                // 1500.
                                if (NetworkUtils.isNetworkAvailable()) {
                                    FakeMailManager.getInstance().queryAddresses(Integer.valueOf(userInfo.userId), 0, mailListResult.total);
                                }
                            }
                        }
                    }
                    break;
                case msgUpdateAddress:
                    if (isActive) {
                        // arg1 holds the address's enabled state after any revert in
                        // onUpdateAddressResult.
                        ApiResult result = (ApiResult) msg.obj;
                        if (result.code != FakeMailConfig.ERR_SUCCESS) {
                            String msgHint = FakeMailConfig.getErrorMessage(getContext(), result.code);
                            if (msgHint.isEmpty()) {
                                msgHint = result.message;
                            }
                            SnackbarManager.getInstance().showText(msgHint);
                            // The stored flag was already reverted in onUpdateAddressResult, so
                            // reloading shows the restored state.
                            loadLocalMails();
                        } else {
                            if (msg.arg1 == 1) {
                                SnackbarManager.getInstance().showTextResource(R.string.fakemail_enable_success);
                            } else {
                                SnackbarManager.getInstance().showTextResource(R.string.fakemail_unenable_success);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onUserInfoResult(FakeMailInfo info) {
        // A null reply becomes code -1, the unknown-network error, so the success branch below
        // only runs with a non-null info.
        if (info == null) {
            userInfo.code = -1;
            userInfo.message = "";
        } else {
            userInfo.message = info.message;
            userInfo.code = info.code;
        }
        if (userInfo.code == FakeMailConfig.ERR_SUCCESS) {
            userInfo.forwardAddress = info.forwardAddress;
            userInfo.pinCode = info.pinCode;
            userInfo.name = info.name;
            userInfo.realEmail = info.realEmail;
            userInfo.active = info.active;
            // Only successful info is cached; commit() writes the preferences synchronously before
            // the handler is notified.
            JSONObject object = userInfo.toJson();
            String strUserInfo = object.toString();
            AppEnvironment.getInstance().getPreferences().edit()
                    .putString(userInfoKeyPrefix + userInfo.userId, strUserInfo)
                    .commit();
        }
        // Posted on success and failure alike; the handler picks its branch by userInfo.code.
        handler.sendEmptyMessage(msgUserInfo);

        LogUtils.info(TAG, "backUserInfo code:" + userInfo.code);

    }

    @Override
    public void onUpdateAddressResult(ApiResult result, FakeAddress fakeAddress) {
        if (result == null) {
            result = FakeMailManager.getInstance().new ApiResult();
            result.code = -1;
        }
        if (result.code != FakeMailConfig.ERR_SUCCESS) {
            // On failure the flag is inverted and stored, e.g. a failed enable request leaves the
            // row disabled and sends arg1 0.
            fakeAddress.enabled = !fakeAddress.enabled;
            FakeMailDao.updateEnable(fakeAddress);
        }
        Message msg = new Message();
        msg.what = msgUpdateAddress;
        msg.obj = result;
        msg.arg1 = fakeAddress.enabled == false ? 0 : 1;
        handler.sendMessage(msg);
        LogUtils.info(TAG, "backUpdateResponseInfo:" + result.toString() + " fakeAddress:" + fakeAddress.toString());
    }

    @Override
    public void onMailListResult(AddressList addressList) {
        // Only code and message are copied here; the displayed addresses come from the database
        // through msgLocalLoad, not from the reply.
        if (addressList == null) {
            mailListResult.code = -1;
            mailListResult.message = null;
        } else {
            mailListResult.code = addressList.code;
            mailListResult.message = addressList.message;
        }
        if (mailListResult.code == FakeMailConfig.ERR_SUCCESS) {
            mailListResult.total = addressList.total;
            // The server list is written to the table first; msgMailList is posted only after a
            // successful sync, and nothing is posted on an error code.
            if (FakeMailDao.syncMails(addressList.addresses)) {
                handler.sendEmptyMessage(msgMailList);
            }
        }
    }

    @Override
    public void onAddClick() {
        FakeMailAddFragment fragment = new FakeMailAddFragment();
        fragment.setMailConfig(userInfo);
        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        // Added over the activity content and pushed on the back stack, so Back returns to this
        // list; the same userInfo object is shared with the new fragment.
        t.add(android.R.id.content, fragment, "fakeMailAddfragment");
        t.addToBackStack(null);
        t.commit();
    }

    @Override
    public void onOpenModifyRealPage() {
        // Closes this screen and opens the browser activity at the alias mail service's site.
        getActivity().finish();
        Intent intent = new Intent(getActivity(), MxBrowserActivity.class);
        intent.putExtra("url", FakeMailConfig.clientUrl);
        getActivity().startActivity(intent);
    }


    @Subscribe
    public void onFakeMailEvent(FakeMailEvent event) {
        int eventType = event.getEventType();
        // EVENT_UPDATE_DATA restarts the chain from user info, which later re-queries and re-syncs
        // the list.
        if (eventType == FakeMailEvent.EVENT_UPDATE_DATA) {
            if (NetworkUtils.isNetworkAvailable()) {
                FakeMailManager.getInstance().requestMail(userInfo.userId);
            }
        } else if (eventType == FakeMailEvent.EVENT_UPDATE_PUB_HOSTS) {
            loadPubHosts();
        }
    }


    /**
     * Applies the stored public hosts JSON to FakeMailConfig's static fields, each key only when
     * present. All keys share one try block, so a JSON error such as an empty mail_domains array
     * makes getString(0) throw and skips api_read and api_write too.
     */
    private void loadPubHosts() {
        LogUtils.info(TAG, "updatePubHosts");
        //检测mail_domains, api_read, api_write 是否存在
        String strPubhosts = AppEnvironment.getInstance().getPreferences().getString("FAKEMAIL_PUBHOSTS_REF", null);
        if (strPubhosts != null) {
            //更新本地保存的值
            try {
                JSONObject pubhosts = new JSONObject(strPubhosts);
                if (pubhosts.has("mail_domains")) {
                    JSONArray maildomains = pubhosts.getJSONArray("mail_domains");

                    //只取第一个域名
                    FakeMailConfig.mailDomain = maildomains.getString(0);
                }
                if (pubhosts.has("api_read")) {
                    FakeMailConfig.readApiUrl = pubhosts.getString("api_read");
                }
                if (pubhosts.has("api_write")) {
                    FakeMailConfig.writeApiUrl = pubhosts.getString("api_write");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

}
