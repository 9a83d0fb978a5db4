package br.com.nornetor.retrocheki;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_bg = 2130968585;
        public static int ic_launcher_fg = 2130968586;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_RetroCheki = 2131361802;
    }
}
