package mates.petru.smoquit;

import android.widget.TextView;

/**
 * Inner-class subclass of MainActivity.MessageRunnable, so it needs the enclosing activity.
 */
class TextUpdateRunnable extends MainActivity.MessageRunnable {
    final TextView mate;

    TextUpdateRunnable(MainActivity activity, String message, TextView e) {
        // The super constructor must be called through the enclosing activity instance.
        activity.super(message);
        mate = e;
    }
    @Override
    public void run () {
        mate.setText(text);
    }
}
