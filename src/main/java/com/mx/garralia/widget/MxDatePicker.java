/*
 * Shows a year/month/day date picker made of three PickerView wheels and reports the picked date
 * to a DatePickCallback. setDate fills the wheels through updateViews, which ends in updateDays,
 * and that fixes the day list for the chosen month. A year or month change goes through onSelect:
 * it rebuilds the day list and then reports the date. A day change only reports. The year wheel
 * covers the current year and the 80 before it, so setDate must be given a date inside that span.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MxDatePicker extends FrameLayout implements PickerView.OnSelectListener {

    private final static String TAG = "MxDatePicker";

    private PickerView yearPicker;

    private PickerView monthPicker;

    private PickerView dayPicker;

    private DatePickCallback callback;

    public MxDatePicker(Context context) {
        this(context, null);
    }

    public MxDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MxDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.mx_date_picker_layout, this);
        yearPicker = (PickerView) findViewById(R.id.year_pv);
        monthPicker = (PickerView) findViewById(R.id.month_pv);
        dayPicker = (PickerView) findViewById(R.id.day_pv);
        bindListeners();
    }

    /**
     * Year and month share onSelect because either can change the month's length. The day wheel
     * gets its own listener, since picking a day never changes the day list.
     */
    private void bindListeners() {
        yearPicker.setOnSelectListener(this);
        monthPicker.setOnSelectListener(this);
        dayPicker.setOnSelectListener(new PickerView.OnSelectListener() {

            @Override
            public void onSelect(String text) {
                if (null != callback)
                    callback.onDatePicked(getDate());
            }
        });
    }

    public void setDate(Date date) {
        updateViews(date);
    }

    public void setDatePickCallback(DatePickCallback callback) {
        this.callback = callback;
    }

    /**
     * needSetDate true selects the day of the given date. False keeps the day already on the wheel
     * and caps it at the month's length: a selected 31 moved to a 30-day month becomes index 29,
     * which is day 30.
     */
    private void updateDays(Date date, boolean needSetDate) {
        Calendar calendar = Calendar.getInstance();
        if (null != date) {
            calendar.setTime(date);
        } else {
            calendar.setTimeInMillis(0);
        }
        // A null date falls back to epoch millisecond 0. The day count then comes from that month.
        int daySize = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // 生成动态的天数列表
        List<String> dataList = new ArrayList<String>();
        for (int i = 1; i <= daySize; i++) {
            dataList.add("" + i);
        }
        // This is read before setData replaces the list, so the old selection is still there.
        String selDay = dayPicker.getSelectedString();
        dayPicker.setData(dataList);
        if (needSetDate) {
            dayPicker.setSelected(calendar.get(Calendar.DATE) - 1);
        } else {
            int day;
            try {
                day = Integer.parseInt(selDay);
            } catch (Exception e) {
                // 选择了空
                day = 1;
            }
            if (day <= daySize) {
                dayPicker.setSelected(day - 1);
            } else {
                dayPicker.setSelected(daySize - 1);
            }
        }
    }

    private void updateViews(Date date) {
        Calendar calendar = Calendar.getInstance();
        int currYear = calendar.get(Calendar.YEAR);
        // 生成动态的年数列表
        List<String> dataList = new ArrayList<String>();
        // The year list holds 81 entries. Entry i is currYear - 80 + i.
        int maxYearCount = 80;
        for (int i = currYear - maxYearCount; i <= currYear; i++) {
            dataList.add("" + i);
        }
        yearPicker.setData(dataList);

        if (null != date) {
            calendar.setTime(date);
        } else {
            calendar.setTimeInMillis(0);
        }
        int selYear = calendar.get(Calendar.YEAR);
        // The index maps the year into that list: a date five years back gets index 75, and the
        // current year gets 80.
        yearPicker.setSelected(selYear - currYear + maxYearCount);

        // 生成动态的月数列表
        List<String> dataListMon = new ArrayList<String>();
        for (int i = 1; i <= 12; i++) {
            dataListMon.add(i + "");
        }

        int selMonth = calendar.get(Calendar.MONTH);
        monthPicker.setData(dataListMon);
        // Calendar.MONTH counts from 0, and the month labels run 1 to 12. So the month value is
        // used directly as the list index.
        monthPicker.setSelected(selMonth);
        updateDays(date, true);
    }


    private Date getDate() {
        return parseSelectedDate(true);
    }

    private Date getDateWithoutDay() {
        return parseSelectedDate(false);
    }

    /**
     * A parse failure logs a stack trace and returns null. The callback can then receive null.
     * With containsDay false the day is fixed at 1, so the date is valid for any month.
     */
    private Date parseSelectedDate(boolean containsDay) {
        String year = yearPicker.getSelectedString();
        String month = monthPicker.getSelectedString();
        String day = dayPicker.getSelectedString();
        Date date = null;
        try {
            int y = Integer.valueOf(year);
            int m = Integer.valueOf(month);
            int d = 1;
            if (containsDay) {
                d = Integer.valueOf(day);
            }
            LogUtils.warn(TAG, "pick ———— year:" + y + "; month:" + m + "; day:" + d);
            date = DateUtils.createDate(y, m, d);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return date;
    }

    @Override
    public void onSelect(String text) {
        // The order is required. The day list must be rebuilt and the day capped before getDate
        // reads it, so the reported day exists in the new month.
        updateDays(getDateWithoutDay(), false);
        if (null != callback)
            callback.onDatePicked(getDate());
    }


    public interface DatePickCallback {
        void onDatePicked(Date date);
    }
}
