/*
 * Checks android_textwidget, which puts an AppEditText inside a holder view added to the window's
 * decor view. The holder has id 9999 and both widgets in the test share it. It stays in the window
 * until the last of them shuts down. The tests cover hidden creation and byte text in and out, and
 * whole-text reports while typing. They also cover activation, return keys, taps and the back key
 * reported with widget id 42, input type mapping, rotation of the holder, and geometry against
 * display offsets.
 */
package com.torlemex.torlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.torlemex.torlemex.stubs.ShadowAppLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TextWidgetTest {

    private MainActivity activity;
    private android_textwidget widget;
    private AppEditText field;

    @Before
    public void create() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        widget = new android_textwidget(activity, 42);
        // Creates the field with the text hello; it stays invisible until activate.
        widget.create_textview("hello", 16, 10, 20, 200, 40, 0, 2, 0, 0, 0, 255, 255, 255);
        field = widget.et_;
        ShadowAppLib.reset();
    }

    @Test
    public void fieldIsPlacedHiddenInHolderOverDecorView() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertSame(decor, widget.orientationChanger_.getParent());
        // 9999 is the holder's view id, so a lookup on the decor view finds it while any widget
        // holds it.
        assertSame(widget.orientationChanger_, decor.findViewById(9999));
        assertSame(widget.orientationChanger_, field.getParent());
        assertEquals(View.INVISIBLE, field.getVisibility());
        assertEquals("hello", field.getText().toString());

        // A second field shares the holder; shutting it down leaves the first one in the window.
        android_textwidget other = new android_textwidget(activity, 43);
        other.create_textview("", 16, 0, 0, 100, 40, 0, 2, 0, 0, 0, 255, 255, 255);
        assertSame(widget.orientationChanger_, other.orientationChanger_);
        // Shutting down the second widget must leave the shared holder and the first field in the
        // window.
        other.shutdown();
        assertSame(decor, widget.orientationChanger_.getParent());
        assertTrue(field.isAttachedToWindow());
        widget.shutdown();
        // Once the last widget shuts down, the holder is gone from the decor view.
        assertNull(decor.findViewById(9999));
    }

    @Test
    public void textRoundTripsAndTypingReportsWholeText() {
        // Both sides use the platform's default charset, so the non-ASCII letters and the check
        // mark survive the round trip.
        widget.set_text("héllo wörld ✓".getBytes());
        assertEquals("héllo wörld ✓", new String(widget.get_text()));
        // Appending one character reports the field's entire new text as the last engine call, not
        // just the added character.
        field.append("!");
        assertEquals("textwidgetUpdate(héllo wörld ✓!)", ShadowAppLib.calls().get(ShadowAppLib.calls().size() - 1));
    }

    @Test
    public void activateAndReturnKeysReachEngine() {
        widget.activate();
        assertEquals(View.VISIBLE, field.getVisibility());
        assertTrue(field.isCursorVisible());

        field.setText("hi");
        ShadowAppLib.reset();
        // With text present, a send action reports a return and keeps the field active with its
        // cursor shown. With the field empty, the same action also deactivates it and hides the
        // cursor.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(Arrays.asList("textwidgetReturn()"), ShadowAppLib.calls());
        assertTrue(field.isCursorVisible());

        field.setText("");
        ShadowAppLib.reset();
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(Arrays.asList("textwidgetReturn()", "textwidgetActive(false, 42)"), ShadowAppLib.calls());
        assertFalse(field.isCursorVisible());

        ShadowAppLib.reset();
        // A tap on the inactive field reactivates it and reports textwidgetActive(true, 42).
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(Arrays.asList("textwidgetActive(true, 42)"), ShadowAppLib.calls());

        ShadowAppLib.reset();
        // The text is still empty here, so IME_ACTION_DONE reports a return and a deactivation,
        // just like the empty send.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("textwidgetReturn()", "textwidgetActive(false, 42)"), ShadowAppLib.calls());

        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowAppLib.reset();
        // The back key is consumed before the IME (true is returned) and deactivates the field.
        assertTrue(field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList("textwidgetActive(false, 42)"), ShadowAppLib.calls());
    }

    @Test
    public void setTypeMapsEmailAndSend() {
        // set_type(2, 3) is expected to give an email field without suggestions and a send action,
        // with the fullscreen extract view turned off.
        widget.set_type(2, 3);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                field.getInputType());
        assertEquals(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI, field.getImeOptions());
    }

    @Test
    public void rotateTurnsHolder() {
        // 1.5708 radians is about π/2, and the holder is expected to turn -90 degrees, the
        // opposite sign.
        widget.rotate(1.5708f);
        assertEquals(-90f, widget.orientationChanger_.getRotation(), 0.01f);
    }

    @Test
    public void setGeometryMovesAndSizesField() {
        // set_geometry after display puts the field at its own (5, 6) with no offset from the
        // earlier display(10, 20). A later display(10, 20) then moves it to (10, 20).
        widget.display(10, 20);
        widget.set_geometry(5, 6, 300, 50, 18);
        assertSame(widget.orientationChanger_, field.getParent());
        assertEquals(5f, field.getTranslationX(), 0f);
        assertEquals(6f, field.getTranslationY(), 0f);
        assertEquals(300, field.getLayoutParams().width);
        assertEquals(50, field.getLayoutParams().height);

        widget.display(10, 20);
        assertEquals(10f, field.getTranslationX(), 0f);
        assertEquals(20f, field.getTranslationY(), 0f);
    }
}
