package ru.dratalia.vpn.core;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_qs_proon = 0x7f070076;
  }

  public static final class string {
    private string() {}

    public static int always_on_notification_text = 0x7f0e001b;

    public static int vpn_notification_active = 0x7f0e0093;

    public static int vpn_notification_connecting = 0x7f0e0094;

    public static int vpn_notification_disconnect = 0x7f0e0095;
  }
}
