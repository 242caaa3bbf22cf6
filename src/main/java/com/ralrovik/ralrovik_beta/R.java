package com.ralrovik.ralrovik_beta;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bikeatorbeta_launcher = 2131230902;

        private drawable() {}
    }

    public static final class string {
        public static int DISP_RALROVIK_RUNNING = 2131623947;
        public static int DISP_RALROVIK_STARTED = 2131623948;
        public static int app_name = 2131624357;
        public static int title_activity_main = 2131624369;

        private string() {}
    }

}
