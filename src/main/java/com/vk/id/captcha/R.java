package com.vk.id.captcha;

public final class R {

  private R() {
  }

  public static final class anim {

    private anim() {
    }

    public static int fade_in = 2130771996;

    public static int fade_out = 2130771997;
  }

  public static final class color {

    private color() {
    }

    public static int vk_background_accent = 2131034719;

    public static int vk_background_modal = 2131034720;

    public static int vk_background_tint = 2131034721;

    public static int vk_text_contrast = 2131034722;

    public static int vk_text_primary = 2131034723;

    public static int vk_text_subhead = 2131034724;
  }

  public static final class drawable {

    private drawable() {
    }

    public static int antenna = 2131165269;

    public static int logo_vkid = 2131165306;

    public static int vk_button_bg = 2131165355;

    public static int vk_captcha_dialog_bg = 2131165356;

    public static int vk_captcha_dialog_bg_inset = 2131165357;

    public static int vk_captcha_progress_bar = 2131165358;
  }

  public static final class id {

    private id() {
    }

    public static int antenna = 2131230795;

    public static int error_description = 2131230889;

    public static int error_title = 2131230890;

    public static int progress_bar = 2131231039;

    public static int retry_btn = 2131231047;

    public static int vkid_logo = 2131231179;

    public static int webview = 2131231180;
  }

  public static final class layout {

    private layout() {
    }

    public static int vk_captcha_no_internet_fragment = 2131427473;

    public static int vkcaptcha_activity = 2131427474;
  }

  public static final class string {

    private string() {
    }

    public static int vk_loading_error = 2131689638;

    public static int vk_loading_error_description = 2131689639;

    public static int vk_retry = 2131689641;
  }

  public static final class style {

    private style() {
    }

    public static int VKCaptchaTheme = 2131755761;
  }
}
