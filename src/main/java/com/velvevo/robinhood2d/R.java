package com.velvevo.robinhood2d;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int logo=0x7f020001;
    }
    public static final class id {
        public static final int glsurf=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int msg_no_data_postfix=0x7f040002;
        public static final int msg_no_data_prefix=0x7f040001;
        public static final int msg_ok=0x7f040003;
    }
}
