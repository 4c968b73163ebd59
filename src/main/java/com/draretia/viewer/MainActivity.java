/*
 * Runs a remote-desktop viewer whose connection lives in a native library reached through a long
 * handle. The home screen collects a nine-digit ID, and begin opens a native session. refresh then
 * polls the handle's JSON state on the main looper and swaps in RemoteView once the phase is
 * connected. From then on it copies each new frame into a bitmap that RemoteView draws on a
 * SurfaceView with zoom and pan. RemoteView turns touches, wheel events, IME text and hardware
 * keys into input calls on the same handle. The session field is shared by all of these: zero
 * means no session, and finishSession is the one teardown path, which also rebuilds the home
 * screen.
 */
package com.draretia.viewer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    static {
        // The static block runs when the class is initialised, before any instance exists, so the
        // native methods below resolve before onCreate can call them.
        System.loadLibrary("draretia");
    }

    /**
     * begin treats a zero return as a failed start. The quality argument is the stored spinner
     * value, where -1 means the first option.
     */
    private static native long start(int computerId, String ticketDirectory, boolean relayOnly, int quality);
    /**
     * refresh decodes the result as UTF-8 JSON and treats null as the end of the session.
     */
    private static native byte[] state(long handle);
    private static native boolean secret(long handle, byte[] secret);
    private static native boolean sendClipboard(long handle, byte[] text);
    private static native byte[] copyClipboard(long handle);
    /**
     * Fills the destination bitmap and returns the completed frame number; render treats zero as
     * "nothing copied" and keeps its old bitmap.
     */
    private static native long frame(long handle, Bitmap destination);
    /**
     * For KEY, x carries the modifier bits (1 Ctrl, 2 Alt, 4 Shift) and code carries the key
     * value. For MOVE, DOWN and UP, x and y are bitmap pixel coordinates and code is a button
     * number.
     */
    private static native void input(long handle, int kind, int x, int y, int code);
    private static native void stop(long handle);

    /**
     * Values for the kind argument of input.
     */
    private static final int MOVE = 0, DOWN = 1, UP = 2, KEY = 3;

    private static final int PAPER = 0xfff4f4f0;
    private static final int INK = 0xff171917;
    private static final int MUTED = 0xff535b55;
    private static final int BORDER = 0xffd8dcd5;

    /**
     * A main-looper handler makes refresh run on the UI thread, the same thread as the view
     * callbacks that read and clear session.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks in finishSession cancel whatever poll is
     * pending. A fresh lambda per post would not match.
     */
    private final Runnable refresh = this::refresh;

    private SharedPreferences preferences;
    private FrameLayout root;
    private EditText target;
    private Button connect, cancel;
    private TextView status, sessionLabel;
    private RemoteView remote;
    /**
     * Both dialogs are kept so finishSession can dismiss them. prompt also serves as the "secret
     * dialog already open" flag.
     */
    private AlertDialog prompt, shortcuts;
    /**
     * Kept only so finishSession can dismiss an open tools menu.
     */
    private PopupMenu sessionTools;
    /**
     * session holds the native handle, with 0 meaning none. frameNumber is the last frame copied
     * into the bitmap, and showHome resets it so the next remote view draws its first frame.
     */
    private long session, frameNumber;
    /**
     * Survives rebuilds of the home screen, so the ID typed before a session is shown again
     * afterwards.
     */
    private String previousID = "";
    /**
     * Updated on every connected poll; they decide whether the Tools menu offers the two clipboard
     * items.
     */
    private boolean canSendClipboard, canCopyClipboard;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        preferences = getSharedPreferences("viewer", MODE_PRIVATE);
        root = new FrameLayout(this);
        root.setBackgroundColor(PAPER);
        // Pads the root by the system bars, display cutout and keyboard so no content sits under
        // them. API 30 and later read the typed insets, and older versions use the system-window
        // values. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        showHome("");
    }

    @Override public void onBackPressed() {
        // While a session exists, Back ends it and stays in the activity; only on the home screen
        // does it leave.
        if (session != 0) finishSession("Disconnected");
        else super.onBackPressed();
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A configuration change alters the view size, so zoom and pan are reset and any held
        // remote button is released. requestApplyInsets recomputes the padding.
        if (remote != null) remote.resetGeometry();
        root.requestApplyInsets();
    }

    @Override protected void onStop() {
        // Leaving the app always ends an active session, because no polling continues in the
        // background.
        if (session != 0) finishSession("Session closed when Draretia went to the background");
        super.onStop();
    }

    /**
     * Converts dp to pixels, rounded. At density 2.75, dp(48) is 132 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        // The stroke argument is a colour, not a width: the border is always 1 dp, and 0 means no
        // border.
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private Button button(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(primary ? 0xffffffff : INK);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), 0, dp(12), 0);
        // A grey ripple over a rounded shape. Primary buttons are filled dark with no border, and
        // others are white with a border.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33808080),
                shape(primary ? INK : 0xffffffff, 10, primary ? 0 : BORDER), null));
        return button;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Rebuilds the whole home UI from scratch. Clearing remote makes the next connected poll
     * create a fresh RemoteView.
     */
    private void showHome(String message) {
        root.removeAllViews();
        remote = null;
        frameNumber = 0;

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout content = column();
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(24), dp(24), dp(24), dp(24));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.draretia);
        header.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView title = text(getString(R.string.app_name), 28, INK, true);
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        titleLayout.leftMargin = dp(10);
        header.addView(title, titleLayout);
        content.addView(header);

        Button settings = button("Settings", false);
        LinearLayout.LayoutParams settingsLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        settingsLayout.topMargin = dp(8);
        content.addView(settings, settingsLayout);
        settings.setOnClickListener(view -> showSettings());
        if (AndroidHosting.AVAILABLE) {
            Button share = button("Share this device", false);
            share.setOnClickListener(this::shareDevice);
            content.addView(share, settingsLayout);
        }

        // Caps the panel width at 440 dp. On a screen 600 dp wide the panel is 440 dp, and on one
        // 360 dp wide it takes all 360.
        LinearLayout panel = new LinearLayout(this) {
            @Override protected void onMeasure(int width, int height) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                        Math.min(MeasureSpec.getSize(width), dp(440)), MeasureSpec.EXACTLY), height);
            }
        };
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(shape(0xffffffff, 16, BORDER));
        panel.setPadding(dp(20), dp(20), dp(20), dp(20));
        LinearLayout.LayoutParams panelLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        panelLayout.topMargin = dp(24);
        content.addView(panel, panelLayout);

        panel.addView(text("Connect to a computer", 21, INK, true));
        TextView description = text("Enter the ID shown in Draretia on the Windows or Linux computer.",
                14, MUTED, false);
        description.setPadding(0, dp(8), 0, dp(16));
        panel.addView(description);
        TextView label = text("Computer ID", 14, INK, true);
        panel.addView(label);
        target = new EditText(this);
        target.setId(View.generateViewId());
        label.setLabelFor(target.getId());
        target.setSingleLine(true);
        target.setInputType(InputType.TYPE_CLASS_NUMBER);
        target.setImeOptions(EditorInfo.IME_ACTION_GO);
        target.setHint("000 000 000");
        target.setText(previousID);
        target.setTextSize(20);
        target.setTextColor(INK);
        target.setHintTextColor(MUTED);
        // The nine-character limit matches the length that begin requires.
        target.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        target.setBackground(shape(PAPER, 9, BORDER));
        target.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams targetLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
        targetLayout.topMargin = dp(6);
        panel.addView(target, targetLayout);
        target.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_GO) {
                begin();
                return true;
            }
            return false;
        });

        connect = button("Connect", true);
        connect.setOnClickListener(view -> begin());
        LinearLayout.LayoutParams connectLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        connectLayout.topMargin = dp(12);
        panel.addView(connect, connectLayout);

        cancel = button("Cancel", false);
        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(view -> finishSession("Connection canceled"));
        panel.addView(cancel, connectLayout);

        status = text(message, 14, MUTED, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(0, dp(12), 0, 0);
        // An empty message hides the status line. The live region lets accessibility services
        // announce later changes made by showStatus.
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        panel.addView(status);
        // Focusing the container keeps the ID field from taking focus on its own and raising the
        // keyboard.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
    }

    private void shareDevice(View view) {
        // Sharing is refused while an outgoing session exists.
        if (session != 0) notice("End the outgoing connection before sharing this device");
        else AndroidHosting.open(this);
    }

    private void showSettings() {
        LinearLayout content = column();
        content.setPadding(dp(24), dp(8), dp(24), dp(16));
        Switch relayOnly = new Switch(this);
        relayOnly.setText("Always use HTTPS relay");
        relayOnly.setChecked(preferences.getBoolean("relayOnly", false));
        relayOnly.setMinHeight(dp(52));
        content.addView(relayOnly, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.addView(text("Screen quality", 14, INK, true));
        Spinner quality = new Spinner(this);
        // Stored quality is the spinner position minus one, so "Automatic" is -1 and "Best" is 3.
        // The default of -1 selects position 0.
        String[] options = {"Automatic", "Low bandwidth", "Balanced", "High", "Best"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quality.setAdapter(adapter);
        quality.setSelection(preferences.getInt("quality", -1) + 1);
        content.addView(quality, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        new AlertDialog.Builder(this).setTitle("Draretia settings").setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                    // commit writes synchronously and returns false on failure, which shows a
                    // toast. begin reads these values only when the next session starts.
                    if (!preferences.edit()
                            .putBoolean("relayOnly", relayOnly.isChecked())
                            .putInt("quality", quality.getSelectedItemPosition() - 1)
                            .commit()) notice("Couldn’t save settings");
                }).show();
    }

    private void begin() {
        // Both the IME Go action and the Connect button call begin, so this guard stops a second
        // start.
        if (session != 0) return;
        previousID = target.getText().toString();
        // Requires exactly nine digits with a non-zero first digit, so "012345678" is rejected.
        // The largest value, 999999999, fits in an int, so parseInt cannot overflow.
        if (!previousID.matches("[1-9][0-9]{8}")) {
            target.setError("Enter a nine-digit computer ID");
            return;
        }
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(target.getWindowToken(), 0);
        session = start(Integer.parseInt(previousID), getFilesDir().getAbsolutePath(),
                preferences.getBoolean("relayOnly", false), preferences.getInt("quality", -1));
        if (session == 0) {
            showStatus("Couldn’t start a connection");
            return;
        }
        target.setEnabled(false);
        connect.setVisibility(View.GONE);
        cancel.setVisibility(View.VISIBLE);
        showStatus("Connecting…");
        // Starts polling at once; each later poll is scheduled by refresh itself.
        handler.post(refresh);
    }

    private void showStatus(String value) {
        // Skips setText when the text is already shown, because every poll in a phase calls this
        // with the same string.
        if (!value.contentEquals(status.getText())) status.setText(value);
        status.setVisibility(View.VISIBLE);
    }

    /**
     * Runs one poll and reschedules itself at the end. The ended phase, a null snapshot and a JSON
     * error all return before the postDelayed, so polling stops on those paths.
     */
    private void refresh() {
        if (session == 0) return;
        byte[] snapshot = state(session);
        if (snapshot == null) {
            finishSession("Session ended");
            return;
        }
        try {
            JSONObject state = new JSONObject(new String(snapshot, StandardCharsets.UTF_8));
            String phase = state.getString("phase");
            switch (phase) {
                case "approval" -> {
                    String self = state.optString("viewer");
                    // A nine-character viewer ID is shown in groups of three: "123456789" becomes
                    // "123 456 789". Any other length leaves it out.
                    showStatus(self.length() == 9
                            ? "Waiting for approval on the remote computer…\nYour ID  "
                            + self.substring(0, 3) + " " + self.substring(3, 6) + " " + self.substring(6)
                            : "Waiting for approval on the remote computer…");
                }
                case "starting" -> showStatus("Starting the remote desktop…");
                // requestSecret returns early while prompt is set, so repeated polls in this phase
                // never open a second dialog.
                case "secret" -> requestSecret();
                case "connected" -> {
                    canSendClipboard = state.optBoolean("canSend");
                    canCopyClipboard = state.optBoolean("canCopy");
                    // The remote view is built once per session. The control flag is read only at
                    // that moment, and later polls only refresh the label and frames.
                    if (remote == null) showRemote(state.getBoolean("control"));
                    String path = "direct".equals(state.optString("mode")) ? "Direct" : "Relay";
                    String label = "Connected · " + path
                            + (remote.control ? "" : " · View only");
                    if (!label.contentEquals(sessionLabel.getText())) sessionLabel.setText(label);
                    long completed = state.getLong("frame");
                    // Copies a frame only when the native counter has moved. For example, a
                    // reported frame of 42 against a stored 41 triggers render.
                    if (completed != frameNumber) render(state.getInt("width"), state.getInt("height"));
                }
                case "ended" -> {
                    finishSession(state.optString("message", "Session ended"));
                    return;
                }
                default -> showStatus("Connecting…");
            }
        } catch (JSONException error) {
            finishSession("Couldn’t read the session status");
            return;
        }
        // Polls every 150 ms while waiting to connect and every 33 ms once the remote view exists.
        handler.postDelayed(refresh, remote == null ? 150 : 33);
    }

    /**
     * The Connect button gets its listener after show, replacing the builder's auto-dismiss. A
     * rejected entry therefore leaves the dialog open with an error.
     */
    private void requestSecret() {
        if (prompt != null) return;
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        field.setHint("Session secret");
        FrameLayout container = new FrameLayout(this);
        container.setPadding(dp(24), dp(8), dp(24), 0);
        container.addView(field, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        prompt = new AlertDialog.Builder(this).setTitle("Enter session secret")
                .setView(container).setPositiveButton("Connect", null)
                .setNegativeButton("Cancel", (dialog, which) -> finishSession("Connection canceled"))
                .setOnCancelListener(dialog -> finishSession("Connection canceled"))
                .create();
        // Opens the keyboard together with the dialog so the secret can be typed at once.
        prompt.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        field.requestFocus();
        prompt.show();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            byte[] bytes = field.getText().toString().getBytes(StandardCharsets.UTF_8);
            // The limit is counted in UTF-8 bytes, not characters. The field allows 256
            // characters, but 100 three-byte characters make 300 bytes and are rejected.
            if (bytes.length == 0 || bytes.length > 256) {
                field.setError("Enter a secret of 1 to 256 bytes");
                // The byte copy is zeroed on every path, including this rejection.
                Arrays.fill(bytes, (byte) 0);
                return;
            }
            // A false result means the native side no longer accepts a secret, and the session is
            // ended.
            boolean accepted = secret(session, bytes);
            Arrays.fill(bytes, (byte) 0);
            // Clears the typed secret from the field before the dialog goes away.
            field.getText().clear();
            prompt.dismiss();
            prompt = null;
            if (!accepted) finishSession("The secret request expired");
        });
    }

    /**
     * Replaces the home UI with a label, a toolbar and the remote view. The view gets weight 1, so
     * it takes all height the other two leave.
     */
    private void showRemote(boolean control) {
        root.removeAllViews();
        LinearLayout layout = column();
        root.addView(layout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        sessionLabel = text("", 14, INK, true);
        sessionLabel.setPadding(dp(12), dp(8), dp(12), 0);
        sessionLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(sessionLabel);
        LinearLayout bar = new LinearLayout(this);
        bar.setPadding(dp(8), dp(4), dp(8), dp(6));
        layout.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        remote = new RemoteView(control);
        // The Keyboard button appears only when controlling, because only then does RemoteView
        // accept an input connection.
        if (control) {
            Button keyboard = button("Keyboard", false);
            keyboard.setOnClickListener(view -> {
                remote.requestFocus();
                getSystemService(InputMethodManager.class).showSoftInput(remote, InputMethodManager.SHOW_IMPLICIT);
            });
            bar.addView(keyboard);
        }
        Button tools = button("Tools", false);
        LinearLayout.LayoutParams toolsLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        toolsLayout.leftMargin = dp(4);
        bar.addView(tools, toolsLayout);
        tools.setOnClickListener(view -> showSessionTools(tools));
        View filler = new View(this);
        // A zero-width filler with weight 1 pushes Disconnect to the right end of the bar.
        bar.addView(filler, new LinearLayout.LayoutParams(0, 1, 1));
        Button disconnect = button("Disconnect", true);
        disconnect.setOnClickListener(view -> finishSession("Disconnected"));
        bar.addView(disconnect);
        layout.addView(remote, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Keeps the screen awake during the session; finishSession clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showSessionTools(View anchor) {
        // The menu is rebuilt on each tap, so its labels and clipboard items reflect the current
        // mode and flags.
        PopupMenu menu = sessionTools = new PopupMenu(this, anchor);
        menu.getMenu().add("Fit screen").setOnMenuItemClickListener(item -> {
            remote.fitScreen();
            return true;
        });
        if (remote.control) {
            menu.getMenu().add("Right click on next tap").setOnMenuItemClickListener(item -> {
                // A one-shot mode: the next tap sends button 3, and onTouchEvent then resets the
                // mode to 0.
                remote.mode = RemoteView.RIGHT_CLICK;
                notice("Tap where you want to right-click");
                return true;
            });
            // Toggles between 0 and SCROLL, so choosing scroll mode also drops a pending
            // right-click.
            menu.getMenu().add(remote.mode == RemoteView.SCROLL ? "Stop scrolling" : "Scroll mode")
                    .setOnMenuItemClickListener(item -> {
                        remote.mode = remote.mode == RemoteView.SCROLL ? 0 : RemoteView.SCROLL;
                        if (remote.mode == RemoteView.SCROLL) notice("Swipe to scroll the remote screen");
                        return true;
                    });
            menu.getMenu().add("Send shortcut").setOnMenuItemClickListener(item -> {
                showShortcuts();
                return true;
            });
        }
        if (canSendClipboard) menu.getMenu().add("Send clipboard text").setOnMenuItemClickListener(item -> {
            ClipData data = getSystemService(ClipboardManager.class).getPrimaryClip();
            // Only the first clip item is read, and only if it has text.
            if (data == null || data.getItemCount() == 0 || data.getItemAt(0).getText() == null) {
                notice("The clipboard has no text");
                return true;
            }
            byte[] text = data.getItemAt(0).getText().toString()
                    .getBytes(StandardCharsets.UTF_8);
            boolean sent = sendClipboard(session, text);
            Arrays.fill(text, (byte) 0);
            notice(sent ? "Clipboard text sent" : "Clipboard text couldn’t be sent");
            return true;
        });
        if (canCopyClipboard) menu.getMenu().add("Copy remote clipboard text").setOnMenuItemClickListener(item -> {
            // A null result leaves the local clipboard untouched and shows no message.
            byte[] text = copyClipboard(session);
            if (text != null) {
                getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(
                        "Draretia", new String(text, StandardCharsets.UTF_8)));
                Arrays.fill(text, (byte) 0);
            }
            return true;
        });
        menu.show();
    }

    private void showShortcuts() {
        String[] labels = {"Ctrl+A", "Ctrl+C", "Ctrl+V", "Ctrl+Z", "Alt+Tab", "Esc"};
        // Modifier bits follow onKeyDown: 1 is Ctrl, 2 is Alt. Tab and Esc use the same values
        // onKeyDown sends for KEYCODE_TAB and KEYCODE_ESCAPE.
        int[] modifiers = {1, 1, 1, 1, 2, 0};
        int[] keys = {0x61, 0x63, 0x76, 0x7a, 0xff09, 0xff1b};
        // The handle is captured when the list is built. finishSession dismisses the list, so a
        // pick cannot arrive after that handle is stopped.
        long current = session;
        shortcuts = new AlertDialog.Builder(this).setTitle("Send shortcut").setItems(labels, (dialog, index) ->
                        input(current, KEY, modifiers[index], 0, keys[index])).show();
    }

    private void notice(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reuses the current bitmap while the reported size is unchanged and allocates a new one when
     * the remote resolution changes. When frame returns 0, the new bitmap is dropped and
     * frameNumber is kept, so the next poll tries again.
     */
    private void render(int width, int height) {
        if (width <= 0 || height <= 0) return;
        Bitmap image = remote.bitmap;
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.setHasAlpha(false);
        }
        long completed = frame(session, image);
        if (completed == 0) return;
        // A new bitmap may have a different aspect ratio, so zoom and pan are reset and any held
        // button is released before the new bitmap is used.
        if (remote.bitmap != image) remote.resetGeometry();
        remote.bitmap = image;
        frameNumber = completed;
        remote.drawDesktop();
    }

    /**
     * Polling is removed first, so no refresh can run against a handle that is being stopped.
     * dismiss does not fire the prompt's cancel listener, so closing it here cannot call back into
     * this method.
     */
    private void finishSession(String message) {
        handler.removeCallbacks(refresh);
        if (prompt != null) {
            prompt.dismiss();
            prompt = null;
        }
        // The tools menu and the shortcut list are closed too, so no pick can reach the stopped
        // handle.
        if (sessionTools != null) sessionTools.dismiss();
        if (shortcuts != null) shortcuts.dismiss();
        // stop runs at most once per handle, and zeroing session switches every guard in the class
        // back to "no session".
        if (session != 0) {
            stop(session);
            session = 0;
        }
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(root.getWindowToken(), 0);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showHome(message);
    }

    /**
     * Draws the desktop bitmap letterboxed and zoomable inside the view, and maps touches back to
     * bitmap pixels through the display rectangle.
     */
    private final class RemoteView extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * Values for mode; 0 is the normal tap-and-drag behaviour.
         */
        private static final int RIGHT_CLICK = 1, SCROLL = 2;
        private final boolean control;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * display is where the bitmap sits in view coordinates, and surfaceBounds is the same area
         * in canvas pixels. An empty display means nothing has been drawn yet, and touches are
         * ignored.
         */
        private final RectF display = new RectF(), surfaceBounds = new RectF();
        private final int touchSlop = ViewConfiguration.get(MainActivity.this).getScaledTouchSlop();
        private final ScaleGestureDetector pinch;
        /**
         * Set only by render; drawDesktop and locate read it.
         */
        private Bitmap bitmap;
        /**
         * pointer is the id of the tracked finger, -1 when none. lastX and lastY are the last
         * bitmap coordinates sent. heldButton is the remote button currently pressed, 0 when none.
         */
        private int pointer = -1, lastX, lastY, heldButton, mode;
        /**
         * downX and downY mark the touch start for the slop test. scrollY is where the last scroll
         * step fired. zoom runs from 1 to 5, and the offsets pan the image away from centre.
         */
        private float downX, downY, scrollY, zoom = 1f, offsetX, offsetY, focusX, focusY;
        private long lastMove;
        private boolean multiTouch;

        RemoteView(boolean control) {
            super(MainActivity.this);
            this.control = control;
            setContentDescription(control ? "Remote screen, touch to control" : "Remote screen, view only");
            // Only a controlling view can take focus, which is what lets the keyboard attach to
            // it.
            setFocusableInTouchMode(control);
            getHolder().addCallback(this);
            pinch = new ScaleGestureDetector(MainActivity.this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                    focusX = detector.getFocusX();
                    focusY = detector.getFocusY();
                    return true;
                }

                @Override public boolean onScale(ScaleGestureDetector detector) {
                    // Zoom is clamped to 1..5, and the offset keeps the content under the fingers
                    // in place while following them. With width 1000, offset 0 and the focus fixed
                    // at 700, going from zoom 1 to 2 gives 700−500+(500−700)×2 = −200.
                    float value = Math.max(1f, Math.min(5f, zoom * detector.getScaleFactor()));
                    float currentX = detector.getFocusX();
                    float currentY = detector.getFocusY();
                    float change = value / zoom;
                    offsetX = currentX - getWidth() / 2f
                            + (getWidth() / 2f + offsetX - focusX) * change;
                    offsetY = currentY - getHeight() / 2f
                            + (getHeight() / 2f + offsetY - focusY) * change;
                    focusX = currentX;
                    focusY = currentY;
                    zoom = value;
                    drawDesktop();
                    return true;
                }
            });
            // Quick scale (double-tap and drag) is turned off so that taps stay remote clicks.
            pinch.setQuickScaleEnabled(false);
        }

        void fitScreen() {
            zoom = 1f;
            offsetX = 0f;
            offsetY = 0f;
            drawDesktop();
        }

        void resetGeometry() {
            // Releases a held remote button first, since the pixel mapping is about to change.
            if (heldButton != 0) input(session, UP, lastX, lastY, heldButton);
            heldButton = 0;
            pointer = -1;
            display.setEmpty();
            fitScreen();
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Emptying display blocks touches until the next draw computes it for the new size.
            display.setEmpty();
            drawDesktop();
        }

        @Override public void surfaceCreated(SurfaceHolder holder) { drawDesktop(); }
        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { drawDesktop(); }
        /**
         * With no surface nothing is drawn, so display is emptied and touches are ignored until
         * the surface returns.
         */
        @Override public void surfaceDestroyed(SurfaceHolder holder) { display.setEmpty(); }

        void drawDesktop() {
            SurfaceHolder holder = getHolder();
            // Skips drawing when no valid surface exists or the view has no size. A null canvas
            // from lockCanvas is also skipped.
            if (!holder.getSurface().isValid() || getWidth() == 0 || getHeight() == 0) return;
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) return;
            try {
                canvas.drawColor(0xff151515);
                // This return still goes through finally, so the dark background is posted.
                if (bitmap == null) return;
                // The fit scale shows the whole bitmap at zoom 1. In a 1080×1920 view, a 1920×1080
                // bitmap gets 0.5625 and fills 1080×607.5. At zoom 2 it is 2160×1215, so the X
                // offset is clamped to ±540 and the Y offset to 0.
                float fit = Math.min((float) getWidth() / bitmap.getWidth(),
                        (float) getHeight() / bitmap.getHeight()) * zoom;
                float width = bitmap.getWidth() * fit, height = bitmap.getHeight() * fit;
                float maximumX = Math.max(0f, (width - getWidth()) / 2f);
                float maximumY = Math.max(0f, (height - getHeight()) / 2f);
                offsetX = Math.max(-maximumX, Math.min(maximumX, offsetX));
                offsetY = Math.max(-maximumY, Math.min(maximumY, offsetY));
                float left = (getWidth() - width) / 2f + offsetX;
                float top = (getHeight() - height) / 2f + offsetY;
                display.set(left, top, left + width, top + height);
                // The canvas may differ in size from the view, so the rectangle is scaled into
                // canvas pixels before the bitmap is drawn.
                float surfaceScaleX = (float) canvas.getWidth() / getWidth();
                float surfaceScaleY = (float) canvas.getHeight() / getHeight();
                surfaceBounds.set(display.left * surfaceScaleX, display.top * surfaceScaleY,
                        display.right * surfaceScaleX, display.bottom * surfaceScaleY);
                canvas.drawBitmap(bitmap, null, surfaceBounds, paint);
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        /**
         * Maps a view position to a bitmap pixel, clamped to the bitmap's edges. With display at
         * left 0 and width 1080 for a 1920-pixel bitmap, x = 540 maps to 960.
         */
        private void locate(MotionEvent event, int index) {
            lastX = Math.max(0, Math.min(bitmap.getWidth() - 1,
                    (int) ((event.getX(index) - display.left) * bitmap.getWidth() / display.width())));
            lastY = Math.max(0, Math.min(bitmap.getHeight() - 1,
                    (int) ((event.getY(index) - display.top) * bitmap.getHeight() / display.height())));
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Touches are ignored until a frame has been drawn and display holds real bounds.
            if (bitmap == null || display.isEmpty()) return false;
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            if (action == MotionEvent.ACTION_DOWN) multiTouch = false;
            // A second finger ends any drag and releases the button. The rest of the gesture then
            // goes only to the pinch detector, until the next ACTION_DOWN clears multiTouch.
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                if (heldButton != 0) input(session, UP, lastX, lastY, heldButton);
                heldButton = 0;
                pointer = -1;
                multiTouch = true;
            }
            // The detector sees every event, so view-only sessions can still pinch-zoom.
            pinch.onTouchEvent(event);
            if (!control || multiTouch) return true;
            if (action == MotionEvent.ACTION_DOWN) {
                // A touch that starts in the letterbox returns false, so this view gets no more
                // events from that gesture.
                if (!display.contains(event.getX(), event.getY())) return false;
                requestFocus();
                pointer = event.getPointerId(index);
                downX = event.getX();
                downY = event.getY();
                scrollY = downY;
                lastMove = event.getEventTime();
                locate(event, index);
            } else if (pointer != -1) {
                int current = event.findPointerIndex(pointer);
                // Moves are throttled to one every 25 ms or more. lastMove only advances when a
                // move is handled.
                if (action == MotionEvent.ACTION_MOVE && current >= 0
                        && event.getEventTime() - lastMove >= 25) {
                    if (mode == SCROLL) {
                        locate(event, current);
                        float amount = event.getY(current) - scrollY;
                        // One scroll step fires for each 18 dp of swipe. An upward swipe sends 5
                        // and a downward one sends 4, and resetting scrollY lets a 60 dp swipe
                        // send three steps.
                        if (Math.abs(amount) >= dp(18)) {
                            input(session, DOWN, lastX, lastY, amount < 0 ? 5 : 4);
                            scrollY = event.getY(current);
                        }
                    } else if (mode != RIGHT_CLICK) {
                        // A drag starts once the finger passes the touch slop. Button 1 is pressed
                        // at the touch-down location before the first move is sent. In right-click
                        // mode, moves are ignored.
                        if (heldButton != 0 || Math.hypot(event.getX(current) - downX,
                                event.getY(current) - downY) > touchSlop) {
                            if (heldButton == 0) {
                                heldButton = 1;
                                input(session, DOWN, lastX, lastY, heldButton);
                            }
                            locate(event, current);
                            input(session, MOVE, lastX, lastY, 0);
                        }
                    }
                    lastMove = event.getEventTime();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (current >= 0) locate(event, current);
                    // Ending a drag releases its button. Otherwise a lift becomes a
                    // press-and-release click, except in scroll mode. A cancel without a drag
                    // sends nothing.
                    if (heldButton != 0) {
                        input(session, UP, lastX, lastY, heldButton);
                        heldButton = 0;
                    } else if (action == MotionEvent.ACTION_UP && mode != SCROLL) {
                        int button = mode == RIGHT_CLICK ? 3 : 1;
                        input(session, DOWN, lastX, lastY, button);
                        input(session, UP, lastX, lastY, button);
                        // Clears a pending right-click after it is sent, so the following tap is a
                        // left click again.
                        mode = 0;
                        // Reports the tap as a click so accessibility services see it.
                        performClick();
                    }
                    pointer = -1;
                }
            }
            return true;
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * Only a controlling view tells the system it accepts text input.
         */
        @Override public boolean onCheckIsTextEditor() { return control; }

        @Override public InputConnection onCreateInputConnection(EditorInfo info) {
            if (!control) return null;
            // Suggestions and personalised learning are off, so committed text arrives as typed
            // and is not learned.
            info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            info.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            info.initialSelStart = 0;
            info.initialSelEnd = 0;
            // The connection keeps no text of its own. Each commit or delete is turned straight
            // into key inputs.
            return new BaseInputConnection(this, false) {
                @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                    int count = 0;
                    // Walks the text by code point, so a surrogate pair counts once, and stops at
                    // 64 per commit. Newline and tab take the Enter and Tab values from onKeyDown.
                    // Values up to 255 are sent as is, and higher ones get bit 24 set: U+20AC
                    // becomes 0x10020AC.
                    for (int index = 0; index < text.length() && count < 64;
                         index += Character.charCount(Character.codePointAt(text, index)), ++count) {
                        int codePoint = Character.codePointAt(text, index);
                        int key = codePoint == '\n' ? 0xff0d : codePoint == '\t' ? 0xff09
                                : codePoint <= 255 ? codePoint : 0x1000000 | codePoint;
                        input(session, KEY, 0, 0, key);
                    }
                    return true;
                }

                @Override public boolean deleteSurroundingText(int before, int after) {
                    // Each side is capped at 16 key presses: before=20 sends 16 backspace values,
                    // and after sends forward-delete values.
                    for (int index = 0; index < Math.min(before, 16); ++index)
                        input(session, KEY, 0, 0, 0xff08);
                    for (int index = 0; index < Math.min(after, 16); ++index)
                        input(session, KEY, 0, 0, 0xffff);
                    return true;
                }

                @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
                    // Code-point counts are handled the same as character counts.
                    return deleteSurroundingText(before, after);
                }
            };
        }

        @Override public boolean onGenericMotionEvent(MotionEvent event) {
            // Wheel input uses the vertical scroll axis. A positive value sends 4, the same code a
            // downward touch swipe sends.
            if (control && bitmap != null && !display.isEmpty()
                    && event.getAction() == MotionEvent.ACTION_SCROLL) {
                float amount = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                // A zero vertical amount, such as a purely horizontal scroll, goes to the default
                // handling.
                if (amount == 0) return super.onGenericMotionEvent(event);
                locate(event, 0);
                input(session, DOWN, lastX, lastY, amount > 0 ? 4 : 5);
                return true;
            }
            return super.onGenericMotionEvent(event);
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (!control) return super.onKeyDown(keyCode, event);
            int key;
            // The fixed keys map to values in the 0xff00–0xffff range, which the Shift test below
            // depends on.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL -> key = 0xff08;
                case KeyEvent.KEYCODE_FORWARD_DEL -> key = 0xffff;
                case KeyEvent.KEYCODE_ENTER -> key = 0xff0d;
                case KeyEvent.KEYCODE_TAB -> key = 0xff09;
                case KeyEvent.KEYCODE_ESCAPE -> key = 0xff1b;
                case KeyEvent.KEYCODE_DPAD_LEFT -> key = 0xff51;
                case KeyEvent.KEYCODE_DPAD_UP -> key = 0xff52;
                case KeyEvent.KEYCODE_DPAD_RIGHT -> key = 0xff53;
                case KeyEvent.KEYCODE_DPAD_DOWN -> key = 0xff54;
                case KeyEvent.KEYCODE_MOVE_HOME -> key = 0xff50;
                case KeyEvent.KEYCODE_MOVE_END -> key = 0xff57;
                case KeyEvent.KEYCODE_PAGE_UP -> key = 0xff55;
                case KeyEvent.KEYCODE_PAGE_DOWN -> key = 0xff56;
                case KeyEvent.KEYCODE_INSERT -> key = 0xff63;
                default -> {
                    // The character is looked up with Ctrl and Alt removed, so Ctrl+C gives 'c'
                    // and the modifiers travel as separate bits. Shift stays in, so capitals come
                    // through.
                    int unicode = event.getUnicodeChar(event.getMetaState()
                            & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
                    // Keys that produce no character and are not in the table go to the default
                    // handling.
                    if (unicode <= 0) return super.onKeyDown(keyCode, event);
                    key = unicode <= 255 ? unicode : 0x1000000 | unicode;
                }
            }
            // Shift is sent as a bit only for keys in the 0xff00–0xffff range, because for
            // characters it is already applied. Shift+Tab sends 0xff09 with 4, while Shift+a sends
            // 'A' with no Shift bit.
            int modifiers = (event.isCtrlPressed() ? 1 : 0)
                    | (event.isAltPressed() ? 2 : 0)
                    | ((event.isShiftPressed() && key >= 0xff00 && key <= 0xffff) ? 4 : 0);
            input(session, KEY, modifiers, 0, key);
            return true;
        }
    }
}
