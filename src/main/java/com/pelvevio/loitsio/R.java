package com.pelvevio.loitsio;

/** Resource IDs of the app. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131755038;
        public static int channel_task_reminders_name = 2131755059;
        public static int channel_task_reminders_desc = 2131755058;
        public static int channel_focus_timer_name = 2131755051;
        public static int channel_focus_timer_desc = 2131755050;
        public static int channel_daily_quests_name = 2131755049;
        public static int channel_daily_quests_desc = 2131755048;
        public static int channel_rewards_name = 2131755053;
        public static int channel_rewards_desc = 2131755052;
        public static int channel_streaks_name = 2131755055;
        public static int channel_streaks_desc = 2131755054;
        public static int channel_task_alarms_name = 2131755057;
        public static int channel_task_alarms_desc = 2131755056;
        public static int notification_daily_quest_title = 2131755156;
        public static int notification_daily_quest_text = 2131755155;
        public static int notification_streak_protection_title = 2131755162;
        public static int notification_streak_protection_text = 2131755161;
        public static int notification_task_reminder_title = 2131755164;
        public static int notification_task_reminder_text = 2131755163;
        public static int notification_focus_active_title = 2131755158;
        public static int notification_focus_active_text = 2131755157;
        public static int notification_focus_completed_title = 2131755160;
        public static int notification_focus_completed_text = 2131755159;
        public static int cancel = 2131755165;
        public static int done = 2131755166;
        public static int quest_title = 2131755167;
        public static int quest_description = 2131755168;
        public static int quest_category = 2131755169;
        public static int add_subtask = 2131755170;
        public static int remove_subtask = 2131755171;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230865;
        public static int ic_launcher_foreground = 2131230866;
        public static int splash1 = 2131230954;
        public static int splash2 = 2131230955;
        public static int completed = 2131230827;
        public static int bg1 = 2131230802;
        public static int bg1_hd = 2131230803;
        public static int bg2 = 2131230804;
        public static int bg2_hd = 2131230805;
        public static int in_progress = 2131230877;
        public static int bg3 = 2131230806;
        public static int bg3_hd = 2131230807;
        public static int rune_blocks_board = 2131230896;
        public static int rune_blocks_button_left = 2131230900;
        public static int rune_blocks_button_right = 2131230903;
        public static int rune_blocks_button_down = 2131230897;
        public static int rune_blocks_button_drop = 2131230898;
        public static int rune_blocks_button_hold = 2131230899;
        public static int rune_blocks_button_pause = 2131230901;
        public static int rune_blocks_button_restart = 2131230902;
        public static int rune_blocks_button_undo = 2131230905;
        public static int rune_blocks_button_settings = 2131230904;
        public static int runeblocks_bg = 2131230926;
        public static int runeblocks_splash = 2131230944;
        public static int runeblocks_block_1 = 2131230927;
        public static int runeblocks_block_2 = 2131230928;
        public static int runeblocks_block_3 = 2131230929;
        public static int runeblocks_block_4 = 2131230930;
        public static int runeblocks_block_5 = 2131230931;
        public static int runeblocks_block_6 = 2131230932;
        public static int runeblocks_block_7 = 2131230933;
        public static int runeblocks_block_8 = 2131230934;
        public static int runeblocks_block_bomb = 2131230935;
        public static int runeblocks_block_frozen = 2131230936;
        public static int runeblocks_block_wild = 2131230937;
        public static int runeblocks_btn_1 = 2131230940;
        public static int runeblocks_btn_2 = 2131230941;
        public static int runeblocks_btn_3 = 2131230942;
        public static int runeblocks_btn_4 = 2131230943;
        public static int runeblocks_board_back = 2131230938;
        public static int runeblocks_board_front = 2131230939;
        public static int rune_blocks_logo = 2131230910;
        public static int rune_blocks_piece_palette = 2131230912;
        public static int rune_blocks_rune_palette = 2131230917;
        public static int rune_blocks_special_palette = 2131230924;
        public static int rune_blocks_crystal_background = 2131230906;
        public static int rune_blocks_door_background = 2131230907;
        public static int rune_blocks_line_clear_effect = 2131230909;
        public static int rune_blocks_hold_panel = 2131230908;
        public static int rune_blocks_next_panel = 2131230911;
        public static int rune_blocks_rune_sun = 2131230919;
        public static int rune_blocks_rune_moon = 2131230916;
        public static int rune_blocks_rune_waves = 2131230921;
        public static int rune_blocks_rune_triangle = 2131230920;
        public static int rune_blocks_rune_spiral = 2131230918;
        public static int rune_blocks_rune_diamond = 2131230914;
        public static int rune_blocks_rune_cross = 2131230913;
        public static int rune_blocks_rune_fire = 2131230915;
        public static int rune_blocks_special_bomb = 2131230922;
        public static int rune_blocks_special_wildcard = 2131230925;
        public static int rune_blocks_special_frozen = 2131230923;
        public static int calculator_bg = 2131230819;
        public static int bg4 = 2131230808;
        public static int bg5 = 2131230809;
        public static int runegrid_block_active = 2131230945;
        public static int runegrid_block_inactive = 2131230946;
        public static int runegrid_board_frame = 2131230947;
        public static int runegrid_factor_controls = 2131230948;
        public static int runegrid_result_panel = 2131230951;
        public static int runegrid_playing_grid_background = 2131230949;
        public static int runegrid_playing_grid_empty_background = 2131230950;
        public static int runegrid_splash = 2131230952;
        public static int runegrid_title = 2131230953;
        public static int icon_clipboard_blue = 2131230869;
        public static int icon_treasure_chest = 2131230874;
        public static int icon_checklist = 2131230868;
        public static int icon_task_complete_green = 2131230871;
        public static int icon_task_complete_red = 2131230872;
        public static int icon_task_star_gold = 2131230873;
        public static int icon_trophy_purple = 2131230875;
        public static int icon_xp = 2131230876;
        public static int icon_complete_badge = 2131230870;
        public static int char1 = 2131230820;
        public static int char2 = 2131230821;
        public static int char3 = 2131230822;
        public static int char4 = 2131230823;
        public static int char5 = 2131230824;
        public static int tap_to_start = 2131230962;
        public static int start_new_quest = 2131230961;
        public static int bg_wide1 = 2131230810;
        public static int splash_icon_achieve = 2131230957;
        public static int splash_icon_focus = 2131230958;
        public static int splash_icon_plan = 2131230959;
        public static int splash_icon_xp_earn = 2131230960;
        public static int loitsio_launcher_background = 2131230878;
        public static int loitsio_launcher_monochrome = 2131230879;
        public static int splash2_2 = 2131230956;
        public static int plan = 2131230894;
        public static int loitsio_logo_banner = 2131230880;
        public static int planned = 2131230895;
        public static int task_idol_main = 2131230988;
        public static int task_idol_menu = 2131230989;
        public static int task_idol_hourglass = 2131230982;
        public static int task_idol_hourglass_1 = 2131230983;
        public static int task_idol_hourglass_2 = 2131230984;
        public static int task_idol_hourglass_3 = 2131230985;
        public static int task_idol_hourglass_4 = 2131230986;
        public static int task_idol_hourglass_5 = 2131230987;
        public static int task_idol_expanded = 2131230981;
        public static int task_idol_arrow_left = 2131230963;
        public static int task_idol_arrow_right = 2131230965;
        public static int task_idol_arrow_left_pressed = 2131230964;
        public static int task_idol_arrow_right_pressed = 2131230966;
        public static int task_idol_button_open = 2131230974;
        public static int task_idol_button_save = 2131230978;
        public static int task_idol_button_camera = 2131230967;
        public static int task_idol_button_paste = 2131230976;
        public static int task_idol_button_settings = 2131230979;
        public static int task_idol_button_complete = 2131230970;
        public static int task_idol_button_focus = 2131230972;
        public static int task_idol_button_close = 2131230968;
        public static int task_idol_button_open_pressed = 2131230975;
        public static int task_idol_button_paste_pressed = 2131230977;
        public static int task_idol_button_settings_pressed = 2131230980;
        public static int task_idol_button_complete_pressed = 2131230971;
        public static int task_idol_button_focus_pressed = 2131230973;
        public static int task_idol_button_close_pressed = 2131230969;
        public static int ic_btn_rotate = 2131230990;

        private drawable() {}
    }

    public static final class raw {
        public static int sfx_click = 2131689473;
        public static int sfx_complete = 2131689474;
        public static int sfx_level_up = 2131689476;
        public static int sfx_streak = 2131689477;
        public static int sfx_tick = 2131689478;
        public static int sfx_glitch = 2131689475;

        private raw() {}
    }

    public static final class style {
        public static int Theme_App_Starting = 2131820831;
        public static int Theme_Loitsio = 2131820854;
        public static int Theme_Loitsio_Dialog = 2131820855;

        private style() {}
    }

    public static final class color {
        public static int black = 2131099682;
        public static int white = 2131099790;
        public static int cyan = 2131099693;
        public static int gray = 2131099744;
        public static int cyan_70 = 2131099695;
        public static int cyan_50 = 2131099694;
        public static int purple_200 = 2131099769;
        public static int purple_500 = 2131099770;
        public static int purple_700 = 2131099771;
        public static int teal_200 = 2131099784;
        public static int teal_700 = 2131099785;

        private color() {}
    }

    public static final class layout {
        public static int glance_default_layout = 2131558771;

        private layout() {}
    }

    public static final class font {
        public static int press_start_2p_regular = 2131296256;
        public static int silkscreen = 2131296257;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;
        public static int loitsio_launcher_foreground = 2131623941;

        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int month_calendar_widget_info = 2131951619;
        public static int next_tasks_widget_info = 2131951620;
        public static int progress_badge_widget_info = 2131951621;
        public static int progressive_week_widget_info = 2131951622;
        public static int unified_calendar_widget_info = 2131951623;
        public static int week_calendar_widget_info = 2131951624;

        private xml() {}
    }
}
