/*
 * Turns a text widget's field holder on the UI thread by the given angle in radians, converted to
 * degrees and negated (π/2 becomes -90), then wakes any waiting thread.
 */
package com.torlemex.torlemex;

class RotateRunnable implements Runnable {
    final android_textwidget owner;
    final float rotate;
    RotateRunnable(android_textwidget owner, float rotate) {
        this.owner = owner;
        this.rotate = rotate;
    }

    public void run() {
        synchronized (this) {

            owner.orientationChanger_.setRotation ((float) -(rotate * 57.29577951308232));

            owner.orientationChanger_.requestLayout();

            notifyAll();
        }
    }
}
