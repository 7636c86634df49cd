package com.dravitix.tablegoldprice;

public final class R {
    private R() {}

    public static final class dimen {
        public static int border_width = 2131099735;
        public static int button_height = 2131099736;
        public static int fab_custom_size = 2131099798;
        public static int font_size_large = 2131099802;
        public static int font_size_medium = 2131099803;
        public static int font_size_small = 2131099804;
        public static int font_size_xlarge = 2131099805;
        public static int font_size_xxlarge = 2131099806;
        public static int font_size_xxxlarge = 2131099807;
        public static int gold_item_text_size = 2131099808;
        public static int header_diamond_size = 2131099809;
        public static int header_logo_size = 2131099810;
        public static int spacing_large = 2131100066;
        public static int spacing_medium = 2131100067;
        public static int spacing_small = 2131100068;
        public static int spacing_tiny = 2131100069;
        public static int spacing_xlarge = 2131100070;
        public static int spacing_xxlarge = 2131100071;
        public static int text_size_header_brand = 2131100084;
        public static int text_size_header_dntn = 2131100085;
        public static int text_size_header_gvhnn = 2131100086;
        public static int text_size_subheader = 2131100087;
        public static int text_size_table_header = 2131100088;

        private dimen() {}
    }

    public static final class drawable {
        public static int banner_for_tv = 2131165278;
        public static int cell_border = 2131165287;
        public static int cell_border_no_bottom = 2131165288;
        public static int header_gradient_background = 2131165294;
        public static int ic_add = 2131165295;
        public static int ic_app_launcher = 2131165296;
        public static int ic_arrow_down = 2131165297;
        public static int ic_arrow_downward = 2131165298;
        public static int ic_arrow_up = 2131165299;
        public static int ic_arrow_upward = 2131165300;
        public static int ic_launcher_background = 2131165303;
        public static int ic_launcher_foreground = 2131165304;
        public static int ic_manbe = 2131165305;
        public static int ic_phone_new = 2131165310;
        public static int ic_phone_new_red = 2131165311;
        public static int ic_remove = 2131165312;
        public static int ic_settings = 2131165313;
        public static int ic_text_decrease = 2131165314;
        public static int ic_text_increase = 2131165315;
        public static int item_gradient_background = 2131165316;
        public static int kimcuong = 2131165317;
        public static int red_gradient_background = 2131165351;
        public static int row_border = 2131165352;
        public static int row_bottom_border = 2131165353;
        public static int subheader_gradient_background = 2131165354;
        public static int table_background = 2131165355;
        public static int tv_banner_wrapper = 2131165359;
        public static int vertical_divider = 2131165360;

        private drawable() {}
    }

    public static final class font {
        public static int alfaslabone_regular = 2131230720;
        public static int anton = 2131230721;
        public static int arial_bold = 2131230722;
        public static int chonburi_regular = 2131230723;
        public static int libre_bodoni_bold = 2131230724;
        public static int montserrat_bold = 2131230725;

        private font() {}
    }

    public static final class id {
        public static int btn_change_header_bg_color = 2131296357;
        public static int btn_change_header_dntn_text_color = 2131296358;
        public static int btn_change_header_gvh_text_color = 2131296359;
        public static int btn_change_header_khp_text_color = 2131296360;
        public static int btn_change_subheader_bg_color = 2131296361;
        public static int btn_change_subheader_dvt_text_color = 2131296362;
        public static int btn_change_subheader_time_text_color = 2131296363;
        public static int btn_change_table_body_bg_color = 2131296364;
        public static int btn_change_table_body_text_color = 2131296365;
        public static int btn_change_table_header_bg_color = 2131296366;
        public static int btn_change_table_header_text_color = 2131296367;
        public static int diamond_image = 2131296414;
        public static int etBuyPrice = 2131296437;
        public static int etGoldType = 2131296438;
        public static int etSellPrice = 2131296439;
        public static int gold_price_list = 2131296456;
        public static int header_container = 2131296464;
        public static int logo = 2131296492;
        public static int root_layout = 2131296587;
        public static int subheader_container = 2131296643;
        public static int table_header = 2131296647;
        public static int time = 2131296681;
        public static int tradingview_chart = 2131296689;
        public static int tv_ban_ra = 2131296698;
        public static int tv_dntn = 2131296699;
        public static int tv_dvt = 2131296700;
        public static int tv_gvh = 2131296701;
        public static int tv_khp = 2131296702;
        public static int tv_loai_vang = 2131296703;
        public static int tv_mua_vao = 2131296704;
        public static int vertical_guideline = 2131296710;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int list_item_gold = 2131492911;
        public static int list_item_gold_header = 2131492912;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689499;
        public static int app_title = 2131689500;
        public static int app_title_part1 = 2131689501;
        public static int app_title_part2 = 2131689502;
        public static int button_add_row = 2131689506;
        public static int button_hide_chart = 2131689507;
        public static int button_remove_row = 2131689508;
        public static int button_show_chart = 2131689509;
        public static int content_desc_add_row_button = 2131689515;
        public static int content_desc_app_title = 2131689516;
        public static int content_desc_app_title_part1 = 2131689517;
        public static int content_desc_app_title_part2 = 2131689518;
        public static int content_desc_gold_table_title = 2131689519;
        public static int content_desc_logo = 2131689520;
        public static int content_desc_phone_1 = 2131689521;
        public static int content_desc_remove_row_button = 2131689522;
        public static int content_desc_time_update = 2131689523;
        public static int content_desc_toggle_buttons_button = 2131689524;
        public static int content_desc_toggle_chart_button = 2131689525;
        public static int default_phone_1 = 2131689526;
        public static int default_time_placeholder = 2131689527;
        public static int gold_table_title = 2131689532;
        public static int unit_text = 2131689598;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }
}
