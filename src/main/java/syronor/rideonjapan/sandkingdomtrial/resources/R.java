package syronor.rideonjapan.sandkingdomtrial.resources;

public final class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int app_icon = 0x7f070056;
		public static final int p100 = 0x7f07007b;
		public static final int p1250 = 0x7f07007c;
		public static final int p2600 = 0x7f07007d;
		public static final int p600 = 0x7f07007e;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name_custom = 0x7f0d001c;
		public static final int icon_name = 0x7f0d0041;
		public static final int kb_point_unit = 0x7f0d007d;
		public static final int kb_point_unit_front = 0x7f0d007e;
	}

	public static final class bool {
		private bool() {
		}

		public static final int kb_monthly_limit = 0x7f040003;
	}

	public static final class array {
		private array() {
		}

		public static final int kb_item_code = 0x7f020000;
		public static final int kb_item_detail = 0x7f020001;
		public static final int kb_item_icon = 0x7f020002;
		public static final int kb_item_name = 0x7f020003;
		public static final int kb_item_point = 0x7f020004;
	}
}
