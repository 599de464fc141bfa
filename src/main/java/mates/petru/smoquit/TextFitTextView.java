/*
 * TextView that, once setFitTextToBox(true) is called, shrinks its font after drawing so the text
 * fits within about three quarters of the view width. onDraw posts fitTextToWidth to run later on
 * the view's message queue, and the size change then triggers another layout and draw.
 */
package mates.petru.smoquit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class TextFitTextView extends TextView {

    public TextFitTextView(Context context, AttributeSet attrs) {super(context, attrs);}

    boolean fitTextEnabled = false;

    protected void fitTextToWidth() {
        // current text, paint, and size
        String text = getText().toString();
        Rect bounds = new Rect();
        TextPaint textPaint = getPaint();
        float textWidth;
        int width;
        float textSize ;

        // usable width is three quarters of the view
        width = getWidth();

        textWidth = width * 0.75f;
        textSize = getTextSize();

        // Keeps two pixels of margin below the three-quarter width.
        float viewWidth = textWidth - 2;

        textPaint.getTextBounds(text, 0, text.length(), bounds);
        textWidth = bounds.width();

        if (textWidth > viewWidth) {
            float scale = 0.90f;
            textSize = textSize * scale;
            // Shrinks by the overflow ratio plus a further 10%. Example: a 400 px view gives a
            // limit of 298; text 500 px wide at size 40 becomes 40*0.9*298/500, about 21.5 px.
            textSize = (textSize * viewWidth) / textWidth;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(fitTextEnabled) {
            // Posting keeps setTextSize out of the draw pass; each draw while enabled queues one
            // check, which changes nothing once the text fits.
            post(new Runnable() {
                @Override
                public void run() {
                    fitTextToWidth();
                }
            });
        }
        super.onDraw(canvas);
    }

    public void setFitTextToBox(Boolean fitText) {
        fitTextEnabled = fitText;
    }
}
