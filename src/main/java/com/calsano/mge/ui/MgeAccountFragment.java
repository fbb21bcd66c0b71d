/*
 * A fragment that shows the current account's name and id, both in its own layout and in the
 * hosting activity's drawer header, above a list of favourite games. onCreateView builds the views
 * and fills the labels once. onResume, and being reported visible, call updateData, which
 * refreshes the list and reruns onAccountChanged only when the account views exist. In abroad mode
 * the account section is hidden and its text fields stay null. The host must be
 * MgeGameCenterActivity, because onCreateView casts the activity to it.
 */
package com.calsano.mge.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.MgeAccount;
import com.calsano.mge.MgeAccountManager;
import com.calsano.mge.R;
import com.calsano.mge.adapter.FavouriteGameListAdapter;

public class MgeAccountFragment extends Fragment implements OnAccountChangeListener {

    private MgeGameCenterActivity mActivity;
    private FavouriteGameListAdapter mFavouriteGameListAdapter;
    /**
     * The four text fields are set only outside abroad mode; the InDrawer pair comes from the
     * activity's drawer header, not this fragment's layout.
     */
    private TextView mAccountTitle;
    private TextView mAccountTitleInDrawer;
    private TextView mAccountID;
    private TextView mAccountIDInDrawer;

    public static MgeAccountFragment newInstance() {
        return new MgeAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The null checks let this run before onCreateView or in abroad mode without touching views
     * that were never created.
     */
    private void updateData() {
        if (mFavouriteGameListAdapter != null) {
            mFavouriteGameListAdapter.notifyDataSetChanged();
        }
        if (mAccountTitle != null) {
            onAccountChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
    }

    /**
     * Refreshes each time the fragment is reported visible to the user, which can happen before
     * its views exist; updateData's checks cover that.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_mge_account, container, false);
        mActivity = (MgeGameCenterActivity) getActivity();

        if(GameSettingsManager.isAbroad()) {
            LinearLayout iconContainer = (LinearLayout)root.findViewById(R.id.icon_container);
            iconContainer.setVisibility(View.GONE);
        } else {
            ImageButton accountImage = (ImageButton) root.findViewById(R.id.account_image);
            accountImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MgeAccount account = MgeAccountManager.getCurrentAccount();
                    // A missing account or the guest name (compared ignoring case) shows the login
                    // dialog, with this fragment as the account-change listener; any other account
                    // opens the drawer.
                    if(account == null || GameSettingsManager.ACCOUNT_GUEST.equalsIgnoreCase(account.getAccount()))
                        new MgeDialogManager(getActivity()).showLoginDialog(MgeAccountFragment.this);
                    else
                        mActivity.openDrawer();
                }
            });

            mAccountTitle = (TextView)root.findViewById(R.id.account_title);
            mAccountID = (TextView)root.findViewById(R.id.account_id);
            RelativeLayout header = mActivity.getHeaderViewInDrawer();
            mAccountTitleInDrawer = (TextView)header.findViewById(R.id.account_title);
            mAccountIDInDrawer = (TextView)header.findViewById(R.id.account_id);

            // Mirrors onAccountChanged, but also covers a null account by showing the login
            // prompt; the id labels are then left empty.
            MgeAccount account = MgeAccountManager.getCurrentAccount();
            if(account != null) {
                if(account.getAccount().equalsIgnoreCase(GameSettingsManager.ACCOUNT_GUEST)) {
                    mAccountTitle.setText(getString(R.string.mge_account_guest));
                    mAccountTitleInDrawer.setText(getString(R.string.mge_account_guest));
                } else {
                    mAccountTitle.setText(account.getAccount());
                    mAccountTitleInDrawer.setText(account.getAccount());
                }
                // The id string comes from a resource format filled with the account's uid, and
                // the same text goes to both labels.
                String accountId = String.format(getString(R.string.mge_account_id), account.getUid());
                mAccountID.setText(accountId);
                mAccountIDInDrawer.setText(accountId);
            } else {
                mAccountTitle.setText(getString(R.string.mge_account_login));
                mAccountTitleInDrawer.setText(getString(R.string.mge_account_login));
            }
        }

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(false);

        // Created after the account setup, so updateData's null check on the adapter matters only
        // for calls made before this point.
        mFavouriteGameListAdapter = new FavouriteGameListAdapter(getActivity());
        recyclerView.setAdapter(mFavouriteGameListAdapter);
        return root;
    }

    @Override
    public void onAccountChanged() {
        MgeAccount account = MgeAccountManager.getCurrentAccount();
        if(account != null) {
            if(account.getAccount().equalsIgnoreCase(GameSettingsManager.ACCOUNT_GUEST)) {
                mAccountTitle.setText(getString(R.string.mge_account_guest));
                if(mAccountTitleInDrawer != null)
                    mAccountTitleInDrawer.setText(getString(R.string.mge_account_guest));
            } else {
                mAccountTitle.setText(account.getAccount());
                if(mAccountTitleInDrawer != null)
                    mAccountTitleInDrawer .setText(account.getAccount());
            }
            String accountId = String.format(getString(R.string.mge_account_id),
                    account.getUid());
            mAccountID.setText(accountId);
            if(mAccountIDInDrawer != null)
                mAccountIDInDrawer.setText(accountId);

            if(mFavouriteGameListAdapter != null)
                mFavouriteGameListAdapter.notifyDataSetChanged();
        }
    }

}
