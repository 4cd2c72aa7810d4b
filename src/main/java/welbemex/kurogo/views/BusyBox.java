/*
 * An image view that always shows the busybox animation and ties it to visibility: setting VISIBLE
 * starts the animation, and INVISIBLE or GONE stops it.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import welbemex.kurogo.AppResources;

public class BusyBox extends AppCompatImageView {

    public BusyBox(Context context) {
        super(context);
        setBusyBoxImage();
    }

    public BusyBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBusyBoxImage();
    }

    public BusyBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBusyBoxImage();
    }

    /**
     * Each constructor sets this image, so setVisibility can safely cast the drawable to
     * AnimationDrawable.
     */
    private void setBusyBoxImage() {
        this.setImageResource(AppResources.DrawableIds.busybox);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            ((AnimationDrawable)getDrawable()).start();
        } else {
            ((AnimationDrawable)getDrawable()).stop();
        }
    }
}
