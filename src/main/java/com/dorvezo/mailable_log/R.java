package com.dorvezo.mailable_log;

public final class R {
    private R() {}

    public static final class string {
        public static final int send_email_via=2131624066;

        private string() {}
    }
    public static final class xml {
        public static final int file_paths=2131820544;

        private xml() {}
    }
}
