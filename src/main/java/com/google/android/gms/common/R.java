package com.google.android.gms.common;

/** The R class an Android build makes for this library; firebase reads this id. */
public final class R {
  private R() {}

  public static final class string {
    public static int common_google_play_services_unknown_issue = 0x7f0a000a;
    private string() {}
  }
}
