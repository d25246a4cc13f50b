package org.velvevo.resetagent;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f02000d;
    public static int reset_background = 0x7f020010;
    public static int reset_gold = 0x7f020011;
    public static int reset_green = 0x7f020012;
    public static int reset_navy = 0x7f020013;
    public static int reset_text = 0x7f020014;
    private color() {}
  }

  public static final class drawable {
    public static int app_loading_background = 0x7f040000;
    public static int app_logo_frame = 0x7f040001;
    public static int ic_notification = 0x7f040017;
    private drawable() {}
  }

  public static final class id {
    public static int agentWebView = 0x7f050028;
    public static int errorMessage = 0x7f05002f;
    public static int errorPanel = 0x7f050030;
    public static int loadingPanel = 0x7f05003a;
    public static int pageProgress = 0x7f050040;
    public static int retryButton = 0x7f050041;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f070000;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
    public static int ic_launcher_round = 0x7f080002;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0000;
    public static int camera_permission_required = 0x7f0a0001;
    public static int gcm_defaultSenderId = 0x7f0a0015;
    public static int google_api_key = 0x7f0a0016;
    public static int google_app_id = 0x7f0a0017;
    public static int google_crash_reporting_api_key = 0x7f0a0018;
    public static int google_storage_bucket = 0x7f0a0019;
    public static int loading_app_tagline = 0x7f0a001a;
    public static int loading_app_title = 0x7f0a001b;
    public static int loading_secure_workspace = 0x7f0a001c;
    public static int notification_channel_general = 0x7f0a001d;
    public static int notification_channel_urgent = 0x7f0a001e;
    public static int notification_generic_text = 0x7f0a001f;
    public static int offline_message = 0x7f0a0020;
    public static int offline_title = 0x7f0a0021;
    public static int project_id = 0x7f0a0022;
    public static int retry = 0x7f0a0023;
    private string() {}
  }

  public static final class style {
    public static int Theme_ResetAgent = 0x7f0b0005;
    private style() {}
  }
}
