package de.lanrara.talk;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_add = 0x7f040001;
        public static int ic_call = 0x7f040002;
        public static int ic_check = 0x7f040009;
        public static int ic_close = 0x7f04000a;
        public static int ic_delete = 0x7f04000b;
        public static int ic_download = 0x7f04000c;
        public static int ic_edit = 0x7f04000d;
        public static int ic_expand_more = 0x7f04000e;
        public static int ic_forum = 0x7f04000f;
        public static int ic_group = 0x7f040010;
        public static int ic_heart = 0x7f040011;
        public static int ic_heart_lanrara = 0x7f040012;
        public static int ic_info = 0x7f040013;
        public static int ic_launcher_background = 0x7f040014;
        public static int ic_launcher_foreground = 0x7f040015;
        public static int ic_launcher_monochrome = 0x7f040016;
        public static int ic_logout = 0x7f040017;
        public static int ic_mic = 0x7f040018;
        public static int ic_person_add = 0x7f040019;
        public static int ic_play = 0x7f04001a;
        public static int ic_power = 0x7f04001b;
        public static int ic_radio = 0x7f04001c;
        public static int ic_search = 0x7f04001d;
        public static int ic_settings = 0x7f04001e;
        public static int ic_share = 0x7f04001f;
        public static int ic_stat_talk = 0x7f040020;
        public static int ic_stop = 0x7f040021;
        public static int ic_volume = 0x7f040022;
        public static int sascha = 0x7f040030;

        private drawable() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {
        }
    }
}
