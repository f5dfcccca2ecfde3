package com.cyretra.shanhaiwancheng;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_blue = 2130837506;
        public static int brand_navy = 2130837507;
        public static int white = 2130837512;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2130968582;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131230721;
        public static int tracking_channel_name = 2131230730;
        public static int tracking_notification_text = 2131230731;
        public static int tracking_notification_title = 2131230732;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ShanhaiWancheng = 2131296261;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131427328;
        public static int network_security_config = 2131427329;

        private xml() {
        }
    }
}
