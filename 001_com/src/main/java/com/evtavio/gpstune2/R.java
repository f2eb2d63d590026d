package com.evtavio.gpstune2;

public final class R {
  private R() {}

  public static final class array {
    public static final int NMEA_name = 0x7f030000;

    public static final int RTCM_name = 0x7f030001;

    public static final int Unicore_name = 0x7f030002;

    public static final int baudrates_value = 0x7f030003;

    public static final int freq_0 = 0x7f030004;

    public static final int freq_1 = 0x7f030005;

    private array() {}
  }

  public static final class color {
    public static final int colorAccent = 0x7f06002e;

    public static final int colorDisabled = 0x7f06002f;

    public static final int colorHighlight = 0x7f060030;

    public static final int colorNotHighlight = 0x7f060031;

    public static final int colorPrimary = 0x7f060032;

    public static final int colorPrimaryDark = 0x7f060033;

    private color() {}
  }

  public static final class drawable {
    public static final int button_active = 0x7f080060;

    public static final int button_inactive = 0x7f080061;

    public static final int button_red = 0x7f080062;

    public static final int content_box = 0x7f080064;

    public static final int ic_android_app_foreground1111_01 = 0x7f08006c;

    public static final int ic_launcher_background = 0x7f080072;

    public static final int ic_launcher_foreground = 0x7f080073;

    public static final int ic_logo_u_blox = 0x7f080074;

    private drawable() {}
  }

  public static final class font {
    public static final int agencyfb = 0x7f090000;

    public static final int agencyfb2 = 0x7f090001;

    public static final int agencyfbbold = 0x7f090002;

    public static final int custom_font = 0x7f090003;

    private font() {}
  }

  public static final class id {
    public static final int BatStatus_Out = 0x7f0a0003;

    public static final int BatStatus_Text = 0x7f0a0004;

    public static final int Button1hz = 0x7f0a0005;

    public static final int Button1hzText = 0x7f0a0006;

    public static final int Button2hz = 0x7f0a0007;

    public static final int Button2hzText = 0x7f0a0008;

    public static final int Button5hz = 0x7f0a0009;

    public static final int Button5hzText = 0x7f0a000a;

    public static final int LastAssistOffline = 0x7f0a000d;

    public static final int LastAssistOnline = 0x7f0a000e;

    public static final int LastLocAccuracy = 0x7f0a000f;

    public static final int LastLocUpdate = 0x7f0a0010;

    public static final int Option_Title = 0x7f0a0013;

    public static final int Status = 0x7f0a0019;

    public static final int cmd = 0x7f0a0089;

    public static final int data = 0x7f0a009a;

    public static final int imageView = 0x7f0a00e6;

    public static final int left = 0x7f0a00f7;

    public static final int main = 0x7f0a00ff;

    public static final int right = 0x7f0a0164;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0d001c;

    public static final int list_view_item = 0x7f0d002e;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0f0000;

    public static final int ic_launcher_round = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f11001d;

    public static final int clear = 0x7f110025;

    public static final int close = 0x7f110027;

    public static final int msg_closeuart = 0x7f11005c;

    public static final int msg_openuart = 0x7f11005d;

    public static final int msg_toast = 0x7f11005e;

    public static final int read = 0x7f110088;

    public static final int repeat = 0x7f110089;

    public static final int result_fail = 0x7f11008a;

    public static final int result_success = 0x7f11008b;

    private string() {}
  }

  public static final class style {
    public static final int AppTheme = 0x7f120008;

    private style() {}
  }
}
