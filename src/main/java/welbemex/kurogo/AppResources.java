package welbemex.kurogo;

/**
 * Resource ids of the app, grouped by kind.
 */
public final class AppResources {

    /** Default colours, used where the site theme gives none. */
    public static final class ColorIds {
        public static final int bodyBackground = R.color.bodyBackground;
        public static final int boldBlack = R.color.boldBlack;
        public static final int defaultFullScreenLoaderBackgroundColor = R.color.defaultFullScreenLoaderBackgroundColor;
        public static final int defaultNavbarBackgroundColor = R.color.defaultNavbarBackgroundColor;
        public static final int defaultNavmenuBackgroundColor = R.color.defaultNavmenuBackgroundColor;
        public static final int defaultNavmenuBorderColor = R.color.defaultNavmenuBorderColor;
        public static final int defaultNavmenuLinkColor = R.color.defaultNavmenuLinkColor;
        public static final int defaultNavmenuLinkSelectedColor = R.color.defaultNavmenuLinkSelectedColor;
        public static final int defaultNavmenuSecondaryTextColor = R.color.defaultNavmenuSecondaryTextColor;
        public static final int defaultNavmenuTextColor = R.color.defaultNavmenuTextColor;
        public static final int updateScreenColor = R.color.updateScreenColor;
    }

    /** Dimensions, and the integer menuPadding. */
    public static final class DimenIds {
        public static final int menuPadding = R.integer.menuPadding;
        public static final int navListItemTextHorizontalPadding = R.dimen.navListItemTextHorizontalPadding;
    }

    /** Drawables. */
    public static final class DrawableIds {
        public static final int bg_usermenu = R.drawable.bg_usermenu;
        public static final int busybox = R.drawable.busybox;
        public static final int menu_user = R.drawable.menu_user;
        public static final int menu_user_dark = R.drawable.menu_user_dark;
        public static final int notification_icon = R.drawable.notification_icon;
    }

    /** View ids; some also serve as tag keys. */
    public static final class Id {
        public static final int anchor = R.id.anchor;
        public static final int boringWebViewWV = R.id.boringWebViewWV;
        public static final int bottomBarLoader = R.id.bottomBarLoader;
        public static final int bottomBarLoaderText = R.id.bottomBarLoaderText;
        public static final int bottomBarRefreshButton = R.id.bottomBarRefreshButton;
        public static final int busyBox = R.id.busyBox;
        public static final int content_frame = R.id.content_frame;
        public static final int customViewContainer = R.id.customViewContainer;
        public static final int dlg_choices = R.id.dlg_choices;
        public static final int drawer_layout = R.id.drawer_layout;
        public static final int errorActivityDescriptionText = R.id.errorActivityDescriptionText;
        public static final int errorActivityDescriptionWebView = R.id.errorActivityDescriptionWebView;
        public static final int errorActivityTitleText = R.id.errorActivityTitleText;
        public static final int fullScreenLoadingContainer = R.id.fullScreenLoadingContainer;
        public static final int left_drawer = R.id.left_drawer;
        public static final int left_drawer_empty = R.id.left_drawer_empty;
        public static final int left_drawer_list = R.id.left_drawer_list;
        public static final int login_bottomBarLoader = R.id.login_bottomBarLoader;
        public static final int login_wview = R.id.login_wview;
        public static final int loginLoader = R.id.loginLoader;
        public static final int menu_profile = R.id.menu_profile;
        public static final int navmenuItemIcon = R.id.navmenuItemIcon;
        public static final int navmenuItemSubtitle = R.id.navmenuItemSubtitle;
        public static final int navmenuItemTitle = R.id.navmenuItemTitle;
        public static final int navMenuTextContainer = R.id.navMenuTextContainer;
        public static final int pullToRefreshContainer = R.id.pullToRefreshContainer;
        public static final int snack_busyBox = R.id.snack_busyBox;
        public static final int splashBackground = R.id.splashBackground;
        public static final int splashBusyBox = R.id.splashBusyBox;
        public static final int splashTextView = R.id.splashTextView;
        public static final int toolbar = R.id.toolbar;
    }

    /** Layouts. */
    public static final class LayoutIds {
        public static final int activity_error = R.layout.activity_error;
        public static final int activity_login = R.layout.activity_login;
        public static final int activity_module = R.layout.activity_module;
        public static final int bottom_bar_loader = R.layout.bottom_bar_loader;
        public static final int fragment_kgo = R.layout.fragment_kgo;
        public static final int fragment_login = R.layout.fragment_login;
        public static final int fragment_simple_dialog = R.layout.fragment_simple_dialog;
        public static final int full_screen_loader = R.layout.full_screen_loader;
        public static final int navmenu_footer = R.layout.navmenu_footer;
        public static final int navmenu_item = R.layout.navmenu_item;
        public static final int navmenu_new_footer = R.layout.navmenu_new_footer;
        public static final int navmenu_search_view = R.layout.navmenu_search_view;
        public static final int navmenu_section_empty = R.layout.navmenu_section_empty;
        public static final int navmenu_section_heading = R.layout.navmenu_section_heading;
        public static final int snackbar_loader = R.layout.snackbar_loader;
        public static final int splash = R.layout.splash;
    }

    /** Menus. */
    public static final class MenuIds {
        public static final int menu_module_activity = R.menu.menu_module_activity;
    }

    /** Raw files: the page script and the server-gone page. */
    public static final class RawIds {
        public static final int post_interceptor = R.raw.post_interceptor;
        public static final int server_gone = R.raw.server_gone;
    }

    /** Strings; refresh and confirm_credential_msg also serve as tag keys. */
    public static final class StringIds {
        public static final int app_name = R.string.app_name;
        public static final int btn_continue = R.string.btn_continue;
        public static final int camera_disabled_body = R.string.camera_disabled_body;
        public static final int camera_intro = R.string.camera_intro;
        public static final int camera_title = R.string.camera_title;
        public static final int channel_name = R.string.channel_name;
        public static final int close_drawer = R.string.close_drawer;
        public static final int common_retry = R.string.common_retry;
        public static final int common_settings = R.string.common_settings;
        public static final int common_updating = R.string.common_updating;
        public static final int confirm_credential_msg = R.string.confirm_credential_msg;
        public static final int dialog_choose_application = R.string.dialog_choose_application;
        public static final int error_bad_address = R.string.error_bad_address;
        public static final int error_bad_address_detail = R.string.error_bad_address_detail;
        public static final int error_connection_not_established = R.string.error_connection_not_established;
        public static final int error_connection_not_established_detail = R.string.error_connection_not_established_detail;
        public static final int error_json_parse = R.string.error_json_parse;
        public static final int error_json_parse_detail = R.string.error_json_parse_detail;
        public static final int error_location_disabled = R.string.error_location_disabled;
        public static final int error_location_timeout = R.string.error_location_timeout;
        public static final int error_location_timeout_detail = R.string.error_location_timeout_detail;
        public static final int error_not_connected = R.string.error_not_connected;
        public static final int error_not_connected_detail = R.string.error_not_connected_detail;
        public static final int error_server_not_kurogo = R.string.error_server_not_kurogo;
        public static final int error_server_not_kurogo_detail = R.string.error_server_not_kurogo_detail;
        public static final int error_server_not_supported = R.string.error_server_not_supported;
        public static final int error_server_not_supported_detail = R.string.error_server_not_supported_detail;
        public static final int error_site_switch_failed = R.string.error_site_switch_failed;
        public static final int error_site_switch_failed_description = R.string.error_site_switch_failed_description;
        public static final int error_too_many_redirects = R.string.error_too_many_redirects;
        public static final int error_unsupported_bridge = R.string.error_unsupported_bridge;
        public static final int error_unsupported_bridge_detail = R.string.error_unsupported_bridge_detail;
        public static final int error_webbridge = R.string.error_webbridge;
        public static final int file_chooser_upload_image = R.string.file_chooser_upload_image;
        public static final int fingerprint_auth_failed = R.string.fingerprint_auth_failed;
        public static final int fingerprint_optin_title = R.string.fingerprint_optin_title;
        public static final int fprint_optin_prompt = R.string.fprint_optin_prompt;
        public static final int generic_error_description = R.string.generic_error_description;
        public static final int generic_error_page_title = R.string.generic_error_page_title;
        public static final int location_perm_body = R.string.location_perm_body;
        public static final int location_perm_rqrd_body = R.string.location_perm_rqrd_body;
        public static final int location_perm_rqrd_body_no_retry = R.string.location_perm_rqrd_body_no_retry;
        public static final int location_title = R.string.location_title;
        public static final int new_message_from = R.string.new_message_from;
        public static final int no = R.string.no;
        public static final int open_drawer = R.string.open_drawer;
        public static final int opt_body = R.string.opt_body;
        public static final int opt_title = R.string.opt_title;
        public static final int refresh = R.string.refresh;
        public static final int reload = R.string.reload;
        public static final int server_not_configured_title = R.string.server_not_configured_title;
        public static final int share_dialog_title = R.string.share_dialog_title;
        public static final int showing_offline_content = R.string.showing_offline_content;
        public static final int toast_starting_download = R.string.toast_starting_download;
        public static final int updateScreen = R.string.updateScreen;
        public static final int yes = R.string.yes;
    }

    /** Themes. */
    public static final class StyleIds {
        public static final int AppTheme = R.style.AppTheme;
        public static final int DarkAppTheme = R.style.DarkAppTheme;
    }
}
