package com.calvera.calvera;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_calc_bg = 2131230837;

    public static int ic_calc_fg = 2131230838;

    public static int ic_notes_bg = 2131230845;

    public static int ic_notes_fg = 2131230846;

    public static int ic_calvera_bg = 2131230847;

    public static int ic_calvera_fg = 2131230848;

    public static int launch_background = 2131230849;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_calculator = 2131558400;

    public static int ic_launcher = 2131558401;

    public static int ic_launcher_round = 2131558402;

    public static int ic_notes = 2131558403;

    private mipmap() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131689633;

    public static int NormalTheme = 2131689634;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131820544;

    private xml() {}
  }
}
