package com.torritix.play;

public final class R {

  private R() {}

  public static final class style {
    public static int Theme_OrionPlay = 2131492905;
    private style() {}
  }

  public static final class string {
    public static int app_name = 2131427331;
    private string() {}
  }

  public static final class xml {
    public static int file_paths = 2131623936;
    public static int network_security_config = 2131623937;
    private xml() {}
  }

  public static final class drawable {
    public static int orion_logo = 2131034213;
    public static int orion_tv_banner = 2131034214;
    private drawable() {}
  }
}
