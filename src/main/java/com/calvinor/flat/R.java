package com.calvinor.flat;

/**
 * Resource identifiers consumed by the application source.
 */
public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static int launcherEdge = 2130771979;

        public static int launcherLine = 2130771980;

        public static int launcherSurface = 2130771981;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int custom_button_circle = 2130968576;

        public static int custom_button_sharp = 2130968577;

        public static int custom_button_square = 2130968578;

        public static int dialog_frame = 2130968579;

        public static int ic_launcher = 2130968580;

        public static int ic_launcher_background = 2130968581;

        public static int ic_launcher_foreground = 2130968582;

        public static int ic_launcher_monochrome = 2130968583;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131230721;

        public static int launcher_discord_support = 2131230722;

        public static int launcher_discord_support_description = 2131230723;

        public static int launcher_discord_support_unavailable = 2131230724;

        public static int updates_automatic = 2131230726;

        public static int updates_available = 2131230727;

        public static int updates_back = 2131230728;

        public static int updates_cancel_install = 2131230729;

        public static int updates_check = 2131230730;

        public static int updates_checking = 2131230731;

        public static int updates_confirm = 2131230732;

        public static int updates_confirmation = 2131230733;

        public static int updates_discard = 2131230734;

        public static int updates_download = 2131230735;

        public static int updates_downloading = 2131230736;

        public static int updates_explanation = 2131230737;

        public static int updates_idle = 2131230738;

        public static int updates_install = 2131230739;

        public static int updates_install_busy = 2131230740;

        public static int updates_installed = 2131230741;

        public static int updates_installing = 2131230742;

        public static int updates_no_browser = 2131230743;

        public static int updates_pause = 2131230744;

        public static int updates_paused = 2131230745;

        public static int updates_permission_help = 2131230746;

        public static int updates_permission_unavailable = 2131230747;

        public static int updates_prompt_install = 2131230748;

        public static int updates_prompt_later = 2131230749;

        public static int updates_prompt_message = 2131230750;

        public static int updates_prompt_ready = 2131230751;

        public static int updates_prompt_title = 2131230752;

        public static int updates_prompt_update = 2131230753;

        public static int updates_ready = 2131230754;

        public static int updates_release_notes = 2131230755;

        public static int updates_releases = 2131230756;

        public static int updates_resume = 2131230757;

        public static int updates_start_failed = 2131230758;

        public static int updates_title = 2131230759;

        public static int updates_verifying = 2131230760;
    }

    public static final class style {

        private style() {
        }

        public static int Accent = 2131296256;

        public static int Accent_GarrysMod = 2131296257;

        public static int Accent_HalfLife = 2131296258;

        public static int Accent_Mint = 2131296259;

        public static int Accent_Portal = 2131296260;

        public static int Accent_Rose = 2131296261;

        public static int Accent_Violet = 2131296262;

        public static int AppTheme = 2131296263;

        public static int AppTheme_Dialog = 2131296264;

        public static int DialogButton = 2131296265;

        public static int DialogTitle = 2131296266;

        public static int GameTheme = 2131296267;

        public static int Palette = 2131296268;

        public static int Palette_Charcoal = 2131296269;

        public static int Palette_Forest = 2131296270;

        public static int Palette_Midnight = 2131296271;

        public static int Palette_Oled = 2131296272;

        public static int Palette_Plum = 2131296273;
    }

    public static final class xml {

        private xml() {
        }

        public static int data_extraction_rules = 2131427328;
    }
}
