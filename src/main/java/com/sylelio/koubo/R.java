package com.sylelio.koubo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f03000b;
        public static int shell_primary = 0x7f030011;
        public static int shell_stone = 0x7f030012;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f050058;
        public static int ic_launcher_foreground = 0x7f050059;
        public static int koubo_avatar = 0x7f05005a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
        public static int app_name_full = 0x7f0c0002;
        public static int company_line = 0x7f0c000c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Koubo = 0x7f0d002f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
    }
}
