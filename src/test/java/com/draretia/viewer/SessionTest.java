/*
 * Drives MainActivity through whole sessions under Robolectric's paused main looper. Helpers enter
 * an ID, click by label and open the Tools menu, then poll advances the looper clock so delayed
 * connection steps run. screen reads the bitmap last posted through ShadowCanvasSurfaceView. Each
 * test starts from a fresh resumed activity and checks one of these: ID validation, approval and
 * error texts, the secret prompt, saved settings, touch and keyboard input, the clipboard, or
 * teardown on disconnect, back and background.
 */
package com.draretia.viewer;

import static com.draretia.viewer.HomeScreenTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

// Every session job, through MainActivity with the engine stand-in and stubs/computers.txt:
// 123456789 grants control (clipboard both ways), 234567891 asks for the secret "opensesame" and
// grants view only (copy only), 345678912 declines.
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Kept so tests can drive the lifecycle with pause, stop, restart and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private View root() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Moves the paused main looper's clock forward and runs every task due within that time.
     * poll(0) runs only the tasks already due.
     */
    private void poll(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * poll(0) after the click lets work the click posted run before the next assertion.
     */
    private void click(String label) {
        find(root(), TextView.class, label).performClick();
        poll(0);
    }

    private void connect(String id) {
        // The first EditText in the tree is the Computer ID field.
        find(root(), EditText.class, null).setText(id);
        click("Connect");
    }

    private void assertShown(String text) {
        assertNotNull("shows " + text, find(root(), TextView.class, text));
    }

    private SurfaceView remote() {
        return find(root(), SurfaceView.class, null);
    }

    /**
     * Copies the last posted bitmap so sameAs compares pixels from this moment. getPosted is null
     * before the first post, and that throws here.
     */
    private Bitmap screen() {
        Bitmap posted = ((ShadowCanvasSurfaceView) Shadow.extract(remote())).getPosted();
        return posted.copy(posted.getConfig(), false);
    }

    /**
     * Opens Tools and runs the item whose title matches through MenuBuilder.performItemAction. If
     * no title matches, nothing happens and no error is raised.
     */
    private void tools(String item) {
        click("Tools");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int index = 0; index < menu.getMenu().size(); ++index)
            if (menu.getMenu().getItem(index).getTitle().toString().equals(item))
                ((MenuBuilder) menu.getMenu()).performItemAction(menu.getMenu().getItem(index), 0);
        poll(0);
    }

    /**
     * All events of one gesture share downTime. The final 0 is metaState.
     */
    private void touch(int action, long downTime, long time, float x, float y) {
        remote().dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    @Test public void badIdIsRefusedAndGoodIdGoesThroughApprovalToTheRemoteScreen() {
        // This ID starts with 0, and the field shows an error instead of connecting; the own-ID
        // pattern below also starts with [1-9].
        connect("012345678");
        assertEquals("Enter a nine-digit computer ID", find(root(), EditText.class, null).getError().toString());
        connect("123456789");
        assertShown("Connecting…");
        // At 150 ms the status asks for approval and shows the phone's own ID grouped 3-3-3.
        poll(150);
        String approval = statusText();
        assertTrue(approval, approval.matches("Waiting for approval on the remote computer…\nYour ID  [1-9][0-9]{2} [0-9]{3} [0-9]{3}"));
        poll(1000);
        assertShown("Connected · Direct");
        assertNotNull(remote());
        // The centre pixel must differ from 0xff151515, which proves a frame was drawn.
        assertNotEquals(0xff151515, screen().getPixel(remote().getWidth() / 2, remote().getHeight() / 2));
    }

    /**
     * Relies on the layout order: the status text is the sibling placed right after Cancel in the
     * same parent.
     */
    private String statusText() {
        TextView cancel = find(root(), TextView.class, "Cancel");
        ViewGroup panel = (ViewGroup) cancel.getParent();
        return ((TextView) panel.getChildAt(panel.indexOfChild(cancel) + 1)).getText().toString();
    }

    @Test public void cancelWhileConnectingReturnsHome() {
        connect("123456789");
        poll(150);
        click("Cancel");
        assertEquals("Connection canceled", statusText());
        assertEquals(View.VISIBLE, find(root(), TextView.class, "Connect").getVisibility());
        // Waiting past the approval time shows that canceled steps don't still open the remote
        // screen.
        poll(1000);
        assertNull(remote());
    }

    @Test public void unknownIdAndDecliningComputerEndWithTheirMessage() {
        connect("999999999");
        poll(1000);
        // The message groups the unknown ID's digits by three.
        assertEquals("No computer with ID 999 999 999 is online", statusText());
        connect("345678912");
        poll(1000);
        assertEquals("The remote computer declined the connection", statusText());
    }

    /**
     * Waits 1000 ms for the prompt, then takes the most recent AlertDialog, asserting its title.
     */
    private AlertDialog secretPrompt(String id) {
        connect(id);
        poll(1000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter session secret", shadowOf(prompt).getTitle().toString());
        return prompt;
    }

    /**
     * The secret field is the first child of the dialog's custom view.
     */
    private static EditText secretField(AlertDialog prompt) {
        return (EditText) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0);
    }

    private void enterSecret(AlertDialog prompt, String secret) {
        secretField(prompt).setText(secret);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        poll(0);
    }

    @Test public void secretDialogRefusesEmptyEndsOnWrongAndConnectsViewOnlyOnRight() {
        AlertDialog prompt = secretPrompt("234567891");
        // An empty secret keeps the dialog open and sets an error on the field.
        enterSecret(prompt, "");
        assertTrue(prompt.isShowing());
        assertEquals("Enter a secret of 1 to 256 bytes", secretField(prompt).getError().toString());
        // This differs from the right secret by a space, so after 200 ms the dialog closes and the
        // session ends with an error.
        enterSecret(prompt, "open sesame");
        poll(200);
        assertFalse(prompt.isShowing());
        assertEquals("The session secret was wrong", statusText());

        enterSecret(secretPrompt("234567891"), "opensesame");
        poll(300);
        assertShown("Connected · Direct · View only");
        // In view-only mode there is no Keyboard button, and the tap below leaves the pixels
        // unchanged.
        assertNull(find(root(), TextView.class, "Keyboard"));
        Bitmap before = screen();
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, now, 100, 100);
        touch(MotionEvent.ACTION_UP, now, now + 10, 100, 100);
        poll(100);
        assertTrue(before.sameAs(screen()));
    }

    /**
     * getDeclaredField looks only at the view's runtime class, so "bitmap" must be declared there.
     * Otherwise NoSuchFieldException fails the test.
     */
    private Bitmap remoteBitmap() throws ReflectiveOperationException {
        Field bitmap = remote().getClass().getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        return (Bitmap) bitmap.get(remote());
    }

    @Test public void savedSettingsUseTheRelayAndLowBandwidthHalvesTheScreen() throws Exception {
        connect("123456789");
        poll(1000);
        // A width of 1280 with default settings; the low-bandwidth run later must give half of it.
        assertEquals(1280, remoteBitmap().getWidth());
        click("Disconnect");

        click("Settings");
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // Child 0 is the relay switch and child 2 the bandwidth spinner. Position 1 selects low
        // bandwidth, as the 640 × 400 result shows.
        ViewGroup content = (ViewGroup) shadowOf(settings).getView();
        ((Switch) content.getChildAt(0)).setChecked(true);
        ((Spinner) content.getChildAt(2)).setSelection(1);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        poll(0);
        connect("123456789");
        poll(1000);
        assertShown("Connected · Relay");
        assertEquals(640, remoteBitmap().getWidth());
        assertEquals(400, remoteBitmap().getHeight());
    }

    @Test public void tapAndDragChangeTheRemoteScreen() {
        connect("123456789");
        poll(1000);
        Bitmap before = screen();
        // Touches use the view's centre. The drag below runs along y + 40 from x − 60 to x + 20 in
        // 40-pixel steps, over 70 ms.
        float x = remote().getWidth() / 2f, y = remote().getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, now, x, y);
        touch(MotionEvent.ACTION_UP, now, now + 10, x, y);
        poll(100);
        Bitmap tapped = screen();
        assertFalse(before.sameAs(tapped));

        now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, now, x - 60, y + 40);
        touch(MotionEvent.ACTION_MOVE, now, now + 30, x - 20, y + 40);
        touch(MotionEvent.ACTION_MOVE, now, now + 60, x + 20, y + 40);
        touch(MotionEvent.ACTION_UP, now, now + 70, x + 20, y + 40);
        poll(100);
        assertFalse(tapped.sameAs(screen()));
    }

    @Test public void typedTextCopiedWithCtrlCComesToThePhoneClipboard() {
        connect("123456789");
        poll(1000);
        click("Keyboard");
        // Includes non-ASCII characters, so the round trip also checks that text is encoded
        // properly.
        remote().onCreateInputConnection(new EditorInfo()).commitText("héllo ✓", 1);
        tools("Send shortcut");
        // Picks item 1 in the shortcut list, the copy shortcut named in the test's title, then
        // pulls the remote clipboard to the phone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tools("Copy remote clipboard text");
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("héllo ✓", clip.getItemAt(0).getText().toString());
    }

    @Test public void sendClipboardTextSaysWhenTheClipboardIsEmpty() {
        connect("123456789");
        poll(1000);
        tools("Send clipboard text");
        // With an empty phone clipboard, the only result is a toast.
        assertEquals("The clipboard has no text", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "from the phone"));
        tools("Send clipboard text");
        assertEquals("Clipboard text sent", ShadowToast.getTextOfLatestToast());
        // The local clip is cleared first, so the text read afterwards must come back from the
        // remote side.
        clipboard.clearPrimaryClip();
        tools("Copy remote clipboard text");
        assertEquals("from the phone", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void disconnectBackAndBackgroundEachReturnHomeAndCloseTheSessionMenus() {
        connect("123456789");
        poll(1000);
        click("Disconnect");
        assertEquals("Disconnected", statusText());
        connect("123456789");
        poll(1000);
        activity.onBackPressed();
        assertEquals("Disconnected", statusText());
        connect("123456789");
        poll(1000);
        // Tools stays open while the activity stops, to show the popup is dismissed on background.
        click("Tools");
        controller.pause().stop();
        assertEquals("Session closed when Draretia went to the background", statusText());
        assertFalse(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        // After the restart, the shortcut dialog is left open so the second stop must close it
        // too.
        controller.restart().resume();
        connect("123456789");
        poll(1000);
        tools("Send shortcut");
        controller.pause().stop();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
