// Stand-in for the pickerview library's DatePickerPopWin (the library is not served): a small date
// picker popup at the bottom of the screen, with year, month and day wheels (NumberPickers) and
// Cancel and Confirm buttons. It starts at dateChose (today when none) and hands the picked date to
// OnDatePickedListener with a 1-based month and the date as "yyyy-MM-dd".
package com.bruce.pickerview.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerPopWin extends PopupWindow {

    public interface OnDatePickedListener {

        /** month runs from 1 (January) to 12; dateDesc is the same date as "yyyy-MM-dd". */
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    private final OnDatePickedListener listener;
    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;

    private DatePickerPopWin(Builder builder) {
        super(builder.context);
        Context context = builder.context;
        listener = builder.listener;
        Calendar start = builder.startDate();
        int startYear = start.get(Calendar.YEAR);
        int maxYear = Math.max(Calendar.getInstance().get(Calendar.YEAR), startYear);

        yearPicker = picker(context, builder.minYear, maxYear, startYear, builder.viewTextSize);
        yearPicker.setWrapSelectorWheel(false);
        monthPicker = picker(context, 1, 12, start.get(Calendar.MONTH) + 1, builder.viewTextSize);
        monthPicker.setDisplayedValues(Arrays.copyOf(DateFormatSymbols.getInstance().getShortMonths(), 12));
        dayPicker = picker(context, 1, daysInMonth(yearPicker.getValue(), monthPicker.getValue()),
                start.get(Calendar.DAY_OF_MONTH), builder.viewTextSize);
        NumberPicker.OnValueChangeListener monthLength = (picker, oldValue, newValue) ->
                dayPicker.setMaxValue(daysInMonth(yearPicker.getValue(), monthPicker.getValue()));
        yearPicker.setOnValueChangedListener(monthLength);
        monthPicker.setOnValueChangedListener(monthLength);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        NumberPicker[] order = builder.dayMonthYear
                ? new NumberPicker[] {dayPicker, monthPicker, yearPicker}
                : new NumberPicker[] {yearPicker, monthPicker, dayPicker};
        for (NumberPicker wheel : order) {
            wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        Button cancel = button(context, builder.textCancel, Color.DKGRAY, builder.btnTextSize);
        cancel.setOnClickListener(v -> dismiss());
        Button confirm = button(context, builder.textConfirm, builder.colorConfirm, builder.btnTextSize);
        confirm.setOnClickListener(v -> confirm());
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.addView(cancel);
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1));
        bar.addView(confirm);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(bar);
        content.addView(wheels);

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void showPopWin(Activity activity) {
        // The library's showPopWin slides the picker up from the bottom with an animation and does
        // nothing for a null activity; this stub shows it at once and needs an activity.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private void confirm() {
        int year = yearPicker.getValue();
        int month = monthPicker.getValue();
        int day = Math.min(dayPicker.getValue(), daysInMonth(year, month));
        dismiss();
        listener.onDatePickCompleted(year, month, day, String.format(Locale.US, "%04d-%02d-%02d", year, month, day));
    }

    private static int daysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static NumberPicker picker(Context context, int min, int max, int value, int textSizeSp) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // NumberPicker takes a text size only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                    context.getResources().getDisplayMetrics()));
        }
        return picker;
    }

    private static Button button(Context context, String text, int color, int textSizeSp) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        return button;
    }

    public static class Builder {

        private final Context context;
        private final OnDatePickedListener listener;
        private String textCancel = "Cancel";
        private String textConfirm = "Confirm";
        private int btnTextSize = 16;
        private int viewTextSize = 16;
        private int colorConfirm = Color.rgb(193, 0, 232);
        private int minYear = 1900;
        private boolean dayMonthYear;
        private String dateChose;

        public Builder(Context context, OnDatePickedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder textCancel(String text) {
            textCancel = text;
            return this;
        }

        public Builder textConfirm(String text) {
            textConfirm = text;
            return this;
        }

        public Builder btnTextSize(int sizeSp) {
            btnTextSize = sizeSp;
            return this;
        }

        public Builder viewTextSize(int sizeSp) {
            viewTextSize = sizeSp;
            return this;
        }

        public Builder colorConfirm(int color) {
            colorConfirm = color;
            return this;
        }

        public Builder minYear(int year) {
            minYear = year;
            return this;
        }

        /** true orders the wheels day, month, year; otherwise year, month, day. */
        public Builder showDayMonthYear(boolean dayMonthYear) {
            this.dayMonthYear = dayMonthYear;
            return this;
        }

        /** The date the wheels start at, as "yyyy-MM-dd". */
        public Builder dateChose(String date) {
            dateChose = date;
            return this;
        }

        public DatePickerPopWin build() {
            return new DatePickerPopWin(this);
        }

        private Calendar startDate() {
            Calendar calendar = Calendar.getInstance();
            if (dateChose != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setLenient(false);
                try {
                    calendar.setTime(format.parse(dateChose));
                } catch (ParseException e) {
                    // An unreadable date leaves the wheels at today.
                }
            }
            return calendar;
        }
    }
}
