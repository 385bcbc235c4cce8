package space.maxsim.tunnel;

/**
 * Resource identifiers for colors, drawables, mipmaps, styles and XML files.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f040000;
        public static int ic_stat = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Tunnel = 0x7f0a0005;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
