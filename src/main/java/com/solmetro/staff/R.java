package com.solmetro.staff;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 2131296271;

    public static int tagline = 2131296581;

    public static int home_title = 2131296361;

    public static int home_brand_line = 2131296360;

    public static int profile_title = 2131296516;

    public static int my_patients = 2131296442;

    public static int products_title = 2131296515;

    public static int open_admin = 2131296451;

    public static int admin_title = 2131296268;

    public static int admin_nav_audit_hint = 2131296265;

    public static int admin_nav_ops_hint = 2131296266;

    public static int admin_nav_users_hint = 2131296267;

    public static int sign_out = 2131296550;

    public static int orders_title = 2131296472;

    public static int tools_title = 2131296597;

    public static int tool_hint_orders = 2131296592;

    public static int tool_hint_guidance = 2131296591;

    public static int tool_hint_patients = 2131296593;

    public static int tool_hint_patients_empty = 2131296594;

    public static int tool_hint_shop = 2131296596;

    public static int open_orders = 2131296453;

    public static int open_patients = 2131296454;

    public static int open_shop = 2131296455;

    public static int open_guidance = 2131296452;

    public static int role_no_orders = 2131296533;

    public static int role_no_patients = 2131296534;

    public static int role_no_admin = 2131296531;

    public static int role_no_guidance = 2131296532;

    public static int tool_hint_admin = 2131296590;

    public static int ops_empty_role = 2131296456;

    public static int role_no_shop = 2131296535;

    public static int queue_open_orders = 2131296523;

    public static int queue_open_orders_hint = 2131296524;

    public static int next_fulfilment = 2131296445;

    public static int no_fulfilment_moves = 2131296446;

    public static int patient_actions = 2131296476;

    public static int unassign = 2131296600;

    public static int assign_save = 2131296277;

    public static int assign_saved = 2131296278;

    public static int tab_active_assignments = 2131296579;

    public static int tab_all_patients = 2131296580;

    public static int search_patients = 2131296542;

    public static int filter_all = 2131296327;

    public static int filter_unpaid = 2131296331;

    public static int filter_open_fulfil = 2131296329;

    public static int filter_published = 2131296330;

    public static int filter_draft = 2131296328;

    public static int mark_paid = 2131296438;

    public static int assign_reason = 2131296275;

    public static int stock_left = 2131296576;

    public static int assignments_empty = 2131296282;

    public static int active_assignments = 2131296257;

    public static int language = 2131296378;

    public static int english = 2131296318;

    public static int urdu = 2131296613;

    public static int welcome = 2131296615;

    public static int continue_btn = 2131296310;

    public static int staff_login_title = 2131296556;

    public static int email = 2131296317;

    public static int send_otp = 2131296544;

    public static int otp_code = 2131296473;

    public static int verify_login = 2131296614;

    public static int theme_toggle = 2131296585;

    public static int search = 2131296541;

    public static int audit_title = 2131296285;

    public static int audit_hint = 2131296284;

    public static int audit_empty = 2131296283;

    public static int directory_title = 2131296315;

    public static int staff_cert_on_file = 2131296553;

    public static int kind_simple = 2131296377;

    public static int kind_bundle = 2131296376;

    public static int ops_title = 2131296462;

    public static int ops_report_title = 2131296461;

    public static int ops_report_hint = 2131296460;

    public static int ops_report_generated = 2131296459;

    public static int queue_assigned = 2131296517;

    public static int queue_assigned_hint = 2131296518;

    public static int queue_low_stock = 2131296519;

    public static int queue_low_stock_count = 2131296520;

    public static int queue_low_stock_detail_title = 2131296521;

    public static int queue_low_stock_none = 2131296522;

    public static int queue_unpaid = 2131296525;

    public static int queue_unpaid_hint = 2131296526;

    public static int ops_report_empty = 2131296457;

    public static int ops_report_empty_helper = 2131296458;

    public static int check_update = 2131296306;

    public static int update_available_title = 2131296605;

    public static int update_available_body = 2131296604;

    public static int update_now = 2131296611;

    public static int update_later = 2131296610;

    public static int update_downloading = 2131296607;

    public static int update_failed = 2131296608;

    public static int update_install_prompt = 2131296609;

    public static int update_up_to_date = 2131296612;

    public static int update_banner = 2131296606;

    public static int update_allow_installs = 2131296603;

    public static int build_on_profile = 2131296287;

    public static int build_label = 2131296286;

    public static int admin_hint = 2131296264;

    public static int staff_users_title = 2131296563;

    public static int staff_users_empty = 2131296562;

    public static int staff_active = 2131296552;

    public static int staff_inactive = 2131296555;

    public static int staff_user_detail = 2131296558;

    public static int staff_user_new = 2131296560;

    public static int staff_display_name = 2131296554;

    public static int staff_role = 2131296557;

    public static int staff_user_save = 2131296561;

    public static int staff_user_meta = 2131296559;

    public static int never_logged_in = 2131296444;

    public static int delete_staff = 2131296314;

    public static int role_label = 2131296530;

    public static int role_reason = 2131296536;

    public static int save_role = 2131296540;

    public static int sole_admin_note = 2131296551;

    public static int activate = 2131296256;

    public static int deactivate = 2131296311;

    public static int show_inactive = 2131296548;

    public static int hide_inactive = 2131296357;

    public static int show_password = 2131296549;

    public static int hide_password = 2131296358;

    public static int password = 2131296475;

    public static int err_validation = 2131296325;

    public static int err_otp_invalid = 2131296321;

    public static int err_staff_invalid = 2131296323;

    public static int err_staff_locked = 2131296324;

    public static int err_staff_email_not_allowed = 2131296322;

    public static int err_email_delivery_unavailable = 2131296319;

    public static int err_email_send_failed = 2131296320;

    public static int error_generic = 2131296326;

    public static int otp_sent = 2131296474;

    public static int guidance_title = 2131296352;

    public static int guidance_new = 2131296342;

    public static int guidance_edit = 2131296337;

    public static int guidance_save = 2131296350;

    public static int guidance_publish = 2131296347;

    public static int guidance_unpublish = 2131296355;

    public static int guidance_preview = 2131296345;

    public static int guidance_preview_hint = 2131296346;

    public static int guidance_category = 2131296336;

    public static int guidance_status = 2131296351;

    public static int guidance_title_en = 2131296353;

    public static int guidance_title_ur = 2131296354;

    public static int guidance_body_en = 2131296334;

    public static int guidance_body_ur = 2131296335;

    public static int guidance_hint = 2131296339;

    public static int guidance_words_hint = 2131296356;

    public static int guidance_back_list = 2131296333;

    public static int guidance_empty = 2131296338;

    public static int guidance_images = 2131296341;

    public static int guidance_add_image = 2131296332;

    public static int guidance_image_ok = 2131296340;

    public static int guidance_pending_image = 2131296343;

    public static int guidance_picture_hint = 2131296344;

    public static int guidance_remove_article = 2131296348;

    public static int guidance_remove_confirm = 2131296349;

    public static int shop_title = 2131296547;

    public static int shop_hint = 2131296546;

    public static int product_sku = 2131296512;

    public static int product_price_pkr = 2131296505;

    public static int product_name_en = 2131296498;

    public static int product_name_ur = 2131296499;

    public static int product_desc_en = 2131296492;

    public static int product_desc_ur = 2131296493;

    public static int product_threshold = 2131296513;

    public static int product_image_url = 2131296496;

    public static int product_image_url_optional = 2131296497;

    public static int product_picture_section = 2131296504;

    public static int product_picture_hint = 2131296503;

    public static int product_add_image = 2131296489;

    public static int product_edit = 2131296494;

    public static int product_choose_image = 2131296491;

    public static int product_remove_confirm = 2131296507;

    public static int product_new = 2131296500;

    public static int product_save = 2131296510;

    public static int product_save_before_image = 2131296511;

    public static int product_has_image = 2131296495;

    public static int product_no_image = 2131296501;

    public static int product_pending_image = 2131296502;

    public static int product_back_list = 2131296490;

    public static int products_empty = 2131296514;

    public static int product_removed_badge = 2131296508;

    public static int product_restore = 2131296509;

    public static int product_remove = 2131296506;

    public static int inventory_title = 2131296375;

    public static int inventory_pick_product = 2131296370;

    public static int inventory_hint = 2131296367;

    public static int inventory_product = 2131296371;

    public static int inventory_balance_line = 2131296365;

    public static int inventory_set_picture = 2131296374;

    public static int adjust_qty = 2131296262;

    public static int adjust_note = 2131296261;

    public static int adjust_apply = 2131296260;

    public static int inventory_low = 2131296368;

    public static int inventory_ok = 2131296369;

    public static int inventory_empty = 2131296366;

    public static int inventory_all_rows = 2131296364;

    public static int inventory_quick_adjust = 2131296372;

    public static int inventory_quick_hint = 2131296373;

    public static int orders_hint = 2131296471;

    public static int orders_empty = 2131296468;

    public static int orders_empty_helper = 2131296469;

    public static int orders_filter_empty = 2131296470;

    public static int order_detail = 2131296463;

    public static int order_items = 2131296465;

    public static int order_total = 2131296467;

    public static int order_payment = 2131296466;

    public static int order_fulfilment = 2131296464;

    public static int save_care_profile = 2131296537;

    public static int add_note = 2131296259;

    public static int save_note = 2131296539;

    public static int med_plans = 2131296441;

    public static int med_name = 2131296440;

    public static int med_dose = 2131296439;

    public static int bundle_component_sku = 2131296289;

    public static int bundle_component_qty = 2131296288;

    public static int bundle_lite = 2131296290;

    public static int add_med = 2131296258;

    public static int save_med = 2131296538;

    public static int remove_med = 2131296529;

    public static int today_meds = 2131296589;

    public static int no_meds = 2131296447;

    public static int no_today_meds = 2131296449;

    public static int tips_need_allow = 2131296588;

    public static int send_tip = 2131296545;

    public static int tip_title = 2131296587;

    public static int tip_body = 2131296586;

    public static int hide_tip = 2131296359;

    public static int no_tips = 2131296448;

    public static int consent_locked = 2131296309;

    public static int step1_note = 2131296568;

    public static int step2_note = 2131296569;

    public static int step3_note = 2131296570;

    public static int step4_note = 2131296571;

    public static int step5_note = 2131296572;

    public static int step6_note = 2131296573;

    public static int step7_note = 2131296574;

    public static int step8_note = 2131296575;

    public static int theme_light = 2131296583;

    public static int theme_night = 2131296584;

    public static int patients_title = 2131296488;

    public static int patients_hint = 2131296487;

    public static int patients_empty = 2131296486;

    public static int all_patients_admin = 2131296269;

    public static int assign_to_care = 2131296281;

    public static int assign_need_patient = 2131296272;

    public static int assign_need_staff = 2131296273;

    public static int unassigned_ok = 2131296602;

    public static int assign_staff = 2131296280;

    public static int assign_pick_patient = 2131296274;

    public static int assign_reason_hint = 2131296276;

    public static int unassign_confirm = 2131296601;

    public static int assign_selected = 2131296279;

    public static int patient_assign = 2131296477;

    public static int patient_chart = 2131296478;

    public static int patient_more = 2131296484;

    public static int latest_vitals = 2131296380;

    public static int patient_inactive_badge = 2131296483;

    public static int patient_hide = 2131296481;

    public static int patient_hide_confirm = 2131296482;

    public static int patient_delete = 2131296479;

    public static int patient_delete_confirm = 2131296480;

    public static int admin_delete_locked = 2131296263;

    public static int patient_restore = 2131296485;

    public static int tool_hint_profile = 2131296595;

    public static int language_bound_hint = 2131296379;

    public static int care_specialty = 2131296303;

    public static int care_experience = 2131296300;

    public static int care_degree = 2131296299;

    public static int care_license = 2131296301;

    public static int care_credentials = 2131296298;

    public static int care_upload_cert = 2131296305;

    public static int care_notes = 2131296302;

    public static int care_tips = 2131296304;

    public static int ok = 2131296616;

    public static int update_check = 2131296617;

    public static int update_download_failed = 2131296618;

  }

  public static final class color {
    private color() {}

    public static int sehat_green = 2130837512;

    public static int sehat_ink = 2130837513;

    public static int sehat_surface = 2130837514;

    public static int ic_launcher_background = 2130837508;

    public static int ic_launcher_foreground = 2130837509;

  }

  public static final class style {
    private style() {}

    public static int Theme_SehatStaff = 2131361802;

  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2130968585;

    public static int ic_launcher_foreground = 2130968586;

    public static int brand_logo = 2130968577;

    public static int brand_logo_night = 2130968578;

  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230722;

    public static int ic_launcher_foreground = 2131230721;

  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131492864;

  }
}
