/*
 * Pairs an ImageView with a float scale factor, both public and mutable.
 */
package mates.petru.smoquit;

import android.widget.ImageView;

public class ViewScale {
    public ImageView image = null;
    public float scale = 0;
    ViewScale(ImageView img, float sc) {
        image = img;
        scale = sc;
    }
}
