/*
 * A full-screen loading panel whose background and text colors come from the current Theme. Its
 * splash busy animation runs only while the panel is visible.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.theme.Theme;

public class FullScreenLoader extends LinearLayout  {

    protected final ImageView splashBusyBox;

    public FullScreenLoader(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout is inflated inside applyTheme, so this call must come before the child lookup
        // below.
        applyTheme(context, attrs);

        splashBusyBox = (ImageView) findViewById(AppResources.Id.splashBusyBox);
    }

    protected void applyTheme(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(
                AppResources.LayoutIds.full_screen_loader, this, true);

        Theme theme = Theme.getCurrent();
        // With no current theme, the layout's own colors stay in place.
        if (theme == null) {
            return;
        }

        findViewById(AppResources.Id.fullScreenLoadingContainer).setBackgroundColor(
                theme.fullscreenLoaderBackgroundColor);

        TextView textView = (TextView) findViewById(AppResources.Id.splashTextView);
        textView.setTextColor(theme.fullscreenLoaderForegroundColor);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any value other than VISIBLE, including INVISIBLE, stops the animation.
        if (visibility == VISIBLE) {
            ((AnimationDrawable)splashBusyBox.getDrawable()).start();
        } else {
            ((AnimationDrawable)splashBusyBox.getDrawable()).stop();
        }
    }
}
