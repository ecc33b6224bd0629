package nl.telrolor.chat;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_hive_foreground = 2130968582;
    private drawable() {}
  }

  public static final class color {
    public static int hive_bg = 2130837509;
    public static int hive_accent = 2130837508;
    private color() {}
  }

  public static final class style {
    public static int HiveLightDialog = 2131361792;
    public static int Theme_HiveAI = 2131361798;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131492864;
    private xml() {}
  }
}
