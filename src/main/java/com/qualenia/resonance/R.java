package com.qualenia.resonance;

public final class R {

    private R() {
    }

    public static final class color {

        public static int ic_launcher_background;
        static {
            ic_launcher_background = 2131034169;
        }

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground;
        public static int ic_launcher_monochrome;
        public static int ic_notification_large;
        public static int ic_stat_resonance;
        public static int ic_stat_resonance_bitmap;
        public static int launch_background;
        static {
            ic_stat_resonance = 2131165282;
            ic_stat_resonance_bitmap = 2131165283;
            ic_launcher_foreground = 2131165279;
            ic_launcher_monochrome = 2131165280;
            ic_notification_large = 2131165281;
            launch_background = 2131165284;
        }

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        static {
            ic_launcher = 2131558400;
            ic_launcher_background = 2131558401;
            ic_launcher_foreground = 2131558402;
        }

        private mipmap() {
        }
    }

    public static final class raw {

        public static int keep;
        static {
            keep = 2131623936;
        }

        private raw() {
        }
    }

    public static final class style {
        public static int LaunchTheme;
        public static int NormalTheme;
        static {
            LaunchTheme = 2131755172;
            NormalTheme = 2131755173;
        }

        private style() {
        }
    }

    public static final class xml {

        public static int network_security_config;
        static {
            network_security_config = 2131886082;
        }

        private xml() {
        }
    }
}
