package com.taltevel.agentformuse;

public final class R {
    private R() {
        // Hanya ID konstanta resource.
    }

    public static final class color {
        private color() {
            // Konstanta tampilan.
        }

        public static int ic_launcher_background = 0x7f040011;
    }

    public static final class drawable {
        private drawable() {
            // Konstanta resource.
        }

        public static int ic_launcher_foreground = 0x7f060015;
    }

    public static final class mipmap {
        private mipmap() {
            // Konstanta resource launcher.
        }

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {
            // Konstanta resource string.
        }

        public static int default_web_client_id = 0x7f0c0015;
        public static int firebase_api_key = 0x7f0c0019;
        public static int firebase_app_id = 0x7f0c001a;
        public static int firebase_project_id = 0x7f0c001b;
        public static int firebase_sender_id = 0x7f0c001c;
        public static int firebase_storage_bucket = 0x7f0c001d;
        public static int gcm_defaultSenderId = 0x7f0c001e;
        public static int google_api_key = 0x7f0c001f;
        public static int google_app_id = 0x7f0c0020;
        public static int google_crash_reporting_api_key = 0x7f0c0021;
        public static int google_storage_bucket = 0x7f0c0022;
        public static int google_web_client_id = 0x7f0c0023;
        public static int project_id = 0x7f0c0024;
    }

    public static final class style {
        private style() {
            // Konstanta tema.
        }

        public static int AppTheme = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {
            // Konstanta resource XML.
        }

        public static int file_paths = 0x7f0f0000;
    }
}
