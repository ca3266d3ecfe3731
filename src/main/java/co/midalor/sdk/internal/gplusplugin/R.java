package co.midalor.sdk.internal.gplusplugin;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130968653;
        public static final int circleCrop = 2130968660;
        public static final int colorScheme = 2130968677;
        public static final int imageAspectRatio = 2130968768;
        public static final int imageAspectRatioAdjust = 2130968769;
        public static final int scopeUris = 2130968887;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099711;
        public static final int common_google_signin_btn_text_dark_default = 2131099712;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099713;
        public static final int common_google_signin_btn_text_dark_focused = 2131099714;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099715;
        public static final int common_google_signin_btn_text_light = 2131099716;
        public static final int common_google_signin_btn_text_light_default = 2131099717;
        public static final int common_google_signin_btn_text_light_disabled = 2131099718;
        public static final int common_google_signin_btn_text_light_focused = 2131099719;
        public static final int common_google_signin_btn_text_light_pressed = 2131099720;
        public static final int common_google_signin_btn_tint = 2131099721;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230843;
        public static final int common_google_signin_btn_icon_dark = 2131230844;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230845;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230846;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230847;
        public static final int common_google_signin_btn_icon_disabled = 2131230848;
        public static final int common_google_signin_btn_icon_light = 2131230849;
        public static final int common_google_signin_btn_icon_light_focused = 2131230850;
        public static final int common_google_signin_btn_icon_light_normal = 2131230851;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230852;
        public static final int common_google_signin_btn_text_dark = 2131230853;
        public static final int common_google_signin_btn_text_dark_focused = 2131230854;
        public static final int common_google_signin_btn_text_dark_normal = 2131230855;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230856;
        public static final int common_google_signin_btn_text_disabled = 2131230857;
        public static final int common_google_signin_btn_text_light = 2131230858;
        public static final int common_google_signin_btn_text_light_focused = 2131230859;
        public static final int common_google_signin_btn_text_light_normal = 2131230860;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230861;
        public static final int googleg_disabled_color_18 = 2131230875;
        public static final int googleg_standard_color_18 = 2131230876;
        public static final int ic_launcher = 2131230899;
        public static final int ic_plusone_medium_off_client = 2131230903;
        public static final int ic_plusone_small_off_client = 2131230904;
        public static final int ic_plusone_standard_off_client = 2131230905;
        public static final int ic_plusone_tall_off_client = 2131230906;
    }

    public static final class id {
        public static final int adjust_height = 2131296288;
        public static final int adjust_width = 2131296289;
        public static final int auto = 2131296312;
        public static final int css_attribute = 2131296369;
        public static final int dark = 2131296372;
        public static final int icon_only = 2131296423;
        public static final int light = 2131296435;
        public static final int none = 2131296455;
        public static final int scene_fragment_content = 2131296507;
        public static final int standard = 2131296548;
        public static final int wide = 2131296619;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361799;
    }

    public static final class string {
        public static final int app_name = 2131689505;
        public static final int common_google_play_services_enable_button = 2131689564;
        public static final int common_google_play_services_enable_text = 2131689565;
        public static final int common_google_play_services_enable_title = 2131689566;
        public static final int common_google_play_services_install_button = 2131689567;
        public static final int common_google_play_services_install_text = 2131689568;
        public static final int common_google_play_services_install_title = 2131689569;
        public static final int common_google_play_services_notification_ticker = 2131689570;
        public static final int common_google_play_services_unknown_issue = 2131689571;
        public static final int common_google_play_services_unsupported_text = 2131689572;
        public static final int common_google_play_services_update_button = 2131689573;
        public static final int common_google_play_services_update_text = 2131689574;
        public static final int common_google_play_services_update_title = 2131689575;
        public static final int common_google_play_services_updating_text = 2131689576;
        public static final int common_google_play_services_wear_update_text = 2131689577;
        public static final int common_open_on_phone = 2131689578;
        public static final int common_signin_button_text = 2131689579;
        public static final int common_signin_button_text_long = 2131689580;
        public static final int downloading_new_skin_for_application = 2131689596;
        public static final int error_no_network_dialog_message = 2131689601;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131755014;
        public static final int AppTheme = 2131755015;
        public static final int GGTheme = 2131755184;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = new int[]{R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
