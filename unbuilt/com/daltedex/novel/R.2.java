package com.daltedex.novel;

public final class R {
    private R() {}



    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837508;

        public static int paper = 2130837511;
    }



    public static final class drawable {
        private drawable() {}

        public static int lezi_wordmark = 2130968582;
    }



    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_foreground = 2131230721;

        public static int ic_launcher_round = 2131230722;
    }



    public static final class string {
        private string() {}

        public static int app_name = 2131296259;
    }



    public static final class style {
        private style() {}

        public static int Theme_LeziNovel = 2131361801;
    }



    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131492864;

        public static int file_paths = 2131492865;
    }

}
