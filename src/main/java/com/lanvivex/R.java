package com.lanvivex;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int alert=0x7f020000;
        public static final int fondo=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int loho=0x7f020003;
        public static final int reload=0x7f020004;
        public static final int rojo=0x7f020005;
        public static final int widget_black=0x7f020006;
        public static final int widget_black_line=0x7f020007;
        public static final int widget_refresh=0x7f020008;
    }
    public static final class id {
        public static final int TextView02=0x7f070002;
        public static final int TextView03=0x7f070005;
        public static final int TextView033=0x7f070008;
        public static final int activarAlarma=0x7f07000b;
        public static final int datos=0x7f07000e;
        public static final int image=0x7f07000d;
        public static final int imageButton1=0x7f07000f;
        public static final int linearLayout1=0x7f070001;
        public static final int linearLayout2=0x7f070004;
        public static final int linearLayout24=0x7f070007;
        public static final int linearLayout5=0x7f07000a;
        public static final int numero_alarmas=0x7f070006;
        public static final int save_button=0x7f07000c;
        public static final int tiempo_alarmas=0x7f070003;
        public static final int viento=0x7f070009;
        public static final int webview=0x7f070000;
        public static final int widget_action=0x7f070010;
        public static final int widget_alert=0x7f070015;
        public static final int widget_fecha=0x7f070013;
        public static final int widget_media=0x7f070014;
        public static final int widget_refresh=0x7f070011;
        public static final int widget_stats=0x7f070012;
    }
    public static final class layout {
        public static final int wcompleta=0x7f030000;
        public static final int wconfiguracion=0x7f030001;
        public static final int winfo=0x7f030002;
        public static final int wwidget=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int WidgetBackground=0x7f060000;
    }
    public static final class xml {
        public static final int widget_conf=0x7f040000;
    }
}
