package fr.fenlaria.playmore;

public final class R {
    private R() {
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_notify=0x7f07006e;
        public static int ic_launcher_art=0x7f07006d;
        public static int tv_banner=0x7f0700c8;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_round=0x7f0c0001;
    }
    public static final class font {
        private font() {}
        public static int montserrat_bold=0x7f080000;
        public static int montserrat_light=0x7f080001;
        public static int montserrat_medium=0x7f080002;
        public static int montserrat_regular=0x7f080003;
        public static int montserrat_semibold=0x7f080004;
    }
    public static final class style {
        private style() {}
        public static int Theme_Playmore=0x7f10002f;
    }
}
