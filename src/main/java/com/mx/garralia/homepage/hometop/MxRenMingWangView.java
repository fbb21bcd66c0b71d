/*
 * Shows a row of small text links to a fixed set of sites and spaces them evenly across its width.
 * initView fills siteUrls, then adds one TextView per key. A click reads the view's label back as
 * the key, looks up its URL, logs an analytics event and posts an OpenUrlEvent on the bus. Labels
 * come from HashMap iteration, so their left-to-right order is the map's order, not the order used
 * in addSites.
 */
package com.mx.garralia.homepage.hometop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;

import java.util.HashMap;

public class MxRenMingWangView extends ViewGroup{

    /**
     * Maps each label to its URL; the labels also serve as keys for the click lookup.
     */
    private HashMap<String,String> siteUrls = new HashMap<>();

    private Context context;
    private int orientation = -1;

    public MxRenMingWangView(Context context) {
        super(context);
        initView();
    }

    public MxRenMingWangView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures every child, then takes the spec sizes as its own size, whatever the spec mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for(int i =0;i < getChildCount();i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        // 自身的宽高
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int childCount = getChildCount();
        if(childCount <= 0) {
            return;
        }
        View view = getChildAt(0);
        int childWidth = view.getMeasuredWidth();
        // Spreads the leftover width evenly between the children, using the first child's width
        // for all of them. Example: width 720 with 6 children of 60 gives gap = (720-360)/5 = 72,
        // lefts at 0, 132, …, 660, so the last child ends at 720.
        int gap = (width-childCount*childWidth)/(childCount-1);
        for(int i=0;i<getChildCount();i++){
            View child = getChildAt(i);
            int left = (childWidth+gap)*i;
            // Every child gets the first child's width and the full height of this view.
            child.layout(left,0,left+childWidth,b-t);
        }
    }

    private void addSites(){
        siteUrls.put("人民网","http://m.people.cn/");
        siteUrls.put("新华网","http://m.news.cn/");
        siteUrls.put("央视网","http://m.cctv.com/index.shtml?k_f=cbsjysw_1");
        siteUrls.put("网信网","http://wap.cac.gov.cn/");
        siteUrls.put("中国网","http://m.china.com.cn/");
        siteUrls.put("光明网","http://m.gmw.cn/");
    }

    private void initView(){
        addSites();
        // Text colours are read from the application context's resources.
        context = ApplicationHolder.getApplicationContext();
        orientation = context.getResources().getConfiguration().orientation;
        ColorStateList colorStateList = context.getResources().getColorStateList(R.color.common_text_hint_color);
        for(String key :siteUrls.keySet()){
            TextView textView = new TextView(getContext());
            textView.setText(key);
            textView.setTextColor(colorStateList);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            textView.setOnClickListener(itemClickListener);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(textView,lp);
        }

    }

    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Unknown labels and empty URLs are ignored, with no analytics event.
            if(view instanceof TextView) {
                TextView textView = (TextView) view;
                String key = textView.getText().toString();
                String url = siteUrls.get(key);
                if(!TextUtils.isEmpty(url)) {
                    FlurryAnalytics.logEvent("home_government_address");
                    BusProvider.getInstance().post(
                            new OpenUrlEvent(url, OpenUrlEvent.isTabletPhoneNew()));
                }
            }
        }
    };




}
