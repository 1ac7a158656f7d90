package com.dormeren.smartms.voip;

public final class R {
    public static final class xml {
        public static final int pref = 0x7f050000;
        public static final int settings = 0x7f050001;
    }

    public static final class string {
        public static final int action_settings = 0x7f07033e;
        public static final int app_name = 0x7f0700e5;
        public static final int hello_world = 0x7f070357;
    }

    public static final class menu {
        public static final int voip = 0x7f100000;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030012;
        public static final int activity_voip = 0x7f03001b;
    }

    public static final class id {
        public static final int MainLayout = 0x7f0d00a8;
        public static final int action_settings = 0x7f0d035d;
        public static final int button = 0x7f0d00b0;
        public static final int linearLayout2 = 0x7f0d00a9;
        public static final int tbMuteUnmute = 0x7f0d00ab;
        public static final int tbPoC = 0x7f0d00ad;
        public static final int tbSpeaker = 0x7f0d00ac;
        public static final int tbTalk = 0x7f0d00b1;
        public static final int tfFrom = 0x7f0d00aa;
        public static final int tvEventLog = 0x7f0d00af;
        public static final int voipButtonStartStop = 0x7f0d00ae;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f0201dd;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f0a0027;
        public static final int activity_vertical_margin = 0x7f0a0028;
    }
}
