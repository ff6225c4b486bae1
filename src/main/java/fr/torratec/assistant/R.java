package fr.torratec.assistant;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f060064;
        public static int ic_launcher_foreground = 0x7f060065;
        public static int parrot_logo = 0x7f060073;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_Assistant = 0x7f0d010e;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0000;
        private xml() {}
    }
}
