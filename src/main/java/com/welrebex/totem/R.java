package com.welrebex.totem;

/**
 * Classe gerada pelo build — NÃO edite manualmente.
 */
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int logo_vcd = 0x7f0800e8;
        public static int bg_rotation_card = 0x7f080079;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;
        public static int activity_player = 0x7f0d001d;
    }

    public static final class id {
        private id() {}
        public static int imageView = 0x7f0a0118;
        public static int playerView = 0x7f0a01a0;
        public static int webView = 0x7f0a0231;
        public static int overlayLayout = 0x7f0a0192;
        public static int versionLabel = 0x7f0a0226;
        public static int editToken = 0x7f0a00af;
        public static int editVideoWallUrl = 0x7f0a00b0;
        public static int btnRotation = 0x7f0a0063;
        public static int btnStart = 0x7f0a0064;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
    }

    public static final class color {
        private color() {}
        public static int tv_focus_tint = 0x7f06030b;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 0x7f120245;
    }
}
