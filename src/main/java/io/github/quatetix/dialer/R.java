package io.github.quatetix.dialer;

/**
 * Resource IDs referenced from the Java sources.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int Theme_Aurora = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_aurora = 0x7f080000;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_aurora_background = 0x7f040002;
        public static int ic_aurora_foreground = 0x7f040003;
        public static int ic_aurora_monochrome = 0x7f040004;
        public static int ic_aurora_notification = 0x7f040005;

        private drawable() {}
    }
}
