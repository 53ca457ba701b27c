/*
 * Manages one on-screen edit field, an AppEditText, for a caller that drives it through public
 * methods and gets typed text, return presses and deactivation back through AppLib. Most methods
 * that change the field post a runnable to the activity's UI thread, and all but set_geometry and
 * hide then wait at most one millisecond on it, so they may return before the change is applied.
 * create_textview must run first: it inflates the field, puts it into a full-screen RelativeLayout
 * holder with id 9999 in the window's decor view, shared by every instance, and wires up
 * listeners. display and set_geometry position the field by translation, adding the title bar
 * height to y, and hide_ keeps it invisible across repositioning. shutdown tears the field down
 * and drops the activity, after which the changing methods do nothing.
 */
package com.torlemex.torlemex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.charset.Charset;

/**
 * Each posted runnable synchronizes on itself, the same object its caller waits on, so caller and
 * runnable coordinate only through that one runnable.
 */
public class android_textwidget {

    private static final String LOGTAG = "torlemex android_textwidget";

    /**
     * Shared by every instance; refreshed from the activity whenever create_textview or
     * set_geometry runs, and added to each y position so the caller's positions are measured below
     * the title bar.
     */
    private static int titlebar_height_ = 0;
    /**
     * Options value that keeps the field clickable in create_textview; it is compared against the
     * whole options word, not tested as a bit.
     */
    private static int WIDGET_TEXTENTRY_EDIT = 2;
    /**
     * Bit in create_textview's options that chooses auto-correct instead of no suggestions;
     * set_type reuses the stored result.
     */
    private static int WIDGET_TEXTENTRY_SPELLCHECK = 0x0800; 

    /**
     * Null until create_textview's runnable builds the field and again after shutdown; methods
     * check it before each use, often both before posting and again on the UI thread.
     */
    public AppEditText et_ = null;
    private String init_text_ = null;
    /**
     * Loaded from the app's assets on the first field creation and reused by every later instance.
     */
    private static Typeface tf_ = null;
    /**
     * Handed to the field through set_ptr and passed back with AppLib.textwidgetActive when an
     * editor action closes the field.
     */
    private int c_ptr_ = 0;

    /**
     * Last translation applied by display(); the y value includes the titlebar height. -1 makes
     * the next display() call always apply, so set_geometry, which moves the field too, sets it.
     */
    private int last_x_pos_ = -1;
    private int last_y_pos_ = -1;

    /**
     * Null once sfinalize has run; the public changers test it first, so after shutdown they do
     * nothing.
     */
    private MainActivity g_activity_ = null;
    /**
     * Kept so sfinalize can remove the same listener it added.
     */
    private TextWatcher watcher_ = null;
    /**
     * Set by activate; cleared by deactivate, by the editor actions that close the field and by
     * sfinalize.
     */
    private boolean active_ = false;
    /**
     * Set from create_textview's options; chooses auto-correct or no suggestions whenever the
     * input type is set.
     */
    private boolean usespellchecker_ = false;
    /**
     * While true, display and set_geometry hide the field again after moving it, and deactivate
     * skips hiding the keyboard; hide sets it, unhide and activate clear it.
     */
    private boolean hide_ = false;

    private ViewTreeObserver.OnGlobalLayoutListener layoutlistener_ = null;

    /**
     * Full-screen RelativeLayout with id 9999 that holds the field and is what rotate turns; found
     * in the decor view when another instance already added it, otherwise created.
     */
    RelativeLayout orientationChanger_ = null;

    private WindowManager.LayoutParams orientationLayout_ = null;

    /**
     * Set by sfinalize and cleared by create_textview; rotate tests this rather than the activity.
     */
    private boolean shutdown_ = false;

    /**
     * Only stores the activity and pointer; no view exists until create_textview runs.
     */
    android_textwidget(MainActivity activity,
                       int c_ptr)
    {
        g_activity_ = activity;
        c_ptr_ = c_ptr;
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Makes the field invisible while keeping its layout space, and on API 19 and later puts the
     * window into sticky immersive full screen with status and navigation bars hidden. Every
     * caller runs it on the UI thread from a posted runnable.
     */
    private void force_hide()
    {
        if (et_ != null) {
            et_.setVisibility(View.INVISIBLE);
        }
        final View decorView  = g_activity_.getWindow().getDecorView();

        if (decorView != null) {
            if (Build.VERSION.SDK_INT >= 19) {

                decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                decorView.invalidate();
                decorView.requestLayout();
                ViewGroup vg = (ViewGroup) decorView;
                vg.refreshDrawableState();
            }
        }
    }


    /**
     * Runs on the UI thread through shutdown. The keyboard is hidden while the field is still
     * attached, the field then leaves the holder, and the references are cleared last so later
     * calls find no field.
     */
    private void sfinalize()
    {
        if (g_activity_ != null) {
            active_ = false;
            // Lets rotate see the teardown, since it checks shutdown_ rather than the activity.
            shutdown_ = true;

            ViewGroup viewController = null;
            Window w = g_activity_.getWindow();
            if (w != null) {
                View v = w.getDecorView();
                if (v != null) {
                    viewController = (ViewGroup) v;
                }
            }

            if (et_ != null) {


                InputMethodManager imm = (InputMethodManager)
                    g_activity_.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    // Must come before removeView: a detached view has no window token for which
                    // to hide the keyboard.
                    imm.hideSoftInputFromWindow(et_.getWindowToken(), 0);
                }

                if (watcher_ != null) {
                    et_.removeTextChangedListener(watcher_);
                }

                et_.setOnClickListener(null);
                et_.setOnEditorActionListener(null);

                if (viewController != null) {
                    // orientationChanger_ is always set together with et_ by create_textview, so
                    // it is present whenever this branch runs.
                    orientationChanger_.removeView(et_);
                    orientationChanger_.requestLayout();
                    // The shared holder leaves with the last field in it.
                    if (orientationChanger_.getChildCount() == 0) {
                        viewController.removeView(orientationChanger_);
                    }
                    viewController.requestLayout();
                }

                // The holder may still be in the decor view holding another instance's field; only
                // this instance's references are dropped.
                watcher_ = null;
                et_ = null;
                orientationChanger_ = null;
            }
            if (g_activity_ != null) {
                g_activity_ = null;
            }
        }
    }

    /**
     * Posts sfinalize to the UI thread and waits at most one millisecond, so the field may still
     * exist when this returns; until the runnable runs, other methods still see the activity and
     * can queue more work.
     */
    public void shutdown()
    {
        if (g_activity_ != null) {
            final Runnable myRunnable = new Runnable() {
                    public void run() {
                        synchronized (this) {
                            sfinalize();
                            notify();
                        }
                    }
                };

            // Posting inside the runnable's monitor means run() blocks on that monitor until wait
            // releases it; wait(1) gives up after one millisecond and an interrupt is ignored.
            synchronized(myRunnable) {
                g_activity_.runOnUiThread(myRunnable);
                try {
                    myRunnable.wait(1);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Maps the caller's keyboard code to an Android input type: 1 is plain text, 2 is text with
     * the e-mail variation, and anything else, including 0, gives TYPE_NULL.
     */
    private int keyboardType(final int type)
    {
        int res;
        switch (type) {
        case 1:
            res = InputType.TYPE_CLASS_TEXT;
            break;
        case 2:
            res = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            break;
        default:
            res = InputType.TYPE_NULL;
            break;
        }

        return res;
    }

    /**
     * Maps the caller's return-key code to an IME action: only 3 yields SEND, while 1, 2, 4 and
     * every other value give DONE. The editor listener closes the field on DONE, but on SEND only
     * when the text is empty.
     */
    private int returnKeyType(final int type)
    {
        int res;
        switch(type) {
        case 1:
            res = EditorInfo.IME_ACTION_DONE;
            break;
        case 2:
            res = EditorInfo.IME_ACTION_DONE;
            break;
        case 3:
            res = EditorInfo.IME_ACTION_SEND;
            break;
        case 4:
            res = EditorInfo.IME_ACTION_DONE;
            break;
        default:
            res = EditorInfo.IME_ACTION_DONE;
            break;
        }
        return res;
    }

    /**
     * Posts a RotateRunnable that turns the holder, waiting at most one millisecond; it is gated
     * on shutdown_, which create_textview clears and sfinalize sets.
     */
    public void rotate(final float rotate)
    {
        if (!shutdown_) {
            final RotateRunnable myRunnable = new RotateRunnable(this, rotate);
            synchronized(myRunnable) {
                g_activity_.runOnUiThread(myRunnable);
                try {
                    myRunnable.wait(1);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Computes input type and IME options on the calling thread and applies them on the UI thread.
     * For example set_type(2, 3) with spell check off gives TYPE_CLASS_TEXT with the e-mail
     * variation and no suggestions, and IME options SEND with NO_EXTRACT_UI.
     */
    public void set_type(final int keyboardtype,
                         final int keyboardreturn)
    {
        // After shutdown the activity is gone and there is no field to change.
        if (g_activity_ == null) {
            return;
        }
        final int t = keyboardType(keyboardtype);
        // NO_EXTRACT_UI keeps the keyboard from covering the screen with its own full-screen
        // editor in landscape, as create_textview also asks.
        final int r = returnKeyType(keyboardreturn)
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        final Runnable myRunnable = new Runnable() {
                public void run() {
                    synchronized (this) {
                        if (et_ != null) {
                            // Keeps the spell-check choice made by the last create_textview call.
                            if (usespellchecker_) {
                                et_.setInputType(t
                                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                            }
                            else {
                                et_.setInputType(t
                                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            }
                            et_.setImeOptions(r);
                            notifyAll();
                        }
                    }
                }
            };
        synchronized(myRunnable) {
            g_activity_.runOnUiThread(myRunnable);
            try {
                myRunnable.wait(1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Converts the bytes with the platform default charset, the same one get_text encodes with, so
     * text read by get_text and passed back here comes out unchanged.
     */
    public void set_text(final byte[] text)
    {
        if (g_activity_ == null) {
            return;
        }
        final Runnable myRunnable = new Runnable() {
                public void run() {
                    synchronized (this) {
                        if (et_ != null) {
                            // setText also fires the text watcher, so the new text is reported to
                            // AppLib.textwidgetUpdate.
                            et_.setText(new String(text, Charset.defaultCharset()));
                            InputMethodManager imm = (InputMethodManager)
                                g_activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // restartInput makes the keyboard drop its composing state and read
                            // the replaced text afresh.
                            imm.restartInput(et_);
                            notifyAll();
                        }
                    }
                }
            };
        synchronized(myRunnable) {
            g_activity_.runOnUiThread(myRunnable);
            try {
                myRunnable.wait(1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Unlike the other setters, this changes the field directly on the calling thread without
     * posting to the UI thread; it also goes through the watcher and reports an empty string.
     */
    public void clear_text()
    {
        if (et_ != null) {
            et_.setText("");
            InputMethodManager imm = (InputMethodManager)
                g_activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.restartInput(et_);
        }
    }

    /**
     * Returns 0 after shutdown, when there is no activity to ask.
     */
    public int get_keyboard_height()
    {
        int keyboard_height = 0;
        if (g_activity_ != null) {
            keyboard_height = g_activity_.get_keyboard_height();
        }
        return keyboard_height;
    }

    /**
     * Encodes with the platform default charset; when no field exists yet, or none remains after
     * shutdown, the result is an empty array, never null.
     */
    public byte[] get_text()
    {
        byte[] res = null;
        if (et_ != null) {
            String s = et_.getText().toString();
            res = s.getBytes();
        }
        else {
            res = "".getBytes();
        }
        return res;
    }

    /**
     * Moves the field by translation, only when the target differs from the last position applied.
     * For example with a title bar height of 24, display(10, 100) sets translation (10, 124) and
     * records (10, 124); a second display(10, 100) posts nothing. It also makes the field visible
     * unless hide_ is set.
     */
    public void display(final int display_x_pos,
                        final int display_y_pos)
    {
        if (et_ == null) {
            return;
        }
        // last_y_pos_ holds y plus the title bar height, so the same sum is compared.
        if (last_x_pos_ != display_x_pos || last_y_pos_ != titlebar_height_+display_y_pos) {
            final Runnable myRunnable = new Runnable() {
                    public void run() {
                        synchronized(this) {
                            // Checked again on the UI thread because an earlier queued call may
                            // already have applied the same position, or a shutdown removed the
                            // field.
                            if (et_ != null && (last_x_pos_ != display_x_pos || last_y_pos_ != display_y_pos+titlebar_height_)) {

                                et_.setTranslationX(display_x_pos);
                                et_.setTranslationY(display_y_pos + titlebar_height_);

                                last_x_pos_ = display_x_pos;
                                last_y_pos_ = display_y_pos + titlebar_height_;
                                if (hide_) {
                                    force_hide();
                                }
                                else {
                                    et_.setVisibility(View.VISIBLE);
                                }
                                et_.requestLayout();
                            }
                            // Runs even when nothing changed, so a waiting caller is released
                            // either way.
                            notify();
                        }
                    }
                };
            synchronized(myRunnable) {
                g_activity_.runOnUiThread(myRunnable);
                try {
                    myRunnable.wait(1);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Sets position, size and pixel font size together, refreshing the stored title bar height
     * first. It posts without waiting and resets last_x_pos_ on the calling thread, so the next
     * display call reapplies its position.
     */
    public void set_geometry(final int x_pos,
                             final int y_pos,
                             final int width,
                             final int height,
                             final int fontsize)
    {
        if (g_activity_ == null) {
            return;
        }
        last_x_pos_ = -1;
        final Runnable myRunnable = new Runnable() {
                public void run() {
                    synchronized(this) {
                        if (et_ != null) {
                            // Read again on each call, so a change in title bar height since
                            // creation is picked up.
                            int t_height = g_activity_.get_titlebar_height();
                            titlebar_height_ = t_height;

                            et_.invalidate();

                            et_.setTranslationX(x_pos);
                            et_.setTranslationY(y_pos+t_height);
                            et_.setWidth(width);
                            et_.setHeight(height);

                            et_.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
                            // layout sets the bounds at once; for example (10, 100, 200, 40) with
                            // a title bar of 24 gives left 10, top 124, right 210 and bottom 164.
                            et_.layout(x_pos, y_pos+t_height, x_pos+width, y_pos+t_height+height);

                            if (hide_) {
                                force_hide();
                            }

                            ViewGroup viewController = null;
                            Window w = g_activity_.getWindow();
                            if (w != null) {
                                View v = w.getDecorView();
                                if (v != null) {
                                    viewController = (ViewGroup) v;
                                }
                            }

                            if (viewController != null) {

                                // Removing and re-adding gives the field new layout params of
                                // exactly width by height in the holder, and it comes back as the
                                // holder's last child.
                                orientationChanger_.removeView(et_);
                                orientationChanger_.addView(et_, width, height);
                                et_.invalidate();
                                if (hide_) {
                                    force_hide();
                                }
                                et_.requestLayout();
                            }
                            notify();
                        }
                    }
                }
            };
        synchronized(myRunnable) {
            g_activity_.runOnUiThread(myRunnable);
        }
    }

    /**
     * Posts the hide without waiting. hide_ is set only if the field exists when the runnable
     * runs, so a hide before create_textview's runnable has run leaves nothing recorded.
     */
    public void hide()
    {
        if (g_activity_ == null) {
            return;
        }
        g_activity_.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (this) {
                        if (et_ != null) {
                            force_hide();
                            hide_ = true;
                        }
                    }
                }
            });
    }

    /**
     * Clears hide_ and shows the field, so display and set_geometry stop hiding it; the immersive
     * system UI flags set by force_hide stay as they are.
     */
    public void unhide()
    {
        if (g_activity_ == null) {
            return;
        }
        final Runnable myRunnable = new Runnable() {
                public void run() {
                    synchronized (this) {
                        if (et_ != null) {
                            et_.setVisibility(View.VISIBLE);
                            hide_ = false;
                            et_.requestLayout();
                        }
                    }
                }
            };
        synchronized(myRunnable) {
            g_activity_.runOnUiThread(myRunnable);
            try {
                myRunnable.wait(1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Shows the field, clears hide_, shows the cursor and takes focus before asking for the soft
     * keyboard with SHOW_IMPLICIT, because showSoftInput acts on the view holding input focus. The
     * visible cursor is what makes the focus listener in create_textview pull focus back.
     */
    public void activate()
    {
        if (g_activity_ == null) {
            return;
        }
        final Runnable myRunnable = new Runnable() {
                public void run() {
                    synchronized (this) {
                        if (et_ != null) {
                            et_.setVisibility(View.VISIBLE);
                            hide_ = false;
                            et_.setCursorVisible(true);
                            et_.requestFocus();

                            active_ = true;

                            InputMethodManager imm = (InputMethodManager)
                                g_activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(et_,
                                              InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            };
        synchronized(myRunnable) {
            g_activity_.runOnUiThread(myRunnable);
            try {
                myRunnable.wait(1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Checks run on the calling thread. When the field is hidden nothing is posted, so cursor and
     * keyboard stay as they are; otherwise the cursor goes off, which also stops the focus
     * listener from reclaiming focus, and the keyboard is hidden.
     */
    public void deactivate()
    {
        if (et_ != null) {
            active_ = false;

            if (!hide_) {
                final Runnable myRunnable = new Runnable() {
                        public void run() {
                            synchronized (this) {
                                if (et_ != null) {
                                    et_.setCursorVisible(false);
                                    InputMethodManager imm = (InputMethodManager)
                                        g_activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(et_.getWindowToken(), 0);
                                }
                            }
                        }
                    };
                synchronized(myRunnable) {
                    g_activity_.runOnUiThread(myRunnable);
                    try {
                        myRunnable.wait(1);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Builds the field once: when a field exists or shutdown has dropped the activity, the call
     * only updates the spell-check choice. Colors are 0 to 255 RGB components, text first (r, g,
     * b), then background (f_r, f_g, f_b).
     */
    public void create_textview(final String text,
                                final int fontsize,
                                final int x,
                                final int y,
                                final int width,
                                final int height,
                                final int bottom_offset,
                                final int options,
                                final int r,
                                final int g,
                                final int b,
                                final int f_r,
                                final int f_g,
                                final int f_b)
    {
        // Computed even when no field is built, so a later set_type uses it; for example options
        // 0x0802 sets it and options 2 clears it.
        usespellchecker_ = (WIDGET_TEXTENTRY_SPELLCHECK & options) != 0;

        if (et_ == null && g_activity_ != null) {
            // Cleared so rotate works again for the new field.
            shutdown_ = false;

            final Runnable myRunnable = new Runnable() {
                    public void run() {
                        synchronized(this) {
                            // A second call queued before this one ran finds the field made.
                            if (et_ != null) {
                                return;
                            }
                            ViewGroup viewController = null;
                            Window w = g_activity_.getWindow();
                            if (w != null) {
                                View v = w.getDecorView();
                                if (v != null) {
                                    viewController = (ViewGroup) v;
                                }
                            }

                            RelativeLayout layout = viewController.findViewById(R.id.mainlayout);

                            LayoutInflater inflater = (LayoutInflater) g_activity_.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                            // The decor view is given as parent only for layout params; false
                            // keeps the inflated view unattached, and only the edit field inside
                            // it is kept.
                            View view = inflater.inflate(R.layout.textedit, viewController, false);

                            boolean found_viewholder = true;
                            // Another instance may already have added the holder to the decor
                            // view; the field then joins that one instead of a second holder.
                            orientationChanger_ = viewController.findViewById(9999);

                            if (orientationChanger_ == null) {
                                found_viewholder = false;
                                // A new holder fills the window but takes no clicks or focus, so
                                // touches outside the field reach the views below.
                                orientationChanger_ = new RelativeLayout(g_activity_.getApplicationContext());
                                orientationChanger_.setClickable(false);
                                orientationChanger_.setFocusable(false);
                                orientationChanger_.setFocusableInTouchMode(false);
                                orientationChanger_.setLongClickable(false);
                                orientationChanger_.setId(9999);
                                orientationChanger_.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                               ViewGroup.LayoutParams.MATCH_PARENT));
                                orientationChanger_.setTranslationX(0);
                                orientationChanger_.setTranslationY(0);
                                orientationChanger_.setVisibility(View.VISIBLE);
                            }

                            // Setup the edit field
                            et_ = view.findViewById(R.id.textedit);
                            et_.set_ptr(c_ptr_);

                            ViewGroup vg = (ViewGroup) view;
                            // Detaching the field from its inflated parent is needed before adding
                            // it to the holder, since a view that already has a parent cannot be
                            // added to another.
                            vg.removeAllViews();

                            // While the cursor is visible, which activate sets, lost focus is
                            // taken back, keeping the field focused until deactivate or an editor
                            // action hides the cursor.
                            et_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                public void onFocusChange(View view, boolean focused) {
                                    if (et_ != null && !focused && et_.isCursorVisible()) {
                                        et_.requestFocus();
                                    }
                                }
                            });

                            // The whole options value is compared: 2 keeps the field clickable,
                            // while 0 or 0x0802 makes it unclickable.
                            if (options != WIDGET_TEXTENTRY_EDIT) {
                                et_.setClickable(false);
                            }

                            if (tf_ == null) {

                                tf_ = Typeface.createFromAsset(g_activity_.getAssets(), "fonts/DejaVuSans.ttf");
                            }

                            et_.setTypeface(tf_);

                            // Font size is in pixels, as in set_geometry.
                            et_.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
                            et_.setHorizontallyScrolling(true);
                            et_.setSingleLine(false);

                            // Same flags that set_type uses with keyboard type 1.
                            if (usespellchecker_) {
                                et_.setInputType(InputType.TYPE_CLASS_TEXT
                                                 | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                            }
                            else {
                                et_.setInputType(InputType.TYPE_CLASS_TEXT
                                                 | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            }
                            et_.setTextColor(Color.rgb(r, g, b));
                            et_.setBackgroundColor(Color.rgb(f_r, f_g, f_b));
                            int t_height = g_activity_.get_titlebar_height();
                            titlebar_height_ = t_height;

                            // The initial text is set before the watcher is added, so it is not
                            // reported to AppLib.textwidgetUpdate.
                            et_.setText(text);
                            // Starts with SEND; set_type can change it to DONE.
                            et_.setImeOptions(EditorInfo.IME_ACTION_SEND
                                              | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                            et_.setTranslationX(x);
                            et_.setTranslationY(y + t_height);
                            et_.setWidth(width);
                            et_.setHeight(height);
                            // Layout params of width by height take effect when the field is added
                            // to the holder below.
                            et_.setLayoutParams(new ViewGroup.LayoutParams(width, height));

                            et_.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
                            // The field starts without a cursor, so the focus listener does not
                            // hold focus until activate.
                            et_.setCursorVisible(false);

                            // Returning true consumes the action so the keyboard's default
                            // handling does not also run. SEND always reports a return, and only
                            // with empty text also hides keyboard and cursor and reports the field
                            // inactive; DONE always does all of these, hiding the keyboard before
                            // reporting.
                            et_.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    boolean res = false;
                                    if (g_activity_ != null) {

                                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                                            boolean close = false;
                                            if (v.getText().toString().equals("")) {
                                                close = true;
                                            }
                                            AppLib.textwidgetReturn();
                                            if (close) {
                                                active_ = false;
                                                InputMethodManager imm = (InputMethodManager)
                                                    g_activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                                v.setCursorVisible(false);
                                                AppLib.textwidgetActive(false, c_ptr_);
                                            }
                                            res = true;

                                        }
                                        else if (actionId == EditorInfo.IME_ACTION_DONE) {
                                            active_ = false;
                                            InputMethodManager imm = (InputMethodManager)
                                                g_activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                            v.setCursorVisible(false);
                                            AppLib.textwidgetReturn();
                                            AppLib.textwidgetActive(false, c_ptr_);
                                            res = true;
                                        }
                                    }
                                    return res;
                                }
                            });

                            // Each change reports the whole current text, not just the changed
                            // part; typing "c" after "ab" sends "abc".
                            watcher_ = new TextWatcher() {
                                    public void onTextChanged(CharSequence s, int start,
                                                              int before, int count) {
                                        String st = et_.getText().toString();
                                        AppLib.textwidgetUpdate(st);
                                    }

                                    public void beforeTextChanged(CharSequence s, int start,
                                                                  int count, int after) {
                                    }

                                    public void afterTextChanged(Editable s) {
                                    }
                                };
                            et_.addTextChangedListener(watcher_);

                            // Set virtual keyboard behavior options
                            InputMethodManager imm = (InputMethodManager)
                                g_activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // restartInput makes the keyboard take up the input type and IME
                            // options just set.
                            imm.restartInput(et_);

                            // The field starts invisible until display, unhide or activate shows
                            // it, and the window's soft input state is set to hidden so the
                            // keyboard does not open on its own.
                            force_hide();
                            g_activity_.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                            // Ensure that the edit controls are centered
                            // vertically
                            et_.setGravity(Gravity.CENTER_VERTICAL);

                            // The holder is attached to the decor view only when this call created
                            // it; a found holder is already attached.
                            if (viewController != null) {
                                orientationChanger_.addView(et_);
                                if (!found_viewholder) {
                                    viewController.addView(orientationChanger_);
                                }
                            }

                            orientationChanger_.requestLayout();
                            et_.invalidate();
                            et_.requestLayout();

                            // Wakes the caller waiting below if it is still within its one
                            // millisecond.
                            notify();
                        }
                    }
                };
            synchronized(myRunnable) {
                g_activity_.runOnUiThread(myRunnable);
                try {
                    myRunnable.wait(1);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
