package afzkl.development.mColorPicker;

public final class R {

    private R() {}

    public static final class drawable {
        public static int icon = 2131230916;

        private drawable() {}
    }

	public static final class id {
		public static int cancel_button = 2131296357;
		public static int color_picker_view = 2131296369;
		public static int new_color_panel = 2131296463;
		public static int ok_button = 2131296471;
		public static int old_color_panel = 2131296472;

        private id() {}
	}

    public static final class layout {
		public static int activity_color_picker = 2131427355;
		public static int dialog_color_picker = 2131427400;

        private layout() {}
	}

    public static final class string {
        public static int app_name = 2131624357;


        private string() {}
    }
	public static final class xml {
		public static int main = 2131820544;

        private xml() {}
	}
}
