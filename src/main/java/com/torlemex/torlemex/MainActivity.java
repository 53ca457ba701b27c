package com.torlemex.torlemex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

/**
 * The app's start: shows the GL view full screen, copies the packaged assets, starts the native
 * engine and hands this activity to it.
 */
public class MainActivity extends Activity {

    /**
     * Read by App, which forwards no broadcast once the activity is destroyed.
     */
    public static boolean isDestroyed = false;

    private AppView view_ = null;
    private torlemex torlemex_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;
        setContentView(R.layout.mainlayout);
        view_ = findViewById(R.id.glview);
        // AppView's onMeasure reads the activity, so it is set before the first layout pass.
        view_.set_activity(this);
        torlemex_ = new torlemex(getApplicationContext());
        torlemex_.copy_assets();
        torlemex_.startmain();
        AppLib.setup(this, getResources().getDisplayMetrics().density);
        handle_intent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle_intent(intent);
    }

    /**
     * A tap on a message notification hands its notification_id and data to the engine.
     */
    private void handle_intent(Intent intent) {
        if (intent != null && "com.torlemex.torlemex.action.NOTIFICATION_UPDATE".equals(intent.getAction())) {
            AppLib.clearnotification(intent.getIntExtra("notification_id", 0), intent.getByteArrayExtra("data"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        view_.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view_.onResume();
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    public int get_titlebar_height() {
        return view_.get_titlebar_height();
    }

    /**
     * How much of the window the soft keyboard covers.
     */
    public int get_keyboard_height() {
        Rect visible = new Rect();
        View root = getWindow().getDecorView().getRootView();
        root.getWindowVisibleDisplayFrame(visible);
        return root.getHeight() - visible.bottom;
    }
}
