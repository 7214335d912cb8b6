package io.jalneren.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ozzz_background = 0x7f030006;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f050006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int notification_ack_action = 0x7f0a0046;
        public static int notification_ack_body = 0x7f0a0047;
        public static int notification_ack_title = 0x7f0a0048;
        public static int notification_replay_action = 0x7f0a0049;
        public static int notification_waiting_action = 0x7f0a004a;
        public static int notification_waiting_body = 0x7f0a004b;
        public static int notification_waiting_title = 0x7f0a004c;
        public static int presence_accessibility_description = 0x7f0a004d;
        public static int presence_accessibility_label = 0x7f0a004e;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        public static int AssistantOverlayTheme = 0x7f0b0001;

        private style() {}
    }

    public static final class xml {
        public static int interaction_service = 0x7f0d0000;
        public static int presence_accessibility_service = 0x7f0d0001;
        public static int recognition_service = 0x7f0d0002;

        private xml() {}
    }
}
