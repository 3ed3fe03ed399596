package com.cynoria.mkxpz;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int bgDrawable = 2130771968;
        public static int fgDrawable = 2130771969;
        public static int text = 2130771970;
    }

    public static final class drawable {
        private drawable() {}

        public static int gamepad_button_circle = 2130903040;
        public static int gamepad_button_square = 2130903041;
        public static int gamepad_dpad_back = 2130903042;
        public static int gamepad_dpad_front = 2130903043;
        public static int lonarpg_logo = 2130903044;
    }

    public static final class id {
        private id() {}

        public static int button_A = 2130968576;
        public static int button_ALT = 2130968577;
        public static int button_B = 2130968578;
        public static int button_BACKSPACE = 2130968579;
        public static int button_C = 2130968580;
        public static int button_CTRL = 2130968581;
        public static int button_ENTER = 2130968582;
        public static int button_ESC = 2130968583;
        public static int button_KEYBOARD = 2130968584;
        public static int button_L = 2130968585;
        public static int button_R = 2130968586;
        public static int button_SETTINGS = 2130968587;
        public static int button_SHIFT = 2130968588;
        public static int button_TAB = 2130968589;
        public static int button_X = 2130968590;
        public static int button_Y = 2130968591;
        public static int button_Z = 2130968592;
        public static int buttons_action_layout = 2130968593;
        public static int buttons_action_row_1 = 2130968594;
        public static int buttons_action_row_2 = 2130968595;
        public static int buttons_misc_left_layout = 2130968596;
        public static int buttons_misc_left_row = 2130968597;
        public static int buttons_misc_right_layout = 2130968598;
        public static int buttons_misc_right_row = 2130968599;
        public static int buttons_mod_layout = 2130968600;
        public static int buttons_mod_row = 2130968601;
        public static int dpad = 2130968602;
        public static int gamepad_layout = 2130968603;
        public static int keyboard_buttons_row = 2130968608;
    }

    public static final class layout {
        private layout() {}

        public static int gamepad_layout = 2131034113;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_banner = 2131099648;
        public static int ic_launcher = 2131099649;
        public static int ic_launcher_background = 2131099650;
        public static int ic_launcher_foreground = 2131099651;
        public static int ic_launcher_monochrome = 2131099652;
    }

    public static final class string {
        private string() {}

        public static int app_description = 2131165184;
        public static int app_name = 2131165185;
        public static int developer_name = 2131165186;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131230720;
        public static int GamepadButton = 2131230721;
        public static int LauncherTheme = 2131230722;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] GamepadButton = { 2130771968, 2130771969, 2130771970 };
        public static int GamepadButton_bgDrawable = 0;
        public static int GamepadButton_fgDrawable = 1;
        public static int GamepadButton_text = 2;
    }
}
