package com.solvenor.digitalsignageplayer;

public final class R {
    private R() {}

    public static final class color {
        public static final int backgroundColor = 0x7f06001d;
        public static final int black = 0x7f060022;
        public static final int colorAccent = 0x7f060031;
        public static final int colorPrimary = 0x7f060032;
        public static final int colorPrimaryDark = 0x7f060033;
        public static final int errorRed = 0x7f06005e;
        public static final int successGreen = 0x7f0602ee;
        public static final int warningYellow = 0x7f0602f7;
        public static final int white = 0x7f0602f8;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_exit_to_app = 0x7f0800df;
        public static final int ic_notification = 0x7f0800e8;
        public static final int ic_stop = 0x7f0800ea;
        public static final int menu_button_background = 0x7f080100;
        public static final int splash_background = 0x7f080135;
        public static final int vklink_full_logo = 0x7f080139;
        public static final int vklink_logo = 0x7f08013a;

        private drawable() {}
    }

    public static final class id {
        public static final int btnBack = 0x7f0a0064;
        public static final int btnConnect = 0x7f0a0065;
        public static final int centerContainer = 0x7f0a006d;
        public static final int cmsKeyLayout = 0x7f0a007e;
        public static final int cmsUrlLayout = 0x7f0a007f;
        public static final int content_container = 0x7f0a0087;
        public static final int descriptionText = 0x7f0a0099;
        public static final int displayNameLayout = 0x7f0a00a7;
        public static final int etCmsKey = 0x7f0a00bf;
        public static final int etCmsUrl = 0x7f0a00c0;
        public static final int etDisplayName = 0x7f0a00c1;
        public static final int loadingText = 0x7f0a0135;
        public static final int logoImage = 0x7f0a0137;
        public static final int overlay_container = 0x7f0a018f;
        public static final int progressBar = 0x7f0a01a3;
        public static final int statusContainer = 0x7f0a01fd;
        public static final int titleText = 0x7f0a0228;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f0d001c;
        public static final int activity_main_loading = 0x7f0d001d;
        public static final int activity_setup = 0x7f0d001e;
        public static final int activity_splash = 0x7f0d001f;
        public static final int activity_welcome = 0x7f0d0020;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_background = 0x7f0f0001;
        public static final int ic_launcher_foreground = 0x7f0f0002;
        public static final int ic_launcher_monochrome = 0x7f0f0003;
        public static final int ic_launcher_round = 0x7f0f0004;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_logo = 0x7f11001c;
        public static final int app_name = 0x7f11001d;
        public static final int app_version = 0x7f11001e;
        public static final int back_to_setup = 0x7f110020;
        public static final int client_id = 0x7f110032;
        public static final int client_secret = 0x7f110033;
        public static final int cms_key = 0x7f110034;
        public static final int cms_url = 0x7f110035;
        public static final int connect_cms = 0x7f110036;
        public static final int connection_error = 0x7f110037;
        public static final int content_download_completed = 0x7f110038;
        public static final int content_download_failed = 0x7f110039;
        public static final int display_name = 0x7f11003b;
        public static final int display_name_optional = 0x7f11003c;
        public static final int error_cms_connection = 0x7f11003e;
        public static final int error_network_unavailable = 0x7f110040;
        public static final int error_player_failed = 0x7f110041;
        public static final int main_loading_description = 0x7f11008d;
        public static final int main_loading_loading = 0x7f11008e;
        public static final int main_loading_title = 0x7f11008f;
        public static final int player_running = 0x7f1100ea;
        public static final int register_display = 0x7f1100ec;
        public static final int retry = 0x7f1100ed;
        public static final int settings = 0x7f1100f2;
        public static final int settings_actions_header = 0x7f1100f3;
        public static final int settings_advanced_header = 0x7f1100f4;
        public static final int settings_cms_header = 0x7f1100f5;
        public static final int settings_display_header = 0x7f1100f6;
        public static final int setup_description = 0x7f1100f7;
        public static final int setup_title = 0x7f1100f8;
        public static final int status_connection = 0x7f1100fc;
        public static final int status_current_layout = 0x7f1100fd;
        public static final int status_device_info = 0x7f1100fe;
        public static final int status_files = 0x7f1100ff;
        public static final int status_logs = 0x7f110100;
        public static final int status_schedule = 0x7f110101;
        public static final int title_activity_settings = 0x7f110103;
        public static final int title_activity_status = 0x7f110104;
        public static final int welcome_description = 0x7f110107;
        public static final int welcome_description2 = 0x7f110108;
        public static final int welcome_description3 = 0x7f110109;

        private string() {}
    }

    public static final class style {
        public static final int SplashTheme = 0x7f1201ca;
        public static final int Theme_DigitalSignagePlayer = 0x7f120264;
        public static final int Theme_DigitalSignagePlayer_Fullscreen = 0x7f120265;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f140000;
        public static final int data_extraction_rules = 0x7f140001;
        public static final int preferences = 0x7f140002;

        private xml() {}
    }
}
