package ru.dratalia.vpn;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f050044;

    private color() {}
  }

  public static final class drawable {
    public static int brand_mark=0x7f07004f;

    public static int ic_proon_adaptive=0x7f070073;

    public static int ic_proon_foreground=0x7f070074;

    public static int ic_dratalia_foreground=0x7f070075;

    public static int ic_qs_proon=0x7f070076;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_round=0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0e001d;

    public static int app_version=0x7f0e001e;

    public static int quick_settings_tile_add_manually=0x7f0e007e;

    public static int quick_settings_tile_added=0x7f0e007f;

    public static int quick_settings_tile_already_added=0x7f0e0080;

    public static int quick_settings_tile_content_description=0x7f0e0081;

    public static int quick_settings_tile_label=0x7f0e0082;

    public static int quick_settings_tile_not_added=0x7f0e0083;

    public static int quick_settings_tile_off=0x7f0e0084;

    public static int quick_settings_tile_on=0x7f0e0085;

    private string() {}
  }

  public static final class xml {
    public static int data_extraction_rules=0x7f110000;

    private xml() {}
  }
}
