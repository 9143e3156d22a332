package dev.gonzalo.weatherwidget;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f04002c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f060025;
        public static int widget_preview = 0x7f060033;
    }

    public static final class font {
        private font() {}
        public static int jakarta = 0x7f070000;
        public static int jakarta_bold = 0x7f070001;
        public static int jakarta_extrabold = 0x7f070002;
        public static int jakarta_regular = 0x7f070003;
        public static int jakarta_semibold = 0x7f070004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int widget_description = 0x7f0e005b;
    }

    public static final class xml {
        private xml() {}
        public static int weather_widget_info = 0x7f110000;
    }
}
