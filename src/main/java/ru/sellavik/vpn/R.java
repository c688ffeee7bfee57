package ru.sellavik.vpn;

/** App resources (subset). */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_stat_nl = 0x7f040006;
    public static int widget_bg = 0x7f040014;
    public static int widget_bg_on = 0x7f040015;
    public static int widget_logo = 0x7f040016;
  }

  public static final class id {
    private id() {}
    public static int widget_hint = 0x7f050057;
    public static int widget_root = 0x7f050058;
    public static int widget_status = 0x7f050059;
  }

  public static final class layout {
    private layout() {}
    public static int widget_vpn = 0x7f070009;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  public static final class xml {
    private xml() {}
    public static int widget_info = 0x7f0c0001;
    public static int file_paths = 0x7f0c0000;
  }

  public static final class style {
    private style() {}
    public static int Theme_NL = 0x7f0a000a;
  }
}
