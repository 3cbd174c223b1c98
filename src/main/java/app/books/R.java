package app.books;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_back_arrow = 2131165292;
        public static int ic_camera = 2131165299;
        public static int ic_fg = 2131165300;
        public static int ic_flash = 2131165301;
        public static int ic_notify = 2131165302;
        public static int ic_refresh = 2131165303;
        public static int ic_settings = 2131165304;
        public static int ic_widget_camera = 2131165305;
        public static int ic_widget_search = 2131165306;
        public static int widget_bg = 2131165323;
        private drawable() {}
    }

    public static final class layout {
        public static int widget_search = 2131427369;
        private layout() {}
    }

    public static final class string {
        public static int about = 2131623963;
        public static int about_tagline = 2131623964;
        public static int add = 2131623965;
        public static int add_book = 2131623966;
        public static int all_authors = 2131623967;
        public static int app_name = 2131623969;
        public static int bought = 2131623970;
        public static int bought_original = 2131623971;
        public static int bought_sv_normal = 2131623972;
        public static int bought_sv_pocket = 2131623973;
        public static int bought_title = 2131623974;
        public static int cancel = 2131623982;
        public static int close = 2131623983;
        public static int delete = 2131624002;
        public static int delete_title = 2131624003;
        public static int deleted = 2131624004;
        public static int edit = 2131624005;
        public static int empty_library = 2131624006;
        public static int f_all = 2131624007;
        public static int f_author = 2131624008;
        public static int f_have = 2131624009;
        public static int f_missing = 2131624010;
        public static int f_number = 2131624011;
        public static int f_original_title = 2131624012;
        public static int f_pocket = 2131624013;
        public static int f_series = 2131624014;
        public static int f_swedish_title = 2131624015;
        public static int f_unread = 2131624016;
        public static int f_year = 2131624017;
        public static int help = 2131624018;
        public static int help_text = 2131624019;
        public static int isbn_looking = 2131624020;
        public static int isbn_not_in_list = 2131624021;
        public static int isbn_offline = 2131624022;
        public static int isbn_offline_note = 2131624023;
        public static int isbn_same_book = 2131624024;
        public static int isbn_state_have = 2131624025;
        public static int isbn_state_missing = 2131624026;
        public static int isbn_state_other = 2131624027;
        public static int isbn_state_pocket = 2131624028;
        public static int isbn_state_unknown = 2131624029;
        public static int isbn_unknown = 2131624030;
        public static int lang_da = 2131624031;
        public static int lang_de = 2131624032;
        public static int lang_en = 2131624033;
        public static int lang_es = 2131624034;
        public static int lang_fi = 2131624035;
        public static int lang_fr = 2131624036;
        public static int lang_it = 2131624037;
        public static int lang_no = 2131624038;
        public static int lang_ru = 2131624039;
        public static int lang_sv = 2131624040;
        public static int miss_all = 2131624041;
        public static int miss_button = 2131624042;
        public static int miss_cand = 2131624043;
        public static int miss_catalogue = 2131624044;
        public static int miss_catalogue_none = 2131624045;
        public static int miss_gap_line = 2131624046;
        public static int miss_gaps = 2131624047;
        public static int miss_in_list = 2131624048;
        public static int miss_loading = 2131624049;
        public static int miss_main = 2131624050;
        public static int miss_more = 2131624051;
        public static int miss_more_rows = 2131624052;
        public static int miss_no_author = 2131624053;
        public static int miss_no_gaps = 2131624054;
        public static int miss_none = 2131624055;
        public static int miss_note = 2131624056;
        public static int miss_offline = 2131624057;
        public static int miss_refresh = 2131624058;
        public static int miss_stale = 2131624059;
        public static int miss_title = 2131624060;
        public static int miss_who = 2131624061;
        public static int miss_wrong_author = 2131624062;
        public static int note_hint = 2131624063;
        public static int nothing_found = 2131624064;
        public static int photo_attached = 2131624065;
        public static int photo_saved = 2131624066;
        public static int photo_taking = 2131624067;
        public static int pill_sv_have = 2131624068;
        public static int pill_sv_missing = 2131624069;
        public static int pill_sv_pocket = 2131624070;
        public static int pill_sv_unknown = 2131624071;
        public static int pill_unread = 2131624072;
        public static int pocket_no = 2131624073;
        public static int pocket_yes = 2131624074;
        public static int s_library = 2131624075;
        public static int s_library_head = 2131624076;
        public static int s_screen = 2131624077;
        public static int save = 2131624078;
        public static int scan = 2131624079;
        public static int scan_author_only = 2131624080;
        public static int scan_camera_failed = 2131624081;
        public static int scan_gallery = 2131624082;
        public static int scan_hint = 2131624083;
        public static int scan_no_camera = 2131624084;
        public static int scan_no_flash = 2131624085;
        public static int scan_nothing = 2131624086;
        public static int scan_nothing_in_picture = 2131624087;
        public static int scan_photo = 2131624088;
        public static int scan_picture_failed = 2131624089;
        public static int scan_reading = 2131624090;
        public static int scan_waiting = 2131624091;
        public static int scr_auto = 2131624092;
        public static int scr_phone = 2131624093;
        public static int scr_tablet = 2131624094;
        public static int search_hint = 2131624095;
        public static int sec_note = 2131624097;
        public static int sec_original = 2131624098;
        public static int sec_swedish = 2131624099;
        public static int settings = 2131624100;
        public static int st_have = 2131624101;
        public static int st_missing = 2131624102;
        public static int st_part = 2131624103;
        public static int st_unknown = 2131624104;
        public static int summary = 2131624106;
        public static int title = 2131624107;
        public static int unread = 2131624108;
        public static int widget_description = 2131624109;
        public static int widget_hint = 2131624110;
        public static int widget_name = 2131624111;
        private string() {}
    }

    public static final class color {
        public static int ic_bg = 2131034176;
        private color() {}
    }

    public static final class xml {
        public static int search_widget_info = 2131820544;
        private xml() {}
    }

    public static final class id {
        public static int widget_root = 2131230914;
        public static int widget_scan = 2131230915;
        public static int widget_search = 2131230916;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class plurals {
        public static int miss_editions = 2131558400;
        public static int photos_attached = 2131558401;
        private plurals() {}
    }
}
