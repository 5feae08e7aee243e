package com.dorronex.water;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2130968578;

    public static int dorronex_indigo = 2130968594;

    public static int white = 2130968597;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_app_icon = 2131099672;

    public static int ic_launcher_background = 2131099679;

    public static int ic_launcher_foreground = 2131099680;

    public static int ic_stat_payout = 2131099681;

    public static int ic_water_logo = 2131099682;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;

    public static int ic_launcher_round = 2131361793;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492865;

    public static int gcm_defaultSenderId = 2131492897;

    public static int google_api_key = 2131492898;

    public static int google_app_id = 2131492899;

    public static int google_crash_reporting_api_key = 2131492900;

    public static int google_storage_bucket = 2131492901;

    public static int project_id = 2131492963;
  }

  public static final class style {
    private style() {}

    public static int Theme_DorronexWater = 2131558417;

    public static int Theme_DorronexWater_DatePicker = 2131558418;

    public static int Theme_DorronexWater_Splash = 2131558419;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131689472;

    public static int data_extraction_rules = 2131689473;

    public static int file_paths = 2131689474;
  }
}
