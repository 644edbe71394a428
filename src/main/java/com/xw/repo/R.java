package com.xw.repo;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int x_clearDrawable = 2130969614;
        public static final int x_disableClear = 2130969615;
        public static final int x_disableEmoji = 2130969616;
        public static final int x_hidePwdDrawable = 2130969617;
        public static final int x_pattern = 2130969618;
        public static final int x_separator = 2130969619;
        public static final int x_showPwdDrawable = 2130969620;
        public static final int x_togglePwdDrawableEnable = 2130969622;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int x_et_svg_ic_clear_24dp = 2131231604;
        public static final int x_et_svg_ic_hide_password_24dp = 2131231605;
        public static final int x_et_svg_ic_show_password_24dp = 2131231606;

        private drawable() {
        }
    }

    public static final class styleable {
        public static final int XEditText_custom_template = 0;
        public static final int XEditText_del_icon = 1;
        public static final int XEditText_del_show_time = 2;
        public static final int XEditText_maxLength = 3;
        public static final int XEditText_splitChar = 4;
        public static final int XEditText_x_clearDrawable = 5;
        public static final int XEditText_x_disableClear = 6;
        public static final int XEditText_x_disableEmoji = 7;
        public static final int XEditText_x_hidePwdDrawable = 8;
        public static final int XEditText_x_pattern = 9;
        public static final int XEditText_x_separator = 10;
        public static final int XEditText_x_showPwdDrawable = 11;
        public static final int XEditText_x_template = 12;
        public static final int XEditText_x_togglePwdDrawableEnable = 13;
        public static final int[] XEditText = new int[]{2130968880, 2130968894, 2130968895, 2130969202, 2130969391, 2130969614, 2130969615, 2130969616, 2130969617, 2130969618, 2130969619, 2130969620, 2130969621, 2130969622};

        private styleable() {
        }
    }
}
