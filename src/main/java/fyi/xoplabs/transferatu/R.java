package fyi.xoplabs.transferatu;

public final class R {
	private R() {}

	public static final class drawable {
		public static int ic_launcher = 0x7f010000;
		public static int ic_notif = 0x7f010001;

		private drawable() {}
	}

	public static final class style {
		public static int Ink = 0x7f020000;

		private style() {}
	}
}
