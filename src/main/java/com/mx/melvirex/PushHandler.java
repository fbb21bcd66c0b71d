/*
 * Shows in-app popups for push messages and reports clicks on them. showPopupAdaptive finds or
 * inflates a top or bottom popup view inside a FrameLayout parent and passes it to showTopPopup or
 * showBottomPopup. Those methods fill in the text, wire up the buttons and schedule a hide after
 * five seconds. A click opens the message URL by building an event through reflection and posting
 * it on the bus. Click tracking goes to Umeng in one of two ways: a broadcast to
 * UmengStatisticReceiver, or a direct UTrack call with the UMessage that PushManager stored under
 * the push id.
 */
package com.mx.melvirex;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.brisarex.bus.BusProvider;
import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.reflect.Reflect;
import com.mx.melvirex.umeng.UmengStatisticReceiver;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;

/**
 * 执行PushMessage
 */
public class PushHandler {

    private static final String TAG = "PushHandler";

    /**
     * Show PopupView
     * @param parent Container View
     */
    public static void showPopup(View parent, PopupEvent popupEvent) throws PushException {
        // A base size of 0 keeps the popup at full width with its default background.
        showPopupAdaptive(parent, popupEvent, 0);
    }

    @SuppressWarnings("ResourceType")
    public static void showPopupAdaptive(View parent, PopupEvent popupEvent, int baseCssSize) throws PushException{
        // Both parent checks run before any lookup, so a null or non-FrameLayout parent is
        // reported as a PushException rather than failing later in findViewById or in the cast
        // before addView.
        if(parent == null){
            throw new PushException("Parent is null");
        }
        if(!(parent instanceof FrameLayout)){
            throw new PushException("Parent must be a FrameLayout.");
        }
        PushMessage message = popupEvent.message;
        // An event without a message is ignored silently; it is not treated as an error.
        if (popupEvent.message == null) {
            return;
        }

        // Width stays MATCH_PARENT unless baseCssSize is positive. In that case the width becomes
        // that many pixels and the tablet background is used; for example, 600 gives a centered
        // popup 600 pixels wide.
        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        if(popupEvent.popLocation == PopupEvent.POP_LOC_BOTTOM){
            // If the parent already holds a view with this id, it is reused and only refilled;
            // otherwise a new one is inflated and attached.
            View popupView = parent.findViewById(R.id.main_bottom_popview_container);
            if(popupView == null){
                popupView = View.inflate(parent.getContext(), R.layout.main_bottom_popup_message_layout, null);
                // The height comes from the tb_bg_height dimension and is also used as the bottom
                // margin, so the popup sits one such height above the parent's bottom edge.
                float popHeight = parent.getContext().getResources().getDimension(R.dimen.tb_bg_height);
                int height = (int) popHeight;
                int marginBottom = height;
                if(baseCssSize >0){
                    popupView.setBackgroundResource(R.drawable.push_top_message_view_tablet_bg);
                    width = baseCssSize;
                }
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                layoutParams.bottomMargin = marginBottom;

                FrameLayout.class.cast(parent).addView(popupView, layoutParams);
            }
            showBottomPopup(popupView, message);

        }else if(popupEvent.popLocation == PopupEvent.POP_LOC_TOP){
            //main_top_popview_container
            View popupView = parent.findViewById(R.id.main_top_popview_container);
            if(popupView == null){
                popupView = View.inflate(parent.getContext(), R.layout.main_top_popup_message_layout, null);
                if(baseCssSize >0){
                    popupView.setBackgroundResource(R.drawable.push_top_message_view_tablet_bg);
                    width = baseCssSize;
                }
                // The top popup wraps its content height and gets no margin, unlike the bottom
                // popup.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

                FrameLayout.class.cast(parent).addView(popupView, layoutParams);
            }
            showTopPopup(popupView, message);
        }

    }

    /**
     * Creates the event class by reflection, passing the URL as its single constructor argument,
     * and posts it on the bus; opening the URL is left to whatever subscribes to that event.
     */
    public static void openUrl(final PushMessage message){
        String clName = "com.mx.garralia.event.OpenUrlEvent";
        String url = message.url;
        Object event = Reflect.forName(clName).newInstance(url).get();
        BusProvider.getInstance().post(event);
        if (message.getPlatform() == 1) {
        }
    }

    public static void showTopPopup(final View popupView, final PushMessage message){
        // Visibility is set first because a reused view may have been left GONE by an earlier
        // close, click or timeout.
        popupView.setVisibility(View.VISIBLE);
        TextView titleText = (TextView) popupView.findViewById(R.id.top_popup_message_title_tv);
        titleText.setText(message.title);
        TextView summaryText = (TextView) popupView.findViewById(R.id.top_popup_message_summary_tv);
        summaryText.setText(message.summary);

        ImageView closeBtn = (ImageView) popupView.findViewById(R.id.top_popup_message_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupView.setVisibility(View.GONE);
            }
        });

        // Tapping anywhere on the popup opens the URL, hides the popup and broadcasts a track
        // event carrying the message's push id. That id is null unless dispatch or fromIntent set
        // one.
        popupView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openUrl(message);
                popupView.setVisibility(View.GONE);
                sendUmengTrack(v.getContext().getApplicationContext(), message.getPushId());
            }
        });
        // Hides the popup after 5000 ms. The runnable is not removed on close or click, so when it
        // fires it simply sets GONE again.
        popupView.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupView.setVisibility(View.GONE);
            }
        }, 5000);
    }

    public static void showBottomPopup(final View popupView, final PushMessage message){
        popupView.setVisibility(View.VISIBLE);
        TextView messageTitleText = (TextView) popupView.findViewById(R.id.popup_message_tv);
        messageTitleText.setText(message.title);

        Button viewBtn = (Button) popupView.findViewById(R.id.popup_message_view_btn);
        // View opens the URL and hides the popup; unlike the top popup's click, it sends no track
        // event.
        viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.warn(TAG, "internal 1");

                openUrl(message);

                popupView.setVisibility(View.GONE);
            }
        });
        Button ignoreBtn = (Button) popupView.findViewById(R.id.popup_message_ignore_btn);
        ignoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupView.setVisibility(View.GONE);
            }
        });

        popupView.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupView.setVisibility(View.GONE);
            }
        }, 5000);

    }

    /**
     * Reads the appid and pushMID extras that buildNotification puts on the notification intent.
     * Only the Umeng appid leads to sendUmengTrack; the MI appid or a missing one does nothing.
     */
    public static void trackPushAction(Context context, Intent intent){
        LogUtils.warn(TAG, "trackPushAction : 1");
        String appid = intent.getStringExtra("appid");
        String pushMID = intent.getStringExtra("pushMID");
        if (PushNotificationDispatcher.UMENG_ATTACH_APPID.equals(appid)) {
            sendUmengTrack(context, pushMID);
        }
    }

    public static void sendUmengTrack(Context context, String pushMID){
        // An explicit broadcast, so only UmengStatisticReceiver receives it; it carries the event
        // name and the push message id.
        Intent intent = new Intent(context, UmengStatisticReceiver.class);
        intent.putExtra("event_name", "uom");
        intent.putExtra("pushMID", pushMID);
        context.sendBroadcast(intent);
    }

    /**
     * Looks up the object that PushNotificationDispatcher.dispatch stored under this key. A
     * missing entry or a non-UMessage is ignored; otherwise UTrack reports a click for that
     * UMessage.
     */
    public static void trackClick(Context context, String key){
        LogUtils.warn(TAG, "track Clicked: key-->" + key);
        LogUtils.warn(TAG, "push message count: " + PushManager.getInstance().getExtraCount());
        Object obj = PushManager.getInstance().getExtra(key);
        if(obj == null || !(obj instanceof UMessage)){
            return;
        }
        UMessage msg = UMessage.class.cast(obj);
        LogUtils.warn(TAG, "track Clicked: msg-->" + msg.title + "; taskId:-->" + msg.task_id);

        UTrack.getInstance(context).trackMsgClick(msg);

    }
}
