package game.syronor.newsview;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        
        public static final int app_name = 0x7f0d001b;
        
        public static final int nv_version = 0x7f0d00a3;
    }
    
    public static final class drawable {
        private drawable() {}

        public static final int close_tab = 0x7f07005f;
        public static final int kemcobanner = 0x7f070064;
        public static final int kemcobanner_en = 0x7f070065;
        public static final int news_icon_01_1 = 0x7f070066;
        public static final int news_icon_01_2 = 0x7f070067;
        public static final int news_icon_01_3 = 0x7f070068;
        public static final int news_icon_01_4 = 0x7f070069;
        public static final int news_icon_01_5 = 0x7f07006a;
        public static final int news_icon_01_6 = 0x7f07006b;
        public static final int news_icon_01_7 = 0x7f07006c;
        public static final int news_icon_01_8 = 0x7f07006d;
        public static final int news_icon_01_9 = 0x7f07006e;
    }
}
