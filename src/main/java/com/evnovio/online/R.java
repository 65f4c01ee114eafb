package com.evnovio.online;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050068;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070070;
        public static int ic_stat_evnovio = 0x7f070078;
        public static int splash = 0x7f0700a6;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int custom_url_scheme = 0x7f0f002e;
        public static int package_name = 0x7f0f0085;
        public static int rustore_push_project_id = 0x7f0f009f;
        public static int title_activity_main = 0x7f0f00a3;
        public static int vk_oauth_android_client_id = 0x7f0f00a8;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f100008;
        public static int AppTheme_NoActionBar = 0x7f100009;
        public static int AppTheme_NoActionBarLaunch = 0x7f10000a;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;
    }
}
