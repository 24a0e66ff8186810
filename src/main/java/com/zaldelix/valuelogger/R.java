package com.zaldelix.valuelogger;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int valuelogger_file_paths = 0x7f150004;
    }
}
