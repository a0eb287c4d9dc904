package com.google.android.gms.ads;

public final class R {
  public static final class string {
    public static final int accept = 2131034178;
    public static final int auth_google_play_services_client_facebook_display_name =
        2131034188;
    public static final int auth_google_play_services_client_google_display_name =
        2131034189;
    public static final int common_google_play_services_api_unavailable_text =
        2131034147;
    public static final int common_google_play_services_enable_button =
        2131034148;
    public static final int common_google_play_services_enable_text =
        2131034149;
    public static final int common_google_play_services_enable_title =
        2131034150;
    public static final int common_google_play_services_install_button =
        2131034151;
    public static final int common_google_play_services_install_text_phone =
        2131034152;
    public static final int common_google_play_services_install_text_tablet =
        2131034153;
    public static final int common_google_play_services_install_title =
        2131034154;
    public static final int common_google_play_services_invalid_account_text =
        2131034155;
    public static final int common_google_play_services_invalid_account_title =
        2131034156;
    public static final int common_google_play_services_network_error_text =
        2131034157;
    public static final int common_google_play_services_network_error_title =
        2131034158;
    public static final int common_google_play_services_notification_ticker =
        2131034159;
    public static final int common_google_play_services_restricted_profile_text =
        2131034160;
    public static final int
        common_google_play_services_restricted_profile_title = 2131034161;
    public static final int common_google_play_services_sign_in_failed_text =
        2131034162;
    public static final int common_google_play_services_sign_in_failed_title =
        2131034163;
    public static final int common_google_play_services_unknown_issue =
        2131034164;
    public static final int common_google_play_services_unsupported_text =
        2131034165;
    public static final int common_google_play_services_unsupported_title =
        2131034166;
    public static final int common_google_play_services_update_button =
        2131034167;
    public static final int common_google_play_services_update_text =
        2131034168;
    public static final int common_google_play_services_update_title =
        2131034169;
    public static final int common_google_play_services_updating_text =
        2131034170;
    public static final int common_google_play_services_updating_title =
        2131034171;
    public static final int common_google_play_services_wear_update_text =
        2131034172;
    public static final int common_open_on_phone = 2131034173;
    public static final int common_signin_button_text = 2131034174;
    public static final int common_signin_button_text_long = 2131034175;
    public static final int create_calendar_message = 2131034195;
    public static final int create_calendar_title = 2131034196;
    public static final int decline = 2131034197;
    public static final int store_picture_message = 2131034238;
    public static final int store_picture_title = 2131034239;
  }

  public static final class dimen {
  }

  public static final class raw {
  }

  public static final class drawable {
    public static final int common_full_open_on_phone = 2130837595;
    public static final int common_google_signin_btn_icon_dark = 2130837596;
    public static final int common_google_signin_btn_icon_dark_disabled = 2130837597;
    public static final int common_google_signin_btn_icon_dark_focused = 2130837598;
    public static final int common_google_signin_btn_icon_dark_normal = 2130837599;
    public static final int common_google_signin_btn_icon_dark_pressed = 2130837600;
    public static final int common_google_signin_btn_icon_light = 2130837601;
    public static final int common_google_signin_btn_icon_light_disabled = 2130837602;
    public static final int common_google_signin_btn_icon_light_focused = 2130837603;
    public static final int common_google_signin_btn_icon_light_normal = 2130837604;
    public static final int common_google_signin_btn_icon_light_pressed = 2130837605;
    public static final int common_google_signin_btn_text_dark = 2130837606;
    public static final int common_google_signin_btn_text_dark_disabled = 2130837607;
    public static final int common_google_signin_btn_text_dark_focused = 2130837608;
    public static final int common_google_signin_btn_text_dark_normal = 2130837609;
    public static final int common_google_signin_btn_text_dark_pressed = 2130837610;
    public static final int common_google_signin_btn_text_light = 2130837611;
    public static final int common_google_signin_btn_text_light_disabled = 2130837612;
    public static final int common_google_signin_btn_text_light_focused = 2130837613;
    public static final int common_google_signin_btn_text_light_normal = 2130837614;
    public static final int common_google_signin_btn_text_light_pressed = 2130837615;
    public static final int common_ic_googleplayservices = 2130837616;

    public static final int common_plus_signin_btn_icon_dark = 2130837617;
    public static final int common_plus_signin_btn_icon_dark_disabled = 2130837618;
    public static final int common_plus_signin_btn_icon_dark_focused = 2130837619;
    public static final int common_plus_signin_btn_icon_dark_normal = 2130837620;
    public static final int common_plus_signin_btn_icon_dark_pressed = 2130837621;
    public static final int common_plus_signin_btn_icon_light = 2130837622;
    public static final int common_plus_signin_btn_icon_light_disabled = 2130837623;
    public static final int common_plus_signin_btn_icon_light_focused = 2130837624;
    public static final int common_plus_signin_btn_icon_light_normal = 2130837625;
    public static final int common_plus_signin_btn_icon_light_pressed = 2130837626;
    public static final int common_plus_signin_btn_text_dark = 2130837627;
    public static final int common_plus_signin_btn_text_dark_disabled = 2130837628;
    public static final int common_plus_signin_btn_text_dark_focused = 2130837629;
    public static final int common_plus_signin_btn_text_dark_normal = 2130837630;
    public static final int common_plus_signin_btn_text_dark_pressed = 2130837631;
    public static final int common_plus_signin_btn_text_light = 2130837632;
    public static final int common_plus_signin_btn_text_light_disabled = 2130837633;
    public static final int common_plus_signin_btn_text_light_focused = 2130837634;
    public static final int common_plus_signin_btn_text_light_normal = 2130837635;
    public static final int common_plus_signin_btn_text_light_pressed = 2130837636;
  }

  public static final class layout {
  }

  public static final class id {
    public static final int adjust_height = 2131427356;
    public static final int adjust_width = 2131427357;
    public static final int auto = 2131427366;
    public static final int dark = 2131427367;
    public static final int icon_only = 2131427363;
    public static final int light = 2131427368;
    public static final int none = 2131427343;
    public static final int normal = 2131427339;
    public static final int standard = 2131427364;
    public static final int wide = 2131427365;
    public static final int wrap_content = 2131427369;
  }

  public static final class color {
    public static final int common_action_bar_splitter = 2131361823;

    public static final int common_google_signin_btn_text_dark_default = 2131361824;
    public static final int common_google_signin_btn_text_dark_disabled = 2131361825;
    public static final int common_google_signin_btn_text_dark_focused = 2131361826;
    public static final int common_google_signin_btn_text_dark_pressed = 2131361827;
    public static final int common_google_signin_btn_text_dark = 2131361897;
    public static final int common_google_signin_btn_text_light_default = 2131361828;
    public static final int common_google_signin_btn_text_light_disabled = 2131361829;
    public static final int common_google_signin_btn_text_light_focused = 2131361830;
    public static final int common_google_signin_btn_text_light_pressed = 2131361831;
    public static final int common_google_signin_btn_text_light = 2131361898;
    public static final int common_plus_signin_btn_text_dark_default = 2131361832;
    public static final int common_plus_signin_btn_text_dark_disabled = 2131361833;
    public static final int common_plus_signin_btn_text_dark_focused = 2131361834;
    public static final int common_plus_signin_btn_text_dark_pressed = 2131361835;
    public static final int common_plus_signin_btn_text_dark = 2131361899;
    public static final int common_plus_signin_btn_text_light_default = 2131361836;
    public static final int common_plus_signin_btn_text_light_disabled = 2131361837;
    public static final int common_plus_signin_btn_text_light_focused = 2131361838;
    public static final int common_plus_signin_btn_text_light_pressed = 2131361839;
    public static final int common_plus_signin_btn_text_light = 2131361900;
  }

  public static final class style {
    public static final int Theme_IAPTheme = 2131230972;
  }

  public static final class styleable {
    public static final int[] AdsAttrs =
        {2130771999, 2130772000, 2130772001};
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;

    public static final int[] LoadingImageView =
        {2130772022, 2130772023, 2130772024};
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int LoadingImageView_circleCrop = 2;

    public static final int[] SignInButton = {
        2130772049, 2130772050, 2130772051
    };
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
  }

  public static final class attr {
    public static final int adSize = 2130771999;
    public static final int adSizes = 2130772000;
    public static final int adUnitId = 2130772001;
    public static final int buttonSize = 2130772049;
    public static final int circleCrop = 2130772024;
    public static final int colorScheme = 2130772050;
    public static final int imageAspectRatio = 2130772023;
    public static final int imageAspectRatioAdjust = 2130772022;
    public static final int scopeUris = 2130772051;
  }

  public static final class integer {
    public static final int google_play_services_version =
        2131296262;
  }
}
