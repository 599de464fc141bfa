/*
 * Sets a TextView to a message when run; activity.super(message) supplies the enclosing
 * MainActivity that the inner MessageRunnable superclass needs.
 */
package mates.petru.smoquit;

import android.widget.TextView;

class TextUpdateRunnable extends MainActivity.MessageRunnable {
    final TextView view;

    TextUpdateRunnable(MainActivity activity, String message, TextView view) {
        activity.super(message);
        this.view = view;
    }
    @Override
    public void run () {
        view.setText(text);
    }
}
