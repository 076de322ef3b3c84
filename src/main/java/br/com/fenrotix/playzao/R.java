package br.com.fenrotix.playzao;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_media_next = 0x7f010000;
        public static int ic_media_pause = 0x7f010001;
        public static int ic_media_play = 0x7f010002;
        public static int ic_media_prev = 0x7f010003;
        public static int ic_stat_playzao = 0x7f010004;
        public static int icon = 0x7f010005;
        public static int presplash = 0x7f010006;

        private drawable() {
        }
    }

    public static final class layout {
        public static int main = 0x7f020000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int icon = 0x7f030000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int presplash_color = 0x7f040001;
        public static int private_version = 0x7f040002;

        private string() {
        }
    }

    public static final class style {
        public static int KivySupportCutout = 0x7f050000;

        private style() {
        }
    }
}
