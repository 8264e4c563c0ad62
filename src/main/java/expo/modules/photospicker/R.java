package expo.modules.photospicker;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int pp_slide_in_up = 2130772018;

    public static int pp_slide_out_down = 2130772019;

    public static int pp_stay = 2130772020;
  }

  public static final class color {
    private color() {}

    public static int pp_background = 2131100599;

    public static int pp_cell_placeholder = 2131100600;

    public static int pp_duration_badge_bg = 2131100601;

    public static int pp_foreground = 2131100602;

    public static int pp_primary = 2131100603;

    public static int pp_scrim = 2131100604;

    public static int pp_secondary = 2131100605;

    public static int pp_surface = 2131100606;
  }

  public static final class drawable {
    private drawable() {}

    public static int pp_check_badge = 2131231213;

    public static int pp_check_badge_idle = 2131231214;

    public static int pp_confirm_button = 2131231215;

    public static int pp_ic_broken = 2131231216;

    public static int pp_ic_chevron_down = 2131231217;
  }

  public static final class id {
    private id() {}

    public static int pp_album_arrow = 2131362260;

    public static int pp_album_count = 2131362261;

    public static int pp_album_cover = 2131362262;

    public static int pp_album_list = 2131362263;

    public static int pp_album_name = 2131362264;

    public static int pp_album_overlay = 2131362265;

    public static int pp_album_switch = 2131362266;

    public static int pp_album_title = 2131362267;

    public static int pp_bottom_bar = 2131362268;

    public static int pp_cancel = 2131362269;

    public static int pp_check = 2131362270;

    public static int pp_confirm = 2131362271;

    public static int pp_duration = 2131362272;

    public static int pp_empty = 2131362273;

    public static int pp_grid = 2131362274;

    public static int pp_loading = 2131362275;

    public static int pp_selected_scrim = 2131362276;

    public static int pp_tag_thumb_id = 2131362277;

    public static int pp_thumb = 2131362278;

    public static int pp_toolbar = 2131362279;
  }

  public static final class layout {
    private layout() {}

    public static int pp_activity_grid_picker = 2131558541;

    public static int pp_item_album_row = 2131558542;

    public static int pp_item_media_cell = 2131558543;
  }

  public static final class string {
    private string() {}

    public static int pp_album_all_images = 2131886410;

    public static int pp_album_all_videos = 2131886411;

    public static int pp_cancel = 2131886412;

    public static int pp_confirm = 2131886413;

    public static int pp_empty = 2131886414;

    public static int pp_limit_reached = 2131886415;

    public static int pp_preview_failed = 2131886416;
  }

  public static final class style {
    private style() {}

    public static int PhotosPickerAnim = 2131951987;

    public static int PhotosPickerDark = 2131951988;
  }
}
