/*
 * Shows date, time and time-range dialogs on request from native code, and sends the chosen values
 * back through jniDatePickerCallback. showPicker turns the native encodings into LocalDate or
 * LocalTime, then builds and shows a DatePickerFragment or TimePickerFragment. The fragments keep
 * their window handle and start values across recreation in the saved Bundle. On confirm, a
 * fragment calls one of the static notify methods, which encode the result and post the native
 * callback onto MessageQueue instead of calling it directly. Time ranges use TimeRangeDialog, a
 * two-page pager of LimitedTimePicker views in which the end may not go below the start.
 */
package com.pelrara.noteslib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.time.temporal.JulianFields;

public class NEMDatePicker extends NotesBaseWindow
{
    public NEMDatePicker(NotesUI ui, ViewHolder<NEMDatePicker> holder)
    {
        super(ui, holder);
        initialize();
    }

    public static ViewHolder<NEMDatePicker> factory(ViewHolder.ViewHolderParams params)
    {
        return new NEMDatePickerFactory(params);
    }

    private void initialize()
    {
        installTouchListener();
    }

    /**
     * Encodes a time as hundredths of a second since midnight: 9:30 is 34,200,000 ms, so value is
     * 3,420,000. The value is computed now and captured as final because the callback runs later
     * from MessageQueue; LocalTime.of throws DateTimeException for an hour outside 0 to 23.
     */
    public static void notifyTimeSet(final int windowHandle, int hour, int minute)
    {
        LocalTime time = LocalTime.of(hour, minute);
        final int value = time.get(ChronoField.MILLI_OF_DAY) / 10;
        MessageQueue.getInstance().post(new Runnable()
        {
            @Override
            public void run()
            {
                NEMDatePicker.jniDatePickerCallback(windowHandle, true, value, 0);
            }
        }, true);
    }

    /**
     * month arrives 0-based, as Android's DatePickerDialog reports it, hence month + 1;
     * LocalDate.of throws DateTimeException for an impossible day.
     */
    public static void notifyDateSet(final int windowHandle, int year, int month, int day)
    {
        final LocalDate localDate = LocalDate.of(year, month + 1, day);

        MessageQueue.getInstance().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Native code receives the Julian day number, so 2000-01-01 becomes 2451545; end
                // is 0 because a date has no range.
                int julian = (int) localDate.getLong(JulianFields.JULIAN_DAY);
                NEMDatePicker.jniDatePickerCallback(windowHandle, true, julian, 0);
            }
        }, true);
    }

    /**
     * Both ends use the same hundredths encoding as notifyTimeSet, so 8:00 to 17:30 gives
     * 2,880,000 and 6,300,000.
     */
    public static void notifyTimeRangeSet(final int windowHandle, int startHour, int startMinute, int endHour, int endMinute)
    {
        LocalTime startTime = LocalTime.of(startHour, startMinute);
        LocalTime endTime = LocalTime.of(endHour, endMinute);
        final int start = startTime.get(ChronoField.MILLI_OF_DAY) / 10;
        final int end = endTime.get(ChronoField.MILLI_OF_DAY) / 10;
        MessageQueue.getInstance().post(new Runnable()
        {
            @Override
            public void run()
            {
                NEMDatePicker.jniDatePickerCallback(windowHandle, true, start, end);
            }
        }, true);
    }

    /**
     * keyreturn is passed as true by every caller in this class.
     */
    static native void jniDatePickerCallback(int hwnd, boolean keyreturn, int start, int end);

    // pickerType 4 shows a date picker, 1 a time picker and 2 a time range picker
    public boolean showPicker(int pickerType, int start, int end)
    {
        // Stays null for any pickerType other than 1, 2 or 4, so nothing is shown and the method
        // returns false.
        androidx.fragment.app.DialogFragment newFragment = null;
        switch (pickerType)
        {
            case 4:
                LocalDate date = null;
                // Zero or less means no start date, and the dialog then opens on today.
                // LocalDate.MIN is only a base, because with(JULIAN_DAY, n) replaces the whole
                // date.
                if (start > 0)
                    date = LocalDate.MIN.with(JulianFields.JULIAN_DAY, start);
                if (end > 0)
                {
                    Trace.finerIfEnabled("NEMDatePicker", "WARNING: end was specified, but we don't support this yet");
                }
                DatePickerFragment datePicker = new DatePickerFragment();
                datePicker.setWindowHandle(hWnd);
                datePicker.setStartDate(date);
                newFragment = datePicker;
                break;
            case 2:
            case 1:

                LocalTime startTime = null;
                LocalTime endTime = null;
                // start * 10 turns the hundredths encoding back into milliseconds. Only a negative
                // value means unset, so 0 is midnight, unlike the date case where 0 counts as
                // unset.
                if (start >= 0)
                    startTime = LocalTime.MIN.with(ChronoField.MILLI_OF_DAY, start * 10);
                if (pickerType == 2)
                {
                    if (end >= 0)
                        endTime = LocalTime.MIN.with(ChronoField.MILLI_OF_DAY, end * 10);
                }
                else
                {
                    if (end >= 0)
                        Trace.finerIfEnabled("NEMDatePicker", "WARNING: end was specified, but we don't support this yet");
                }
                // Range mode is acted on later, in onCreateDialog, which picks TimeRangeDialog or
                // a plain TimePickerDialog.
                TimePickerFragment timePicker = new TimePickerFragment();
                timePicker.setWindowHandle(hWnd);
                timePicker.setStartTime(startTime);
                timePicker.setEndTime(endTime);
                timePicker.setRangeMode(pickerType == 2);
                newFragment = timePicker;
                break;

        }
        if (newFragment != null)
        {
            // Date and time pickers share this fragment tag.
            newFragment.show(notesUi.activity.getSupportFragmentManager(), "datePicker");
            return true;
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        Trace.fineIfEnabled("NEMDatePicker::onSingleTapConfirmed", "enter");
        // Reports the tap to native code with downPoint packed y first, then x; returning false
        // leaves the event unconsumed.
        notesUi.postInputMessage(hWnd, 1030, 0, IntPacker.pack(downPoint.y, downPoint.x), 0, null);
        return false;
    }

    private static class NEMDatePickerFactory extends ViewHolder.TypedViewHolder<NEMDatePicker>
    {
        NEMDatePickerFactory(ViewHolder.ViewHolderParams params)
        {
            super(params);
        }

        @Override
        public NEMDatePicker createView()
        {
            // Every window this factory makes uses the UI held by the NotesLib instance.
            return new NEMDatePicker(NotesLib.getInstance().getUi(), this);
        }
    }

    /**
     * showPicker sets the fields before show, and they are copied into the saved Bundle so a
     * recreated fragment still knows its window and date.
     */
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment implements android.app.DatePickerDialog.OnDateSetListener
    {
        int windowHandle;
        LocalDate startDate;
        LocalDate endDate;

        public void setWindowHandle(int windowHandle)
        {
            this.windowHandle = windowHandle;
        }

        public void setStartDate(LocalDate startDate)
        {
            this.startDate = startDate;
        }

        @Override
        public void onSaveInstanceState(Bundle saveState)
        {
            super.onSaveInstanceState(saveState);
            saveState.putInt("hWnd", windowHandle);
            // Dates are stored as Julian day longs and read back the same way in onCreateDialog; a
            // missing key means the value was null.
            if (startDate != null)
                saveState.putLong("start", startDate.getLong(JulianFields.JULIAN_DAY));
            if (endDate != null)
                saveState.putLong("end", endDate.getLong(JulianFields.JULIAN_DAY));

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            if (savedInstanceState != null)
            {
                if (savedInstanceState.containsKey("hWnd"))
                    windowHandle = savedInstanceState.getInt("hWnd");
                if (savedInstanceState.containsKey("start"))
                    startDate = LocalDate.MIN.with(JulianFields.JULIAN_DAY, savedInstanceState.getLong("start"));
                if (savedInstanceState.containsKey("end"))
                    startDate = LocalDate.MIN.with(JulianFields.JULIAN_DAY, savedInstanceState.getLong("end"));
            }
            // With no start from the caller or the Bundle, the dialog opens on today.
            if (startDate == null)
                startDate = LocalDate.now();
            int year = startDate.getYear();
            // Month.ordinal() is 0 for January, the 0-based month DatePickerDialog expects;
            // onDateSet gets the same base back and notifyDateSet adds one.
            int month = startDate.getMonth().ordinal();
            int day = startDate.getDayOfMonth();

            return new android.app.DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(android.widget.DatePicker view, int year, int month, int day)
        {
            // DatePickerDialog calls this only when a date is confirmed, so cancelling sends
            // nothing to native code.
            NEMDatePicker.notifyDateSet(windowHandle, year, month, day);
        }

    }

    /**
     * Holds one or two times, and at dialog creation chooses between a plain TimePickerDialog and
     * TimeRangeDialog.
     */
    public static class TimePickerFragment extends androidx.fragment.app.DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener
    {
        int windowHandle;
        LocalTime startTime;
        LocalTime endTime;

        public void setWindowHandle(int windowHandle)
        {
            this.windowHandle = windowHandle;
        }

        public void setStartTime(LocalTime startTime)
        {
            this.startTime = startTime;
        }

        public void setEndTime(LocalTime endTime)
        {
            this.endTime = endTime;
        }

        public void setRangeMode(boolean rangeMode)
        {
            this.rangeMode = rangeMode;
        }

        /**
         * showPicker sets this true only for pickerType 2.
         */
        boolean rangeMode = false;

        @Override
        public void onSaveInstanceState(Bundle saveState)
        {
            super.onSaveInstanceState(saveState);
            // Times are saved as whole seconds of the day, not the hundredths used with native
            // code, so any fraction of a second is dropped on recreation.
            if (startTime != null)
                saveState.putLong("start", startTime.toSecondOfDay());
            if (endTime != null)
                saveState.putLong("end", endTime.toSecondOfDay());
            saveState.putBoolean("both", rangeMode);
            saveState.putInt("hWnd", windowHandle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            if (savedInstanceState != null)
            {
                // A missing key gives false, the single-time dialog.
                rangeMode = savedInstanceState.getBoolean("both", false);
                if (savedInstanceState.containsKey("start"))
                    startTime = LocalTime.ofSecondOfDay(savedInstanceState.getLong("start"));
                if (savedInstanceState.containsKey("end"))
                    endTime = LocalTime.ofSecondOfDay(savedInstanceState.getLong("end"));
                if (savedInstanceState.containsKey("hWnd"))
                    windowHandle = savedInstanceState.getInt("hWnd");
            }

            boolean is24Hours = DateFormat.is24HourFormat(getActivity());
            // Missing times fall back to the current time; in single mode endTime is filled but
            // never read.
            if (startTime == null)
                startTime = LocalTime.now();
            if (endTime == null)
                endTime = LocalTime.now();
            // The range dialog reports through onRangeSelected, the plain dialog through
            // onTimeSet.
            if (rangeMode)
                return new TimeRangeDialog(this, startTime, endTime, is24Hours);
            else
            {
                return new android.app.TimePickerDialog(getActivity(), this, startTime.getHour(), startTime.getMinute(), is24Hours);
            }
        }

        @Override
        public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute)
        {

            NEMDatePicker.notifyTimeSet(windowHandle, hourOfDay, minute);
        }

        /**
         * TimeRangeDialog calls this on a positive click when both times are set.
         */
        public void onRangeSelected(int startHour, int startMin, int endHour, int endMin)
        {
            NEMDatePicker.notifyTimeRangeSet(windowHandle, startHour, startMin, endHour, endMin);
        }
    }

    /**
     * Shows the start and end pickers as two tabs of a ViewPager. The positive button first moves
     * to the end page; once the end tab has been selected (bothVisited), the button reads Done and
     * reports the range through the owning fragment.
     */
    private static class TimeRangeDialog extends android.app.AlertDialog implements android.app.Dialog.OnClickListener
    {

        final boolean is24Hours;
        final TimePickerFragment owner;
        LocalTime startTime;
        LocalTime endTime;
        LimitedTimePicker endPicker;
        LimitedTimePicker startPicker;
        TabLayout tabLayout;
        ViewPager viewPager;
        /**
         * Set by markBothVisited and carried across recreation in the dialog's saved state.
         */
        boolean bothVisited = false;

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState)
        {
            super.onRestoreInstanceState(savedInstanceState);
            if (savedInstanceState != null)
            {
                if (savedInstanceState.containsKey("bothVisited"))
                {
                    bothVisited = savedInstanceState.getBoolean("bothVisited");
                    // Calling markBothVisited again applies the Done text and the
                    // end-not-before-start snap to the new views.
                    if (bothVisited)
                        markBothVisited();
                }

                if (savedInstanceState.containsKey("start"))
                {
                    startTime = LocalTime.ofSecondOfDay(savedInstanceState.getLong("start"));
                    startPicker.setTime(startTime);
                    // The end picker's lower bound follows the restored start.
                    endPicker.setAfter(startTime);
                }

                if (savedInstanceState.containsKey("end"))
                {
                    endTime = LocalTime.ofSecondOfDay(savedInstanceState.getLong("end"));
                    endPicker.setTime(endTime);
                }
            }
        }

        @Override
        public Bundle onSaveInstanceState()
        {
            Bundle bundle = super.onSaveInstanceState();
            // super may return null, so a fresh Bundle is made before the keys are added.
            if (bundle == null)
                bundle = new Bundle();
            bundle.putBoolean("bothVisited", this.bothVisited);
            // startTime and endTime are non-null because the fragment replaces null with the
            // current time before building this dialog.
            bundle.putLong("start", startTime.toSecondOfDay());
            bundle.putLong("end", endTime.toSecondOfDay());
            return bundle;
        }

        public TimeRangeDialog(TimePickerFragment owner, LocalTime startTime, LocalTime endTime,
                               boolean is24Hours)
        {
            super(owner.getActivity());

            this.startTime = startTime;
            this.endTime = endTime;
            this.owner = owner;
            this.is24Hours = is24Hours;
            // createContentView reads startTime, endTime and is24Hours, so they must be set first.
            setView(createContentView());

            // Both buttons route to onClick below. The negative case does nothing there, so
            // cancelling reports no range.
            setButton(DialogInterface.BUTTON_POSITIVE, owner.getActivity().getString(StringRes.OK), this);
            setButton(DialogInterface.BUTTON_NEGATIVE, owner.getActivity().getString(StringRes.CANCEL), this);
            setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialogInterface)
                {
                    // The replacement listener is installed only while the end page is unvisited.
                    // It replaces the dialog's own click handling, which is why it calls onClick
                    // and dismiss itself. Before both tabs are seen, it moves to page 1; that
                    // selects the end tab and marks both visited, so a second tap finishes.
                    if (!bothVisited)
                    {
                        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (bothVisited)
                                {
                                    TimeRangeDialog.this.onClick(TimeRangeDialog.this, DialogInterface.BUTTON_POSITIVE);
                                    TimeRangeDialog.this.dismiss();
                                }
                                else
                                {
                                    viewPager.setCurrentItem(1);
                                }
                            }
                        });
                    }
                    // Sizes the pager to the current page once the dialog is on screen.
                    resizePager();
                }
            });
        }

        private View createContentView()
        {
            Activity activity = owner.getActivity();
            View root = activity.getLayoutInflater().inflate(LayoutIds.timeRangeDialog, null);

            // The start picker has no bounds. The end picker's lower bound is the start time,
            // which the start listener below keeps current.
            startPicker = new LimitedTimePicker(activity, startTime, null, null);
            startPicker.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    resizePager();
                }
            });
            startPicker.setIs24HourView(is24Hours);
            startPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
            {
                @Override
                public void onTimeChanged(TimePicker view, int hours, int mins)
                {
                    // Moving the start does not move the end; an earlier end is only corrected
                    // when markBothVisited runs.
                    startTime = LocalTime.of(hours, mins);
                    endPicker.setAfter(startTime);

                }
            });
            endPicker = new LimitedTimePicker(activity, endTime, null, startTime);
            endPicker.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    resizePager();
                }
            });
            endPicker.setOnErrorListener(new LimitedTimePicker.OnLimitErrorListener()
            {
                @Override
                public void onError()
                {
                    // Shown when the user moves the end below the start; LimitedTimePicker has
                    // already put the end back.
                    Toast.makeText(getOwnerActivity(), StringRes.END_BEFORE_START, Toast.LENGTH_SHORT).show();
                }
            });
            endPicker.setIs24HourView(is24Hours);
            endPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
            {
                @Override
                public void onTimeChanged(TimePicker view, int hours, int mins)
                {
                    // Only accepted values arrive here, because LimitedTimePicker filters
                    // out-of-range ones first.
                    endTime = LocalTime.of(hours, mins);

                }
            });


            tabLayout = root.findViewById(IdRes.TAB_LAYOUT);
            viewPager = root.findViewById(IdRes.VIEW_PAGER);
            // The page objects are the picker views themselves, so isViewFromObject can compare
            // them directly; position 0 is start and 1 is end.
            PagerAdapter adapter = new PagerAdapter()
            {
                @Override
                public Object instantiateItem(ViewGroup container, int position)
                {
                    LimitedTimePicker picker = null;
                    switch (position)
                    {
                        case 0:
                            picker = startPicker;
                            break;
                        case 1:
                            picker = endPicker;
                            break;
                    }
                    if (picker != null)
                    {
                        container.addView(picker);
                        return picker;
                    }
                    else return null;
                }

                @Override
                public boolean isViewFromObject(View view, Object object)
                {
                    return view.equals(object);
                }

                @Override
                public int getCount()
                {
                    return 2;
                }

            };
            viewPager.setAdapter(adapter);


            // Page swipes and tab taps keep each other in step, because each listener selects the
            // other's position and resizes the pager.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                }

                @Override
                public void onPageSelected(int position)
                {
                    tabLayout.selectTab(tabLayout.getTabAt(position));
                    resizePager();
                }
            });
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
            {
                @Override
                public void onTabUnselected(TabLayout.Tab tab)
                {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab)
                {
                    viewPager.setCurrentItem(tab.getPosition());
                    resizePager();
                    // Selecting the end tab, whether by a tap or through the pager, is what sets
                    // bothVisited.
                    if (tab.getPosition() == 1)
                    {
                        markBothVisited();
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab)
                {

                }
            });

            return root;
        }


        private void markBothVisited()
        {
            bothVisited = true;
            getButton(Dialog.BUTTON_POSITIVE).setText(StringRes.DONE);
            // Example: start 14:00 and end 13:30 make the end 14:00. setTime skips the picker's
            // listener, so endTime is assigned here by hand as well.
            if (startTime.isAfter(endTime))
            {
                // end snaps to start, so the range has zero length.
                endTime = startTime;
                endPicker.setTime(endTime);

            }
        }

        /**
         * Sets the pager height to the current page's measured height at the pager's width,
         * because the pages can differ in height.
         */
        private void resizePager()
        {
            int index = viewPager.getCurrentItem();
            // Uses the child at the same index as the current page; when that child is null,
            // nothing changes.
            View current = viewPager.getChildAt(index);
            if (current != null)
            {
                current.measure(View.MeasureSpec.makeMeasureSpec(viewPager.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);

                int newHeight = current.getMeasuredHeight();
                // The height never drops below one pixel.
                viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(newHeight, 1)));
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == BUTTON_POSITIVE)
            {
                // Only hours and minutes are reported; seconds are dropped.
                if (startTime != null && endTime != null)
                    owner.onRangeSelected(startTime.getHour(),
                            startTime.getMinute(),
                            endTime.getHour(),
                            endTime.getMinute());
            }
        }
    }

    /**
     * A TimePicker that rejects user changes outside before and after, each inclusive and each
     * optional, by reverting to the last accepted time and calling errorListener.
     */
    public static class LimitedTimePicker extends TimePicker implements TimePicker.OnTimeChangedListener
    {

        boolean ignoreChanges = false;
        LocalTime after;
        LocalTime before;
        OnTimeChangedListener changeListener;
        LocalTime currentTime;
        OnLimitErrorListener errorListener;

        public LimitedTimePicker(Context context, LocalTime currentTime, LocalTime before, LocalTime after)
        {
            super(context);
            this.before = before;
            this.after = after;
            // super is used because the overriding setOnTimeChangedListener stores outside
            // listeners in changeListener, so every change passes the bound check before reaching
            // them.
            super.setOnTimeChangedListener(this);
            this.currentTime = currentTime;
            if (this.currentTime != null)
                setTime(this.currentTime);
        }

        public LocalTime getAfter()
        {
            return after;
        }

        public LocalTime getBefore()
        {
            return before;
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
        {
            // True while setTime moves the hour and minute, whose change events would otherwise be
            // checked against the bounds halfway through the update.
            if (ignoreChanges)
                return;
            LocalTime newTime = LocalTime.of(hourOfDay, minute);
            // Bounds are inclusive: with after at 10:00, 10:00 is accepted and 9:45 is reverted.
            if (before != null && newTime.isAfter(before))
            {
                if (errorListener != null)
                    errorListener.onError();
                // Reverting goes through setTime, so it triggers no further check or change event.
                setTime(currentTime);
            }
            else if (after != null && newTime.isBefore(after))
            {
                if (errorListener != null)
                    errorListener.onError();
                setTime(currentTime);
            }
            else
            {
                currentTime = LocalTime.of(hourOfDay, minute);
                if (changeListener != null)
                    changeListener.onTimeChanged(this, hourOfDay, minute);
            }
        }

        /**
         * Changing a bound does not recheck the time already shown.
         */
        public void setAfter(LocalTime after)
        {
            this.after = after;
        }

        public void setBefore(LocalTime before)
        {
            this.before = before;
        }

        public void setOnErrorListener(OnLimitErrorListener listener)
        {
            errorListener = listener;
        }

        @Override
        public void setOnTimeChangedListener(OnTimeChangedListener listener)
        {
            changeListener = listener;

        }

        /**
         * Changes made in code skip the limit check and are not passed on to changeListener. The
         * time set becomes currentTime, which a change outside the bounds reverts to.
         */
        public void setTime(LocalTime time)
        {
            currentTime = time;
            ignoreChanges = true;
            setHour(time.getHour());
            setMinute(time.getMinute());
            ignoreChanges = false;


        }

        interface OnLimitErrorListener
        {
            void onError();
        }
    }
}
