package ru.tornenix.android;

/**
 * Ресурсы TorneNix.
 */
public final class R {

    private R() {
        // Не создается.
    }

    public static final class id {

        private id() {
            // Не создается.
        }

        public static int widget_root = 0x7f030003;
        public static int widget_value = 0x7f030005;
        public static int widget_arrow = 0x7f030001;
        public static int widget_status = 0x7f030004;
        public static int widget_age = 0x7f030000;
        public static int widget_chart = 0x7f030002;
    }

    public static final class drawable {

        private drawable() {
            // Не создается.
        }

        public static int ic_app = 0x7f020000;
        public static int widget_background = 0x7f020001;
    }

    public static final class layout {

        private layout() {
            // Не создается.
        }

        public static int glucose_widget = 0x7f040000;
    }

    public static final class string {

        private string() {
            // Не создается.
        }

        public static int app_name = 0x7f050000;
    }

    public static final class xml {

        private xml() {
            // Не создается.
        }

        public static int glucose_widget_info = 0x7f070000;
    }

    public static final class color {

        private color() {
            // Не создается.
        }

        public static int background = 0x7f010000;
    }

    public static final class style {

        private style() {
            // Не создается.
        }

        public static int Theme_TorneNix = 0x7f060000;
    }
}
