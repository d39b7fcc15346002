package com.brabevia.xlgq;

public final class R {
    public static final class xml {
        public static final int file_paths = 0x7f0d0000;
    }

    public static final class styleable {
        public static final int NumberPickerPreference_maxValue = 0;
        public static final int NumberPickerPreference_minValue = 1;
        public static final int[] NumberPickerPreference = {0x7f020000, 0x7f020001};
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0b0000;
        public static final int AppTheme = 0x7f0b0001;

        public static final int BaseUnityTheme = 0x7f0b0002;

        public static final int UnityThemeSelector = 0x7f0b0003;

        public static final int UnityThemeSelector_Translucent = 0x7f0b0004;
    }

    public static final class string {
        public static final int action_settings = 0x7f0a0000;
        public static final int app_name = 0x7f0a0001;
        public static final int button_scan = 0x7f0a0002;
        public static final int error_buffer = 0x7f0a0003;
        public static final int hello_world = 0x7f0a0004;
        public static final int title_other_devices = 0x7f0a0005;
        public static final int title_paired_devices = 0x7f0a0006;
    }

    public static final class mipmap {
        public static final int app_icon = 0x7f090000;

        public static final int app_icon_round = 0x7f090001;

        public static final int ic_launcher_background = 0x7f090002;

        public static final int ic_launcher_foreground = 0x7f090003;
    }

    public static final class menu {
        public static final int main = 0x7f080000;
    }

    public static final class layout {
        public static final int activity_main = 0x7f070000;
    }

    public static final class integer {
        public static final int def_input = 0x7f060000;
        public static final int def_ref = 0x7f060001;
        public static final int max_ref = 0x7f060002;
        public static final int min_ref = 0x7f060003;
    }

    public static final class id {
        public static final int action_settings = 0x7f050000;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f040000;

        public static final int unity_static_splash = 0x7f040001;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f030000;
        public static final int activity_vertical_margin = 0x7f030001;
    }

    public static final class attr {
        public static final int maxValue = 0x7f020000;
        public static final int minValue = 0x7f020001;
    }

    public static final class array {
        public static final int background_colours = 0x7f010000;
        public static final int divisors = 0x7f010001;
        public static final int foreground_colours = 0x7f010002;
        public static final int pref_colour_entries = 0x7f010003;
        public static final int pref_colour_entry_values = 0x7f010004;
        public static final int pref_input_entries = 0x7f010005;
        public static final int pref_input_entry_values = 0x7f010006;
        public static final int sample_rates = 0x7f010007;
    }
}
