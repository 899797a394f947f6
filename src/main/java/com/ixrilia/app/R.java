package com.ixrilia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060064;

        private color() {}
    }

    public static final class drawable {
        public static int circular_progress = 0x7f080060;
        public static int ic_launcher_background = 0x7f080076;
        public static int ic_launcher_foreground = 0x7f080077;
        public static int loading_logo = 0x7f08007f;
        public static int splash = 0x7f080097;

        private drawable() {}
    }

    public static final class id {
        public static int FirstFragment = 0x7f090005;
        public static int SecondFragment = 0x7f090009;
        public static int action_FirstFragment_to_SecondFragment = 0x7f09002d;
        public static int action_SecondFragment_to_FirstFragment = 0x7f09002e;
        public static int loading_layout = 0x7f09009e;
        public static int loading_logo = 0x7f09009f;
        public static int loading_ring = 0x7f0900a0;
        public static int nav_graph = 0x7f0900c1;
        public static int webview = 0x7f090143;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001d;
        public static int loading_overlay = 0x7f0c0033;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class navigation {
        public static int nav_graph = 0x7f0e0000;

        private navigation() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int custom_url_scheme = 0x7f10002c;
        public static int package_name = 0x7f100068;
        public static int title_activity_main = 0x7f100073;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f110007;
        public static int AppTheme_NoActionBar = 0x7f110009;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000a;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;

        private xml() {}
    }
}
