package com.draretia.viewer;

// Fixed resource ids for the viewer's icon, app name and theme.
public final class R {
    public static final class drawable {
        public static final int draretia = 0x7f010000;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
    }

    public static final class style {
        public static final int DraretiaTheme = 0x7f030000;
    }
}
