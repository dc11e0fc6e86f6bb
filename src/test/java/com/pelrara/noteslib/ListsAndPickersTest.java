/*
 * Exercises the engine's list boxes, combo boxes and date or time pickers as child windows, each
 * created, filled and shown through calls made on the engine thread. The tests check what the user
 * sees: sorted rows, icons, checked rows and a blank spinner item. They check what the engine is
 * told: text-changed and notification lines, and picker callbacks in Julian days or hundredths of
 * a second. They also check what the list calls return for good and out-of-range indexes, and that
 * items, selections and an open time-range dialog survive activity recreation.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.JulianFields;

import java.util.concurrent.Callable;

/** The engine's list boxes, combo boxes and pickers; the engine's main window is hwnd 100. */
@RunWith(RobolectricTestRunner.class)
public class ListsAndPickersTest {
    /**
     * Records the lines sent to the engine. await returns a matching line, and the tests treat a
     * null from it as a line never sent.
     */
    private TestApp console;
    private ActivityController<MainActivity> activity;
    private NotesUI ui;

    /** An engine call made from the engine's own thread while the UI thread runs. */
    static <T> T engine(Callable<T> call) throws Exception {
        // Idling the main looper after the call lets any UI work the call posted finish before the
        // test looks at views.
        T answer = TestApp.fromEngine(call);
        TestApp.idle();
        return answer;
    }

    /** A control of the given class and style under the main window, filled and shown. */
    private <T extends View> T control(String className, int style, int hwnd, String... items) throws Exception {
        // The window is made a child of window 100 with the given style ORed in, each item goes in
        // with index -2, and updatePendingControls then brings it up. The cast to T is unchecked,
        // so a wrong class fails only where the caller uses the result.
        engine(() -> ui.createWindow(0, className, "", 0x10000000 | style, 10, 10, 200, 150, 100, hwnd, 0));
        for (String item : items) engine(() -> ui.listInsertItem(hwnd, item, -2));
        engine(() -> ui.updatePendingControls(new int[] {hwnd}, new int[] {0xf}));
        return (T) ui.getView(hwnd);
    }

    /**
     * The answer lists the selected indexes after the call: -2 only asks, -1 clears, and any other
     * index selects that item, toggling it in a multi-select box.
     */
    private int[] select(int hwnd, int index) throws Exception {
        return engine(() -> ui.listSelectItem(hwnd, index));
    }

    private static void touch(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Waits for the last line, then checks that the engine got the lines one after another. */
    private void assertSent(String... lines) throws Exception {
        // Only the last line is awaited. The whole log, joined with newlines, must then contain
        // the given lines as one unbroken run, so a line in between or out of order fails, and the
        // log is printed on failure.
        assertNotNull(console.await(lines[lines.length - 1]));
        assertTrue(console.lines().toString(), String.join("\n", console.lines()).contains(String.join("\n", lines)));
    }

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        console = TestApp.engine();
        activity = TestApp.launch();
        ui = NotesLib.getInstance().getUi();
        // Window 100 is created before each test so that every control has its parent.
        engine(() -> ui.createWindow(0, "NOTES", "", 0x10000000, 0, 0, 320, 480, 0, 100, 0));
    }

    @Test
    public void listBoxesShowTheirRowsSortedWithIconsAndAClickNotifiesTheEngine() throws Exception {
        // Both boxes get b, a, c. Style 0x2 gives a single-select box that shows its rows sorted,
        // and 0x8 a multi-select box that keeps insertion order.
        NEMListBox single = control("ListBox", 0x2, 101, "b", "a", "c");
        NEMListBox multi = control("ListBox", 0x8, 102, "b", "a", "c");
        assertTrue(single instanceof SingleSelectionListBox && multi instanceof MultiSelectListBox);
        // Item 2 is "c" in either order, so the third row is the one expected to show the icon.
        engine(() -> ui.listSetItemData(101, 2, 0x10013)); // icon 19
        // "d" is inserted after the data is set, to check that a later item still lands in sorted
        // place.
        engine(() -> ui.listInsertItem(101, "d", -2));
        TestApp.idle();

        ListView rows = single.listView;
        assertEquals("a b c d", rowTexts(rows));
        assertEquals("b a c", rowTexts(multi.listView)); // not sorted
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(ViewIds.ICON).getVisibility());
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(ViewIds.ICON).getVisibility());
        int readOnly = RuntimeEnvironment.getApplication().getColor(R.color.text_read_only); // once items carry data
        assertEquals(readOnly, ((TextView) rows.getChildAt(0).findViewById(ViewIds.TEXT)).getCurrentTextColor());

        // Clicking row 1 sends notification 1 for box 101 to parent 100 and leaves index 1
        // selected.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertNotNull(console.await("jniPostNotificationCommand(100, 101, -1, 1)"));
        assertArrayEquals(new int[] {1}, select(101, -2));
        // In the multi-select box two clicks add up rather than replace, so rows 0 and 2 both end
        // up selected.
        multi.listView.performItemClick(multi.listView.getChildAt(0), 0, 0);
        multi.listView.performItemClick(multi.listView.getChildAt(2), 2, 2);
        assertNotNull(console.await("jniPostNotificationCommand(100, 102, -1, 1)"));
        assertArrayEquals(new int[] {0, 2}, select(102, -2));
    }

    private static String rowTexts(ListView rows) {
        // Reads only the row views the ListView has built, so it covers every row only while all
        // rows fit in the control's height.
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.append(i == 0 ? "" : " ").append(((TextView) rows.getChildAt(i).findViewById(ViewIds.TEXT)).getText());
        }
        return texts.toString();
    }

    @Test
    public void comboBoxesSendTypedTextAndPicks() throws Exception {
        ComboBox combo = control("ComboBox", 0x102, 103, "b", "a", "c");
        TextView field = combo.findViewById(IdRes.COMBO_TEXT);
        // Typing into the field sends the new text first and notification 5 after it.
        field.setText("typed");
        assertSent("jniSendTextChanged(103, \"typed\")", "jniPostNotificationCommand(100, 103, -1, 5)");

        touch(field, field.getWidth() - 5, 10); // the arrow in the field's right padding
        // The drop-down is the latest popup window, and idling lets its rows be laid out before
        // one is clicked.
        ListView dropDown = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TestApp.idle();
        dropDown.performItemClick(dropDown.getChildAt(2), 2, 2);
        assertEquals("c", field.getText().toString());
        // A pick writes the row's text into the field, then sends the text, notification 1 and
        // notification 8, in that order.
        assertSent("jniSendTextChanged(103, \"c\")", "jniPostNotificationCommand(100, 103, -1, 1)",
                "jniPostNotificationCommand(100, 103, -1, 8)");

        NotesSpinner dropDownList = control("ComboBox", 0x103, 104, "b", "a", "c");
        assertEquals(" ", dropDownList.getSelectedItem().toString()); // the blank: nothing picked yet
        Thread.sleep(600); // a pick counts from 500 ms after the engine's last change
        // Picking spinner position 1 sends "b" with the same three lines that a combo-box pick
        // sends.
        dropDownList.setSelection(1);
        TestApp.idle();
        assertSent("jniSendTextChanged(104, \"b\")", "jniPostNotificationCommand(100, 104, -1, 1)",
                "jniPostNotificationCommand(100, 104, -1, 8)");
        assertArrayEquals(new int[] {1}, select(104, -2));
        assertEquals("a", engine(() -> ui.listQueryItemText(104, 0)));
    }

    private int insert(int hwnd, String text, int index) throws Exception {
        return engine(() -> ui.listInsertItem(hwnd, text, index));
    }

    @Test
    public void theListCallsAnswerTheEngineOnEachBox() throws Exception {
        // A plain list box and two combo-box styles start empty and must answer every list call
        // below the same way.
        control("ListBox", 0, 101);
        control("ComboBox", 2, 103);
        control("ComboBox", 3, 104);
        for (int hwnd : new int[] {101, 103, 104}) {
            String box = "hwnd " + hwnd;
            // -1 appends, and each insert returns the new item's index. "alpha" at 0 pushes the
            // rest down, giving alpha, beta, Gamma, delta.
            assertEquals(box, 0, insert(hwnd, "beta", -1));
            assertEquals(box, 1, insert(hwnd, "Gamma", -1));
            assertEquals(box, 0, insert(hwnd, "alpha", 0));
            assertEquals(box, 3, insert(hwnd, "delta", 7)); // past the end: appended
            assertEquals(box, 4, (int) engine(() -> ui.listQueryItemCount(hwnd)));
            assertEquals(box, "beta", engine(() -> ui.listQueryItemText(hwnd, 1)));
            // Setting data answers 0 on success, and reading it back returns the stored value as a
            // long.
            assertEquals(box, 0, (int) engine(() -> ui.listSetItemData(hwnd, 1, 42)));
            assertEquals(box, 42, (long) engine(() -> ui.listGetItemData(hwnd, 1)));

            // modes: 0 whole text without case, 1 prefix without case, 2 whole text, 3 prefix
            assertEquals(box, 2, (int) engine(() -> ui.listFindItem(hwnd, "gamma", -1, 0)));
            assertEquals(box, 2, (int) engine(() -> ui.listFindItem(hwnd, "ga", -1, 1)));
            // Mode 2 compares case, so "gamma" misses "Gamma".
            assertEquals(box, -1, (int) engine(() -> ui.listFindItem(hwnd, "gamma", -1, 2)));
            assertEquals(box, 3, (int) engine(() -> ui.listFindItem(hwnd, "de", -1, 3)));
            // Starting from index 2, the search runs past the end and comes round to alpha at 0.
            assertEquals(box, 0, (int) engine(() -> ui.listFindItem(hwnd, "alpha", 2, 2))); // wraps
            // Even with the whole list searched, the case-sensitive prefix "Al" misses "alpha".
            assertEquals(box, -1, (int) engine(() -> ui.listFindItem(hwnd, "Al", 0, 3)));

            // In these single-selection boxes -2 returns the current index, and after -1 clears it
            // the answer is {-1}.
            assertArrayEquals(box, new int[] {2}, select(hwnd, 2));
            assertArrayEquals(box, new int[] {2}, select(hwnd, -2));
            assertArrayEquals(box, new int[] {-1}, select(hwnd, -1));
            assertArrayEquals(box, new int[] {-1}, select(hwnd, -2));

            // Index 9 is past the end. Reading its text gives null, reading, setting or deleting
            // it answers -1, and selecting it leaves nothing selected.
            assertEquals(box, null, engine(() -> ui.listQueryItemText(hwnd, 9)));
            assertEquals(box, -1, (long) engine(() -> ui.listGetItemData(hwnd, 9)));
            assertEquals(box, -1, (int) engine(() -> ui.listSetItemData(hwnd, 9, 1)));
            assertEquals(box, -1, (int) engine(() -> ui.listDeleteItem(hwnd, 9)));
            assertArrayEquals(box, new int[] {-1}, select(hwnd, 9));

            // Deleting returns the count left, 3, and shifts the rest up so that Gamma moves to
            // index 1. Deleting -1 empties the box and returns 0.
            assertEquals(box, 3, (int) engine(() -> ui.listDeleteItem(hwnd, 0)));
            assertEquals(box, "Gamma", engine(() -> ui.listQueryItemText(hwnd, 1)));
            assertEquals(box, 0, (int) engine(() -> ui.listDeleteItem(hwnd, -1)));
            assertEquals(box, 0, (int) engine(() -> ui.listQueryItemCount(hwnd)));
        }
        control("ComboBox", 2, 107, "a", "b");
        assertArrayEquals(new int[] {-1}, select(107, -2)); // nothing typed or picked yet
        // Each select toggles one index and the answer lists every selected index. An index past
        // the end changes nothing, and -1 clears to an empty array rather than {-1}.
        control("ListBox", 0x8, 102, "a", "b", "c", "d");
        assertArrayEquals(new int[] {1}, select(102, 1));
        assertArrayEquals(new int[] {1, 3}, select(102, 3));
        assertArrayEquals(new int[] {3}, select(102, 1)); // a second select takes it back
        assertArrayEquals(new int[] {3}, select(102, 7));
        assertArrayEquals(new int[] {3}, select(102, -2));
        assertArrayEquals(new int[] {}, select(102, -1));
    }

    @Test
    public void datesAndTimesGoToTheEngineFromAStandalonePickerOrAPickerWindow() throws Exception {
        // The date travels as a Julian day number, so the day arithmetic below is plain addition.
        long march15 = LocalDate.of(2024, 3, 15).getLong(JulianFields.JULIAN_DAY);
        assertTrue(engine(() -> ui.showDatePicker(200, 4, (int) march15, 0))); // no window 200: standalone
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, date.getDatePicker().getMonth()); // March, counted from 0
        assertEquals(15, date.getDatePicker().getDayOfMonth());
        // updateDate takes a month counted from 0, so 3 is April. April 1 is 17 days after March
        // 15 (16 days to the end of March, plus one), hence march15 + 17 in the callback.
        date.updateDate(2024, 3, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertNotNull(console.await("jniDatePickerCallback(200, true, " + (march15 + 17) + ", 0)"));

        // This time window 105 exists as a picker control, so the next call is aimed at a window
        // rather than shown standalone.
        NEMDatePicker window = control("IRIS.csctl", 0, 105);
        assertTrue(engine(() -> ui.showDatePicker(105, 1, 3420000, -1))); // 9:30 in 1/100 s
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(9, shadowOf(time).getHourOfDay());
        assertEquals(30, shadowOf(time).getMinute());
        time.updateTime(10, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // 10:45 is 10 * 360000 + 45 * 6000 = 3870000 hundredths of a second.
        assertNotNull(console.await("jniDatePickerCallback(105, true, 3870000, 0)"));

        // A single touch is reported only after the double-tap wait runs out. It arrives as an
        // input message carrying the logical point packed with y first and x second.
        touch(window, 20, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // past the double-tap wait
        NotesLib lib = NotesLib.getInstance();
        assertNotNull(console.await("jniPostInputMessage(105, 1030, 0, " + IntPacker.pack(lib.toLogicalY(10), lib.toLogicalX(20)) + ", 0"));
    }

    /** A time range from 9:30 to 10:00 on picker window 105, and its two pages. */
    private AlertDialog showTimeRange() throws Exception {
        // Mode 2 takes a start and an end, 3420000 (9:30) and 3600000 (10:00) in hundredths of a
        // second.
        control("IRIS.csctl", 0, 105);
        engine(() -> ui.showDatePicker(105, 2, 3420000, 3600000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static TimePicker page(AlertDialog range, int index) {
        // Page 0 of the pager is the start TimePicker and page 1 the end.
        ViewPager pages = range.findViewById(IdRes.VIEW_PAGER);
        return (TimePicker) pages.getChildAt(index);
    }

    @Test
    public void aTimeRangeTakesTwoTabsAndRefusesAnEndBeforeItsStart() throws Exception {
        AlertDialog range = showTimeRange();
        TabLayout tabs = range.findViewById(IdRes.TAB_LAYOUT);
        assertEquals(2, tabs.getTabCount());
        assertEquals(9, page(range, 0).getHour());
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the first OK opens the end tab
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(range.isShowing());

        TimePicker end = page(range, 1);
        // An end of 8, before the 9:30 start, is refused. A toast is shown and the picker goes
        // back to 10, the end hour it held before.
        end.setHour(8);
        assertEquals(RuntimeEnvironment.getApplication().getString(StringRes.END_BEFORE_START), ShadowToast.getTextOfLatestToast());
        assertEquals(10, end.getHour());
        end.setHour(11);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 11:00 is 11 * 360000 = 3960000, and the start is sent unchanged.
        assertNotNull(console.await("jniDatePickerCallback(105, true, 3420000, 3960000)"));
    }

    @Test
    public void anEndMovedUpToALaterStartIsWhereARefusedEndGoesBack() throws Exception {
        AlertDialog range = showTimeRange();
        page(range, 0).setHour(11); // 11:30, after the end
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimePicker end = page(range, 1);
        // Moving the start past the end moves the end up to it, so the end page shows 11, and that
        // is the hour a refused 8 returns to.
        assertEquals(11, end.getHour());
        end.setHour(8);
        assertEquals(11, end.getHour());
    }

    @Test
    public void listsAndPickersKeepTheirItemsSelectionAndValuesAcrossRecreation() throws Exception {
        // All five boxes get a, b, c, so each must still hold three items with "c" at index 2
        // after recreation.
        control("ListBox", 0, 101, "a", "b", "c");
        control("ListBox", 0x8, 102, "a", "b", "c");
        control("ComboBox", 2, 103, "a", "b", "c");
        control("ComboBox", 3, 104, "a", "b", "c");
        control("ComboBox", 3, 106, "a", "b", "c"); // nothing picked: it shows its blank item
        select(101, 1);
        select(102, 0);
        select(102, 2);
        select(103, 2);
        select(104, 1);
        // The range dialog is left open at its end tab with the end set to 11, to check that the
        // dialog and its edited value come back too.
        AlertDialog range = showTimeRange();
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page(range, 1).setHour(11);

        // recreate() destroys and rebuilds the activity, so the views checked below are rebuilt
        // ones.
        activity.recreate();
        TestApp.idle();

        for (int hwnd : new int[] {101, 102, 103, 104, 106}) {
            assertEquals("hwnd " + hwnd, 3, (int) engine(() -> ui.listQueryItemCount(hwnd)));
            assertEquals("hwnd " + hwnd, "c", engine(() -> ui.listQueryItemText(hwnd, 2)));
        }
        assertArrayEquals(new int[] {1}, select(101, -2));
        assertEquals(1, ((NEMListBox) ui.getView(101)).listView.getCheckedItemPosition());
        assertArrayEquals(new int[] {0, 2}, select(102, -2));
        assertEquals("c", ((TextView) ui.getView(103).findViewById(IdRes.COMBO_TEXT)).getText().toString());
        assertEquals("b", ((NotesSpinner) ui.getView(104)).getSelectedItem().toString());
        assertArrayEquals(new int[] {-1}, select(106, -2));
        assertEquals(" ", ((NotesSpinner) ui.getView(106)).getSelectedItem().toString());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The dialog found after recreation must still send the 9:30 start and the 11:00 end.
        assertNotNull(console.await("jniDatePickerCallback(105, true, 3420000, 3960000)"));
    }

    @Test
    public void theCheckedRowsFollowTheSelectionWhenRowsComeAndGo() throws Exception {
        // Box 101 has "b" selected and box 102 has "b" and "c". Deleting "a" at index 0 from each
        // must move the checked rows up by one.
        NEMListBox single = control("ListBox", 0, 101, "a", "b", "c");
        NEMListBox multi = control("ListBox", 0x8, 102, "a", "b", "c");
        select(101, 1);
        select(102, 1);
        select(102, 2);
        engine(() -> ui.listDeleteItem(101, 0));
        engine(() -> ui.listDeleteItem(102, 0));
        assertEquals(0, single.listView.getCheckedItemPosition());
        assertEquals(2, multi.listView.getCheckedItemCount());
        assertTrue(multi.listView.isItemChecked(0) && multi.listView.isItemChecked(1));
        // Inserting at 0 pushes the single selection back down to row 1.
        insert(101, "0", 0);
        assertEquals(1, single.listView.getCheckedItemPosition());

        multi.listView.performItemClick(multi.listView.getChildAt(0), 0, 0); // the user takes "b" back
        // Only "c" stays selected, now at index 1.
        assertArrayEquals(new int[] {1}, select(102, -2));
    }

    /** Selects the first item, makes the given call, clears the selection and inserts: the answer to -2. */
    private int[] askAfterAClear(int hwnd, Callable<Integer> call) throws Exception {
        select(hwnd, 0);
        engine(call);
        select(hwnd, -1);
        // Inserting at 0 would move any selection that survived the clear from index 0 to 1, so a
        // lingering selection cannot pass as the cleared one.
        insert(hwnd, "x", 0);
        return select(hwnd, -2);
    }

    @Test
    public void aClearedSelectionStaysClearedAfterAWrongIndexOrAnAppend() throws Exception {
        control("ListBox", 0, 101, "a", "b");
        control("ListBox", 0x8, 102, "a", "b");
        // Single-select boxes answer {-1} for no selection and multi-select boxes an empty array.
        // Each pair tries a delete at the wrong index 9 and an insert at 9 that appends.
        assertArrayEquals(new int[] {-1}, askAfterAClear(101, () -> ui.listDeleteItem(101, 9)));
        assertArrayEquals(new int[] {-1}, askAfterAClear(101, () -> ui.listInsertItem(101, "y", 9)));
        assertArrayEquals(new int[] {}, askAfterAClear(102, () -> ui.listDeleteItem(102, 9)));
        assertArrayEquals(new int[] {}, askAfterAClear(102, () -> ui.listInsertItem(102, "y", 9)));
    }
}
