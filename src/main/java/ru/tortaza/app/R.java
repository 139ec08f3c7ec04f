package ru.tortaza.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f070072,
            ic_nav_account = 0x7f070073,
            ic_nav_chats = 0x7f070074,
            ic_nav_help = 0x7f070075,
            ic_nav_home = 0x7f070076,
            ic_nav_market = 0x7f070077,
            ic_nav_services = 0x7f070078,
            ic_notification = 0x7f070079;
    }

    public static final class style {
        private style() {}

        public static int Theme_Tortaza = 0x7f0e010a;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f100000,
            file_paths = 0x7f100001;
    }
}
