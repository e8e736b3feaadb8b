package com.evlavex.consultor;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int primary = 2131034834;
        public static int primary_dark = 2131034835;
        public static int accent = 2131034137;
        public static int success = 2131034850;
        public static int error = 2131034201;
        public static int text_body = 2131034857;
        public static int text_muted = 2131034858;
        public static int background = 2131034142;
        public static int panel = 2131034833;
    }

    public static final class drawable {
        private drawable() {}
        public static int gradient_idle = 2131165320;
        public static int card_background = 2131165313;
        public static int detail_card_background = 2131165319;
        public static int pill_background = 2131165404;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
        public static int ready_to_scan = 2131820752;
        public static int no_results = 2131820733;
        public static int searching = 2131820770;
        public static int not_found = 2131820735;
        public static int connecting = 2131820588;
        public static int keep_screen_on = 2131820602;
        public static int settings_title = 2131820780;
        public static int server_url_label = 2131820779;
        public static int server_url_hint = 2131820778;
        public static int server_url_help = 2131820777;
        public static int scan_setup_qr = 2131820759;
        public static int scan_setup_prompt = 2131820758;
        public static int setup_read = 2131820782;
        public static int setup_invalid = 2131820781;

        public static int needs_setup = 2131820728;
        public static int server_empty = 2131820773;
        public static int server_invalid = 2131820775;
        public static int server_unreachable = 2131820776;
        public static int server_error = 2131820774;

        public static int test_connection = 2131820786;
        public static int testing = 2131820789;
        public static int test_ok = 2131820788;
        public static int test_fail = 2131820787;
        public static int save = 2131820754;
        public static int save_anyway = 2131820755;
        public static int save_anyway_title = 2131820757;
        public static int save_anyway_message = 2131820756;
        public static int scanner_section = 2131820764;
        public static int scanner_action_hint = 2131820760;
        public static int scanner_auto = 2131820761;
        public static int scanner_help = 2131820763;
        public static int home_launcher = 2131820598;
        public static int home_launcher_help = 2131820599;
        public static int scanner_extra_hint = 2131820762;
        public static int pin_section = 2131820749;
        public static int pin_enabled = 2131820742;
        public static int pin_hint = 2131820744;
        public static int pin_hint_keep = 2131820745;
        public static int pin_help = 2131820743;
        public static int pin_locked = 2131820746;
        public static int pin_needed = 2131820747;
        public static int product_image_desc = 2131820751;
        public static int menu_settings = 2131820656;
        public static int menu_search = 2131820655;
        public static int menu_torch = 2131820657;
        public static int search_title = 2131820768;
        public static int search_hint = 2131820765;
        public static int search_placeholder = 2131820767;
        public static int welcome_title = 2131820792;
        public static int not_connected_yet = 2131820734;
        public static int open_settings = 2131820736;
        public static int pin_prompt = 2131820748;
        public static int pin_wrong = 2131820750;
        public static int no_connection = 2131820730;
        public static int no_connection_retry = 2131820731;
        public static int check_update = 2131820585;

        // Modo kiosco nativo.
        public static int mode_question = 2131820664;
        public static int mode_recommended = 2131820665;
        public static int mode_kiosk_title = 2131820660;
        public static int mode_kiosk_desc = 2131820659;
        public static int mode_phone_title = 2131820663;
        public static int mode_phone_desc = 2131820662;
        public static int mode_label = 2131820661;
        public static int mode_hint = 2131820658;
        public static int kiosk_token_label = 2131820608;
        public static int kiosk_token_hint = 2131820606;
        public static int kiosk_token_invalid = 2131820607;
        public static int unauthorized_title = 2131820790;
        public static int needs_setup_kiosk = 2131820729;
        public static int finding_server = 2131820596;
        public static int connection_restored = 2131820589;
        public static int no_connection_retry_in = 2131820732;
        public static int kiosk_module_missing = 2131820604;
        public static int unit_label = 2131820791;
        public static int code_label = 2131820587;
        public static int review = 2131820753;
        public static int kiosk_not_found = 2131820605;
        public static int kiosk_error = 2131820603;

        public static int camera_denied = 2131820581;
    }

    public static final class style {
        private style() {}
        public static int Theme_Evlavex = 2131886696;
    }

    public static final class id {
        private id() {}
        public static int action_search = 2131230784;
        public static int action_settings = 2131230785;
        public static int action_torch = 2131230787;
        public static int barcode_view = 2131230806;
        public static int blocked_message = 2131230812;
        public static int blocked_overlay = 2131230813;
        public static int blocked_configure = 2131230811;
        public static int blocked_title = 2131230814;
        public static int empty_text = 2131230881;
        public static int home_section = 2131230916;
        public static int item_meta = 2131230929;
        public static int item_name = 2131230930;
        public static int item_price = 2131230931;
        public static int item_thumb = 2131230932;
        public static int product_card = 2131231057;
        public static int product_code = 2131231058;
        public static int product_desc = 2131231059;
        public static int product_image = 2131231060;
        public static int product_name = 2131231061;
        public static int product_price = 2131231062;
        public static int results_list = 2131231068;
        public static int search_box = 2131231091;
        public static int setting_home = 2131231116;
        public static int setting_keep_screen = 2131231117;
        public static int setting_kiosk = 2131231118;
        public static int setting_mode = 2131231119;
        public static int setting_pin = 2131231120;
        public static int setting_pin_enabled = 2131231121;
        public static int setting_scanner_action = 2131231122;
        public static int setting_scanner_auto = 2131231123;
        public static int setting_scanner_extra = 2131231124;
        public static int setting_url = 2131231125;
        public static int status_text = 2131231154;
        public static int test_button = 2131231173;
        public static int test_result = 2131231174;
        public static int update_button = 2131231211;
        public static int ad_image = 2131230790;
        public static int ads_layer = 2131230792;

        // Botones/layouts de modo selección y de kiosco nativo.
        public static int mode_option_phone = 2131230989;
        public static int mode_option_kiosk = 2131230988;
        public static int scan_setup_button = 2131231081;
        public static int save_button = 2131231076;
        public static int kiosk_header = 2131230936;
        public static int kiosk_status = 2131230946;
        public static int kiosk_search_button = 2131230944;
        public static int kiosk_settings_button = 2131230945;
        public static int kiosk_product_layer = 2131230941;
        public static int kiosk_product_image = 2131230940;
        public static int kiosk_product_code = 2131230938;
        public static int kiosk_product_name = 2131230942;
        public static int kiosk_product_price = 2131230943;
        public static int kiosk_product_desc = 2131230939;
        public static int kiosk_idle_message = 2131230937;
        public static int kiosk_toast = 2131230947;
        public static int mode_phone = 2131230990;
        public static int mode_kiosk = 2131230986;
        public static int mode_phone_badge = 2131230991;
        public static int mode_kiosk_badge = 2131230987;
        public static int mode_scan_setup = 2131230992;
    }

    public static final class layout {
        private layout() {}
        public static int activity_mode_select = 2131427358;
        public static int activity_kiosk = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_search = 2131427359;
        public static int activity_settings = 2131427360;
        public static int item_result = 2131427377;
    }

    public static final class menu {
        private menu() {}
        public static int main_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2132017152;
    }
}
