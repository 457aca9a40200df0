package com.valvotia.floatwindowsdkwx;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int close = 0x7f060058;
        public static final int drag = 0x7f060099;
        public static final int fw_bg = 0x7f06009a;
        public static final int scale = 0x7f0600aa;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0a001f;
    }
}
