package id.sch.smansatpi.app;

/**
 * Android resource identifiers for the app. Do not edit manually.
 */
public final class R {

  private R() {}

  public static final class drawable {
    public static int fcm_status_background = 0x7f060013;
    public static int fcm_status_error_background = 0x7f060014;

    public static int smansa_logo = 0x7f06002c;
    public static int ic_notification = 0x7f06001e;
    public static int ic_launcher_foreground = 0x7f06001d;

    private drawable() {}
  }

  public static final class id {
    public static int root = 0x7f070046;
    public static int splashLayer = 0x7f070048;
    public static int splashPoster = 0x7f070049;
    public static int splashVideo = 0x7f07004a;
    public static int errorPanel = 0x7f070030;
    public static int errorMessage = 0x7f07002f;
    public static int webProgress = 0x7f070066;

    public static int retryButton = 0x7f070043;
    public static int webView = 0x7f070067;
    public static int fcmStatus = 0x7f070031;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f090000;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int splash_1 = 0x7f0b0001;
    public static int splash_2 = 0x7f0b0002;
    public static int splash_3 = 0x7f0b0003;
    public static int splash_4 = 0x7f0b0004;
    public static int splash_5 = 0x7f0b0005;

    private raw() {}
  }

  public static final class color {
    public static int smansa_gold = 0x7f040011;
    public static int smansa_navy = 0x7f040012;

    private color() {}
  }

  public static final class string {
    public static int app_name = 0x7f0c0001;
    public static int logo_description = 0x7f0c002e;
    public static int error_title = 0x7f0c0020;
    public static int error_network = 0x7f0c001c;
    public static int error_http = 0x7f0c001b;
    public static int error_ssl = 0x7f0c001f;
    public static int error_renderer = 0x7f0c001e;
    public static int error_no_handler = 0x7f0c001d;
    public static int error_unsafe = 0x7f0c0021;
    public static int retry = 0x7f0c0030;
    public static int fcm_channel_id = 0x7f0c0023;
    public static int fcm_channel_name = 0x7f0c0024;
    public static int fcm_channel_description = 0x7f0c0022;
    public static int fcm_not_connected = 0x7f0c0026;
    public static int fcm_ok = 0x7f0c0027;

    public static int file_chooser_title = 0x7f0c0028;
    public static int gcm_defaultSenderId = 0x7f0c0029;
    public static int google_api_key = 0x7f0c002a;
    public static int google_app_id = 0x7f0c002b;
    public static int google_crash_reporting_api_key = 0x7f0c002c;
    public static int google_storage_bucket = 0x7f0c002d;
    public static int project_id = 0x7f0c002f;

    private string() {}
  }

  public static final class style {
    public static int Theme_SMANSATPI = 0x7f0d0005;
    public static int Theme_SMANSATPI_Launch = 0x7f0d0006;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0f0002;
    public static int network_security_config = 0x7f0f0003;

    public static int backup_rules = 0x7f0f0000;
    public static int data_extraction_rules = 0x7f0f0001;

    private xml() {}
  }

}
