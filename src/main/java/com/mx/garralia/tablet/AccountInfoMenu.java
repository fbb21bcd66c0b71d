/*
 * Builds the tablet account popup menu: a header with avatar, nickname, VIP badge and a
 * storage-usage line, followed by text or icon items sized to a fixed row height. applyItemWidth
 * inflates the header and binds it from the online user in AccountManager. It then shows cached
 * space info, or registers on the event bus and starts a fetch whose SpaceEvent rewrites the usage
 * line on the UI thread. The spaceFetchPending flag ties that bus registration to dismiss, which
 * unregisters the menu.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountUtils;
import com.mx.garralia.menu.MxPopupMenu;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.space.SpaceEvent;
import com.mx.garralia.space.SpaceHelper;
import com.mx.garralia.space.SpaceInfo;
import com.mx.garralia.space.SpaceManager;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.squareup.otto.Subscribe;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Formatter;

public class AccountInfoMenu extends MxPopupMenu {
    /**
     * Usage line inside the header; it is assigned only by applyItemWidth, so every space update
     * depends on that call having run first.
     */
    private TextView spaceInfoView;
    /**
     * Set only when this menu registered on the bus, so dismiss unregisters only an object it
     * actually registered.
     */
    private boolean spaceFetchPending = false;

    public AccountInfoMenu(Context context, @DrawableRes int defaultBg, @LayoutRes int defaultLayoutId) {
        super(context, defaultBg, defaultLayoutId);
    }

    @Override
    public MxPopupMenu addTextItem(int id, int titleId, String accessibility) {
        // Routes the base-class text item through addTextItem2, so plain text items are always
        // focusable and use this class's row height.
        return addTextItem2(id, titleId, accessibility);
    }

    @Override
    public MxPopupMenu addItem(int id, int titleId, String accessibility, boolean canReceiveFocus) {
        // The base-class item API maps onto the text-with-focus variant, keeping the caller's
        // focus choice.
        return addTextItemWithCheck(id, titleId, accessibility, canReceiveFocus);
    }

    /**
     * Must run before the menu is shown, since it assigns spaceInfoView and may register for space
     * events that write into it.
     */
    public AccountInfoMenu applyItemWidth() {
        ViewGroup accountInfoLayout = (ViewGroup) View.inflate(context, R.layout.account_userinfo_layout_tablet, null);
        // The header is added as the first item with a padded divider below it, so items added
        // later appear under the account block.
        addViewItem(R.id.user_info_id, accountInfoLayout, true).addPaddedDivider();
        ImageView avatarImg = accountInfoLayout.findViewById(R.id.account_userinfo_avatar_iv);
        TextView nickName = accountInfoLayout.findViewById(R.id.account_userinfo_nickname_tv);
        spaceInfoView = accountInfoLayout.findViewById(R.id.account_space_info);
        ImageView vipView = accountInfoLayout.findViewById(R.id.account_userinfo_vip);

        AccountUtils.loadAvatar(avatarImg);
        // Anonymous users get the guest string; otherwise the nickname is concatenated onto an
        // empty string to make the text a String.
        nickName.setText(AccountManager.getInstance().isOnlineAnonymous() ? context.getString(R.string.guest_nickname) : "" + AccountManager.getInstance().getOnlineUser().nickname);

        // A non-empty spaceInfo on the user puts the "computing" placeholder in the line
        // (updateSpaceInfo(null)) until createDividerView or a later SpaceEvent supplies real
        // figures.
        if (!TextUtils.isEmpty(AccountManager.getInstance().getOnlineUser().spaceInfo)) {
            updateSpaceInfo(null);
        }

        // Visibility follows the account: anonymous hides both usage and badge, vipLevel 0 shows
        // usage only, and any other level shows both.
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            spaceInfoView.setVisibility(View.GONE);
            vipView.setVisibility(View.GONE);
        } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 0) {
            spaceInfoView.setVisibility(View.VISIBLE);
            vipView.setVisibility(View.GONE);
        } else {
            vipView.setVisibility(View.VISIBLE);
            spaceInfoView.setVisibility(View.VISIBLE);
            // Only levels 1 to 3 have a badge image; any other non-zero level, such as 4, keeps
            // whatever image the layout declares.
            if (AccountManager.getInstance().getOnlineUser().vipLevel == 1) {
                vipView.setImageResource(R.drawable.max_home_account_vip1);
            } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 2) {
                vipView.setImageResource(R.drawable.max_home_account_vip2);
            } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 3) {
                vipView.setImageResource(R.drawable.max_home_account_vip3);
            }
        }

        createDividerView();

        return this;
    }

    /**
     * Despite its name, this only fills the usage line: anonymous users are skipped, and signed-in
     * users get cached data or a network fetch.
     */
    private void createDividerView() {
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            return;
        }

        SpaceInfo spaceInfo = SpaceHelper.loadInfo();
        // No cached info, or a cached result of -1, is treated as unusable, so a fresh fetch is
        // requested; registration comes before the fetch so a quick reply is not missed.
        if (spaceInfo == null || spaceInfo.result == -1) {
            spaceFetchPending = true;
            BusProvider.getInstance().register(this);
            SpaceManager.getInstance().fetchSpaceInfo();
        } else {
            updateSpaceInfo(spaceInfo);
        }
    }

    public AccountInfoMenu addTextItem2(int id, int titleId, String accessibility) {
        return addTextItemWithCheck(id, titleId, accessibility, true);
    }

    /**
     * Every row gets WRAP_CONTENT width and the common_list_item_height_60 height, then is
     * appended to itemContainer in call order.
     */
    public AccountInfoMenu addTextItemWithCheck(int id, int titleId, String accessibility, boolean canReceiveFocus) {
        View view = createItemView();
        bindItem(view, id, titleId, accessibility, canReceiveFocus);

        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ApplicationHolder.getDimensionPixel(R.dimen.common_list_item_height_60));
        view.setLayoutParams(layoutParams);
        itemContainer.addView(view);
        return this;
    }

    public AccountInfoMenu addIconItem(int id, int titleId, int iconId, String accessibility, boolean canReceiveFocus) {
        View view = createItemView();
        bindItem(view, id, titleId, accessibility, canReceiveFocus);
        ImageView iconView = view.findViewById(R.id.state_icon_iv);
        // An iconId of 0 means no icon; the icon view is hidden rather than left showing a stale
        // or default image.
        if (iconId != 0) {
            iconView.setImageDrawable(SkinLoader.getInstance().getDrawable(iconId));
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ApplicationHolder.getDimensionPixel(R.dimen.common_list_item_height_60));
        view.setLayoutParams(layoutParams);
        itemContainer.addView(view);
        return this;
    }

    public AccountInfoMenu addIconItemWithLayout(int id, int menuLayout, int titleId, int iconId, String accessibility, boolean canReceiveFocus) {
        // The given layout must contain a view with id state_icon_iv, because the icon is looked
        // up by that id just as for the default item view.
        View view = View.inflate(context, menuLayout, null);
        bindItem(view, id, titleId, accessibility, canReceiveFocus);
        ImageView iconView = view.findViewById(R.id.state_icon_iv);
        if (iconId != 0) {
            iconView.setImageDrawable(SkinLoader.getInstance().getDrawable(iconId));
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ApplicationHolder.getDimensionPixel(R.dimen.common_list_item_height_60));
        view.setLayoutParams(layoutParams);
        itemContainer.addView(view);
        return this;
    }

    public AccountInfoMenu addItemByFlag(int id, int titleId, int alternateTitleId, int iconId, int alternateIconId, String accessibility, boolean valueFlag, boolean canReceiveFocus) {
        // Chooses between two title-and-icon pairs: true uses the alternate pair, false uses the
        // primary pair, with the same id and focus settings either way.
        if (valueFlag) {
            return addIconItem(id, alternateTitleId, alternateIconId, accessibility, canReceiveFocus);
        } else {
            return addIconItem(id, titleId, iconId, accessibility, canReceiveFocus);
        }
    }

    /**
     * 同步空间更新信息
     */
    @Subscribe
    public void onSpaceFetchDoneEvent(SpaceEvent spaceEvent) {
        // The bus may deliver on the posting thread, so the view update is moved to the UI thread;
        // a null event is ignored and leaves the current text.
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpaceInfo info = null;
                if (spaceEvent != null) {
                    info = spaceEvent.info;
                    updateSpaceInfo(info);
                }
            }
        });
    }

    @Override
    public void showAtView(View anchorView, int xOff, int yOff) {
        super.showAtView(anchorView, xOff, yOff);
    }

    private void updateSpaceInfo(SpaceInfo info) {
        spaceInfoView.setText(buildSpaceInfoText(info));
    }

    /**
     * Null info yields the "computing" placeholder; otherwise used and total sizes fill the
     * space_info_msg format, with used floored and total rounded.
     */
    private String buildSpaceInfoText(SpaceInfo info) {
        if (info != null) {
            return ApplicationHolder.getApplicationContext().getString(R.string.space_info_msg, formatSize(info.used, true), formatSize(info.total, false));
        } else {
            return ApplicationHolder.getString(R.string.space_in_computing);
        }
    }

    /**
     * Units switch only when size is strictly above a threshold, so exactly 1073741824 bytes gives
     * "1024.00MB", while 1610612736 bytes gives "1.50GB"; no space is inserted before the unit.
     */
    private String formatSize(long size, boolean needSpace) {
        String ret;
        String unit;
        if (size > 1024 * 1024 * 1024) {
            unit = "GB";
            ret = formatNumber(size / (1024.0 * 1024 * 1024), needSpace);
        } else if (size > 1024 * 1024) {
            unit = "MB";
            ret = formatNumber(size / (1024.0 * 1024), needSpace);
        } else {
            unit = "KB";
            ret = formatNumber(size / 1024.0, needSpace);
        }
        return ret + unit;
    }

    private String formatNumber(double number, boolean needSpace) {
        String value;
        // The true branch floors to exactly two decimals with no grouping (2.999 becomes "2.99");
        // the false branch uses %.2f, which rounds (2.999 becomes "3.00").
        if (needSpace) {
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(2);
            decimalFormat.setMinimumFractionDigits(2);
            decimalFormat.setGroupingSize(0);
            decimalFormat.setRoundingMode(RoundingMode.FLOOR);
            value = decimalFormat.format(number);
        } else {
            Formatter formatter = new Formatter();
            value = formatter.format("%.2f", number).toString();
        }
        return value;
    }

    @Override
    protected int getMaxItemWidth() {
        // Widens the base maximum item width by common_s2 to make room for the wider account
        // header.
        return super.getMaxItemWidth() + ApplicationHolder.getDimensionPixel(R.dimen.common_s2);
    }

    @Override
    public void dismiss() {
        // The flag is not cleared when an event arrives, so the menu stays subscribed, and later
        // SpaceEvents keep updating the text, until dismissal.
        super.dismiss();
        if (spaceFetchPending) {
            spaceFetchPending = false;
            BusProvider.getInstance().unregister(this);
        }
    }
}
