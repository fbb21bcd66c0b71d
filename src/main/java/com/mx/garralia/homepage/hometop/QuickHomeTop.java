/*
 * Builds the home page's top bar: it inflates a vertical layout with a title bar and a search
 * spacer, puts a weather view at the front of the title container, and wires the multi-window
 * button to open the multi-window page. While the view is attached to a window it listens on the
 * shared event bus. Page-count events update the button's badge, and traceless events refresh the
 * button's skin. The badge is first set from the multi-window page's item count during
 * construction, and events keep it current after that.
 */
package com.mx.garralia.homepage.hometop;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.event.MultiPageEvent;
import com.mx.garralia.event.TracelessEvent;
import com.mx.garralia.main.HomeGuideHelper;
import com.mx.garralia.multiwindow.MultiWindowPage;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.weather.MxWeatherLayout;
import com.mx.garralia.widget.MxMultiWindowButton;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

public class QuickHomeTop extends LinearLayout{
    private final static String LOGTAG = "QuickHomeTop";

    private MxMultiWindowButton multiWindowButton;
    private MxWeatherLayout weatherLayout;
    private MxQuickTitleBar titleBar;
    private View searchSpace;

    public QuickHomeTop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }
    public QuickHomeTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public QuickHomeTop(Context context) {
        super(context);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        LogUtils.warn(LOGTAG,"onAttachedToWindow");
        // Registering here and unregistering in onDetachedFromWindow must stay paired, because the
        // @Subscribe handlers below receive events only between those two calls.
        BusProvider.getInstance().register(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtils.warn(LOGTAG,"onDetachedFromWindow");
        BusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onMultiPageEvent(MultiPageEvent event) {
        LogUtils.warn(LOGTAG,"count="+event.getPageCount());
        setRightButtonNumber(event.getPageCount());
    }

    @Subscribe
    public void onTracelessEvent(TracelessEvent event) {
        multiWindowButton.updateSkin();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        // Passing this as the root attaches the layout's children directly to this view, so the
        // findViewById calls below can find them; every later field setup depends on this step
        // running first.
        View.inflate(getContext(), R.layout.quick_home_top_layout, this);
        titleBar = (MxQuickTitleBar)findViewById(R.id.title_bar_container);
        searchSpace = findViewById(R.id.space_up_search);

        // The button belongs to the title bar, so titleBar must be found before this call.
        multiWindowButton = titleBar.getMxMultiWindowButton();
        multiWindowButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                HomeGuideHelper.markGuideClicked("home_guide_click_multi_window_", true);
                MultiWindowPage.getInstance().show(0);
                FlurryAnalytics.logEvent("home_multipage_from_title");
            }
        });
        // Sets the badge before any bus event can arrive, since events are delivered only after
        // the view is attached.
        setRightButtonNumber(MultiWindowPage.getInstance().getItemCount());
        
        weatherLayout = (MxWeatherLayout)View.inflate(getContext(), R.layout.max_weather_layout, null);
        // A width of zero with weight 1 makes the weather view take whatever width the title
        // container's other children leave, and index 0 places it first.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1;
        titleBar.getTitleContainer().addView(weatherLayout, 0, params);
        weatherLayout.loadWeather();
    }



    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the spacer height from resources, so a configuration change such as a rotation
        // picks up the dimension defined for the new configuration.
        ViewGroup.LayoutParams param = searchSpace.getLayoutParams();
        param.height = (int)getResources().getDimension(R.dimen.home_search_space);
        searchSpace.setLayoutParams(param);
    }

    /**
     * A count of zero hides the button but keeps its layout slot (INVISIBLE, not GONE), and a
     * positive count shows it with that number; a negative count matches neither branch and leaves
     * the button unchanged. For example, 3 shows the button with 3, while -1 changes nothing.
     */
    public void setRightButtonNumber(int number) {
        if (number == 0) {
            multiWindowButton.setCount(number);
            multiWindowButton.setVisibility(View.INVISIBLE);
        } else if (number > 0) {
            multiWindowButton.setCount(number);
            multiWindowButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
