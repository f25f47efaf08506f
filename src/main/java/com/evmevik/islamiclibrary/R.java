package com.evmevik.islamiclibrary;

public final class R {
    private R() {}

    public static final class color {
        public static int cream = 2130837508;
        public static int gold = 2130837509;
        public static int green_dark = 2130837510;
        public static int green_mid = 2130837511;
        public static int white = 2130837514;

        private color() {}
    }

    public static final class drawable {
        public static int ic_action_audio = 2130968576;
        public static int ic_action_bookmark = 2130968577;
        public static int ic_action_copy = 2130968578;
        public static int ic_action_history = 2130968579;
        public static int ic_action_info = 2130968580;
        public static int ic_action_note = 2130968581;
        public static int ic_action_pdf = 2130968582;
        public static int ic_action_read = 2130968583;
        public static int ic_action_star = 2130968584;
        public static int ic_action_trash = 2130968585;
        public static int ic_contact_email = 2130968592;
        public static int ic_contact_link = 2130968593;
        public static int ic_contact_telegram = 2130968594;
        public static int ic_launcher_background = 2130968595;
        public static int ic_launcher_foreground = 2130968596;
        public static int ic_logo = 2130968597;
        public static int ic_nav_audio = 2130968598;
        public static int ic_nav_books = 2130968599;
        public static int ic_nav_home = 2130968600;
        public static int ic_nav_profile = 2130968601;
        public static int ic_nav_quran = 2130968602;
        public static int ic_nav_support = 2130968603;
        public static int ic_profile_ornament = 2130968604;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int api_base_url = 2131296258;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
        public static int network_security_config = 2131492867;

        private xml() {}
    }
}
