package game.syronor.sendmail;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}


    public static final class string {
        private string() {}
        
        public static final int sm_button_cancel = 0x7f0d00a5;
        public static final int sm_button_faq = 0x7f0d00a6;
        public static final int sm_button_inquiry = 0x7f0d00a7;
        public static final int sm_dialog_body = 0x7f0d00a8;
        public static final int sm_dialog_title = 0x7f0d00a9;
        public static final int sm_faq_url = 0x7f0d00aa;
        public static final int sm_mail_body = 0x7f0d00ab;
        public static final int sm_version = 0x7f0d00ac;
    }
    
}
