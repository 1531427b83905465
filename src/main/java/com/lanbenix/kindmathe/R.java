package com.lanbenix.kindmathe;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_plus = 2131230720;
        public static int ic_plus_background = 2131230721;
        public static int ic_plus_foreground = 2131230722;
        public static int ic_plus_round = 2131230723;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;

        private string() {
        }
    }

    public static final class style {
        public static int GdxTheme = 2131361792;

        private style() {
        }
    }

    public static final class color {
        public static int ic_background_color = 2130837508;

        private color() {
        }
    }
}
