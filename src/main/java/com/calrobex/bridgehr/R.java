package com.calrobex.bridgehr;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand = 0x7f040020;
        public static int ic_launcher_background = 0x7f040040;
    }

    public static final class drawable {
        private drawable() {}
        public static int qf_logo = 0x7f060086;
    }

    public static final class font {
        private font() {}
        public static int fira_sans_bold = 0x7f070000;
        public static int fira_sans_medium = 0x7f070001;
        public static int fira_sans_semibold = 0x7f070002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_QfHrm = 0x7f0e010e;
    }

    public static final class xml {
        private xml() {}
        public static int network_security = 0x7f100000;
    }
}
