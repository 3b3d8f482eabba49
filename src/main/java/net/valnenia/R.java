package net.valnenia;

public final class R {
	private R() {
	}

	public static final class color {
		public static int black = 0x7f050021;
		public static int ic_channel_background = 0x7f05006b;
		public static int ic_launcher_background = 0x7f05006c;
		public static int splash_bg = 0x7f050308;
		public static int white = 0x7f050311;
		public static int xgray = 0x7f050312;

		private color() {
		}
	}

	public static final class drawable {
		public static int baseline_access_time_24 = 0x7f070079;
		public static int ic_launcher_background = 0x7f0700a7;
		public static int ic_launcher_foreground = 0x7f0700a8;
		public static int splash_background = 0x7f0700f9;
		public static int splash_logo = 0x7f0700fa;
		public static int tv_valnenia_banner = 0x7f0700fe;

		private drawable() {
		}
	}

	public static final class id {
		public static int loadingIndicator = 0x7f0800f5;
		public static int mainRoot = 0x7f0800f7;
		public static int splashLogo = 0x7f08019d;
		public static int splashOverlay = 0x7f08019e;
		public static int zNview = 0x7f0801fb;

		private id() {
		}
	}

	public static final class layout {
		public static int activity_main = 0x7f0b001c;

		private layout() {
		}
	}

	public static final class mipmap {
		public static int ic_channel = 0x7f0d0000;
		public static int ic_channel_foreground = 0x7f0d0001;
		public static int ic_launcher = 0x7f0d0002;
		public static int ic_launcher_foreground = 0x7f0d0003;
		public static int ic_launcher_round = 0x7f0d0004;

		private mipmap() {
		}
	}

	public static final class raw {
		public static int alert1 = 0x7f0f0000;
		public static int audio_azan = 0x7f0f0001;
		public static int audio_fajr = 0x7f0f0002;
		public static int short_azan = 0x7f0f0003;
		public static int short_iqama = 0x7f0f0004;
		public static int w1drop = 0x7f0f0005;
		public static int w3alerts = 0x7f0f0006;
		public static int w3drop = 0x7f0f0007;
		public static int wbeeep = 0x7f0f0008;
		public static int wteet = 0x7f0f0009;

		private raw() {
		}
	}

	public static final class string {
		public static int app_name = 0x7f10001c;

		private string() {
		}
	}

	public static final class style {
		public static int Theme_Tawkitnet = 0x7f110271;

		private style() {
		}
	}

	public static final class xml {
		public static int backup_rules = 0x7f130000;
		public static int data_extraction_rules = 0x7f130001;

		private xml() {
		}
	}
}
