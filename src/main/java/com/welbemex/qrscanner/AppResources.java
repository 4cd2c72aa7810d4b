/*
 * Holds the integer identifiers that the app passes to Android's getString to fetch its text,
 * grouped in one nested class so callers write AppResources.Strings.name. QRScannerActivity reads
 * three of them: help_text as the scan prompt, generic_error_page_title as an error dialog title
 * and common_retry as a button label. Nothing here holds state or runs code. Every member is a
 * static final int set to a literal, so the Java compiler copies each value into the calling
 * class, and a changed value takes effect in a caller only after that caller is recompiled too.
 */
package com.welbemex.qrscanner;

/**
 * Declared final, with only a nested holder class and no instance members, so it works purely as a
 * namespace and is never instantiated.
 */
public final class AppResources {
	/**
	 * Each of the 161 constants is one greater than the one before it, and the names run in
	 * ascending character order. The first, abc_action_bar_home_description at 2131623936, and the
	 * last, zxing_msg_default_status at 2131624096, differ by 160. Keep every value distinct: if
	 * two names shared a value, getString would return the same text for both.
	 */
	public final static class Strings {
		/**
		 * The abc_ entries form one contiguous run of 29 values, from 2131623936 here to
		 * 2131623964 at abc_toolbar_collapse_description. app_name follows immediately at
		 * 2131623965.
		 */
		public static final int abc_action_bar_home_description = 2131623936;
		public static final int abc_action_bar_up_description = 2131623937;
		public static final int abc_action_menu_overflow_description = 2131623938;
		public static final int abc_action_mode_done = 2131623939;
		public static final int abc_activity_chooser_view_see_all = 2131623940;
		public static final int abc_activitychooserview_choose_application = 2131623941;
		public static final int abc_capital_off = 2131623942;
		public static final int abc_capital_on = 2131623943;
		public static final int abc_font_family_body_1_material = 2131623944;
		public static final int abc_font_family_body_2_material = 2131623945;
		public static final int abc_font_family_button_material = 2131623946;
		public static final int abc_font_family_caption_material = 2131623947;
		public static final int abc_font_family_display_1_material = 2131623948;
		public static final int abc_font_family_display_2_material = 2131623949;
		public static final int abc_font_family_display_3_material = 2131623950;
		public static final int abc_font_family_display_4_material = 2131623951;
		public static final int abc_font_family_headline_material = 2131623952;
		public static final int abc_font_family_menu_material = 2131623953;
		public static final int abc_font_family_subhead_material = 2131623954;
		public static final int abc_font_family_title_material = 2131623955;
		public static final int abc_search_hint = 2131623956;
		public static final int abc_searchview_description_clear = 2131623957;
		public static final int abc_searchview_description_query = 2131623958;
		public static final int abc_searchview_description_search = 2131623959;
		public static final int abc_searchview_description_submit = 2131623960;
		public static final int abc_searchview_description_voice = 2131623961;
		public static final int abc_shareactionprovider_share_with = 2131623962;
		public static final int abc_shareactionprovider_share_with_application = 2131623963;
		public static final int abc_toolbar_collapse_description = 2131623964;
		/**
		 * Inserting a name inside the sequence and renumbering the names after it would change
		 * values that callers have already inlined, so every class using them would need a
		 * rebuild. A new constant must take a value not already used.
		 */
		public static final int app_name = 2131623965;
		public static final int appbar_scrolling_view_behavior = 2131623966;
		public static final int append_credentials = 2131623967;
		public static final int bottom_sheet_behavior = 2131623968;
		public static final int browser_back = 2131623969;
		public static final int browser_forward = 2131623970;
		public static final int btn_continue = 2131623971;
		public static final int camera_disabled_body = 2131623972;
		public static final int camera_intro = 2131623973;
		public static final int camera_perm = 2131623974;
		public static final int camera_perm_body = 2131623975;
		public static final int camera_title = 2131623976;
		public static final int channel_name = 2131623977;
		public static final int character_counter_pattern = 2131623978;
		public static final int close_drawer = 2131623979;
		/**
		 * The common_google_play_services_ entries are 15 consecutive values, from 2131623980 to
		 * 2131623994. They are read by no code in the activity.
		 */
		public static final int common_google_play_services_enable_button = 2131623980;
		public static final int common_google_play_services_enable_text = 2131623981;
		public static final int common_google_play_services_enable_title = 2131623982;
		public static final int common_google_play_services_install_button = 2131623983;
		public static final int common_google_play_services_install_text = 2131623984;
		public static final int common_google_play_services_install_title = 2131623985;
		public static final int common_google_play_services_notification_channel_name = 2131623986;
		public static final int common_google_play_services_notification_ticker = 2131623987;
		public static final int common_google_play_services_unknown_issue = 2131623988;
		public static final int common_google_play_services_unsupported_text = 2131623989;
		public static final int common_google_play_services_update_button = 2131623990;
		public static final int common_google_play_services_update_text = 2131623991;
		public static final int common_google_play_services_update_title = 2131623992;
		public static final int common_google_play_services_updating_text = 2131623993;
		public static final int common_google_play_services_wear_update_text = 2131623994;
		public static final int common_loading = 2131623995;
		public static final int common_open_on_phone = 2131623996;
		/**
		 * common_retry, 2131623997, labels the positive button of the error dialog in
		 * QRScannerActivity. That button's handler starts a new scan.
		 */
		public static final int common_retry = 2131623997;
		public static final int common_settings = 2131623998;
		public static final int common_signin_button_text = 2131623999;
		public static final int common_signin_button_text_long = 2131624000;
		public static final int common_updating = 2131624001;
		public static final int confirm_credential_msg = 2131624002;
		public static final int content_loading_indicator = 2131624003;
		public static final int content_refresh_button = 2131624004;
		public static final int credentials = 2131624005;
		public static final int dialog_choose_application = 2131624006;
		public static final int error_bad_address = 2131624007;
		public static final int error_bad_address_detail = 2131624008;
		public static final int error_connection_not_established = 2131624009;
		public static final int error_connection_not_established_detail = 2131624010;
		public static final int error_json_parse = 2131624011;
		public static final int error_json_parse_detail = 2131624012;
		public static final int error_location_disabled = 2131624013;
		public static final int error_location_timeout = 2131624014;
		public static final int error_location_timeout_detail = 2131624015;
		public static final int error_not_connected = 2131624016;
		public static final int error_not_connected_detail = 2131624017;
		public static final int error_server_not_kurogo = 2131624018;
		public static final int error_server_not_kurogo_detail = 2131624019;
		public static final int error_server_not_supported = 2131624020;
		public static final int error_server_not_supported_detail = 2131624021;
		public static final int error_site_switch_failed = 2131624022;
		public static final int error_site_switch_failed_description = 2131624023;
		public static final int error_too_many_redirects = 2131624024;
		public static final int error_unsupported_bridge = 2131624025;
		public static final int error_unsupported_bridge_detail = 2131624026;
		public static final int error_webbridge = 2131624027;
		public static final int feature_disabled_body = 2131624028;
		public static final int file_chooser_upload_image = 2131624029;
		public static final int fingerprint_auth_failed = 2131624030;
		public static final int fingerprint_auth_success = 2131624031;
		public static final int fingerprint_opt_in_title = 2131624032;
		public static final int fingerprint_optin_title = 2131624033;
		public static final int fprint_body = 2131624034;
		public static final int fprint_optin_prompt = 2131624035;
		public static final int fprint_prompt = 2131624036;
		public static final int gcm_fallback_notification_channel_label = 2131624037;
		/**
		 * generic_error_page_title, two entries below, is the title of the dialog
		 * QRScannerActivity shows when no app can open a scanned URI. generic_error_description,
		 * generic_error_title and it are separate identifiers, so swapping one for another changes
		 * which text is looked up.
		 */
		public static final int generic_error_description = 2131624038;
		public static final int generic_error_page_title = 2131624039;
		public static final int generic_error_title = 2131624040;
		public static final int google_play_services_button_ignore = 2131624041;
		public static final int google_play_services_disabled = 2131624042;
		public static final int google_play_services_missing = 2131624043;
		public static final int google_play_services_update_required = 2131624044;
		/**
		 * help_text, 2131624045, goes through getString to IntentIntegrator.setPrompt in
		 * QRScannerActivity.onCreate, so it is the prompt shown while the scanner is open.
		 */
		public static final int help_text = 2131624045;
		public static final int http_error_bad_request = 2131624046;
		public static final int http_error_internal_server_error = 2131624047;
		public static final int http_error_server_gone = 2131624048;
		public static final int location_perm_body = 2131624049;
		public static final int location_perm_rqrd_body = 2131624050;
		public static final int location_perm_rqrd_body_no_retry = 2131624051;
		public static final int location_title = 2131624052;
		public static final int new_message_from = 2131624053;
		public static final int no = 2131624054;
		public static final int open_drawer = 2131624055;
		public static final int open_external = 2131624056;
		public static final int open_menu = 2131624057;
		public static final int opt_body = 2131624058;
		public static final int opt_title = 2131624059;
		public static final int password_hint = 2131624060;
		public static final int password_toggle_content_description = 2131624061;
		public static final int path_password_eye = 2131624062;
		public static final int path_password_eye_mask_strike_through = 2131624063;
		public static final int path_password_eye_mask_visible = 2131624064;
		public static final int path_password_strike_through = 2131624065;
		public static final int profile_menu = 2131624066;
		public static final int pwd = 2131624067;
		public static final int refresh = 2131624068;
		public static final int reload = 2131624069;
		public static final int search_menu_title = 2131624070;
		public static final int search_no_results = 2131624071;
		public static final int search_try_again = 2131624072;
		public static final int server_not_configured_title = 2131624073;
		public static final int share_dialog_title = 2131624074;
		public static final int showing_offline_content = 2131624075;
		public static final int splashscreen_location = 2131624076;
		public static final int splashscreen_logo_descriptor = 2131624077;
		public static final int status_bar_notification_info_overflow = 2131624078;
		public static final int toast_starting_download = 2131624079;
		public static final int updateScreen = 2131624080;
		public static final int url_browser = 2131624081;
		public static final int url_cancel = 2131624082;
		public static final int url_copy = 2131624083;
		public static final int url_forward = 2131624084;
		public static final int url_open = 2131624085;
		public static final int url_refresh = 2131624086;
		public static final int use_pin = 2131624087;
		public static final int use_print = 2131624088;
		public static final int username_hint = 2131624089;
		public static final int web_bridge_add_contact = 2131624090;
		public static final int write_perm = 2131624091;
		public static final int yes = 2131624092;
		/**
		 * The zxing_ entries close the sequence and end at 2131624096. QRScannerActivity reads
		 * none of them directly.
		 */
		public static final int zxing_app_name = 2131624093;
		public static final int zxing_button_ok = 2131624094;
		public static final int zxing_msg_camera_framework_bug = 2131624095;
		public static final int zxing_msg_default_status = 2131624096;
	}
}
