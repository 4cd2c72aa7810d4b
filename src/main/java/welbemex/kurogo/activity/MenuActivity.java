/*
 * Menu screen that passes taps and searches to ActivityPlugin and returns a cancelled result on
 * back. showMenu either shows the action bar and locks the drawer open or hides both; if
 * navigation data is still missing it also sets menuHidePending for the next menuUpdate.
 */
package welbemex.kurogo.activity;

import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;

import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.url.KgoUrl;

/**
 *
 * Activity showing the navigation menu; pressing back cancels it.
 * See also: {@link BaseMenuActivity}, {@link ModuleActivity}
 *
 */

public class MenuActivity extends BaseMenuActivity  {

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void menuClick(View v) {
        // getMenuTag closes the menu the view came from before its URL is passed on.
        ActivityPlugin.menuClick(this,getMenuTag(v));
    }

    @Override
    public void runSearch(KgoUrl url){
        ActivityPlugin.returnToApp(this, url);
    }

    public void showMenu(boolean show) {
        if(Site.navigationData==null) {
            Log.e(TAG,"menu data is not ready");
            menuHidePending=true;
        }
        if(show) {
            getSupportActionBar().show();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        } else {
            supportInvalidateOptionsMenu();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().hide();
        }
    }

}
