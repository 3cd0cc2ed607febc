package com.brineria.wallpaper.sleepypanda;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int background2=0x7f020001;
        public static final int branch=0x7f020002;
        public static final int ear=0x7f020003;
        public static final int eyes=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int mouth=0x7f020006;
        public static final int panda=0x7f020007;
        public static final int petal=0x7f020008;
        public static final int petal2=0x7f020009;
        public static final int petal3=0x7f02000a;
    }
    public static final class id {
        public static final int TextView01=0x7f070000;
        public static final int TextView02=0x7f070001;
    }
    public static final class layout {
        public static final int additional_preferences=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int description=0x7f050001;
    }
    public static final class xml {
        public static final int wallpaper=0x7f040000;
        public static final int wallpaper_settings=0x7f040001;
    }
    public static final class array {
        public static final int petalArray=0x7f060000;
        public static final int prefBackground=0x7f060001;
    }
}
