package ru.rustore.sdk.pushclient;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int vkpns_default_notification_icon = 0x7f0700af;
  }

  public static final class string {
    private string() {}

    public static int push_client_common_cancel = 0x7f0f008c;

    public static int push_client_common_close = 0x7f0f008d;

    public static int push_client_common_not_now = 0x7f0f008e;

    public static int push_client_common_ok = 0x7f0f008f;

    public static int push_client_default_open_error = 0x7f0f0090;

    public static int ru_store_push_client_background_work_unavailable_button = 0x7f0f0091;

    public static int ru_store_push_client_background_work_unavailable_text = 0x7f0f0092;

    public static int ru_store_push_client_background_work_unavailable_title = 0x7f0f0093;

    public static int ru_store_push_client_not_installed_button = 0x7f0f0094;

    public static int ru_store_push_client_not_installed_text = 0x7f0f0095;

    public static int ru_store_push_client_not_installed_title = 0x7f0f0096;

    public static int ru_store_push_client_outdated_button = 0x7f0f0097;

    public static int ru_store_push_client_outdated_text = 0x7f0f0098;

    public static int ru_store_push_client_outdated_title = 0x7f0f0099;

    public static int ru_store_push_client_unknown_feature_text = 0x7f0f009a;

    public static int ru_store_push_client_unknown_feature_title = 0x7f0f009b;

    public static int ru_store_push_client_user_unauthorized_button = 0x7f0f009c;

    public static int ru_store_push_client_user_unauthorized_text = 0x7f0f009d;

    public static int ru_store_push_client_user_unauthorized_title = 0x7f0f009e;

    public static int vkpns_default_notification_channel_name = 0x7f0f00aa;
  }
}
