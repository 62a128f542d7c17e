package space.melrarel.twa;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_stat_dot = 0x7f070060;
        public static int launch_screen = 0x7f070061;
        public static int splash = 0x7f07006f;
        public static int splash_icon = 0x7f070070;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_MelraRel_Starting = 0x7f0e0112;
        public static int Theme_MelraRel_Launch = 0x7f0e0111;

        private style() {}
    }

    public static final class string {
        public static int app_host = 0x7f0d001d;
        public static int asset_statements = 0x7f0d001e;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05004d;
        public static int paper = 0x7f05005c;
        // Per-look status/nav bar colours, looked up by name in AppLauncher.
        public static int bar_classic_light = 0x7f050022;
        public static int bar_classic_dark = 0x7f050021;
        public static int bar_skeuo_light = 0x7f050034;
        public static int bar_skeuo_dark = 0x7f050033;
        public static int bar_clay_light = 0x7f050024;
        public static int bar_clay_dark = 0x7f050023;
        public static int bar_mono_light = 0x7f050032;
        public static int bar_mono_dark = 0x7f050031;
        public static int bar_harbor_light = 0x7f050027;
        public static int bar_harbor_dark = 0x7f050026;
        public static int bar_island_light = 0x7f050029;
        public static int bar_island_dark = 0x7f050028;
        public static int bar_material_light = 0x7f05002c;
        public static int bar_material_dark = 0x7f05002b;
        public static int bar_material_purple_light = 0x7f050030;
        public static int bar_material_purple_dark = 0x7f05002f;
        public static int bar_material_plum_light = 0x7f05002e;
        public static int bar_material_plum_dark = 0x7f05002d;
        public static int bar_light = 0x7f05002a;
        public static int bar_dark = 0x7f050025;

        private color() {}
    }

    public static final class raw {
        public static int soft_bell = 0x7f0f0000;

        private raw() {}
    }

    public static final class xml {
        public static int filepaths = 0x7f100000;

        private xml() {}
    }
}
