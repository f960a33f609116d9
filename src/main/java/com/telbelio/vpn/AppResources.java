/*
 * Holds integer resource identifiers grouped by resource kind into nested classes, in the shape of
 * Android's generated resource class. Every class here, outer and nested, has only a private
 * constructor, so the values are reached statically and no instance can be made.
 */
package com.telbelio.vpn;

public final class AppResources {
    private AppResources() {
    }

    public static final class color {
        public static int ic_launcher_bg = 0x7f050034;
        public static int neshan_bg = 0x7f050041;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070065;
        public static int ic_launcher_bg_gradient = 0x7f070066;
        public static int ic_launcher_foreground = 0x7f070067;
        /**
         * Notifications sets ic_tile_logo as the small icon on both its status and working
         * notifications.
         */
        public static int ic_tile_logo = 0x7f070068;
        public static int launch_background = 0x7f070069;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_monochrome = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0e00a2;
        public static int NormalTheme = 0x7f0e00a3;

        private style() {
        }
    }
}
