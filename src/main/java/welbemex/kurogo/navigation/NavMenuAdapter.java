/*
 * Flattens a site's menu sections into one positional list for a ListView, where header rows
 * (headings or blank spacers) and link rows share a single index space. setMenu rebuilds two
 * sparse maps keyed by row position, the row count, and a pressed/default text colour list taken
 * from the theme current at that moment. getView picks a row kind by whether the position holds a
 * title. Link rows are recycled or inflated, styled once from the theme, then filled by
 * bindItemView, which also stores the link's URL as the row tag. Header rows are inflated fresh on
 * every call.
 */
package welbemex.kurogo.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.sitemodel.MenuSection;
import welbemex.kurogo.sitemodel.NavLink;
import welbemex.kurogo.sitemodel.SiteHome;
import welbemex.kurogo.theme.Theme;
import welbemex.kurogo.url.KgoUrl;

// caches a list of items for a navigation menu.
public class NavMenuAdapter extends BaseAdapter {
    /**
     * Position to heading text; an empty string marks a blank spacer row. A position appears in
     * this map or in menuItems, never in both.
     */
    private SparseArray<String> sectionTitles;
    private SparseArray<NavLink> menuItems;
    /**
     * Total number of rows, headers and links together, and the next free position while setMenu
     * is building.
     */
    private int itemCount;
    /**
     * Null when no theme was current during setMenu, in which case link titles keep their layout
     * colour.
     */
    private ColorStateList textColors;
    /**
     * Chooses which tag slot bindItemView uses for the link URL, so whoever reads the tag must use
     * the matching getTag form.
     */
    final boolean leftDrawer;
    public static final String logTag = NavMenuAdapter.class.getSimpleName();

    /**
     * Builds the rows at once; a null siteHome gives an empty menu with a count of zero.
     */
    public NavMenuAdapter(SiteHome siteHome, boolean leftDrawer) {
        setMenu(siteHome);
        this.leftDrawer = leftDrawer;
    }
    
    /**
     * Rebuilds the rows from scratch. Sections without links are skipped, heading included, and
     * each section's links must be a non-null list. Example: sections [no heading, 2 links],
     * ["More", 1 link], [no heading, 1 link] give links at 0 and 1, header "More" at 2, link at 3,
     * spacer "" at 4, link at 5, and an itemCount of 6.
     */
    public void setMenu(SiteHome siteHome) {
        itemCount = 0;
        sectionTitles = new SparseArray<String>();
        menuItems = new SparseArray<NavLink>();
        SparseBooleanArray nonEmptySections = new SparseBooleanArray();
        if (siteHome != null) {
            List<MenuSection> sections = siteHome.getSections();
            if (sections != null) {
                for (MenuSection section : sections) {
                    String heading = section.getHeading();
                    List<NavLink> menuLinks = section.getLinks();
                    if (menuLinks.size() > 0) {
                        // Only a first headerless section can start without a header row; any
                        // later headerless section gets a blank spacer so sections stay visually
                        // apart.
                        if (heading != null || itemCount > 0) {
                            //if there is a non-zero amount of links and 
                            //(there is a heading or the itemCount is more than 0)
                            //then add a section with heading (if there is one) or blank space
                            if (heading != null)
                                sectionTitles.put(itemCount, heading);
                            else
                                sectionTitles.put(itemCount, "");
                            itemCount++;
                        }
                        //add the links
                        for (int i = 0; i < menuLinks.size(); i++) {
                            menuItems.put(itemCount, menuLinks.get(i));
                            itemCount++;
                        }
                        nonEmptySections.put(itemCount-1, true);
                    }
                }
            }
        }

        // The theme is read only here, so later theme changes show up only after setMenu runs
        // again.
        Theme theme = Theme.getCurrent();
        if (theme == null) {
            Log.w(logTag, "menu adapter got null theme");
            textColors = null;
        } else {
            // The first matching state set wins, so the pressed entry must come before the empty
            // set, which matches every state.
            textColors = new ColorStateList(new int[][] {new int[] { android.R.attr.state_pressed}, // pressed
                    new int[] {} // default text
                },
                new int[] {
                    theme.navmenuLinkSelectedColor,
                    theme.navmenuLinkColor   // default text
                }
            );
        }
    }


    @Override
    public int getCount() {
        return itemCount;
    }

    /**
     * Returns a String for headers (including "" for spacers), a NavLink for links, and null for a
     * position outside both maps.
     */
    @Override
    public Object getItem(int position) {
        Object item = sectionTitles.get(position);
        return item == null ? menuItems.get(position) : item;
    }

    /**
     * Ids are plain positions, so they change whenever setMenu reorders the rows.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a link row and type 1 a header row; getItemViewType must stay inside this
        // range.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionTitles.get(position) != null ? 1 : 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        int viewType = getItemViewType(position);
        Theme theme = Theme.getCurrent();
        Context context = parent.getContext();
        int standardPadding;
        switch (viewType) {
            case 0: { // data item type
                // A recycled view is reused only if it holds the title id, which only link rows
                // do. Theme styling is applied only when a row is inflated, so recycled rows keep
                // the styling they were given then.
                if (convertView == null
                        || convertView.findViewById(AppResources.Id.navmenuItemTitle) == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutIds.navmenu_item, null);
                    TextView titleView = (TextView) convertView.findViewById(AppResources.Id.navmenuItemTitle);
                    if (textColors != null) {
                        titleView.setTextColor(textColors);
                    }
                    if (theme != null) {
                        titleView.setTextSize(theme.baseFontSize);
                        convertView.setBackgroundColor(theme.navmenuListBackgroundColor);
                        TextView subtitleView = (TextView) convertView.findViewById(AppResources.Id.navmenuItemSubtitle);
                        subtitleView.setTextColor(theme.navmenuSecondaryTextColor);
                        // Subtitle text is three quarters of the base size, rounded; for a base of
                        // 16 that is 12.
                        subtitleView.setTextSize(Math.round(theme.baseFontSize * 0.75));
                    }
                }
                // Binding runs for both new and recycled rows, so every per-link field is set
                // again here.
                view = bindItemView(context, convertView, (NavLink)getItem(position));

                break;
            }
            case 1: { // section header type
                String title = (String)getItem(position);
                // An empty title means a spacer row: not focusable, at least three standard
                // paddings tall (24 for a padding of 8), and drawn in the menu background colour.
                if (TextUtils.isEmpty(title)) {
                    view = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutIds.navmenu_section_empty, null);
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(false);
                    if (theme != null) {
                        standardPadding = theme.standardPadding;
                        view.setMinimumHeight(standardPadding * 3);
                        view.setBackgroundColor(theme.navmenuBackgroundColor);
                    }
                } else {
                    // The heading layout's root is cast to TextView, so that layout must have a
                    // TextView as its root.
                    view = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutIds.navmenu_section_heading, null);
                    int itemPadding = (int) context.getResources().getDimension(AppResources.DimenIds.navListItemTextHorizontalPadding);
                    if (theme != null) {
                        standardPadding = theme.standardPadding;
                        ((TextView)view).setTextColor(theme.navmenuTextColor);
                        view.setBackgroundColor(theme.navmenuBackgroundColor);
                        view.setBackgroundColor(theme.navmenuBackgroundColor);
                        // The header gets three standard paddings above the text, with the
                        // dimension padding on the sides and bottom.
                        view.setPadding(itemPadding, standardPadding * 3, itemPadding, itemPadding);
                    }
                    ((TextView)view).setText((String)getItem(position));
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                }
                break;
            }
            // Not reached while getItemViewType returns only 0 or 1; this path returns a null
            // view.
            default:
                Log.e(logTag, "Problem in drawer adapter - view type out of bounds");
                break;
        }
        
        return view;
    }
    
    /**
     * Fills a link row from navItem: the icon, the text inset, the title, the optional subtitle
     * and the URL tag. It also runs on recycled rows, which is why each branch sets visibility
     * both ways.
     */
    private View bindItemView(Context context, View view, NavLink navItem) {
        ImageView iconView = (ImageView) view.findViewById(AppResources.Id.navmenuItemIcon);
        KgoUrl iconUrl = navItem.getImage();
        View textContainer = view.findViewById(AppResources.Id.navMenuTextContainer);
        if (iconUrl != null) {
            // Picasso loads the icon asynchronously into the view, and the text container's left
            // padding is made equal to its right padding.
            Picasso.with(context).load(iconUrl.getFullUrl()).into(iconView);
            iconView.setVisibility(View.VISIBLE);
            textContainer.setPadding(textContainer.getPaddingRight(), textContainer.getPaddingTop(),
                    textContainer.getPaddingRight(), textContainer.getPaddingBottom());
        } else {
            // With no icon, the icon is hidden and the text is inset by the standard horizontal
            // list padding instead.
            int padding = (int) context.getResources().getDimension(AppResources.DimenIds.navListItemTextHorizontalPadding);
            textContainer.setPadding(padding, textContainer.getPaddingTop(),
                    textContainer.getPaddingRight(), textContainer.getPaddingBottom());
            iconView.setVisibility(View.GONE);   
        }

        TextView title = (TextView) view.findViewById(AppResources.Id.navmenuItemTitle);
        title.setText(navItem.getTitle());

        TextView subtitle = (TextView) view.findViewById(AppResources.Id.navmenuItemSubtitle);
        String subtitleText = navItem.getSubtitle();
        // A null or empty subtitle hides the view, which also stops a recycled row from showing an
        // earlier link's subtitle.
        if (!TextUtils.isEmpty(subtitleText)) {
            subtitle.setText(subtitleText);
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        // Left drawer rows keep the URL under the left_drawer_list key; other rows keep it as the
        // plain tag.
        if (leftDrawer) {
            view.setTag(AppResources.Id.left_drawer_list, navItem.getUrl());
        } else {
            view.setTag(navItem.getUrl());
        }

        return view;
    }
}
