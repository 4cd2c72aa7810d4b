/*
 * A custom transient bottom bar that shows an animated busy image while it is on screen. create
 * inflates the layout and builds the bar with a SnackbarAnimator. The base class calls that
 * animator as the bar is shown and hidden, and it fades the content and starts or stops the
 * animation.
 */
package welbemex.kurogo.views;

import android.graphics.drawable.AnimationDrawable;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import welbemex.kurogo.AppResources;

public class SnackbarLoader extends BaseTransientBottomBar<SnackbarLoader> {
    public static final String TAG = SnackbarLoader.class.getSimpleName();

    private static class SnackbarAnimator implements BaseTransientBottomBar.ContentViewCallback {

        private final View view;
        private final AnimationDrawable drawable;

        public SnackbarAnimator(View view) {
            this.view = view;
            // The drawable is looked up once, here. The layout's snack_busyBox image must hold an
            // AnimationDrawable.
            this.drawable = (AnimationDrawable)((ImageView)view.findViewById(AppResources.Id.snack_busyBox)).getDrawable();
        }

        @Override
        public void animateContentIn(int delay, int duration) {
            drawable.start();
            // Alpha is reset to 0 first, so the fade always starts from fully transparent. The
            // delay and duration come from the base class.
            ViewCompat.setAlpha(view, 0f);
            ViewCompat.animate(view)
                    .alpha(1f)
                    .setDuration(duration)
                    .setStartDelay(delay);
        }

        @Override
        public void animateContentOut(int delay, int duration) {
            ViewCompat.setAlpha(view, 1f);
            ViewCompat.animate(view)
                    .alpha(0f)
                    .setDuration(duration)
                    .setStartDelay(delay);
            // The animation stops as soon as the fade-out is scheduled, so the image stays still
            // while it fades.
            drawable.stop();
        }
    }

    protected SnackbarLoader(ViewGroup parent, View content, SnackbarAnimator animator) {

        super(parent, content, animator);
    }

    /**
     * duration is passed to the snackbar's setDuration(int); the view is inflated with
     * attachToRoot false and added by the base class.
     */
    public static SnackbarLoader create(ViewGroup parent, int duration) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View snackbarLoaderView = inflater.inflate(AppResources.LayoutIds.snackbar_loader, parent, false);

        // The same view goes to both the bar and the animator, so the fade and the drawable act on
        // the content that is actually shown.
        final SnackbarLoader snackbarLoader = new SnackbarLoader(parent, snackbarLoaderView, new SnackbarAnimator(snackbarLoaderView));
        snackbarLoader.setDuration(duration);

        return snackbarLoader;
    }
}
