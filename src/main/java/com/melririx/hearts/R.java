package com.melririx.hearts;

/** Auto-generated file that keeps track of the resources offered by the application */

public final class R {
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int tstore=0x7f030001;
        public static final int webbrowser=0x7f030002;
    }
    public static final class id {
        public static final int BackButton=0x7f050005;
        public static final int LinearLayout01=0x7f050001;
        public static final int ReturnToGameButton=0x7f050004;
        public static final int btBasic=0x7f050002;
        public static final int btPayment=0x7f050003;
        public static final int mainLayout=0x7f050000;
        public static final int webview=0x7f050006;
    }
    public static final class drawable {
        public static final int facebook_icon=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int icon_free=0x7f020002;
        public static final int sce_screen_hd=0x7f020003;
        public static final int tegra_brand=0x7f020004;
    }
    public static final class attr {
    }
}
