package welbemex.kurogo.webview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The page fragment's WebView. It lets its parent SwipeRefreshLayout start a pull-to-refresh only
 * while the page is scrolled to the top and the page allows it (the layout's tag, set from the
 * page options).
 */
public class KgouiWebView extends WebView {

    private SwipeRefreshLayout swipeRefreshLayout;

    public KgouiWebView(Context context) {
        super(context);
    }

    public KgouiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KgouiWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null releases the layout.
     */
    public void setParentSwipeRefreshLayout(SwipeRefreshLayout layout) {
        swipeRefreshLayout = layout;
    }

    /**
     * Called once the view is set up: refresh stays off until page options allow it.
     */
    public void initialize() {
        updatePullToRefresh();
    }

    /**
     * Called when a page has finished loading.
     */
    public void finishLoad() {
        updatePullToRefresh();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updatePullToRefresh();
    }

    private void updatePullToRefresh() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(getScrollY() == 0 && Boolean.TRUE.equals(swipeRefreshLayout.getTag()));
        }
    }
}
