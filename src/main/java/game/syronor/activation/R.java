package game.syronor.activation;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher=0x7f070060;
        
    }
    public static final class string {
		private string(){}
		
		public static final int ka_bracket_c = 0x7f0d0044;
		public static final int ka_different_device = 0x7f0d004b;
		public static final int ka_over_quota = 0x7f0d005c;
		public static final int ka_server_failure = 0x7f0d0060;
		public static final int ka_mail_button = 0x7f0d0057;
		public static final int ka_empty_error = 0x7f0d004c;
		public static final int ka_syronor_web = 0x7f0d0054;
		public static final int ka_success = 0x7f0d0061;
		public static final int ka_mailbody = 0x7f0d0058;
		public static final int ka_licensing = 0x7f0d0055;
		public static final int ka_tstore_auth_error = 0x7f0d0065;
		public static final int ka_access_3g = 0x7f0d0042;
		public static final int ka_server_error = 0x7f0d005f;
		public static final int ka_failed_message = 0x7f0d004f;
		public static final int ka_thanks_purchase = 0x7f0d0063;
		public static final int ka_thanks_title = 0x7f0d0064;
		public static final int ka_tstore_no_internet_error = 0x7f0d0066;
		public static final int ka_failed_message3 = 0x7f0d0051;
		public static final int ka_quit_button = 0x7f0d005e;
		public static final int ka_mailconfirm = 0x7f0d0059;
		public static final int ka_access_timed_out = 0x7f0d0043;
		public static final int ka_bracket_o = 0x7f0d0046;
		public static final int ka_bracket_d = 0x7f0d0045;
		public static final int ka_not_purchased = 0x7f0d005b;
		public static final int ka_proceed = 0x7f0d005d;
		public static final int ka_failed = 0x7f0d004e;
		public static final int ka_success_dialog = 0x7f0d0062;
		public static final int ka_invalid_cookie = 0x7f0d0052;
		public static final int ka_checking_license = 0x7f0d0049;
		public static final int ka_licensing_title = 0x7f0d0056;
		public static final int ka_invalid_device = 0x7f0d0053;
		public static final int hello_world = 0x7f0d0040;
		public static final int ka_unlicensed_dialog_body = 0x7f0d006a;
		public static final int ka_unknown_error = 0x7f0d0069;
		public static final int menu_settings = 0x7f0d00a2;
		public static final int title_activity_tstore_activations = 0x7f0d00ae;
		public static final int ka_tstore_unknown_error = 0x7f0d0068;
		public static final int ka_error = 0x7f0d004d;
		public static final int ka_buy_button = 0x7f0d0047;
		public static final int ka_tstore_no_tstore_error = 0x7f0d0067;
		public static final int ka_version = 0x7f0d006b;
		public static final int ka_contacting_server = 0x7f0d004a;
		public static final int ka_mailtitle = 0x7f0d005a;
		public static final int ka_failed_message2 = 0x7f0d0050;
		public static final int ka_cancel = 0x7f0d0048;
		
    }
}
