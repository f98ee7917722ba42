package me.dm7.barcodescanner.zbar;

public final class R {
    private R() {} // prevent instantiation
    public static final class id {
        public static final int camera_preview = 2131230809;
        public static final int view_finder_view = 2131231235;

        private id() {}
    }
    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2131361857;

        private layout() {}
    }
    public static final class integer {
        public static final int viewfinder_border_length = 2131296266;
        public static final int viewfinder_border_width = 2131296267;

        private integer() {}
    }
    public static final class color {
        public static final int viewfinder_border = 2131034210;
        public static final int viewfinder_laser = 2131034211;
        public static final int viewfinder_mask = 2131034212;

        private color() {}
    }
}
