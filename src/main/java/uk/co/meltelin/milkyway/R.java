package uk.co.meltelin.milkyway;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int mw_background = 0x7f0502ed;

    public static int mw_foreground = 0x7f0502ee;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070090;
  }

  public static final class id {
    private id() {}

    public static int plannerWeb = 0x7f080141;

    public static int skyCamera = 0x7f08016f;

    public static int skyClose = 0x7f080170;

    public static int skyOverlay = 0x7f080171;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int activity_sky = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_MilkyWay = 0x7f100274;

    public static int Theme_MilkyWay_Sky = 0x7f100275;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120000;
  }
}
