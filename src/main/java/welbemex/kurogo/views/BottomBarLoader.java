/*
 * A bottom-bar strip that shows one of two states: an animated busy image with an updating
 * message, or a refresh button with an offline message. Callers choose the state with
 * setIndicatorMode and supply the refresh button's click handler. The busy image's animation
 * starts and stops as the view is attached to and detached from the window. isNetworkAvailable is
 * a standalone connectivity check that callers can use to pick the mode.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welbemex.kurogo.AppResources;

public class BottomBarLoader extends LinearLayout {

    public enum IndicatorMode {
        Loading,
        Offline
    }

    private final ImageView busyBox;
    private final ImageView refreshButton;
    private final TextView loaderText;

    /**
     * Null until setIndicatorMode is first called.
     */
    private IndicatorMode indicatorMode;

    public BottomBarLoader(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(
                AppResources.LayoutIds.bottom_bar_loader, this, true);
        busyBox = (ImageView) findViewById(AppResources.Id.busyBox);
        refreshButton = (ImageView) findViewById(AppResources.Id.bottomBarRefreshButton);
        loaderText = (TextView) findViewById(AppResources.Id.bottomBarLoaderText);
    }

    public void setRefreshButtonListener(View.OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }

    public IndicatorMode getIndicatorMode() {
        return indicatorMode;
    }

    /**
     * newMode must not be null, because switching on a null enum throws NullPointerException.
     */
    public void setIndicatorMode(IndicatorMode newMode) {
        indicatorMode = newMode;
        switch(newMode) {
            case Loading:
                busyBox.setVisibility(VISIBLE);
                refreshButton.setVisibility(GONE);
                loaderText.setText(getContext().getString(
                        AppResources.StringIds.common_updating));
                break;
            case Offline:
                busyBox.setVisibility(GONE);
                refreshButton.setVisibility(VISIBLE);
                loaderText.setText(getContext().getString(
                        AppResources.StringIds.showing_offline_content));
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a visible busy image is animated. Its drawable must be an AnimationDrawable, or the
        // cast throws.
        if (busyBox.getVisibility() == VISIBLE) {
            ((AnimationDrawable) busyBox.getDrawable()).start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (busyBox.getVisibility() == VISIBLE) {
            ((AnimationDrawable) busyBox.getDrawable()).stop();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Returns false when there is no active network, and true while a connection is still
        // being set up.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();

    }
}
