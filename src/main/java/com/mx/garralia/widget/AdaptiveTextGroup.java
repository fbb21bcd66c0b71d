/*
 * Lays out a list of text items as clickable labels in horizontal rows stacked inside this
 * vertical LinearLayout. setSource filters the input into items and rebuilds the rows.
 * VERTICAL_ALIGN fills a fixed grid at once. ADAPTIVE packs labels by their measured text width,
 * so it waits until onMeasure has recorded an exact content width. Each label is tagged with its
 * item index so that onClick can pass the matching item to the listener.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.LogUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 自适应文字分布控件
 */
public class AdaptiveTextGroup extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "AdaptiveTextGroup";

    private OnItemClickListener itemClickListener;

    /** 竖向均匀排列 */
    public static final int VERTICAL_ALIGN = 0;
    /** 自适应排列 */
    public static final int ADAPTIVE = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({VERTICAL_ALIGN, ADAPTIVE})
    public @interface AlignMode {}
    private int alignMode;

    public static final int START = 0;
    public static final int MIDDLE = 1;
    public static final int END = 2;
    public static final int AVERAGE = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({START, MIDDLE, END, AVERAGE})
    public @interface PaddingMode {}
    /**
     * Read only by layoutAdaptive when it closes a row. END stretches the row's last label,
     * AVERAGE adds padding to the row's labels, and MIDDLE and START leave the row unchanged.
     */
    private int paddingMode;

    /**
     * Used as a divisor in getRowCount, so it must be at least 1.
     */
    private int columns;
    private int limitRows;
    /**
     * textSize and textColor hold resource ids, not pixel or colour values. createItemView
     * resolves them for each new label.
     */
    private int textSize;
    private int textColor;

    private List<TextItem> items;

    /**
     * Index of the first item in the VERTICAL_ALIGN grid. It is taken modulo items.size() when
     * used, so any non-negative value gives a valid index.
     */
    private int startOffset;
    private int itemMargin;

    /**
     * Content width, meaning the exact width minus horizontal padding. It stays 0 until the first
     * EXACTLY measure, and while it is 0 ADAPTIVE layout is held back.
     */
    private int measuredWidth;

    public AdaptiveTextGroup(Context context) {
        this(context, null);
    }

    public AdaptiveTextGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdaptiveTextGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // initDefaults runs after the attributes are read and sets limitRows back to 2. A
        // limitRows attribute therefore does not last past construction, but a later setLimitRows
        // call does.
        readAttributes(context, attrs, defStyle);
        initDefaults();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        LogUtils.warn(TAG, "onMeasure.");

        if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY){
            int oldWidth = measuredWidth;

            LogUtils.warn(TAG, "onMeasure: MeasureSpec=" + MeasureSpec.getSize(widthMeasureSpec));

            LogUtils.warn(TAG, "onMeasure: oldWidth=" + oldWidth);

            measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

            LogUtils.warn(TAG, "onMeasure: padding=" + getPaddingLeft() + "," + getPaddingRight());
            LogUtils.warn(TAG, "onMeasure: width=" + measuredWidth);

            // The first time a non-zero width appears, build the adaptive rows that setSource had
            // to put off. No removeAllViews is needed, because setSource leaves the group empty in
            // ADAPTIVE mode while the width is 0.
            if(alignMode == ADAPTIVE && oldWidth == 0 && measuredWidth != 0) {
                layoutAdaptive();
            }

            // On tablets a width change rebuilds the adaptive rows. oldWidth != 0 keeps this from
            // repeating the first layout done just above.
            if(alignMode == ADAPTIVE && AppEnvironment.getInstance().isTablet() && oldWidth != 0 && oldWidth != measuredWidth) {
                removeAllViews();
                layoutAdaptive();
            }

        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AdaptiveTextGroup,
                defStyle, 0);

        // Defaults are adaptive mode, END padding, 1 column and 2 rows.
        setAlignMode(ta.getInt(R.styleable.AdaptiveTextGroup_adaptiveText_a_alignMode, ADAPTIVE));
        setPaddingMode(ta.getInt(R.styleable.AdaptiveTextGroup_adaptiveText_b_paddingMode, END));
        setColumns(ta.getInt(R.styleable.AdaptiveTextGroup_adaptiveText_c_columns, 1));
        setLimitRows(ta.getInt(R.styleable.AdaptiveTextGroup_adaptiveText_d_limitRows, 2));
        setTextSize(ta.getResourceId(R.styleable.AdaptiveTextGroup_adaptiveText_e_textSize, R.dimen.common_title_normal));
        setTextColor(ta.getResourceId(R.styleable.AdaptiveTextGroup_adaptiveText_f_textColor, R.color.address_hotword_text_selector));
        ta.recycle();
    }

    public void setSource(List src) {

        // Advance one page, columns × limitRows, so each call shows the next slice. For example,
        // offset 5 with 2 columns and 2 rows becomes 9.
        startOffset += columns * limitRows;

        LogUtils.warn(TAG, "setSource");

        loadItems(src);

        LogUtils.warn(TAG, items.size() + "");

        // Old rows always go. In ADAPTIVE mode with measuredWidth 0, the group stays empty until
        // onMeasure builds it.
        removeAllViews();

        if(alignMode == VERTICAL_ALIGN) {
            fillRowsFixed();
        } else if(alignMode == ADAPTIVE && measuredWidth != 0) {
            layoutAdaptive();
        }
    }

    private void initDefaults() {
        setOrientation(LinearLayout.VERTICAL);
        items = new ArrayList<TextItem>();
        limitRows = 2;
        // Random start from 0 to 99, so the first page of the grid varies between instances.
        startOffset = randomOffset();
        itemMargin = (int) getResources().getDimension(R.dimen.common_s);
    }

    /**
     * Builds getRowCount() rows of exactly columns labels each, with weight 1 so they share the
     * row width evenly. Indices wrap around: 7 items, 2 columns, 2 rows and startOffset 5 show
     * items 5, 6, 0 and 1.
     */
    private void fillRowsFixed() {

        int rowCount = getRowCount();

        for(int r = 0; r < rowCount; r++) {
            LinearLayout row = createRow();
            for(int c = 0; c < columns; c++) {
                int index = (startOffset + (r * columns + c)) % items.size();

                TextView item = createItemView();
                item.setText(items.get(index).getText());
                item.setTag(index);
                item.setGravity(Gravity.CENTER);
                item.setOnClickListener(this);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                lp.weight = 1;

                if(c != 0)
                    lp.leftMargin = itemMargin;
                item.setLayoutParams(lp);

                row.addView(item);
            }
            addView(row);
        }
    }

    /**
     * Places items in order. surplusLen is the width still free in the current row, and a new row
     * opens when the next label does not fit. A label needs its text width plus itemMargin of
     * padding on each side, and every label after the first in a row also takes an itemMargin left
     * margin. Example with width 300, itemMargin 10 and texts 80, 100, 90 wide: the first label
     * opens a row, leaving 200; the second needs 120 and 10 margin, leaving 70; the third needs
     * 110, so the row closes and the new row leaves 190.
     */
    private void layoutAdaptive() {
        LinearLayout currentRow = null;

        int surplusLen = 0;
        for(int i = 0; i < items.size(); i++) {
            TextView item = createItemView();
            item.setText(items.get(i).getText());
            item.setTag(i);
            item.setOnClickListener(this);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            item.setLayoutParams(lp);

            int width = (int) item.getPaint().measureText(items.get(i).getText());
            int needLen = width + itemMargin * 2;

            LogUtils.warn(TAG,"i = " + i);
            LogUtils.warn(TAG,"needLen = " + needLen);
            LogUtils.warn(TAG,"surplusLen = " + surplusLen);
            LogUtils.warn(TAG,"title = " + items.get(i).getText());

            if(surplusLen < needLen) {
                switch (paddingMode) {
                    case MIDDLE:
                        break;
                    case END:
                        LogUtils.warn(TAG,"end");
                        if(currentRow != null) {
                            LogUtils.warn(TAG,"i1");
                            // The label tagged i - 1 is the last one in the closing row. Width 0
                            // with weight 1 makes it take the row's spare space.
                            View view = currentRow.findViewWithTag(i - 1);
                            if(view != null) {
                                LogUtils.warn(TAG,"i2");
                                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) view.getLayoutParams();
                                lp2.width = 0;
                                lp2.weight = 1;
                            }

                        }
                        break;
                    case AVERAGE:
                        if(currentRow != null) {
                            // Splits the spare width into extra left and right padding for labels
                            // 0 to i-1. Only those in currentRow are found, and the divisor is i,
                            // the count of all items placed so far. For example, 60 spare with i =
                            // 3 adds 10 per side.
                            int averPadding = surplusLen / i / 2;
                            for(int n = 0; n < i; n++) {
                                View view = currentRow.findViewWithTag(n);
                                if(view != null) {
                                    view.setPadding(view.getPaddingLeft() + averPadding,
                                            view.getPaddingTop(),
                                            view.getPaddingRight() + averPadding,
                                            view.getPaddingBottom());
                                }
                            }
                        }
                    case START:
                    default:
                        break;
                }
                // Reaching the row limit ends the whole loop, so every later item is left out.
                if(getChildCount() >= limitRows) {
                    LogUtils.warn(TAG,"ii1");
                    break;
                }

                currentRow = createRow();
                currentRow.addView(item);
                addView(currentRow);
                surplusLen = measuredWidth - needLen;
                LogUtils.warn(TAG,"3: surplusLen=" + surplusLen);
            } else {
                lp.setMargins(itemMargin, 0, 0, 0);
                // If the last item fits in the current row, it stretches to fill the rest of the
                // row.
                if(i == items.size() - 1) {
                    LogUtils.warn(TAG,"padding last one");
                    lp.width = 0;
                    lp.weight = 1;
                }
                currentRow.addView(item);

                surplusLen = surplusLen - needLen - itemMargin;
                LogUtils.warn(TAG,"4: surplusLen=" + surplusLen);
            }
        }
    }

    /**
     * Counts the rows that VERTICAL_ALIGN can fill completely, capped at limitRows. For example, 5
     * items in 2 columns give 2 rows, and a null list gives 0.
     */
    private int getRowCount() {
        int r =  items != null ? items.size() / columns : 0;
        if(r >= limitRows) {
            r = limitRows;
        }
        return r;
    }

    private LinearLayout createRow() {

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Every row except the first gets itemMargin above it. Callers create a row before adding
        // it, so getChildCount counts only the rows already added.
        if(getChildCount() > 0)
            lp.setMargins(0, itemMargin, 0, 0);

        row.setLayoutParams(lp);

        return row;
    }

    private TextView createItemView() {

        TextView textView = new TextView(getContext());
        textView.setTextColor(SkinLoader.getInstance().getColor(textColor));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(textSize));
        textView.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(
                        R.drawable.address_searchlist_headerview_bg_selector));

        textView.setGravity(Gravity.CENTER);

        int verticalPadding = (int) getResources().getDimension(R.dimen.common_one_space);

        textView.setPadding(itemMargin, verticalPadding, itemMargin, verticalPadding);

        return textView;
    }

    /**
     * These setters only store values. Nothing is rebuilt until the next setSource or a width
     * change in onMeasure.
     */
    public void setAlignMode(@AlignMode int alignMode) {
        this.alignMode = alignMode;
    }

    public void setPaddingMode(@PaddingMode int paddingMode) {
        this.paddingMode = paddingMode;
    }

    public void setLimitRows(int limitRows) {
        this.limitRows = limitRows;
    }

    public void setLimitRowsCount(int limitRows) {
        this.limitRows = limitRows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setTextSize(int dimenId) {
        textSize = dimenId;
    }

    public void setTextColor(int resId) {
        textColor = resId;
    }

    @Override
    public void onClick(View v) {
        if(v.getTag() != null && v.getTag() instanceof Integer && itemClickListener != null) {
            // Only labels tagged with an Integer reach the listener. They pass the item at that
            // index modulo the list size.
            itemClickListener.onItemClick(items.get(Integer.class.cast(v.getTag()) % items.size()));
        }
    }

    /**
     * Replaces items with the TextItem elements of src, in order, and skips any other elements. A
     * null or empty src leaves items empty.
     */
    private void loadItems(List src) {

        if(items.size() > 0)
            items.clear();

        if(src != null && src.size() > 0) {
            for(int i = 0; i < src.size(); i++) {
                if(src.get(i) instanceof TextItem) {
                    items.add((TextItem) src.get(i));
                }
            }
        }
    }

    private int randomOffset() {
        return (int) (Math.random() * 100);
    }

    public interface TextItem {
        String getText();
    }

    public interface OnItemClickListener {
        void onItemClick(TextItem item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
