package kz.ixdavex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int game1_blue = 0x7f010000;

        private color() {
        }
    }

    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int ic_refresh = 0x7f020001;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int exit_hint_en = 0x7f030001;
        public static final int exit_hint_kk = 0x7f030002;
        public static final int exit_hint_ru = 0x7f030003;
        public static final int exit_hint_uz = 0x7f030004;
        public static final int exit_hint_zh_cn = 0x7f030005;
        public static final int refresh_label_en = 0x7f030006;
        public static final int refresh_label_kk = 0x7f030007;
        public static final int refresh_label_ru = 0x7f030008;
        public static final int refresh_label_uz = 0x7f030009;
        public static final int refresh_label_zh_cn = 0x7f03000a;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Game1 = 0x7f040000;

        private style() {
        }
    }
}
