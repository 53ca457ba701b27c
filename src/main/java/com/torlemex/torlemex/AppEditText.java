/*
 * A text field that reports to the native side, through AppLib.textwidgetActive, when editing
 * starts and stops, tagged with the widget pointer given to set_ptr (0 until set). Cursor
 * visibility serves as the active flag. A touch while the cursor is hidden shows it and reports
 * active. A Back key-down seen before the IME while the cursor is visible hides it, reports
 * inactive and consumes the key. Other keys and repeated touches pass to EditText unchanged.
 */
package com.torlemex.torlemex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

public class AppEditText extends EditText {

    private final static String LOGTAG = "torlemex";
    private int c_ptr_ = 0;

    public AppEditText(Context context) {
        super(context);
    }
    public AppEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AppEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public void set_ptr(int c_ptr) {
        c_ptr_ = c_ptr;
    }
    @Override
    public boolean onKeyPreIme(int key_code, KeyEvent key_event) {
        boolean result = false;
        if (key_event.getAction() == KeyEvent.ACTION_DOWN && key_code == KeyEvent.KEYCODE_BACK
                && this.isCursorVisible() == true) {
            this.setCursorVisible(false);
            AppLib.textwidgetActive(false, c_ptr_);
            result = true;
        }
        else {
            result = super.onKeyPreIme(key_code, key_event);
        }
        return result;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(this.isCursorVisible() == false) {
            this.setCursorVisible(true);
            AppLib.textwidgetActive(true, c_ptr_);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
