/*
 * Shows a dialog anchored to the bottom of the screen where the user picks one of 110 card icons
 * from a paged grid. show() builds the content first: a ViewPager of six IconPage views and a row
 * of indicator dots. It then styles the window before the dialog appears. Each page holds up to 21
 * icons in a grid, and a tap posts an IndexHolder with the chosen 1-based icon number on the event
 * bus and dismisses the dialog. The dialog registers with the bus on attach and unregisters on
 * detach.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

import java.util.ArrayList;

public class IconSelectorDialog extends MxAlertDialog {

    private static final String LOGTAG = "IconSelectorDialog";
    private ArrayList<IconPage> pages = new ArrayList<>();
    private ViewPager pager;
    private LinearLayout pageIndicator;
    /**
     * Icon numbers run from 1 to ICON_COUNT. With 21 per page, six pages give 126 slots, so the
     * last page gets only 5 icons, numbers 106 to 110.
     */
    private static final int ICON_COUNT = 110;
    private static final int ICON_COUNT_PER_PAGE = 21;

    public IconSelectorDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void show() {
        // View setup runs on every show, before the window attributes are applied and before the
        // dialog is displayed.
        initView();
        setupWindow();
        super.show();
    }

    private Context context;
    private View dialogView;
    private void initView(){
        dialogView = View.inflate(getContext(), R.layout.pwd_icon_selector_dialog, null);
        setContentView(dialogView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        setupPager();
    }

    private int animStyle = R.style.MxDialogAnimate;

    private void setupWindow() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.2f;
        // Lifts the dialog by the navigation bar height so its bottom edge is not hidden behind
        // the bar.
        if(ScreenUtils.hasNavigationBar(context)) {
            lp.y = ScreenUtils.getNavigationBarHeight(context);
        }
        window.setAttributes(lp);

        animStyle = R.style.AnimationBottomInBottomOut;

        window.setWindowAnimations(animStyle);

        // Zero decor padding lets the content span the full width set above.
        window.getDecorView().setPadding(0, 0, 0, 0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setupPager(){

        // Six pages is the count needed to cover ICON_COUNT at ICON_COUNT_PER_PAGE icons each.
        for(int i = 0; i < 6;i++){
            pages.add(new IconPage(getContext(), i));
        }

        pager = (ViewPager)dialogView.findViewById(R.id.vp_pwd_icon_selector);
        pageIndicator = (LinearLayout)dialogView.findViewById(R.id.point_container);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are built once up front, so the adapter adds and removes the same view
                // objects instead of inflating new ones.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pages.get(position));
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // The indicators must exist before selectPage runs, because it reads dots by child index.
        setupIndicators();
        pager.setCurrentItem(0);
        selectPage(0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private int currentPage = 0;
    private void selectPage(int position) {
        // Resets the previously selected dot and highlights the new one. On the first call both
        // are dot 0, so that dot ends up highlighted.
        ImageView iv = (ImageView) pageIndicator.getChildAt(currentPage);
        iv.setImageResource(R.drawable.pwd_icon_dot);
        iv = (ImageView)pageIndicator.getChildAt(position);
        iv.setImageResource(R.drawable.pwd_icon_dot_blue);
        currentPage = position;
    }

    private void setupIndicators() {
        for(int i = 0; i < pages.size(); i++){
            ImageView iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.pwd_icon_dot);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int)ScreenUtils.dpToPx(getContext(), 5), (int)ScreenUtils.dpToPx(getContext(), 5));
            // Dots are 5dp square, and every dot except the first gets a 5dp left margin, so gaps
            // appear only between dots.
            if(i > 0){
                lp.setMargins((int)ScreenUtils.dpToPx(getContext(), 5), 0, 0, 0);
            }
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageIndicator.addView(iv);
        }
    }

    private class IconPage extends FrameLayout {

        private static final int DEFAULT_COLUMN = 7;
        private GridView gridView;

        public IconPage(Context context, int pageIndex){
            super(context);

                populateIcons(context, pageIndex);
        }

        private View pageView;
        private ArrayList<Integer> icons = new ArrayList<>();

        private void populateIcons(Context context, final int pageIndex){

            for(int i = 0; i < ICON_COUNT_PER_PAGE; i++){
                //last page
                if(pageIndex * ICON_COUNT_PER_PAGE + i < ICON_COUNT){
                    // Stores 1-based icon numbers. Page 5 (zero-based) stops after i = 4, because
                    // 5*21+5 = 110 reaches ICON_COUNT.
                    icons.add(pageIndex * ICON_COUNT_PER_PAGE + i + 1);
                }
            }

            pageView = View.inflate(context, R.layout.pwd_icon_selector_view, null);
            gridView = (GridView)pageView.findViewById(R.id.pwd_icon_rv);
            // Only the horizontal spacing is set here; the column count comes from the inflated
            // layout.
            int spacing = computeSpacing();
            gridView.setHorizontalSpacing(spacing);
            IconGridAdapter gridAdapter = new IconGridAdapter();
            gridView.setAdapter(gridAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Converts the grid position back to the global icon number, matching the
                    // numbers stored in icons. For example, page 2, position 3 gives 2*21+3+1 =
                    // 46.
                    BusProvider.getInstance().post(new IndexHolder(pageIndex * ICON_COUNT_PER_PAGE + position + 1));
                    dismiss();
                }
            });
            this.addView(pageView);
        }

        /*
        * 7个为一行，
        * 多余的空间作为间隙平均分配
        */
        private int computeSpacing(){
            // Uses the application's display metrics, so the width is the full screen width rather
            // than this view's measured width.
            DisplayMetrics metrics = ApplicationHolder.getApplicationContext().getResources().getDisplayMetrics();
            int widthPixels = metrics.widthPixels;
            int widthDp = (int) ScreenUtils.pxToDp(getContext(), widthPixels);

            LogUtils.warn(LOGTAG, ""+widthDp);
            // Example: a 360dp-wide screen gives 360-32-280 = 48dp, split into 6 gaps of 8dp each.
            // The division by 6 is integer division done before the result becomes a float, so
            // 99dp gives 16, not 16.5.
            int totalSpacing = widthDp - 32 - 280;

            float spacing = totalSpacing / 6;
            // Converts the spacing back to pixels for setHorizontalSpacing.
            return (int)ScreenUtils.dpToPx(getContext(), spacing);
        }

        private class IconGridAdapter extends BaseAdapter{

            @Override
            public int getCount() {
                return icons.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                IconViewHolder holder;
                // Reuses convertView when one is passed in. The holder stored in its tag saves the
                // findViewById lookup.
                if(convertView == null){
                    convertView = View.inflate(getContext(), R.layout.pwd_icon_item, null);
                    holder = new IconViewHolder();
                    holder.iconView = (ImageView) convertView.findViewById(R.id.iv_pwd_item);
                    convertView.setTag(holder);
                } else {
                    holder = (IconViewHolder) convertView.getTag();
                }
                LogUtils.info(LOGTAG, icons.get(position) + "");
                // icons holds the 1-based number for each position, and CardIconProvider turns
                // that number into a drawable.
                holder.iconView.setImageDrawable(CardIconProvider.getInstance().getCardIcon(getContext(), icons.get(position)));

                return convertView;
            }

            public class IconViewHolder{
                ImageView iconView;
            }
        }


    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters before detaching, pairing with the register call in onAttachedToWindow.
        BusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

}
