package com.fenmeno.sgsj.uc;

public final class R {
	private R() {}

	static public final class attr {
		private attr() {}
	}

	static public final class drawable {
		private drawable() {}

		public static final int icon = 2130837504;
	}

	static public final class string {
		private string() {}
		
		public static final int app_name = 2130903040;
		
		public static final int confirm_exit = 2130903041;
		
		public static final int confirm_yes = 2130903042;
		
		public static final int confirm_cancel = 2130903043;

		public static final int eating_notification_ticker_text = 2130903044;
		
		public static final int eating_notification_content_title = 2130903045;
		
		public static final int eating_notification_content_text = 2130903046;
	}

}
