package de.selvotix.launcher;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_dark = 2131034138;
        public static int accent_glow = 2131034139;
        public static int accent_light = 2131034140;
        public static int bg = 2131034149;
        public static int bg_deep = 2131034150;
        public static int danger = 2131034165;
        public static int divider = 2131034208;
        public static int ic_launcher_background = 2131034215;
        public static int scrim = 2131035068;
        public static int success = 2131035073;
        public static int surface = 2131035074;
        public static int surface_high = 2131035075;
        public static int surface_highest = 2131035076;
        public static int text_primary = 2131035083;
        public static int text_secondary = 2131035084;
        public static int text_tertiary = 2131035085;
        public static int transparent = 2131035088;

        private color() {}
    }

    public static final class drawable {
        public static int bg_button_accent = 2131165305;
        public static int bg_card = 2131165306;
        public static int bg_card_high = 2131165307;
        public static int bg_chip = 2131165308;
        public static int bg_circle_soft = 2131165309;
        public static int bg_dialog = 2131165310;
        public static int bg_dock = 2131165311;
        public static int bg_dot = 2131165312;
        public static int bg_dot_active = 2131165313;
        public static int bg_drawer = 2131165314;
        public static int bg_search = 2131165315;
        public static int bg_sheet = 2131165316;
        public static int bg_splash = 2131165317;
        public static int bg_toolbar = 2131165318;
        public static int ic_add = 2131165332;
        public static int ic_apps = 2131165333;
        public static int ic_arrow_back = 2131165334;
        public static int ic_arrow_down = 2131165336;
        public static int ic_arrow_up = 2131165337;
        public static int ic_backup = 2131165338;
        public static int ic_check = 2131165345;
        public static int ic_chevron_right = 2131165346;
        public static int ic_close = 2131165349;
        public static int ic_delete = 2131165350;
        public static int ic_edit = 2131165351;
        public static int ic_folder = 2131165354;
        public static int ic_gesture = 2131165355;
        public static int ic_grid = 2131165356;
        public static int ic_home = 2131165357;
        public static int ic_image = 2131165358;
        public static int ic_info = 2131165359;
        public static int ic_launcher_background = 2131165361;
        public static int ic_launcher_foreground = 2131165362;
        public static int ic_lock = 2131165363;
        public static int ic_more = 2131165367;
        public static int ic_palette = 2131165373;
        public static int ic_pie = 2131165374;
        public static int ic_refresh = 2131165375;
        public static int ic_search = 2131165376;
        public static int ic_settings = 2131165378;
        public static int ic_splash = 2131165379;
        public static int ic_stack = 2131165380;
        public static int ic_visibility_off = 2131165381;
        public static int ic_wallpaper = 2131165382;
        public static int ic_widgets = 2131165383;
        public static int launcher_startup_logo = 2131165384;
        public static int selvotix_app_icon = 2131165517;
        public static int selvotix_logo = 2131165518;
        public static int splash_transparent = 2131165519;

        private drawable() {}
    }

    public static final class id {
        public static int widget_detail = 2131231248;
        public static int widget_icon = 2131231249;
        public static int widget_label = 2131231250;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int about = 2131689499;
        public static int add_to_home = 2131689500;
        public static int add_widget = 2131689501;
        public static int app_info = 2131689503;
        public static int app_name = 2131689504;
        public static int apps = 2131689506;
        public static int backup = 2131689507;
        public static int cancel = 2131689526;
        public static int close = 2131689531;
        public static int delete = 2131689532;
        public static int done = 2131689533;
        public static int edit = 2131689534;
        public static int hide_app = 2131689540;
        public static int launcher_settings = 2131689544;
        public static int new_apps = 2131689665;
        public static int ok = 2131689666;
        public static int open = 2131689667;
        public static int pie_menu = 2131689673;
        public static int rename = 2131689674;
        public static int save = 2131689675;
        public static int search_apps = 2131689676;
        public static int settings = 2131689681;
        public static int splash_tagline = 2131689684;
        public static int standard_launcher = 2131689685;
        public static int uninstall = 2131689687;
        public static int wallpaper = 2131689688;
        public static int widget_stack = 2131689689;
        public static int widgets = 2131689690;

        private string() {}
    }

    public static final class style {
        public static int Animation_Selvotix = 2131755019;
        public static int Dialog_Selvotix = 2131755311;
        public static int TextAppearance_Selvotix_Body = 2131755664;
        public static int TextAppearance_Selvotix_Title = 2131755665;
        public static int Theme_Selvotix = 2131755860;
        public static int Theme_Selvotix_Base = 2131755861;
        public static int Theme_Selvotix_Settings = 2131755862;
        public static int Widget_Selvotix_RowSubtitle = 2131756527;
        public static int Widget_Selvotix_RowTitle = 2131756528;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
