/*
 * Maps names to fixed int identifiers, one public static field per name, grouped by prefixes such
 * as action_, auth_, business_, fragment_, history_ and time_filter_. Every value is an int
 * literal, and values rise in declaration order, in some places one apart and in others with gaps.
 * No field is final, so any code can reassign one at runtime, and later reads anywhere then see
 * the new value. The class declares no methods or constructor and is read only through its static
 * fields.
 */
package unnamed;

/**
 * Because the fields are static but not final, none is a compile-time constant, so none can be
 * used as a case label in a switch or in an annotation; compare them with if or equals-style
 * checks instead.
 */
public abstract class AppStringIds {
    /**
     * APP_NAME and app_name differ only by case and hold different values, 2131951616 and
     * 2131951651, so using one for the other silently yields the wrong identifier.
     */
    public static int APP_NAME = 2131951616;
    /**
     * The action_ fields are consecutive, 2131951644 through 2131951648, one apart in declaration
     * order.
     */
    public static int action_continue = 2131951644;
    public static int action_http_error = 2131951645;
    public static int action_skip = 2131951646;
    public static int action_unexpected = 2131951647;
    public static int action_update = 2131951648;
    public static int all_reviews = 2131951649;
    public static int app_name = 2131951651;
    /**
     * appointment_canceled_succesfully is 2131951653, and the appointment_warnings_ fields follow
     * with no gap, 2131951654 through 2131951660.
     */
    public static int appointment_canceled_succesfully = 2131951653;
    public static int appointment_warnings_change_forbid = 2131951654;
    public static int appointment_warnings_delay_change_forbid = 2131951655;
    public static int appointment_warnings_delay_delete_forbid = 2131951656;
    public static int appointment_warnings_delete_forbid = 2131951657;
    public static int appointment_warnings_dialog_title = 2131951658;
    public static int appointment_warnings_view_title = 2131951659;
    public static int appointment_warnings_view_title_with_dial = 2131951660;
    /**
     * The auth_ fields run without gaps from 2131951661 to 2131951673, and base_auth_title and
     * base_error continue the run at 2131951674 and 2131951675.
     */
    public static int auth_code_sent = 2131951661;
    public static int auth_confirm_phone_action = 2131951662;
    public static int auth_confirm_phone_title = 2131951663;
    public static int auth_confirmation_des = 2131951664;
    public static int auth_confirmation_info_check = 2131951665;
    public static int auth_enter_code = 2131951666;
    public static int auth_error_code = 2131951667;
    public static int auth_error_phone_verification = 2131951668;
    public static int auth_finish_action = 2131951669;
    public static int auth_finish_desc = 2131951670;
    public static int auth_finish_title = 2131951671;
    public static int auth_info_check = 2131951672;
    public static int auth_phone_incorrect = 2131951673;
    public static int base_auth_title = 2131951674;
    public static int base_error = 2131951675;
    public static int beauty_in_one_click = 2131951676;
    public static int before = 2131951677;
    public static int book = 2131951678;
    /**
     * After book at 2131951678 the values jump to 2131951684, and the business_ fields then run
     * consecutively to 2131951696.
     */
    public static int business_all = 2131951684;
    public static int business_anonymous_reviewer = 2131951685;
    public static int business_closed = 2131951686;
    public static int business_closes_soon = 2131951687;
    public static int business_from_search = 2131951688;
    public static int business_max_check = 2131951689;
    public static int business_open = 2131951690;
    public static int business_request_add = 2131951691;
    public static int business_request_empty = 2131951692;
    public static int business_request_hint = 2131951693;
    public static int business_request_thanks = 2131951694;
    public static int business_request_title = 2131951695;
    public static int business_service_inactive = 2131951696;
    public static int calendar_event_title = 2131951698;
    /**
     * Names with cancelation_ and cancellation_ are separate fields with separate values,
     * 2131951706 to 2131951707 and 2131951708 to 2131951709, so a search by name for related
     * entries has to cover both forms.
     */
    public static int cancelation_reason = 2131951706;
    public static int cancelation_reason_is_required = 2131951707;
    public static int cancellation_error = 2131951708;
    public static int cancellation_hint = 2131951709;
    public static int choose_city = 2131951713;
    public static int city_chooser_hint = 2131951714;
    public static int closed = 2131951716;
    /**
     * Like its neighbours this holds only an int, 2131951717, not text.
     */
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131951717;
    public static int confirmation_auth_desc = 2131951736;
    public static int confirmation_auth_title = 2131951737;
    public static int confirmation_sms_incorrect = 2131951738;
    public static int confirmation_sms_sent = 2131951739;
    public static int confirmation_text = 2131951740;
    public static int confirmation_to_main = 2131951741;
    public static int confirmation_toolbar = 2131951742;
    /**
     * Each date_filter_title_ value is its matching date_filter_hint_ value plus four, since both
     * runs list anyday, choosed, today and tomorrow in the same order: hint_today is 2131951746
     * and title_today is 2131951750. The offset holds only for these literals and stops holding if
     * any of them is reassigned.
     */
    public static int date_filter_hint_anyday = 2131951744;
    public static int date_filter_hint_choosed = 2131951745;
    public static int date_filter_hint_today = 2131951746;
    public static int date_filter_hint_tomorrow = 2131951747;
    public static int date_filter_title_anyday = 2131951748;
    public static int date_filter_title_choosed = 2131951749;
    public static int date_filter_title_today = 2131951750;
    public static int date_filter_title_tomorrow = 2131951751;
    public static int datepicker_appointment_succesfully_changed = 2131951752;
    public static int datepicker_rechedule = 2131951753;
    /**
     * The datetime_title_ fields are consecutive, day 2131951754, morning 2131951755 and night
     * 2131951756, in name order rather than time-of-day order.
     */
    public static int datetime_title_day = 2131951754;
    public static int datetime_title_morning = 2131951755;
    public static int datetime_title_night = 2131951756;
    public static int day = 2131951757;
    public static int days = 2131951758;
    public static int days_for = 2131951759;
    /**
     * default_notification_channel_id and default_web_client_id hold plain ints, 2131951760 and
     * 2131951761, like every other field here; no channel or client text is stored in this class.
     */
    public static int default_notification_channel_id = 2131951760;
    public static int default_web_client_id = 2131951761;
    public static int email_app_not_found = 2131951762;
    public static int email_title = 2131951763;
    public static int empty_history = 2131951764;
    public static int error_incorrect_email = 2131951767;
    public static int error_incorrect_name_length = 2131951768;
    public static int error_internet_connection = 2131951769;
    public static int error_server_unavailable = 2131951770;
    public static int faq = 2131951777;
    public static int favorites_added = 2131951778;
    public static int favorites_removed = 2131951779;
    public static int favorites_user_unavailable = 2131951780;
    public static int firebase_database_url = 2131951782;
    /**
     * Every field from here through fragment_user_reviews_text is exactly one greater than the one
     * before it, 2131951783 to 2131951863, so inserting a field in this block with a literal value
     * breaks the run.
     */
    public static int fragment_business_appointment_addressTitle_text = 2131951783;
    public static int fragment_business_appointment_bottomSelect_text = 2131951784;
    public static int fragment_business_appointment_calendarAction_text = 2131951785;
    public static int fragment_business_appointment_editDateTimeAction_text = 2131951786;
    public static int fragment_business_detail_actionAllReviews_text = 2131951787;
    public static int fragment_business_detail_addressTitle_text = 2131951788;
    public static int fragment_business_detail_bottomSelect_text = 2131951789;
    public static int fragment_business_detail_favoriteAction_text = 2131951790;
    public static int fragment_business_detail_reviewsTitle_text = 2131951791;
    public static int fragment_business_detail_textView4_text = 2131951792;
    public static int fragment_business_detail_typesTitle_text = 2131951793;
    public static int fragment_cancellation_confirmation_cancelAction_text = 2131951794;
    public static int fragment_cancellation_confirmation_rescheduleAction_text = 2131951795;
    public static int fragment_cancellation_confirmation_title_text = 2131951796;
    public static int fragment_cancellation_confirmation_topperViewTitle_text = 2131951797;
    public static int fragment_cancellation_reason_cancelConfirmAction_text = 2131951798;
    public static int fragment_cancellation_reason_questionTip_text = 2131951799;
    public static int fragment_datepicker_emptyTitle_text = 2131951800;
    public static int fragment_datetime_filters_anyDateFilter_text = 2131951801;
    public static int fragment_datetime_filters_anyTimeFilter_text = 2131951802;
    public static int fragment_datetime_filters_bottomSelect_text = 2131951803;
    public static int fragment_datetime_filters_chooseDateFilter_text = 2131951804;
    public static int fragment_datetime_filters_dateTitle_text = 2131951805;
    public static int fragment_datetime_filters_textView4_text = 2131951806;
    public static int fragment_datetime_filters_timeDayFilter_text = 2131951807;
    public static int fragment_datetime_filters_timeEveningFilter_text = 2131951808;
    public static int fragment_datetime_filters_timeMorningFilter_text = 2131951809;
    public static int fragment_datetime_filters_todayFilter_text = 2131951810;
    public static int fragment_datetime_filters_tomorrowFilter_text = 2131951811;
    public static int fragment_faq_helpAction_text = 2131951812;
    public static int fragment_faq_help_text = 2131951813;
    public static int fragment_favorites_emptyStateMessageBottom_text = 2131951814;
    public static int fragment_favorites_emptyStateMessage_text = 2131951815;
    public static int fragment_favorites_emptyStateTitle_text = 2131951816;
    public static int fragment_favorites_title_text = 2131951817;
    /**
     * The two fragment_force_update_ fields end without the _text or _hint suffix used by their
     * neighbours, so lookups by suffix pattern will not find them.
     */
    public static int fragment_force_update_description = 2131951818;
    public static int fragment_force_update_title = 2131951819;
    public static int fragment_global_search_emptyTitle_text = 2131951820;
    public static int fragment_history_details_actionDial_text = 2131951821;
    public static int fragment_history_details_actionProfile_text = 2131951822;
    public static int fragment_history_details_addressTitle_text = 2131951823;
    public static int fragment_history_details_calendarAction_text = 2131951824;
    public static int fragment_history_details_cancelAction_text = 2131951825;
    public static int fragment_history_details_editDateTimeAction_text = 2131951826;
    public static int fragment_history_title_text = 2131951827;
    public static int fragment_listing_emptyTitle_text = 2131951828;
    public static int fragment_listing_filtersSelector_text = 2131951829;
    public static int fragment_listing_mapButton_text = 2131951830;
    public static int fragment_login_bottomSelect_text = 2131951831;
    public static int fragment_login_description_text = 2131951832;
    public static int fragment_login_email_hint = 2131951833;
    public static int fragment_login_fullName_hint = 2131951834;
    public static int fragment_login_privacyPolicyCheck_text = 2131951835;
    public static int fragment_login_textView2_text = 2131951836;
    public static int fragment_login_title_text = 2131951837;
    public static int fragment_phone_confirmation_description_text = 2131951838;
    public static int fragment_phone_confirmation_title_text = 2131951839;
    public static int fragment_review_dialog_cancelAction_text = 2131951840;
    public static int fragment_review_dialog_description_text = 2131951841;
    public static int fragment_review_dialog_isAnonymous_text = 2131951842;
    public static int fragment_review_dialog_sendAction_text = 2131951843;
    public static int fragment_review_dialog_textReview_hint = 2131951844;
    public static int fragment_review_dialog_textView_text = 2131951845;
    public static int fragment_reviews_emptyTitle_text = 2131951846;
    public static int fragment_services_title_text = 2131951847;
    public static int fragment_sort_filters_bottomCancel_text = 2131951848;
    public static int fragment_sort_filters_bottomSelect_text = 2131951849;
    public static int fragment_sort_filters_priceFilterAny_text = 2131951850;
    public static int fragment_sort_filters_priceFilterOne_text = 2131951851;
    public static int fragment_sort_filters_priceFilterThree_text = 2131951852;
    public static int fragment_sort_filters_priceFilterTwo_text = 2131951853;
    public static int fragment_sort_filters_priceTitle_text = 2131951854;
    public static int fragment_sort_filters_title_text = 2131951855;
    public static int fragment_staff_bottomSelect_text = 2131951856;
    public static int fragment_user_add_business_text = 2131951857;
    public static int fragment_user_help_text = 2131951858;
    public static int fragment_user_info_text = 2131951859;
    public static int fragment_user_login_text = 2131951860;
    public static int fragment_user_logout_text = 2131951861;
    public static int fragment_user_privacy_text = 2131951862;
    public static int fragment_user_reviews_text = 2131951863;
    /**
     * The weekday fields are scattered, not consecutive: monday is 2131951946, tusday 2131952087,
     * wednesday 2131952090, thursday 2131952072, friday 2131951864, saturday 2131952046 and sunday
     * 2131952070. A weekday therefore cannot be found by adding an offset to monday, and the
     * values do not follow weekday order.
     */
    public static int friday = 2131951864;
    /**
     * gcm_defaultSenderId is 2131951865. The google_ fields that follow, google_api_key through
     * google_storage_bucket, are consecutive ints from 2131951873 to 2131951877 and hold
     * identifiers only, not the key or bucket text.
     */
    public static int gcm_defaultSenderId = 2131951865;
    public static int global_search_empty_desc = 2131951866;
    public static int global_search_hint = 2131951867;
    public static int global_search_no_results_desc = 2131951868;
    public static int global_search_salons = 2131951869;
    public static int global_search_searched_salons = 2131951870;
    public static int global_search_searched_services = 2131951871;
    public static int global_search_services = 2131951872;
    public static int google_api_key = 2131951873;
    public static int google_app_id = 2131951874;
    public static int google_crash_reporting_api_key = 2131951875;
    public static int google_maps_key = 2131951876;
    public static int google_storage_bucket = 2131951877;
    /**
     * The history_ fields run without gaps from 2131951879 to 2131951888, and hour follows at
     * 2131951889.
     */
    public static int history_go_to_services_screen = 2131951879;
    public static int history_header_now = 2131951880;
    public static int history_header_past = 2131951881;
    public static int history_not_logged_user_desc = 2131951882;
    public static int history_reason_empty = 2131951883;
    public static int history_repeat = 2131951884;
    public static int history_succesfull_appointment = 2131951885;
    public static int history_yesterday = 2131951886;
    public static int history_yours_review = 2131951887;
    public static int history_yours_review_title = 2131951888;
    public static int hour = 2131951889;
    public static int in_favorites = 2131951891;
    /**
     * The include_ and item_ fields are consecutive, 2131951892 to 2131951899.
     */
    public static int include_book_info_canceledTitle_text = 2131951892;
    public static int include_book_info_priceTitle_text = 2131951893;
    public static int include_book_info_topperViewTitle_text = 2131951894;
    public static int include_rating_view_addReview_text = 2131951895;
    public static int include_rating_view_ratingViewTitle_text = 2131951896;
    public static int item_business_showAllAction_text = 2131951897;
    public static int item_history_current_showAllAction_text = 2131951898;
    public static int item_service_showAll_text = 2131951899;
    /**
     * km and meters are far apart, 2131951901 and 2131951944, so neither can be derived from the
     * other by a small offset.
     */
    public static int km = 2131951901;
    public static int listing_anyday = 2131951902;
    public static int listing_filters = 2131951903;
    public static int listing_we_need_gps_for_distance = 2131951904;
    public static int meters = 2131951944;
    public static int minute = 2131951945;
    public static int monday = 2131951946;
    public static int my_reviews = 2131952013;
    public static int no_reviews = 2131952017;
    public static int ok_dialog_action = 2131952018;
    public static int ok_dialog_title = 2131952019;
    /**
     * Each onboarding_title_ value is its matching onboarding_hint_ value plus three: hint_1 is
     * 2131952020 and title_1 is 2131952023, up to hint_3 at 2131952022 and title_3 at 2131952025.
     */
    public static int onboarding_hint_1 = 2131952020;
    public static int onboarding_hint_2 = 2131952021;
    public static int onboarding_hint_3 = 2131952022;
    public static int onboarding_title_1 = 2131952023;
    public static int onboarding_title_2 = 2131952024;
    public static int onboarding_title_3 = 2131952025;
    public static int opens_soon = 2131952026;
    /**
     * Values follow the field order any, one, three, two, not a numeric order: price_filter_three
     * is 2131952035 and price_filter_two is 2131952036. The fragment_sort_filters_priceFilter
     * fields, 2131951850 to 2131951853, follow the same order, so comparing these ints does not
     * rank price levels.
     */
    public static int price_filter_any = 2131952033;
    public static int price_filter_one = 2131952034;
    public static int price_filter_three = 2131952035;
    public static int price_filter_two = 2131952036;
    /**
     * The price_prefix_ fields are consecutive, empty 2131952037, from 2131952038 and till
     * 2131952039.
     */
    public static int price_prefix_empty = 2131952037;
    public static int price_prefix_from = 2131952038;
    public static int price_prefix_till = 2131952039;
    public static int project_id = 2131952040;
    public static int request_add_salon = 2131952041;
    public static int request_question = 2131952042;
    public static int reschedule_error = 2131952043;
    public static int review_make_stars = 2131952044;
    public static int reviews = 2131952045;
    public static int saturday = 2131952046;
    public static int services_title_list = 2131952051;
    /**
     * The sort_filter_ fields, 2131952054 to 2131952057, are followed with no gap by the
     * sort_location_dialog_ fields, 2131952058 to 2131952064.
     */
    public static int sort_filter_best = 2131952054;
    public static int sort_filter_location = 2131952055;
    public static int sort_filter_max_price = 2131952056;
    public static int sort_filter_min_price = 2131952057;
    public static int sort_location_dialog_action = 2131952058;
    public static int sort_location_dialog_cancel = 2131952059;
    public static int sort_location_dialog_decs1 = 2131952060;
    public static int sort_location_dialog_desc2 = 2131952061;
    public static int sort_location_dialog_error = 2131952062;
    public static int sort_location_dialog_title1 = 2131952063;
    public static int sort_location_dialog_title2 = 2131952064;
    public static int staff_action = 2131952065;
    public static int staff_any_desc = 2131952066;
    public static int staff_any_staff = 2131952067;
    public static int start = 2131952068;
    public static int sunday = 2131952070;
    public static int thanks_review = 2131952071;
    public static int thursday = 2131952072;
    /**
     * As with the date filters, each time_filter_title_ value is its matching time_filter_hint_
     * value plus four: hint_anytime is 2131952073 and title_anytime is 2131952077.
     */
    public static int time_filter_hint_anytime = 2131952073;
    public static int time_filter_hint_day = 2131952074;
    public static int time_filter_hint_evening = 2131952075;
    public static int time_filter_hint_morning = 2131952076;
    public static int time_filter_title_anytime = 2131952077;
    public static int time_filter_title_day = 2131952078;
    public static int time_filter_title_evening = 2131952079;
    public static int time_filter_title_morning = 2131952080;
    /**
     * The title_ fields are consecutive, 2131952081 through 2131952085.
     */
    public static int title_activity_maps = 2131952081;
    public static int title_calendar = 2131952082;
    public static int title_favorites = 2131952083;
    public static int title_home = 2131952084;
    public static int title_profile = 2131952085;
    public static int to_favorites = 2131952086;
    public static int tusday = 2131952087;
    public static int user_loged_out_state_desc = 2131952088;
    public static int user_loged_out_state_title = 2131952089;
    public static int wednesday = 2131952090;
    /**
     * word_in holds the largest value in the class, 2131952091.
     */
    public static int word_in = 2131952091;
}
