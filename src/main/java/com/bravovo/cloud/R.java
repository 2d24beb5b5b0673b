package com.bravovo.cloud;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2131165264;
        public static int app_logo = 2131165263;
        public static int portrait = 2131165294;
        public static int mountain = 2131165279;
        public static int night = 2131165280;
        public static int street = 2131165295;

        private drawable() {}
    }

    public static final class raw {
        public static int bravovo_empty = 2131492864;

        private raw() {}
    }

    public static final class xml {
        public static int update_paths = 2131755008;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {}
    }

    public static final class style {
        public static int Theme_BravovoCloud = 2131624207;

        private style() {}
    }
}
