/*
 * Checks the controls that the engine makes through createWindow, and the calls by which the
 * engine steers them and they report back. setUp starts the app with its engine and makes two
 * parent windows, the second of them MAIN, under which create places each control, followed by the
 * update that shows it. engine makes a call on the engine's thread and then runs the UI thread's
 * posted work, so the view can be checked at once; what a control sends back is found by waiting
 * on, or counting, the console's lines. tap, later and deviceFontScale stand in for a user's
 * touch, the passing of time, and a device's font metrics.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTypeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The text and button controls the engine makes through createWindow, steers, and hears back from. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * MAIN is the handle of the parent window that setUp makes; WS_VISIBLE is or-ed into each
     * style so the control starts visible.
     */
    static final int MAIN = 2, WS_VISIBLE = 0x10000000;

    TestApp console;
    ActivityController<MainActivity> controller;
    NotesUI ui;

    /** Calls as the engine does, from its own thread, while the UI thread runs what it posts. */
    static <T> T engine(Callable<T> call) throws Exception {
        // Running the UI thread's posts after the call lets the test read the view right away.
        T answer = TestApp.fromEngine(call);
        TestApp.idle();
        return answer;
    }

    /** createWindow in the engine's order, under the main window, then the engine's update that shows it. */
    @SuppressWarnings("unchecked")
    <T extends View> T create(String className, String text, int style, int hwnd) throws Exception {
        // Every control sits at 10,10, is 100 by 30 and has MAIN as its parent.
        engine(() -> ui.createWindow(0, className, text, WS_VISIBLE | style, 10, 10, 100, 30, MAIN, hwnd, 0));
        engine(() -> ui.updatePendingControls(new int[] {hwnd}, new int[] {0xC}));
        // The cast is unchecked: a view of another class fails only where the caller assigns it.
        return (T) ui.getView(hwnd);
    }

    static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** How many console lines start so. */
    long count(String start) {
        // Lines are counted over everything the console has received so far, so a test waits for a
        // later line first to be sure the earlier ones are in.
        return console.lines().stream().filter(line -> line.startsWith(start)).count();
    }

    static void later(long ms) {
        // Moves the main looper's clock forward by the given time and runs what falls due.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        console = TestApp.engine();
        controller = TestApp.launch();
        ui = NotesLib.getInstance().getUi();
        // The first window, handle 1, has no parent; the NOTES window, MAIN, sits under it.
        engine(() -> ui.createWindow(0, "#32769", "", WS_VISIBLE, 0, 0, 0, 0, 0, 1, 0));
        engine(() -> ui.createWindow(0, "NOTES", "", WS_VISIBLE, 0, 0, 0, 0, 1, MAIN, 0));
    }

    @Test
    public void staticTextShowsItsTextWithoutMnemonicsWithinItsLimit() throws Exception {
        StaticText label = create("Static", "&File", 0, 10);
        assertEquals(View.VISIBLE, label.getVisibility());
        // The & before F marks a mnemonic and is removed from the text shown.
        assertEquals("File", label.getText().toString());

        engine(() -> ui.setTextLimit(10, 4));
        engine(() -> ui.setWindowText(10, "Save &as"));
        // The limit applies after the & is removed: "Save as" cut to 4 characters is "Save".
        assertEquals("Save", label.getText().toString());
    }

    @Test
    public void staticStylesAlignTheTextAndNoPrefixKeepsAmpersands() throws Exception {
        StaticText centred = create("Static", "A && B", 1, 20);
        assertEquals("A  B", centred.getText().toString());
        assertEquals(Gravity.CENTER_HORIZONTAL, centred.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        StaticText right = create("Static", "A && B", 0x80 | 2, 21);
        assertEquals("A && B", right.getText().toString());
        assertEquals(Gravity.RIGHT, right.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // Style 0xD gives a plain NotesBaseWindow rather than a text view.
        assertEquals(NotesBaseWindow.class, create("Static", "", 0xD, 22).getClass()); // owner-drawn: the engine paints it
    }

    @Test
    public void anImageItemShowsTheDrawableNamedByItsText() throws Exception {
        NEMImageItem image = create("Static", "save-as", 3, 11);
        // The text "save-as" picks ic_save_as, the same drawable an icon button with that text
        // gets.
        assertEquals(R.drawable.ic_save_as, drawableId(image.getDrawable()));
    }

    @Test
    public void anEditFieldSendsWhatIsTypedNotWhatTheEngineSetAndItsFocusAndEnter() throws Exception {
        NotesEditText edit = create("Edit", "", 0, 12);
        engine(() -> ui.setWindowText(12, "from engine"));
        assertEquals("from engine", edit.getText().toString());

        edit.setText("typed");
        assertNotNull(console.await("jniSendTextChanged(12, \"typed\")"));
        // Text the engine set is shown but never reported back, while typed text is.
        assertFalse(console.lines().toString().contains("from engine"));

        // setFocus answers 1 and tells the engine about the focus.
        assertEquals(1, (int) engine(() -> ui.setFocus(12)));
        assertNotNull(console.await("jniSetFocus(12)"));
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(console.await("jniPostInputMessage(12, 258, 13, 1, 0, "));
    }

    @Test
    public void editStyleBitsSetAlignmentLinesCapsBorderAndReadOnly() throws Exception {
        // Style bits 1, 4 and 8 together give centred text, several lines, capitals and the plain
        // background; 2 with 0x800000 gives right alignment and a border; 0x800 makes an edit
        // field whose changes are not sent.
        NotesEditText centred = create("Edit", "", 1 | 4 | 8, 20);
        assertEquals(Gravity.CENTER_HORIZONTAL, centred.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        int multiLineCaps = InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        assertEquals(multiLineCaps, centred.getInputType() & multiLineCaps);
        assertEquals(R.drawable.edit_text_background, drawableId(centred.getBackground()));
        NotesEditText right = create("Edit", "", 2 | 0x800000, 21);
        assertEquals(Gravity.END, right.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(R.drawable.edit_text_border, drawableId(right.getBackground()));

        NotesEditText readOnly = create("Edit", "", 0x800, 22);
        readOnly.setText("not sent");
        right.setText("sent");
        assertNotNull(console.await("jniSendTextChanged(21, \"sent\")"));
        assertFalse(console.lines().toString().contains("not sent"));
    }

    @Test
    public void engineTextWithLineBreaksIsShownWithNewlinesAndNotSentBack() throws Exception {
        NotesEditText edit = create("Edit", "", 4, 16);
        engine(() -> ui.setWindowText(16, "one\r\ntwo"));
        // Each character of the "\r\n" pair is shown as a newline, so one break becomes two.
        assertEquals("one\n\ntwo", edit.getText().toString());
        edit.append("!");
        assertNotNull(console.await("jniSendTextChanged(16, "));
        // Only the user's append is sent: the engine's text produced no change message of its own.
        assertEquals(1, count("jniSendTextChanged(16, "));
    }

    @Test
    public void theEnterKeyPostsOneReturnForItsPressAndNextPostsOneToo() throws Exception {
        NotesEditText edit = create("Edit", "", 0, 15);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        edit.onEditorAction(EditorInfo.IME_NULL); // an input method's action 0 with no key event: nothing
        edit.setText("after");
        // Waiting for this line ensures that the posts before it have reached the console.
        assertNotNull(console.await("jniSendTextChanged(15, \"after\")"));
        // Down and up of Enter give one return and Next another, so two in all, while IME_NULL
        // gives none.
        assertEquals(2, count("jniPostInputMessage(15, 258, 13, "));
    }

    @Test
    public void theEngineSetsAnEditFieldsLimitHintSelectionAndInputStyle() throws Exception {
        NotesEditText edit = create("IRIS.password", "abcdef", 0, 13);
        // The IRIS.password class makes a password field.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                edit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        engine(() -> ui.setTextLimit(13, 3));
        // The limit is the first input filter.
        assertEquals(3, ((InputFilter.LengthFilter) edit.getFilters()[0]).getMax());
        engine(() -> ui.setHintText(13, "Password"));
        assertEquals("Password", edit.getHint().toString());
        engine(() -> ui.setAttribute(13, 177, new Point(2, -1)));
        engine(() -> ui.setFocus(13));
        // After focus, attribute 177 with (2, -1) selects from 2 to the end: 6 is the length of
        // "abcdef".
        assertEquals(2, edit.getSelectionStart());
        assertEquals(6, edit.getSelectionEnd());
        engine(() -> ui.setAttribute(13, 217, 1));
        // Attribute 217 with 1 gives a number-only field.
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
    }

    @Test
    public void aLinkFieldShowsTheLinkAndOpensItsAddress() throws Exception {
        NotesEditText edit = create("Edit", "Home", 0x12, 14);
        engine(() -> ui.setAttribute(14, 216, "https://example.org/"));
        assertEquals("Home", edit.getText().toString());
        edit.performClick();
        // A click opens the address given by attribute 216, while the field keeps showing its own
        // text.
        assertEquals("https://example.org/",
                shadowOf(controller.get()).getNextStartedActivity().getData().toString());
    }

    /**
     * A tap at (5, 5) with 50 ms between down and up, then time past the double-tap timeout so
     * that it counts as a single tap.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        later(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    @Test
    public void aTappedRichTextTakesTheKeyboardWhenTheEngineAcceptsInputAndSendsKeysAndText() throws Exception {
        NotesRichText rich = create("NotesRichText", "", 0, 30);
        tap(rich);
        engine(() -> {
            ui.SetWindowAcceptsTextInput(30, true);
            return null;
        });
        later(100);
        // The keyboard opens only once the engine accepts text input after the tap.
        assertTrue(shadowOf(controller.get().getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertNotNull(console.await("jniPostMessage(30, 7, 0, 0, "));

        rich.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertNotNull(console.await("jniPostInputMessage(30, 256, 37, 1, 0, "));
        rich.inputField.setText("hi");
        // The text "hi" goes character by character, 104 then 105.
        assertNotNull(console.await("jniPostInputMessage(30, 258, 105, 1, 0, "));
        assertNotNull(console.await("jniPostInputMessage(30, 258, 104, 1, 0, "));

        engine(() -> {
            ui.SetWindowAcceptsTextInput(30, false);
            return null;
        });
        // Turning input off hides the keyboard and the input field.
        assertFalse(shadowOf(controller.get().getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertEquals(View.GONE, rich.inputField.getVisibility());
        assertNotNull(console.await("jniPostMessage(30, 8, 0, 0, ")); // the hidden field lost the focus
    }

    @Test
    public void richTextSendsOnlyTheChangeAsBackspacesAndCharactersAndEnterAsReturn() throws Exception {
        NotesRichText rich = create("IRIS.tedit", "", 0, 31);
        rich.inputField.setText("ab");
        assertNotNull(console.await("jniPostInputMessage(31, 258, 98, "));
        rich.inputField.setText("ac");
        rich.inputField.onEditorAction(EditorInfo.IME_NULL); // no key event: nothing
        rich.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE); // within 100 ms of the change, which goes first
        assertNotNull(console.await("jniPostInputMessage(31, 258, 13, "));
        List<String> sent = new ArrayList<>();
        for (String line : console.lines()) {
            if (line.startsWith("jniPostInputMessage(31, 258, ")) sent.add(line.split(", ")[2]);
        }
        // The trace: "ab" sends 97 and 98; "ac" then sends one backspace (8) and 99, only the tail
        // that changed; DONE adds 13, and the field is then emptied.
        assertEquals(Arrays.asList("97", "98", "8", "99", "13"), sent);
        assertEquals("", rich.inputField.getText().toString());

        rich.inputField.setText("x");
        rich.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB)); // within 100 ms: "x" first
        assertNotNull(console.await("jniPostInputMessage(31, 258, 9, "));
        // The "x" typed just before Tab is sent once, before the tab.
        assertEquals(1, count("jniPostInputMessage(31, 258, 120, "));
    }

    @Test
    public void theCaretCallsMakeShowMoveHideAndRemoveTheCaret() throws Exception {
        NotesRichText rich = create("NotesRichText", "", 0, 32);
        assertTrue(engine(() -> ui.CreateCarat(32, 2, 20)));
        CaretView caret = rich.caret;
        assertSame(rich, caret.getParent());
        NotesLib lib = NotesLib.getInstance();
        assertTrue(engine(() -> ui.SetCaratPos(5, 6)));
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) caret.getLayoutParams();
        // The caret's margins and height are the engine's logical values converted to physical
        // ones.
        assertEquals(lib.toPhysicalX(5), at.leftMargin);
        assertEquals(lib.toPhysicalY(6), at.topMargin);
        assertEquals(lib.toPhysicalY(20), at.height);

        // ShowCarat for a window without the caret answers false.
        assertFalse(engine(() -> ui.ShowCarat(33)));
        assertTrue(engine(() -> ui.ShowCarat(32)));
        assertEquals(View.VISIBLE, caret.getVisibility());
        assertTrue(engine(() -> ui.HideCarat(0)));
        assertEquals(View.INVISIBLE, caret.getVisibility());
        assertTrue(engine(() -> ui.DestroyCarat()));
        assertNull(caret.getParent());
        // After DestroyCarat the caret has no parent, and moving it fails.
        assertFalse(engine(() -> ui.SetCaratPos(1, 1)));
    }

    @Test
    public void aPushButtonShowsItsLabelAndItsClickReachesTheEngine() throws Exception {
        NotesButton ok = create("Button", "&Ok", 0, 40);
        assertEquals("Ok", ok.getText().toString());
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        assertNotNull(console.await("jniButtonClick(40)"));
    }

    @Test
    public void aCheckBoxPostsItsToggledStateAndTheEngineSetsIt() throws Exception {
        CheckBoxControl box = create("Button", "Check", 3, 41);
        assertEquals("Check", box.getText().toString());
        box.performClick();
        assertTrue(box.isChecked());
        assertNotNull(console.await("jniPostMessage(41, 241, 1, 0, "));
        // A click checks the box, posts 241 with 1, and sends a notification with the box's
        // handle.
        assertNotNull(console.await("jniPostNotificationCommand(-1, 41, -1, 0)"));

        assertEquals(1, (int) engine(() -> ui.setAttribute(41, 241, 0)));
        engine(() -> ui.updatePendingControls(new int[] {41}, new int[] {0}));
        // setAttribute 241 with 0 answers 1, and takes effect on the update with flags 0.
        assertFalse(box.isChecked());
    }

    @Test
    public void radioButtonsActAsOneGroup() throws Exception {
        RadioItemButton first = create("Button", "&One", 9, 42);
        assertEquals("One", first.getText().toString());
        // Style 9 is checked as long as it is the only radio button; style 4 joins its group
        // unchecked.
        assertTrue(first.isChecked()); // the only one shown
        RadioItemButton second = create("Button", "Two", 4, 43);
        assertFalse(second.isChecked());

        second.performClick();
        assertTrue(second.isChecked());
        assertFalse(first.isChecked());
        assertNotNull(console.await("jniButtonClick(43)"));
        // A null text gives an empty label.
        assertEquals("", ((RadioItemButton) create("Button", null, 4, 47)).getText().toString());
    }

    @Test
    public void anIconButtonShowsTheIconItsTextNamesAndAGreyCopyWhenDisabled() throws Exception {
        IconButton icon = create("Button", "save-as", 14, 44);
        Drawable enabled = icon.getDrawable();
        assertEquals(R.drawable.ic_save_as, drawableId(enabled));

        icon.performClick(); // the engine disables the button it was told of
        engine(() -> ui.enableWindow(44, false));
        engine(() -> ui.updatePendingControls(new int[] {44}, new int[] {8}));
        assertFalse(icon.isEnabled());
        // When disabled the button shows a new drawable with a colour filter, leaving the enabled
        // one unfiltered.
        assertNotSame(enabled, icon.getDrawable());
        assertNotNull(icon.getDrawable().getColorFilter());
        assertNull(enabled.getColorFilter());
        later(ViewConfiguration.getDoubleTapTimeout() + 50);
        // The click's debounce must not enable the button again once its time is over.
        assertFalse(icon.isEnabled()); // the click's debounce is over

        engine(() -> ui.setWindowText(44, "arrow-left"));
        engine(() -> ui.updatePendingControls(new int[] {44}, new int[] {8}));
        // Changing the text selects a new icon on the next update.
        assertEquals(R.drawable.ic_arrow_left, drawableId(icon.getDrawable()));
    }

    @Test
    public void aGroupCaptionShowsItsTextAndTheActionButtonPostsItsMessage() throws Exception {
        NotesLeftEditText caption = create("Button", "&Group", 7, 45);
        assertEquals("Group", caption.getText().toString());
        assertEquals(Gravity.START, caption.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);

        ActionButton action = create("ActionButton", "", 0, 46);
        action.findViewById(IdRes.actionButtonFab).performClick();
        // The button inside the ActionButton posts 1072 for the control.
        assertNotNull(console.await("jniPostMessage(46, 1072, 0, 0, "));
    }

    /** Robolectric's legacy graphics give fonts no height, which leaves NotesLib's font scale NaN: set a device's. */
    static void deviceFontScale() throws Exception {
        // The field is private, so it is set through reflection; 1.5 stands for a device's scale.
        java.lang.reflect.Field scale = NotesLib.class.getDeclaredField("fontScale");
        scale.setAccessible(true);
        scale.setFloat(NotesLib.getInstance(), 1.5f);
    }

    @Test
    public void setFontGivesAControlTheEnginesFaceStyleSizeAndColour() throws Exception {
        deviceFontScale();
        StaticText label = create("Static", "Label", 0, 50);
        assertTrue(engine(() -> ui.setFont(50, new NEMFont("Default Monospace", 3 | 4 | 8, 0x0000FF, 20))));
        ShadowTypeface.FontDesc face = ((ShadowTypeface) Shadow.extract(label.getTypeface())).getFontDescription();
        assertEquals("monospace", face.getFamilyName());
        assertEquals(Typeface.BOLD_ITALIC, face.getStyle());
        // 0x0000FF comes out as Color.RED, so the engine's lowest byte is red; bits 3, 4 and 8
        // give bold-italic with underline and strike-through.
        assertEquals(Color.RED, label.getCurrentTextColor());
        float size = NotesLib.getInstance().toTextSize(20);
        // The size is toTextSize(20) taken as sp.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                label.getResources().getDisplayMetrics()), label.getTextSize(), 0.01f);
        int lines = Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        assertEquals(lines, label.getPaintFlags() & lines);

        create("Edit", "", 0, 51);
        // setFont with the default font on an Edit answers false.
        assertFalse(engine(() -> ui.setFont(51, NEMFont.DEFAULT)));
    }

    @Test
    public void getFontInfoAnswersTheFontsMetrics() throws Exception {
        deviceFontScale();
        FontInfo info = engine(() -> ui.getFontInfo(new NEMFont("Default Serif", 0, 0, 20)));
        assertEquals(info.ascent + info.descent, info.height);
        // The internal leading is 17 percent of the height, rounded.
        assertEquals(Math.round(info.height * 0.17f), info.internalLeading);
        assertTrue(info.averageCharacterWidth > 0);
        assertTrue(info.maxCharacterWidth >= info.averageCharacterWidth);
    }

    @Test
    public void buildBitmapFromTextDrawsTheTextAndWrapsItToTheRectangle() throws Exception {
        deviceFontScale();
        NEMFont font = new NEMFont("Default Sans Serif", 0, 0, 12);
        String text = "Some words to wrap";
        int[] sizes = new int[5];
        int[] pixels = engine(() -> ui.buildBitmapFromText(text, font, null, sizes, 0));
        assertEquals(sizes[0] * sizes[1], pixels.length);
        assertEquals(NotesLib.getInstance().toLogicalX(sizes[0]), sizes[2]);
        assertEquals(NotesLib.getInstance().toLogicalY(sizes[1]), sizes[3]);
        // Without a rectangle the text is not wrapped, and the fifth slot stays 0.
        assertEquals(0, sizes[4]);

        int[] wrapped = new int[5];
        engine(() -> ui.buildBitmapFromText(text, font, new Rect(0, 0, 8, 10), wrapped, 0));
        // A rectangle 8 wide sets the fifth slot to 8 and gives a narrower bitmap.
        assertEquals(8, wrapped[4]);
        assertTrue(wrapped[0] < sizes[0]);
        // Empty text gives no bitmap.
        assertNull(engine(() -> ui.buildBitmapFromText("", font, null, new int[5], 0)));
    }
}
