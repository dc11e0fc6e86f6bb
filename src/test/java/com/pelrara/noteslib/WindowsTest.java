/*
 * Drives the NOTES window system as the engine does: each call goes to NotesUI from an engine
 * thread, then the UI thread runs what the call posted. Each test then checks the Android views,
 * holders and dialogs, or the lines the app sent to the engine console. setUp launches
 * MainActivity through an ActivityController and creates the desktop, hwnd 1, with the main
 * window, hwnd 2, under it. The controller also pauses, stops, restarts and recreates the
 * activity, so tests can check what comes back. Dialogs are found through ShadowDialog, and
 * System.exit is caught by a temporary security manager.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrara.horizontalMenu.HorizontalMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The windows the engine makes and steers through NotesUI, on the app as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {
    /**
     * These are the hwnds given to the desktop and main windows, plus the style bit that makes a
     * window visible; a window created without that bit starts GONE.
     */
    static final int DESKTOP = 1, MAIN = 2, WS_VISIBLE = 0x10000000;

    /**
     * Records the calls the app makes to the engine. await is given either whole lines or, as with
     * posted, only the start of a line.
     */
    TestApp console;
    ActivityController<MainActivity> controller;
    NotesUI ui;

    /** Calls as the engine does, from its own thread, while the UI thread runs what it posts. */
    static <T> T engine(Callable<T> call) throws Exception {
        T answer = TestApp.fromEngine(call);
        // Without this idle, views changed by something the call posted could be checked before
        // the change ran.
        TestApp.idle();
        return answer;
    }

    /** createWindow in the engine's order: exStyle, class, text, style, x, y, w, h, parent, hwnd, classStyle. */
    int create(String className, int style, int parent, int hwnd) throws Exception {
        // The class name doubles as the window text.
        return create(className, className, style, parent, hwnd);
    }

    int create(String className, String text, int style, int parent, int hwnd) throws Exception {
        // Every window made here sits at logical 10, 10, measures 100 by 50 and has class style 0;
        // createWindow's result is returned unchanged.
        return engine(() -> ui.createWindow(0, className, text, style, 10, 10, 100, 50, parent, hwnd, 0));
    }

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        console = TestApp.engine();
        controller = TestApp.launch();
        ui = NotesLib.getInstance().getUi();
        // The desktop comes first with parent 0, then NOTES under it. The NOTES view becomes
        // MainActivity's main window, as the first test checks.
        create("#32769", WS_VISIBLE, 0, DESKTOP);
        create("NOTES", WS_VISIBLE, DESKTOP, MAIN);
    }

    @Test
    public void createWindowMakesTheHolderAndViewOfEachClass() throws Exception {
        // desktopHwnd is taken from the #32769 window.
        assertEquals(DESKTOP, ui.desktopHwnd);
        assertEquals(MAIN, controller.get().getMainWindow().getHwnd());
        // The result depends on class and style. A dialog gives 9, a Custom window with the top
        // style bit gives 33, and panels give 3. The GL class gives 257 and gets no view at all.
        assertEquals(9, create("#32770", 0, MAIN, 10));
        assertTrue(ui.getView(10) instanceof NemDialog);
        assertEquals(33, create("Custom", 0x80000000, MAIN, 11));
        assertEquals(3, create("IRIS.scontainer", WS_VISIBLE, MAIN, 12));
        assertNotNull(((NEMPanel) ui.getView(12)).lineView);
        assertEquals(3, create("FramesetSubprog", WS_VISIBLE, MAIN, 13));
        assertTrue(ui.getView(13) instanceof NEMPanel);
        assertEquals(257, create("GLCallbackWindowClass", 0, MAIN, 14));
        assertNull(ui.getView(14));
        // An Other window gives 3 under a panel but 257 under the view-less GL window, the same
        // value the GL window itself gives.
        assertEquals(3, create("Other", WS_VISIBLE, 12, 15));
        assertEquals(View.VISIBLE, ui.getView(15).getVisibility());
        assertEquals(257, create("Other", 0, 14, 16));
    }

    @Test
    public void theEngineShowsEnablesMovesReparentsNamesFocusesAndDestroysAWindow() throws Exception {
        // Created without WS_VISIBLE, so its view starts GONE.
        create("Other", 0, MAIN, 20);
        create("NotesLineView", WS_VISIBLE | 0x200000, MAIN, 21);
        View view = ui.getView(20);
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(ui.getHolder(20).isVisibleWithAncestors());
        assertTrue(engine(() -> ui.showWindow(20, 1, WS_VISIBLE, 0)));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(ui.getHolder(20).isVisibleWithAncestors()); // its bit, its parent's and the desktop's
        // enableWindow answers 1 here, and the disabling reaches the view.
        assertEquals(1, (int) engine(() -> ui.enableWindow(20, false)));
        assertFalse(view.isEnabled());
        // The move is checked only after updatePendingControls has run for hwnd 20 with 4. Margins
        // and sizes are then the logical values in physical pixels.
        engine(() -> { ui.moveWindow(20, 5, 6, 70, 80); return null; });
        assertTrue(engine(() -> ui.updatePendingControls(new int[] {20}, new int[] {4})));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        NotesLib lib = NotesLib.getInstance();
        assertEquals(lib.toPhysicalX(5), params.leftMargin);
        assertEquals(lib.toPhysicalX(70), params.width);
        // setParent returns the old parent, MAIN, and moves the view into the view of hwnd 21.
        assertEquals(MAIN, (int) engine(() -> ui.setParent(20, 21)));
        assertSame(ui.getView(21), view.getParent());
        assertTrue(engine(() -> ui.setWindowText(20, "Title")));
        // The text is kept as the title in the WindowTag on the view.
        assertEquals("Title", ((NotesUI.WindowTag) view.getTag()).title);
        // setFocus answers 1 and gives the NotesLineView window focus.
        assertEquals(1, (int) engine(() -> ui.setFocus(21)));
        assertTrue(ui.getView(21).hasFocus());
        // Destroying detaches the view and forgets the holder, so getHolder then gives null.
        engine(() -> { ui.destroyWindow(20); return null; });
        assertNull(view.getParent());
        assertNull(ui.getHolder(20));
    }

    @Test
    public void theEngineAsksForTheAppRectMeasuredAndDialogSizesAndTheStatusBar() throws Exception {
        // The app rect is the main window's visible display frame converted to logical units,
        // starting at 0, 0.
        Rect frame = new Rect();
        controller.get().getMainWindow().getWindowVisibleDisplayFrame(frame);
        NotesLib lib = NotesLib.getInstance();
        Rect app = new Rect(0, 0, lib.toLogicalX(frame.width()), lib.toLogicalY(frame.height()));
        assertEquals(app, engine(() -> ui.getWindowRect(MAIN)));
        create("Static", "A line of static text to measure", WS_VISIBLE, MAIN, 30);
        // The Static child gives null here, unlike MAIN.
        assertNull(engine(() -> ui.getWindowRect(30)));
        // A limit of 0 gives the text's own size, and a limit of 20 caps the width at 20.
        // Measuring again with 0 gives the first size back, so the cap is not kept.
        Point size = engine(() -> ui.getMeasuredSize(30, 0));
        assertTrue(size.x > 20 && size.y > 0);
        assertEquals(20, engine(() -> ui.getMeasuredSize(30, 20)).x);
        assertEquals(size, engine(() -> ui.getMeasuredSize(30, 0)));
        // The dialog width is 90 percent of the app width, rounded up. For a width of 321, (28890
        // + 99) / 100 gives 289, the ceiling of 288.9. The height must stay above 0 and under 90
        // percent.
        Point dialog = engine(() -> ui.getMaxDialogSize(0));
        assertEquals((app.width() * 90 + 99) / 100, dialog.x);
        assertTrue(dialog.y > 0 && dialog.y < app.height() * 9 / 10);
        assertEquals(0, (int) engine(() -> ui.getStatusBarHeight())); // Robolectric's window has none
    }

    /** Runs what ends the app, System.exit turned into an exception; fails if the app goes on. */
    static void assertExits(Callable<?> ending) throws Exception {
        // Every permission check passes except exit. Exit throws with the status in the message,
        // so the call stops instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            ending.call();
            // Reached only if the call returned without asking to exit.
            fail("the app went on");
        } catch (SecurityException e) {
            // The app must exit with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager is itself a permission check, which the empty checkPermission
            // lets through.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void destroyingTheMainWindowEndsTheApp() throws Exception {
        // Destroying MAIN calls exit with 0 and leaves the activity finishing.
        assertExits(() -> engine(() -> { ui.destroyWindow(MAIN); return null; }));
        assertTrue(controller.get().isFinishing());
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs what comes due, so the double
        // tap and long press timings can pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(View view, int action, int x, int y) {
        // Down time and event time are both now, with one pointer at x, y in the view's physical
        // pixels; the event is recycled once dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** jniPostMessage's start for a message with a point, as the window packs it in logical units. */
    static String posted(int hwnd, int message, int wParam, int x, int y) {
        // lParam is the point converted to logical units and packed by IntPacker; for 12, 24 that
        // is pack(toLogicalX(12), toLogicalY(24)). The line stops at the comma after it, since
        // more arguments follow.
        NotesLib lib = NotesLib.getInstance();
        return "jniPostMessage(" + hwnd + ", " + message + ", " + wParam + ", "
                + IntPacker.pack(lib.toLogicalX(x), lib.toLogicalY(y)) + ",";
    }

    @Test
    public void tapsDoubleTapsLongPressesAndKeysOnAWindowReachTheEngine() throws Exception {
        engine(() -> ui.createWindow(0, "NotesLineView", "", WS_VISIBLE | 0x200000, 0, 0, 200, 200, MAIN, 40, 8));
        View view = ui.getView(40);
        // A tap posts 513 and then 514, each with wParam 1 at the logical point.
        touch(view, MotionEvent.ACTION_DOWN, 12, 24);
        touch(view, MotionEvent.ACTION_UP, 12, 24);
        assertNotNull(console.await(posted(40, 513, 1, 12, 24)));
        assertNotNull(console.await(posted(40, 514, 1, 12, 24)));
        // A second tap 100 ms later is posted as 515.
        idle(100);
        touch(view, MotionEvent.ACTION_DOWN, 12, 24);
        touch(view, MotionEvent.ACTION_UP, 12, 24);
        assertNotNull(console.await(posted(40, 515, 1, 12, 24)));
        // After a one-second pause the next press starts afresh. Held for 1000 ms, it posts
        // message 7 with zeros, then input messages 516, with wParam 2, and 517 at the point.
        idle(1000);
        touch(view, MotionEvent.ACTION_DOWN, 60, 90);
        idle(1000);
        touch(view, MotionEvent.ACTION_UP, 60, 90);
        assertNotNull(console.await("jniPostMessage(40, 7, 0, 0,"));
        int point = IntPacker.pack(NotesLib.getInstance().toLogicalX(60), NotesLib.getInstance().toLogicalY(90));
        assertNotNull(console.await("jniPostInputMessage(40, 516, 2, " + point + ", 0,"));
        assertNotNull(console.await("jniPostInputMessage(40, 517, 0, " + point + ", 0,"));
        // The touches also focused the view, so key events sent to the activity reach it.
        assertTrue(view.hasFocus());
        // From these three key downs the engine gets 256 with 38, an invalidation of hwnd 40, and
        // input message 258 with 13.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNotNull(console.await("jniSendMessage(40, 256, 38, 1)"));
        assertFalse(console.lines().contains("jniSendMessage(40, 256, 37, 1)")); // A is no left arrow
        assertNotNull(console.await("jniInvalidateWindow(40)"));
        assertNotNull(console.await("jniPostInputMessage(40, 258, 13, 1, 0,"));
    }

    /** A dialog as the engine makes one: #32770 under the main window, 200 x 100. */
    NemDialog.DialogHolder dialog(int hwnd, String title) throws Exception {
        engine(() -> ui.createWindow(0, "#32770", title, 0, 20, 20, 200, 100, MAIN, hwnd, 0));
        // The holder is a DialogHolder; its AlertDialog appears only when showWindow is called.
        return (NemDialog.DialogHolder) ui.getHolder(hwnd);
    }

    @Test
    public void aDialogShowsItsTitleFormAndButtonsAndPostsTheirCommands() throws Exception {
        NemDialog.DialogHolder holder = dialog(50, "Find");
        // A button text of "-1" shows as OK, and "-2", in a later test, as Cancel; other texts
        // show as given. The last argument is the command a click posts.
        assertTrue(engine(() -> ui.setNativeDialogButton(50, AlertDialog.BUTTON_POSITIVE, "-1", 101)));
        assertTrue(engine(() -> ui.setNativeDialogButton(50, AlertDialog.BUTTON_NEGATIVE, "Stop", 102)));
        assertTrue(engine(() -> ui.showWindow(50, 1, WS_VISIBLE, 0)));
        AlertDialog shown = holder.dialog;
        assertTrue(shown.isShowing());
        assertEquals("Find", holder.titleView.getText().toString());
        // The dialog's form is the window's own view, placed under the dialogForm id.
        assertSame(ui.getView(50), shown.findViewById(ViewIds.dialogForm));
        assertEquals("OK", shown.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Stop", shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // setWindowText on a dialog retitles its title view.
        assertTrue(engine(() -> ui.setWindowText(50, "Replace")));
        assertEquals("Replace", holder.titleView.getText().toString());
        // A click posts its command after -1. With a negative button set, back posts that button's
        // command and leaves the dialog open.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(console.await("jniPostNotificationCommand(50, -1, 101, 0)"));
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNotNull(console.await("jniPostNotificationCommand(50, -1, 102, 0)"));
        assertTrue(shown.isShowing());
    }

    @Test
    public void backOnADialogWithoutANegativeButtonEndsIt() throws Exception {
        NemDialog.DialogHolder holder = dialog(51, "Note");
        engine(() -> ui.showWindow(51, 1, WS_VISIBLE, 0));
        holder.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        holder.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // With no negative button, back dismisses the dialog, ends it with 0 and drops its holder.
        TestApp.idle();
        assertFalse(holder.dialog.isShowing());
        assertNotNull(console.await("jniEndDialog(51, 0)"));
        assertNull(ui.getHolder(51));
        // The pause gives any second end call time to arrive, and the count then rules it out.
        Thread.sleep(100);
        assertEquals(1, console.lines().stream().filter(line -> line.startsWith("jniEndDialog(51,")).count());
    }

    /** A box as the engine describes one, shown from the engine's thread. */
    MessageInputBoxViewHolder box(int hwnd, int kind, String title) throws Exception {
        // As the tests show, kind 0 gives a message box and kind 1 an input box with an editor.
        MessageInputBoxViewHolder box = new MessageInputBoxViewHolder(hwnd, kind);
        box.setTitle(title);
        box.setMessage("Save changes?");
        box.setOkText("Yes");
        box.setCancelText("No");
        box.setOtherText("Later");
        // showMessageInputBox answers 1 at once; the box ends later through jniEndDialog.
        assertEquals(1, (int) engine(() -> ui.showMessageInputBox(box)));
        return box;
    }

    static AlertDialog shown() {
        // The latest dialog Robolectric has seen, whether or not it is still showing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // The idle lets the ending and dismissal that the click posted run before any check.
        dialog.getButton(button).performClick();
        TestApp.idle();
    }

    @Test
    public void aMessageBoxAndAnInputBoxGiveTheirButtonAndTextBack() throws Exception {
        box(60, 0, "Close");
        AlertDialog message = shown();
        assertEquals("Save changes?", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        // OK ends a box with 1 and dismisses it.
        press(message, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(console.await("jniEndDialog(60, 1)"));
        assertFalse(message.isShowing());
        MessageInputBoxViewHolder name = box(61, 1, "Name");
        AlertDialog input = shown();
        ((EditText) input.findViewById(R.id.message_box_dialog_value)).setText("Draft");
        // The typed text is kept for the engine and read back after the box ends.
        press(input, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(console.await("jniEndDialog(61, 1)"));
        assertEquals("Draft", engine(() -> name.getInputText()));
    }

    @Test
    public void cancelTheOtherButtonBackAndDoneEndABoxWithTheirCodes() throws Exception {
        box(62, 0, "Close");
        // Each way out has its own code. Negative gives 2; neutral gives 3 on a message box but 10
        // on an input box. Back gives 0 and drops the holder, and the editor's done action gives
        // 1.
        press(shown(), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(console.await("jniEndDialog(62, 2)"));
        box(63, 0, "Close");
        press(shown(), AlertDialog.BUTTON_NEUTRAL);
        assertNotNull(console.await("jniEndDialog(63, 3)"));
        box(64, 1, "Name");
        press(shown(), AlertDialog.BUTTON_NEUTRAL);
        assertNotNull(console.await("jniEndDialog(64, 10)"));
        box(65, 1, "Name");
        shown().onBackPressed();
        TestApp.idle();
        assertNotNull(console.await("jniEndDialog(65, 0)"));
        assertNull(ui.getHolder(65));
        MessageInputBoxViewHolder name = box(67, 1, "Name");
        EditText editor = shown().findViewById(R.id.message_box_dialog_value);
        editor.setText("Memo");
        editor.onEditorAction(EditorInfo.IME_NULL); // no key event: nothing
        // DONE ends the box as OK does and keeps the typed text.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(console.await("jniEndDialog(67, 1)"));
        assertEquals("Memo", name.getInputText());
    }

    @Test
    public void theWaitDialogShowsItsProgressAndMessageUntilCleared() throws Exception {
        // Asked for with 1, the wait dialog shows its icon.
        engine(() -> { ui.showWaitDialog(1); return null; });
        AlertDialog wait = shown();
        assertTrue(wait.isShowing());
        assertEquals(View.VISIBLE, wait.findViewById(R.id.wait_icon).getVisibility());
        // The dialog's title takes the engine's message.
        engine(() -> { ui.updateWaitDialog("Replicating"); return null; });
        assertEquals("Replicating", ((TextView) wait.findViewById(R.id.wait_title)).getText().toString());
        // While the wait dialog shows, the wait cursor raises no touch blocker.
        engine(() -> { ui.showWaitCursor(true); return null; });
        assertFalse(controller.get().isTouchBlockerVisible());
        engine(() -> { ui.clearWaitDialog(); return null; });
        assertFalse(wait.isShowing());
    }

    @Test
    public void theWaitCursorBlocksTouchesOrBusiesTheTopDialog() throws Exception {
        MainActivity activity = controller.get();
        // With only the main window up, the wait cursor raises the touch blocker.
        engine(() -> { ui.showWaitCursor(true); return null; });
        assertTrue(activity.isTouchBlockerVisible());
        engine(() -> { ui.showWaitCursor(false); return null; });
        // The blocker may go away only later, so its state is polled up to 200 times at 10 ms, two
        // seconds in all.
        for (int i = 0; i < 200 && activity.isTouchBlockerVisible(); i++) {
            Thread.sleep(10);
            TestApp.idle();
        }
        assertFalse(activity.isTouchBlockerVisible());
        // With a dialog showing, the cursor marks the dialog's view busy instead, and the blocker
        // stays down.
        dialog(52, "Find");
        engine(() -> ui.showWindow(52, 1, WS_VISIBLE, 0));
        engine(() -> { ui.showWaitCursor(true); return null; });
        assertTrue(((NotesBaseWindow) ui.getView(52)).isBusy());
        assertFalse(activity.isTouchBlockerVisible());
    }

    @Test
    public void aFloatingMenuUnderAChildOfTheMainWindowPostsThePickAndDropsItsAnchor() throws Exception {
        create("Other", WS_VISIBLE, MAIN, 70);
        // The holders are counted so the menu's anchor can be seen being added and removed.
        int windows = ui.getHolders().size();
        // The menu at 30, 40 for hwnd 70, with menu id 900, gets an anchor holder of its own.
        PopupMenu menu = engine(() -> ui.createFloatingPopupMenu(30, 40, 70, 900));
        assertNotNull(menu);
        assertEquals(windows + 1, ui.getHolders().size());
        menu.getMenu().add(0, 7, 0, "Copy");
        engine(() -> { ui.showPopupMenu(menu); return null; });
        // Picking item 7 posts it along with the window and menu id, and the anchor goes.
        assertTrue(menu.getMenu().performIdentifierAction(7, 0));
        TestApp.idle();
        assertNotNull(console.await("jniPostMenuCommand(70, 900, 7, 0)"));
        assertEquals(windows, ui.getHolders().size());
        PopupMenu dismissed = engine(() -> ui.createFloatingPopupMenu(30, 40, 70, 902));
        engine(() -> { ui.showPopupMenu(dismissed); return null; });
        // Dismissing without a pick drops the anchor too.
        dismissed.dismiss();
        TestApp.idle();
        assertEquals(windows, ui.getHolders().size());
    }

    @Test
    public void aHorizontalMenuShowsItsOptionsAndPostsThePick() throws Exception {
        create("Other", WS_VISIBLE, MAIN, 71);
        int windows = ui.getHolders().size();
        // Options are added by id and text; the show call puts them in a PopupWindow.
        HorizontalMenu menu = engine(() -> ui.createHorizontalPopupMenu(30, 40, 71, 901));
        menu.addMenuOption(8, "Paste");
        menu.addMenuOption(9, "Cut");
        engine(() -> { ui.showHorizontalPopupMenu(menu); return null; });
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView options = popup.getContentView().findViewById(IdRes.menuRecycler);
        // The RecyclerView is measured and laid out by hand so its option views exist. Child 1 is
        // the second option, Cut, with id 9.
        options.measure(0, 0);
        options.layout(0, 0, 500, 100);
        assertEquals("Cut", ((TextView) options.getChildAt(1)).getText().toString());
        options.getChildAt(1).performClick();
        // The pick posts 9 under menu 901, closes the popup and removes its anchor.
        assertNotNull(console.await("jniPostMenuCommand(71, 901, 9, 0)"));
        assertFalse(popup.isShowing());
        assertEquals(windows, ui.getHolders().size());
    }

    /** Android's surface events on a window's SurfaceView, the holder handing out the given surface. */
    static void surfaceEvents(SurfaceWindow window, Surface surface, boolean created) {
        // The last SurfaceView among the window's children is the one whose callbacks get the
        // events.
        SurfaceView view = null;
        for (int i = 0; i < window.getChildCount(); i++)
            if (window.getChildAt(i) instanceof SurfaceView) view = (SurfaceView) window.getChildAt(i);
        // Every method of this holder answers with the surface, so it only serves callbacks that
        // ask it for the surface.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> surface);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
                // RGBA_8888 is 1 in PixelFormat, so the engine sees jniSurfaceChanged with 1, 320
                // and 414.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 414);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    @Test
    public void surfaceEventsReachTheEngineWhichGetsTheSurfaceAWindowDrawsOn() throws Exception {
        MainWindow main = controller.get().getMainWindow();
        // A real Surface wrapped around a SurfaceTexture, released at the end.
        Surface surface = new Surface(new SurfaceTexture(0));
        surfaceEvents(main, surface, true);
        assertNotNull(console.await("jniSurfaceCreated(2)"));
        assertNotNull(console.await("jniSurfaceChanged(2, 1, 320, 414)"));
        // getSurface hands the engine the surface from the callbacks, and null once they destroy
        // it.
        assertSame(surface, engine(() -> ui.getSurface(MAIN)));
        create("Other", WS_VISIBLE, MAIN, 80);
        // A child with no surface of its own draws on MAIN's, so getTopSurfaceHwnd answers MAIN.
        assertEquals(MAIN, (int) engine(() -> ui.getTopSurfaceHwnd(80)));
        surfaceEvents(main, surface, false);
        assertNotNull(console.await("jniSurfaceDestroyed(2)"));
        assertNull(engine(() -> ui.getSurface(MAIN)));
        surface.release();
    }

    @Test
    public void aDialogDrawsOnItsOwnSurfaceShownWhenTheEngineAsksForIt() throws Exception {
        dialog(53, "Find");
        // Windows under a dialog draw on the dialog's surface, so 54 answers 53.
        create("Other", WS_VISIBLE, 53, 54);
        assertEquals(53, (int) engine(() -> ui.getTopSurfaceHwnd(54)));
        // The unknown hwnd 55 gives 0, and so does an Edit under the dialog.
        assertEquals(0, (int) engine(() -> ui.getTopSurfaceHwnd(55)));
        create("Edit", WS_VISIBLE, 53, 56);
        assertEquals(0, (int) engine(() -> ui.getTopSurfaceHwnd(56)));
        SurfaceWindow surfaceWindow = ((NemDialog) ui.getView(53)).getSurfaceWindow();
        // The dialog's SurfaceWindow stays GONE until the engine asks for its surface.
        assertEquals(View.GONE, surfaceWindow.getVisibility());
        engine(() -> ui.getSurface(53));
        assertEquals(View.VISIBLE, surfaceWindow.getVisibility());
    }

    @Test
    public void theMainWindowReportsANewAppSizeToTheEngine() throws Exception {
        // On a 320 by 300 display, the layout pass sends 562 to the desktop and main windows. It
        // also posts message 5 to MAIN with the new logical size packed.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w320dp-h300dp");
        controller.get().getMainWindow().requestLayout();
        TestApp.idle();
        NotesLib lib = NotesLib.getInstance();
        assertNotNull(console.await("jniSendMessage(1, 562, 0, 0)"));
        assertNotNull(console.await("jniSendMessage(2, 562, 0, 0)"));
        int size = IntPacker.pack(lib.toLogicalX(320), lib.toLogicalY(300));
        assertNotNull(console.await("jniPostMessage(2, 5, 0, " + size + ","));
        assertEquals(new Rect(0, 0, lib.toLogicalX(320), lib.toLogicalY(300)), engine(() -> ui.getWindowRect(MAIN)));
    }

    @Test
    public void theExitDialogEndsTheAppOnExitAndTheEngineMayPromptOnlyWhileStarted() throws Exception {
        MainActivity activity = controller.get();
        // The engine may prompt while the activity is started.
        assertTrue(engine(() -> ui.canPromptUser()));
        assertTrue(engine(() -> ui.showExitDialog()));
        AlertDialog exit = shown();
        assertEquals(activity.getString(R.string.app_exit_dialog_message),
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        // The negative button only dismisses; the app goes on.
        press(exit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
        engine(() -> ui.showExitDialog());
        // The positive button exits with 0 and finishes the activity.
        assertExits(() -> { press(shown(), AlertDialog.BUTTON_POSITIVE); return null; });
        assertTrue(activity.isFinishing());
        // After a stop, canPromptUser turns false.
        controller.pause().stop();
        assertFalse(engine(() -> ui.canPromptUser()));
    }

    @Test
    public void windowsTheirStatesFocusAndDialogsComeBackInARecreatedActivity() throws Exception {
        // Each window gets a state that must come back: 20 disabled, 22 hidden, 23 focused and
        // scrolled, 25 nested in 30, and dialog 50 shown.
        create("Other", WS_VISIBLE, MAIN, 20);
        engine(() -> ui.enableWindow(20, false));
        create("NotesLineView", WS_VISIBLE | 0x200000, MAIN, 21);
        create("Other", 0, MAIN, 22);
        create("NotesLineView", WS_VISIBLE | 0x200000, MAIN, 23);
        engine(() -> ui.setFocus(23));
        // The 300 passed to updateScrollInfo comes back as the line view's vertical offset, in
        // physical pixels.
        engine(() -> { ui.updateScrollInfo(23, 1000, 0, 300, 0); return null; });
        create("Other", WS_VISIBLE, MAIN, 30);
        create("Other", WS_VISIBLE, 30, 25);
        dialog(50, "Find");
        engine(() -> ui.showWindow(50, 1, WS_VISIBLE, 0));
        // The windows are found again through ui, hung on the new main window, and dialog 50 shows
        // with the new activity as its context.
        controller.recreate();
        idle(100);
        MainWindow main = controller.get().getMainWindow();
        assertEquals(MAIN, main.getHwnd());
        assertSame(main, ui.getView(20).getParent());
        assertFalse(ui.getView(20).isEnabled());
        assertEquals(View.GONE, ui.getView(22).getVisibility());
        assertTrue(ui.getView(23).hasFocus());
        assertSame(ui.getView(30), ui.getView(25).getParent());
        NotesScrollView scroll = ((NotesBaseWindow) ui.getView(23)).lineView;
        assertEquals(NotesLib.getInstance().toPhysicalY(300), scroll.computeVerticalScrollOffset());
        assertTrue(((NemDialog.DialogHolder) ui.getHolder(50)).dialog.isShowing());
        assertSame(controller.get(), ui.getView(50).getContext());
    }

    @Test
    public void whileStoppedWindowsAreDetachedAndAWaitDialogAskedForShowsAtStart() throws Exception {
        create("Other", WS_VISIBLE, MAIN, 20);
        View before = ui.getView(20);
        // Stopping detaches the window views from the main window.
        controller.pause().stop();
        assertNull(before.getParent());
        // A wait dialog asked for while stopped does not show then, but appears once the activity
        // starts again.
        engine(() -> { ui.showWaitDialog(0); return null; });
        assertNull(ShadowDialog.getLatestDialog());
        controller.restart().resume();
        assertSame(controller.get().getMainWindow(), ui.getView(20).getParent());
        assertTrue(shown().isShowing());
        engine(() -> { ui.clearWaitDialog(); return null; });
    }

    static boolean untouchable(Window window) {
        // True when the window's flags carry FLAG_NOT_TOUCHABLE.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    @Test
    public void ignoredInteractionsMakeTheAppAndItsDialogsUntouchableUntilResumed() throws Exception {
        NemDialog.DialogHolder find = dialog(50, "Find");
        engine(() -> ui.showWindow(50, 1, WS_VISIBLE, 0));
        // Ignoring interaction marks the activity window and the showing dialog not touchable, and
        // a dialog shown afterwards as well. Turning it off clears all three.
        engine(() -> { ui.ignoreInteractionEvents(true); return null; });
        assertTrue(untouchable(controller.get().getWindow()));
        assertTrue(untouchable(find.dialog.getWindow()));
        NemDialog.DialogHolder replace = dialog(51, "Replace");
        engine(() -> ui.showWindow(51, 1, WS_VISIBLE, 0));
        assertTrue(untouchable(replace.dialog.getWindow()));
        engine(() -> { ui.ignoreInteractionEvents(false); return null; });
        assertFalse(untouchable(controller.get().getWindow()));
        assertFalse(untouchable(find.dialog.getWindow()));
        assertFalse(untouchable(replace.dialog.getWindow()));
    }

    @Test
    public void theEngineChangesTheButtonsOfAShowingDialogHidesAndDestroysIt() throws Exception {
        NemDialog.DialogHolder holder = dialog(50, "Find");
        // The buttons can be changed while the dialog shows.
        engine(() -> ui.setNativeDialogButton(50, AlertDialog.BUTTON_POSITIVE, "-1", 101));
        engine(() -> ui.showWindow(50, 1, WS_VISIBLE, 0));
        // Resetting the positive button to "Next" with id 0 hides it, while a neutral button with
        // "-2" appears as Cancel.
        engine(() -> ui.setNativeDialogButton(50, AlertDialog.BUTTON_POSITIVE, "Next", 0));
        engine(() -> ui.setNativeDialogButton(50, AlertDialog.BUTTON_NEUTRAL, "-2", 103));
        assertEquals(View.GONE, holder.dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        Button neutral = holder.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, neutral.getVisibility());
        assertEquals("Cancel", neutral.getText().toString());
        neutral.performClick();
        assertNotNull(console.await("jniPostNotificationCommand(50, -1, 103, 0)"));
        // showWindow with 0 hides the dialog, and with 1 shows the same dialog again. Destroying
        // it dismisses it and drops the holder.
        engine(() -> ui.showWindow(50, 0, 0, 0));
        assertFalse(holder.dialog.isShowing());
        engine(() -> ui.showWindow(50, 1, WS_VISIBLE, 0));
        assertTrue(holder.dialog.isShowing());
        engine(() -> { ui.destroyWindow(50); return null; });
        assertFalse(holder.dialog.isShowing());
        assertNull(ui.getHolder(50));
    }

    @Test
    public void anInputBoxOpenAcrossStopAndStartComesBackWithItsTextAndEndsOnce() throws Exception {
        MessageInputBoxViewHolder name = box(66, 1, "Name");
        ((EditText) shown().findViewById(R.id.message_box_dialog_value)).setText("Dra");
        // The box is dismissed at stop and shown anew at start with the text that was typed
        // before. OK then ends it once, with the full text.
        controller.pause().stop();
        assertFalse(shown().isShowing());
        controller.restart().resume();
        EditText editor = shown().findViewById(R.id.message_box_dialog_value);
        assertEquals("Dra", editor.getText().toString());
        editor.append("ft");
        press(shown(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(console.await("jniEndDialog(66, 1)"));
        assertEquals("Draft", name.getInputText());
        assertEquals(1, console.lines().stream().filter(line -> line.startsWith("jniEndDialog(66,")).count());
    }

    @Test
    public void aRotationTellsTheEngineTheNewSizeAndEachDialogItsMoveEnded() throws Exception {
        dialog(50, "Find");
        engine(() -> ui.showWindow(50, 1, WS_VISIBLE, 0));
        // A wider display plus a recreate plays the part of a rotation. The size posted to MAIN
        // comes from the new window's visible frame, and the showing dialog gets 562.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w470dp-h320dp");
        controller.recreate();
        TestApp.idle();
        NotesLib lib = NotesLib.getInstance();
        Rect frame = new Rect();
        controller.get().getMainWindow().getWindowVisibleDisplayFrame(frame);
        int size = IntPacker.pack(lib.toLogicalX(frame.width()), lib.toLogicalY(frame.height()));
        assertNotNull(console.await("jniPostMessage(2, 5, 0, " + size + ","));
        assertNotNull(console.await("jniPostMessage(50, 562, 0, 0,"));
    }

    @Test
    public void aDialogIsSizedByTheEngineAndLeavesRoomOnlyForItsOwnTitleAndButtons() throws Exception {
        // With an empty title and no buttons, the dialog gets the full 90 percent of screen
        // height, rounded up as the dialog width is.
        NemDialog.DialogHolder holder = dialog(57, "");
        int screen = (ui.getScreenHeight() * 90 + 99) / 100;
        assertEquals(screen, engine(() -> ui.getMaxDialogSize(57)).y);
        // A button and a title each take room, so the maximum height drops.
        engine(() -> ui.setNativeDialogButton(57, AlertDialog.BUTTON_POSITIVE, "-1", 101));
        engine(() -> ui.setWindowText(57, "Find"));
        assertTrue(engine(() -> ui.getMaxDialogSize(57)).y < screen);
        engine(() -> ui.showWindow(57, 1, WS_VISIBLE, 0));
        int width = holder.dialog.getWindow().getAttributes().width;
        engine(() -> { ui.moveWindow(57, 0, 0, 150, 100); return null; });
        NotesLib lib = NotesLib.getInstance();
        // Moving from logical width 200 to 150 changes the window width only by the physical
        // difference, keeping whatever the dialog adds around the form. At a scale of 2 that is
        // 400 to 300 pixels, so the window is 100 narrower.
        assertEquals(width - lib.toPhysicalX(200) + lib.toPhysicalX(150), holder.dialog.getWindow().getAttributes().width);
    }
}
