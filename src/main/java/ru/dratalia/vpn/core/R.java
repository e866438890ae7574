package ru.dratalia.vpn.core;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_qs_proon=0x7f070076;

    private drawable() {}
  }

  public static final class string {
    public static int always_on_notification_text=0x7f0e001b;

    public static int vpn_notification_active=0x7f0e0093;

    public static int vpn_notification_connecting=0x7f0e0094;

    public static int vpn_notification_disconnect=0x7f0e0095;

    private string() {}
  }
}
