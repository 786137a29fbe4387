package me.allenia.l4dpingtool;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int body=0x7f05000d;
        public static final int body_bg=0x7f050003;
        public static final int border=0x7f050006;
        public static final int button_color_1=0x7f050009;
        public static final int button_color_2=0x7f05000a;
        public static final int button_color_3=0x7f05000b;
        public static final int button_grad_0=0x7f05000e;
        public static final int button_grad_1=0x7f05000f;
        public static final int button_shadow=0x7f05000c;
        public static final int input_bg=0x7f050007;
        public static final int input_color=0x7f050008;
        public static final int menu_bg=0x7f050004;
        public static final int menu_color=0x7f050005;
        public static final int title_bg=0x7f050000;
        public static final int title_color=0x7f050001;
        public static final int title_shadow=0x7f050002;
    }
    public static final class drawable {
        public static final int body=0x7f020000;
        public static final int border=0x7f020001;
        public static final int border_focused=0x7f020002;
        public static final int button_bg=0x7f020003;
        public static final int close=0x7f020004;
        public static final int corner=0x7f020005;
        public static final int hide=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int maximize=0x7f020008;
        public static final int red=0x7f020009;
        public static final int title=0x7f02000a;
    }
    public static final class id {
        public static final int body=0x7f07000f;
        public static final int close=0x7f07000e;
        public static final int content=0x7f070008;
        public static final int corner=0x7f070010;
        public static final int description=0x7f070001;
        public static final int hide=0x7f07000c;
        public static final int icon=0x7f070000;
        public static final int log=0x7f070003;
        public static final int loss=0x7f070006;
        public static final int maximize=0x7f07000d;
        public static final int scroller=0x7f070002;
        public static final int stats=0x7f070004;
        public static final int success=0x7f070005;
        public static final int title=0x7f07000b;
        public static final int titlebar=0x7f070009;
        public static final int total=0x7f070007;
        public static final int window_icon=0x7f07000a;
    }
    public static final class layout {
        public static final int drop_down_list_item=0x7f030000;
        public static final int pinger=0x7f030001;
        public static final int system_window_decorators=0x7f030002;
    }
    public static final class string {
        public static final int close=0x7f060002;
        public static final int corner=0x7f060003;
        public static final int hide=0x7f060001;
        public static final int maximize=0x7f060004;
        public static final int window_icon=0x7f060000;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
