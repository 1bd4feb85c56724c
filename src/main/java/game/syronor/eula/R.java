package game.syronor.eula;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        
        public static final int kemcoeula_version = 0x7f0d00a1;
        public static final int app_name = 0x7f0d001b;
    }

    public static final class layout {
        private layout() {}

        public static final int eula_activity = 0x7f0b0023;
    }

    public static final class id {
        private id() {}

        public static final int eula_bt_close = 0x7f080062;
        public static final int eula_webview = 0x7f080063;
    }
}
