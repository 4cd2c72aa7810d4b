/*
 * Builds and refreshes the left navigation drawer and the toolbar's user popup from the site's
 * navigation data and theme. onCreate applies the theme, inflates the layout, locks the drawer
 * closed and registers for Site menu and Theme callbacks. menuUpdate passes the "navigation" and
 * "user" menus to setMenu, which fills the drawer or prepares the popup and stores the user menu
 * on the anchor view's tag for onPrepareOptionsMenu. Without navigation data, opening either menu
 * starts a MenuFetchTask instead. finish cancels image loads and unregisters both listeners.
 */
package welbemex.kurogo.activity;

import android.app.ActivityManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.auth.NavigationRequest;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.dialog.WebViewConfigurator;
import welbemex.kurogo.navigation.NavMenuAdapter;
import welbemex.kurogo.sitemodel.SearchForm;
import welbemex.kurogo.sitemodel.SiteConfig;
import welbemex.kurogo.sitemodel.SiteFooter;
import welbemex.kurogo.sitemodel.SiteHome;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.theme.Theme;
import welbemex.kurogo.url.KgoUrl;

/**
 * Shared base of the activities with a navigation drawer and a user menu.
 *
 * The navigation menu is a {@link android.widget.ListView} in the left drawer,
 * with an optional search view as header and an optional footer (text or web view).
 * The user menu is a popup anchored to the options menu item.
 *
 * Child classes should implement {@link #menuClick(View)} and {@link #runSearch(KgoUrl)}.
 */
public abstract class BaseMenuActivity extends ConnectivityActivity implements Site.MenuListener, Theme.ThemeListener {


    public static final String TAG = BaseMenuActivity.class.getSimpleName();

    /**
     * Popup width in dp; setMenu multiplies it by display density, so on a screen with density 2.0
     * the user popup is 560 pixels wide.
     */
    static public final float MENU_WIDTH = 280;

    /**
     * Null when no theme was applied in onCreate; otherwise true only when the navbar icon style
     * contains "dark" in any letter case. onPrepareOptionsMenu picks the dark user icon only when
     * it is true, and setMenu loads the remote navigation icon only when it is null.
     */
    Boolean darkMenuIcons;

    /**
     * Intrinsic height of the bundled user icon; the remote user image is resized to this square
     * size so it matches the fallback icon.
     */
    int userIconSize;
    /**
     * Set by MenuActivity.showMenu when it runs before navigation data exists; the next non-null
     * menuUpdate clears it and, for a ModuleActivity, reruns updateMenuForCurrent on the UI
     * thread.
     */
    boolean menuHidePending=false;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    public Toolbar mToolbar;
    SearchView searchView;
    View leftDrawer;
    ListView drawerList;
    /**
     * Either a TextView or a WebView, depending on the footer data; it is added to drawerList
     * once, and later updates only toggle its visibility.
     */
    View footerView;
    /**
     * Created by the first user menu passed to setMenu and dropped when setMenu gets a null user
     * menu; onOptionsItemSelected shows it only while it exists.
     */
    ListPopupWindow userMenuPopup;
    /**
     * Item 0 of the options menu, captured in onPrepareOptionsMenu, so it stays null until the
     * options menu has been prepared once.
     */
    MenuItem userMenuItem;
    protected Bundle extras;

    /**
     * Caches the loaded user image as a drawable on the drawer layout's tag under the
     * drawer_layout id, then rebuilds the options menu so onPrepareOptionsMenu shows it as the
     * profile icon. Keeping the target in a field also lets finish cancel the request by the same
     * object.
     */
    final Target userIconTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            drawerLayout.setTag(AppResources.Id.drawer_layout,new BitmapDrawable(getResources(), bitmap));
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable) {
                Log.e(TAG,"picasso profile usermenu callback fail");
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
        }
    };

    /**
     * Replaces the toolbar's navigation icon with the loaded image; setMenu uses it only when no
     * theme was applied in onCreate.
     */
    final Target navIconTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            mToolbar.setNavigationIcon(new BitmapDrawable(getResources(),bitmap));
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable) {
            Log.e(TAG,"picasso profile navtarget callback fail");
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
        }
    };



    /**
     * Fetches navigation data off the UI thread, started whenever the profile item is tapped or
     * the drawer opens while Site.navigationData is still null. Being static, it holds no
     * reference to the activity, and it returns nothing.
     */
    protected static class MenuFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... none) {
            // creating the request fetches the navigation data
            new NavigationRequest(KurogoApplication.getInstance());
            Log.d(TAG, "fetch menus");

            return null;
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userIconSize needs only resources, so it can be read before the layout exists.
        userIconSize = getResources().getDrawable(AppResources.DrawableIds.menu_user).getIntrinsicHeight();
        Theme theme = Theme.getCurrent();

        // applyTheme calls setTheme, which has to run before setContentView so the chosen style
        // applies to the inflated views.
        applyTheme(theme);


        extras = getIntent().getExtras();
        // A caller may pass an int "LayoutResource" extra to use another layout; that layout must
        // still contain drawer_layout, left_drawer, left_drawer_list and left_drawer_empty, which
        // are looked up below without null checks.
        if((extras!=null)&&extras.containsKey("LayoutResource")) {
            setContentView(extras.getInt("LayoutResource"));
            Log.i(TAG,"reading layout extra in menu activity");
        } else {
            setContentView(AppResources.LayoutIds.activity_module);
        }

        drawerLayout = (DrawerLayout) findViewById(AppResources.Id.drawer_layout);
        leftDrawer = findViewById(AppResources.Id.left_drawer);
        drawerList = (ListView) findViewById(AppResources.Id.left_drawer_list);
        // While the list has no adapter or an empty one, the left_drawer_empty view is shown in
        // its place.
        drawerList.setEmptyView(findViewById(AppResources.Id.left_drawer_empty));
        if ( theme != null) {
            leftDrawer.setBackgroundColor(theme.navmenuBackgroundColor);
            drawerList.setBackgroundColor(theme.navmenuListBackgroundColor);
        }



        mToolbar = (Toolbar) findViewById(AppResources.Id.toolbar);

        // The toolbar is made the action bar but stays hidden until a subclass shows it, as
        // MenuActivity.showMenu does.
        if(mToolbar!=null){
            mToolbar.setVisibility(View.INVISIBLE);
            setSupportActionBar(mToolbar);
            getSupportActionBar().hide();
            if (theme != null) {
                mToolbar.setBackgroundColor(theme.navbarBackgroundColor);
                mToolbar.setTitleTextColor(theme.navbarTextColor);
            }

        }

        // Has to follow the toolbar lookup, because the toggle binds to mToolbar.
        setupDrawerToggle();


        // The drawer stays locked closed until setMenu installs the navigation menu and unlocks
        // it, so an empty drawer cannot be swiped open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Both registrations are undone in finish.
        Site.addMenuListener(this);
        Theme.addListener(this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if(drawerToggle!=null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(drawerToggle!=null)
            drawerToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuIds.menu_module_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The first item of menu_module_activity serves as the profile item that
        // onOptionsItemSelected handles.
        userMenuItem=menu.getItem(0);

        SiteHome userMenu=null;
        // The anchor view's tag holds the user SiteHome set by setMenu; its presence means the
        // user menu is ready, so the item is enabled and titled from it.
        if (findViewById(AppResources.Id.anchor).getTag() != null) {
            userMenu=(SiteHome) findViewById(AppResources.Id.anchor).getTag();
            userMenuItem.setEnabled(true);

            if(!TextUtils.isEmpty(userMenu.getTitle())){
                userMenuItem.setTitle(userMenu.getTitle());
            }
            // A remote user image cached by userIconTarget takes priority; otherwise the dark
            // bundled icon is used only when darkMenuIcons is true, and the light one for false or
            // null.
            if (drawerLayout.getTag(AppResources.Id.drawer_layout) != null) {
                userMenuItem.setIcon((Drawable) drawerLayout.getTag(AppResources.Id.drawer_layout));

            } else {
                if (darkMenuIcons != null && darkMenuIcons) {
                    userMenuItem.setIcon(AppResources.DrawableIds.menu_user_dark);
                } else {
                    userMenuItem.setIcon(AppResources.DrawableIds.menu_user);
                }
            }
            if (userMenuItem != null && userMenuItem.getIcon() != null) {
                userMenuItem.getIcon().invalidateSelf();
            }

        } else if(Site.navigationData==null) {
            userMenuItem.setEnabled(false);
            Log.w(TAG,"user menu disabled");
        }
        if (drawerList!=null) drawerList.invalidate();
        leftDrawer.invalidate();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean handled;

        // Every id other than the profile item goes to the drawer toggle, which handles the
        // navigation button.
        if (item.getItemId() != AppResources.Id.menu_profile) {
            handled= drawerToggle.onOptionsItemSelected(item);
        } else {
            handled = false;
        }
        if (item.getItemId() == AppResources.Id.menu_profile) {
            // The drawer is closed before the popup opens so both menus are never open together;
            // onDrawerOpened does the reverse.
            if(drawerLayout.isDrawerVisible(leftDrawer)) {
                drawerLayout.closeDrawer(leftDrawer);
            }
            // Without navigation data the tap only starts a fetch and returns false; the popup can
            // appear on a later tap once setMenu has created it.
            if(Site.navigationData==null) {
                new MenuFetchTask().execute();

            } else if (userMenuPopup != null) {
                // show once so that the list view exists before it gets its adapter
                userMenuPopup.show();
                // The list is refilled on every tap from the menu whose page id is "user", with
                // menuPadding (read as an integer) above and below and 4 pixels at the sides.
                ListView userMenuList=userMenuPopup.getListView();

                for (SiteHome menu : Site.navigationData.getMenus()) {
                    if (menu.getPageId().equals("user")) {
                        userMenuList.setAdapter(new NavMenuAdapter(menu, false));
                        int padding=getResources().getInteger(AppResources.DimenIds.menuPadding);
                        userMenuList.setPadding(4, padding, 4, padding);
                    }
                }
                // Shown again after the adapter is set so the popup measures and draws the new
                // items.
                userMenuPopup.show();
                handled =  true;
            }
        }

        return handled;
    }

    @Override
    public void finish() {
        super.finish();

        // Pending image loads are cancelled so they do not deliver into the views of a finished
        // activity.
        Picasso.with(this).cancelRequest(userIconTarget);
        Picasso.with(this).cancelRequest(navIconTarget);

        Site.removeMenuListener(this);
        Theme.removeListener(this);
    }

    @Override
    public void menuUpdate(SiteConfig navData){
        Log.w(TAG,"menu site nav");
        if (navData!=null) {
            if (menuHidePending) {
                if(this instanceof ModuleActivity) {
                    final ModuleActivity moduleActivity = (ModuleActivity) this;

                    menuHidePending=false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moduleActivity.updateMenuForCurrent();
                        }
                    });
                    Log.w(TAG,"menu update hide show");
                }
            }

            // Only menus with page id "navigation" or "user" are used. Example: data holding
            // navigation, user and a third menu calls setMenu twice, first with siteNav true and
            // then with false, and skips the third.
            for (final SiteHome cat : navData.getMenus()) {
                Log.d(TAG, "for loop " + cat.getTitle());
                switch (cat.getPageId()) {
                    case "navigation":

                        setMenu(cat,true);
                        break;
                    case "user":
                        setMenu(cat,false);
                        break;
                    default: break;
                }
            }
            supportInvalidateOptionsMenu();
        } else {
            Log.w(TAG,"menuUpdate, null nav data");
        }
    }

    /**
     * Closing the drawer rebuilds the options menu. Opening it starts a fetch when there is no
     * data yet, otherwise dismisses an open user popup, or else rebuilds the options menu.
     */
    void setupDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                mToolbar,
                AppResources.StringIds.open_drawer,
                AppResources.StringIds.close_drawer
        ) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if(Site.navigationData==null) {
                    new MenuFetchTask().execute();
                } else if (isUserMenuShowing()) {
                    userMenuPopup.dismiss();
                } else {
                    supportInvalidateOptionsMenu();
                }
            }
        };
        // Registers the toggle as a drawer listener.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Example: a navbar icon style of "Dark" lowercases to contain "dark" and selects DarkAppTheme
     * with darkMenuIcons true; an empty style or "light" selects AppTheme with false; a null theme
     * selects AppTheme and sets darkMenuIcons to null.
     */
    void applyTheme(Theme theme) {
        if (theme==null) {
            darkMenuIcons=null;
            setTheme(AppResources.StyleIds.AppTheme);
        } else if (TextUtils.isEmpty(theme.navbarIconStyle)||!theme.navbarIconStyle.toLowerCase().contains("dark")) {
            darkMenuIcons=false;
            setTheme(AppResources.StyleIds.AppTheme);
        } else {
            darkMenuIcons=true;
            setTheme(AppResources.StyleIds.DarkAppTheme);
            Log.i(TAG,"setting black menu icons");
        }
    }

    boolean isUserMenuShowing() {
        if (userMenuPopup != null && userMenuPopup.isShowing()) { return true; }
        return false;
    }

    /**
     * With siteNav true, builds the drawer from cat (search header, footer, adapter) and unlocks
     * it; with siteNav false, prepares the user popup; a null user menu drops the popup. The
     * navigation branch builds nothing until a theme exists.
     */
    public void setMenu(final SiteHome cat, boolean siteNav) {
        SpannableStringBuilder temp = null;
        if (siteNav) {
            Log.d(TAG,"navigation menu");
            final Theme theme = Theme.getCurrent();
            // onSiteThemeUpdated calls menuUpdate again later if the drawer list is still empty,
            // which covers this case.
            if (theme==null) {
                Log.w(TAG,"no theme, need to wait for the theme");
            } else {
                final SiteFooter footData = cat.getFooter();

                final SearchForm searchForm = cat.getSiteSearchForm();
                // Built here so the posted runnable can capture it as a final; it stays null
                // without a search form and is only read when a form exists.
                if (searchForm!=null) { temp = new SpannableStringBuilder(searchForm.textInputPlaceholder); }
                final SpannableStringBuilder searchQueryHint = temp;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(cat.titleOpen) && mToolbar != null) {
                            mToolbar.setNavigationContentDescription(cat.titleOpen);
                        }
                        //build/ editing the searchbox
                        if (searchForm != null) {
                            // The search view is inflated and added as a list header only once;
                            // later calls reuse and restyle it.
                            if (searchView == null || drawerList.getHeaderViewsCount() < 1) {
                                searchView = (SearchView) LayoutInflater.from(BaseMenuActivity.this).inflate(AppResources.LayoutIds.navmenu_search_view, null);
                                drawerList.addHeaderView(searchView);
                            }
                            // The inner text field and close button are reached through appcompat
                            // ids to apply theme colors that SearchView offers no setter for.
                            EditText searchBox = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
                            if (theme != null) {
                                searchBox.setBackgroundColor(theme.navmenuListBackgroundColor);
                                searchBox.setTextColor(theme.navmenuLinkColor);
                                ((ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn)).getDrawable()
                                        .setColorFilter(new PorterDuffColorFilter(Theme.getCurrent().navmenuLinkColor, PorterDuff.Mode.MULTIPLY));
                                searchBox.setHintTextColor(theme.navmenuLinkColor);
                                searchBox.setTextSize(theme.baseFontSize);
                                searchView.setBackground(new ColorDrawable(theme.navmenuListBackgroundColor));
                                // Colors the whole placeholder text with the footer text color.
                                searchQueryHint.setSpan(new ForegroundColorSpan(theme.navmenuFooterTextColor), 0, searchForm.textInputPlaceholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            searchView.setQueryHint(searchQueryHint);
                            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    if (query != null && query.length() > 0) {
                                        drawerLayout.closeDrawer(leftDrawer);
                                        // The query is appended to the form's action URL under the
                                        // form's input name. Example: action "/search", input name
                                        // "filter" and query "maps" give "/search?filter=maps".
                                        runSearch(KgoUrl.create(Uri.parse(searchForm.actionUrl).buildUpon().appendQueryParameter(searchForm.textInputName, query).toString()));
                                    }
                                    return true;
                                }

                                @Override
                                public boolean onQueryTextChange(String query) {
                                    return false;
                                }
                            });

                            searchView.setVisibility(View.VISIBLE);

                        } else if (drawerList.getHeaderViewsCount() > 0) {
                            searchView.setVisibility(View.GONE);
                        }
                        // A footer needs html or siteText; with neither, an existing footer is
                        // hidden.
                        if (footData==null||(TextUtils.isEmpty(footData.html)&&TextUtils.isEmpty(footData.siteText))) {
                            if (footerView != null) {
                                footerView.setVisibility(View.GONE);
                            }
                        } else if (footerView == null || drawerList.getFooterViewsCount() < 1) {
                            if (!TextUtils.isEmpty(footData.siteText)) {
                                footerView = LayoutInflater.from(BaseMenuActivity.this).inflate(AppResources.LayoutIds.navmenu_new_footer, null);
                                // Without a URL the text is plain and not clickable; with one it
                                // gets the link color and stores the URL under the
                                // left_drawer_list id, which getMenuTag reads because the view's
                                // plain tag is left null.
                                if(TextUtils.isEmpty(footData.siteTextUrl)) {
                                    if (theme != null) ((TextView)footerView).setTextColor(theme.navmenuFooterTextColor);
                                    footerView.setClickable(false);
                                } else {
                                    if (theme != null) ((TextView)footerView).setTextColor(theme.navmenuLinkColor);
                                    footerView.setClickable(true);
                                    footerView.setTag(AppResources.Id.left_drawer_list, KgoUrl.create(footData.siteTextUrl));
                                    footerView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        menuClick(v);
                                        drawerLayout.closeDrawer(leftDrawer);
                                        }
                                    });
                                }
                                // The fromHtml overload with a mode flag exists only from Android
                                // N; older versions use the single-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    ((TextView)footerView).setText(Html.fromHtml(footData.siteText,Html.FROM_HTML_MODE_COMPACT));
                                else
                                    ((TextView)footerView).setText(Html.fromHtml(footData.siteText));
                            } else {
                                footerView = LayoutInflater.from(BaseMenuActivity.this).inflate(AppResources.LayoutIds.navmenu_footer, null);
                                footerView.setClickable(false);

                                // The html is loaded relative to the site's base URL so relative
                                // links and resources resolve against the site.
                                WebViewConfigurator.configure((WebView) footerView);
                                ((WebView) footerView).loadDataWithBaseURL(Site.buildBaseUrl(), footData.html, "text/html", "utf-8", null);
                                if (theme != null) footerView.setBackgroundColor(theme.navmenuListBackgroundColor);
                                // footData.height is in dp; multiplying by density gives pixels,
                                // so 60 at density 2.0 gives a 120 pixel row.
                                float calculatedHeight = footData.height * getResources().getDisplayMetrics().density;
                                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Float.valueOf(calculatedHeight).intValue());
                                footerView.setLayoutParams(lp);
                            }
                            drawerList.addFooterView(footerView);
                        } else {
                            //reuse preexisting footerview
                            footerView.setVisibility(View.VISIBLE);
                        }
                        // The remote icon, resized to 44dp square, replaces the toggle icon only
                        // when no theme was applied in onCreate.
                        if (darkMenuIcons == null) {
                            int calculatedWidthIcon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
                            Picasso.with(BaseMenuActivity.this).load(cat.getImage().getFullUrl()).resize(calculatedWidthIcon,calculatedWidthIcon).into(navIconTarget);
                        }
                        drawerList.setAdapter(new NavMenuAdapter(cat, true));

                        // Showing the indicator and unlocking the drawer end the locked-closed
                        // state set in onCreate.
                        drawerToggle.setDrawerIndicatorEnabled(true);
                        supportInvalidateOptionsMenu();

                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                        if (searchView != null) {
                            // The header gets at least the action bar height, read from the
                            // theme's actionBarSize attribute, or 0 if the attribute is missing.
                            int actionBarHeight = (int) getTheme().obtainStyledAttributes(
                                    new int[]{
                                            android.R.attr.actionBarSize
                                    }).getDimension(0, 0);
                            searchView.setMinimumHeight(actionBarHeight);

                        }
                    }
                });

            }
        } else if (cat != null) {
            Log.d(TAG, "user menu");
            // The background is tinted by multiplying with the list background color when a theme
            // exists.
            final Drawable background = getResources().getDrawable(AppResources.DrawableIds.bg_usermenu);
            if (Theme.getCurrent() != null) {
                background.setColorFilter(new PorterDuffColorFilter(Theme.getCurrent().navmenuListBackgroundColor, PorterDuff.Mode.MULTIPLY));
            }

            final float calculatedWidth = MENU_WIDTH * getResources().getDisplayMetrics().density;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    // The remote user image is loaded whenever the user menu is set; until it
                    // arrives the bundled user icon stands in.
                    Picasso.with(BaseMenuActivity.this).load(cat.getImage().getFullUrl()).resize(userIconSize,userIconSize).placeholder(AppResources.DrawableIds.menu_user).into(userIconTarget);

                    // The popup is created once, modal and anchored to the anchor view; later
                    // calls only change its background and the anchor's tag.
                    if (userMenuPopup == null) {
                        userMenuPopup = new ListPopupWindow(BaseMenuActivity.this);
                        userMenuPopup.setModal(true);
                        userMenuPopup.setAnchorView(findViewById(AppResources.Id.anchor));
                        userMenuPopup.setWidth(Float.valueOf(calculatedWidth).intValue());
                    }
                    if (userMenuItem != null) {
                        if (!TextUtils.isEmpty(cat.titleOpen)) {
                            // Above API 26 the description is set on the item; otherwise only an
                            // existing action view gets it.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                                userMenuItem.setContentDescription(cat.titleOpen);
                            } else if (userMenuItem.getActionView() != null) {
                                userMenuItem.getActionView().setContentDescription(cat.titleOpen);
                            }
                        }
                    }
                    userMenuPopup.setBackgroundDrawable(background);
                    // This tag is what makes onPrepareOptionsMenu enable and title the profile
                    // item.
                    findViewById(AppResources.Id.anchor).setTag(cat);
                }
            });
        } else if (userMenuPopup != null) {
            userMenuPopup = null;
        }
    }

    /**
     * menuClick receives a tapped drawer, footer or popup view; runSearch receives the URL built
     * from the drawer's search form.
     */
    public abstract void menuClick(View view);
    public abstract void runSearch(KgoUrl url);

    /**
     * Closes the menu the clicked view belongs to and returns the URL stored in its tag.
     */
    public KgoUrl getMenuTag(View v) {
        KgoUrl kurl;
        // A view without a plain tag counts as a drawer item or footer, whose URL sits under the
        // left_drawer_list id; a view with one counts as a popup item whose tag is the URL. Each
        // branch closes the menu the view came from.
        if (v.getTag() == null) {
            drawerLayout.closeDrawer(leftDrawer);
            kurl = (KgoUrl) v.getTag(AppResources.Id.left_drawer_list);
        } else {
            userMenuPopup.dismiss();
            kurl = (KgoUrl) v.getTag();
        }

        return kurl;
    }

    @Override
    public void onSiteThemeUpdated() {
        Log.d(TAG, "theme changed!");
        final Theme theme = Theme.getCurrent();

        if (mToolbar != null && theme != null) {
            mToolbar.setBackgroundColor(theme.navbarBackgroundColor);
            mToolbar.setTitleTextColor(theme.navbarTextColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setTaskDescription exists from Lollipop; it colors the recent-apps entry with
                // the navbar color and uses an empty label when the title is null.
                setTaskDescription(new ActivityManager.TaskDescription(
                        getTitle() == null ? "" : getTitle().toString(),
                        null,
                        theme.navbarBackgroundColor));
            }
            drawerLayout.setBackgroundColor(theme.navmenuListBackgroundColor);
            leftDrawer.setBackgroundColor(theme.navmenuListBackgroundColor);
            drawerList.setBackgroundColor(theme.navmenuListBackgroundColor);
            // If navigation data arrived before any theme, setMenu built nothing; rerunning
            // menuUpdate here fills the still-empty drawer.
            if (Site.navigationData!=null) {
                if (drawerList.getAdapter() == null || drawerList.getAdapter().getCount() == 0) {
                    menuUpdate(Site.navigationData);
                }
            }
            if(userMenuPopup!=null) {
                final Drawable bg = getResources().getDrawable(AppResources.DrawableIds.bg_usermenu);
                bg.setColorFilter(new PorterDuffColorFilter(theme.navmenuListBackgroundColor, PorterDuff.Mode.MULTIPLY));
                userMenuPopup.setBackgroundDrawable(bg);
                Log.d(TAG, "popup menu theme changed!");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "invalidating views/options menu");
                    mToolbar.invalidate();
                    supportInvalidateOptionsMenu();
                }
            });
        } else {
            Log.w(TAG, "no action bar, no change");
        }
    }
}
