package com.zaldelix.ctr.gameresources;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_id = 0x7f120028;
        public static int package_name = 0x7f120182;
    }
}
