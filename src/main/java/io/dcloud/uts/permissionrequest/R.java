package io.dcloud.uts.permissionrequest;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int popupwindow_enter = 0x7f01002c;

        public static int popupwindow_exit = 0x7f01002d;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int dcloud_permission_background = 0x7f07009c;
    }
}
