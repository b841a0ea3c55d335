package world.florenda.app;

/**
 * Wrapper for application resources.
 */
public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int ic_launcher_background = 2131034165;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_foreground = 2131165279;

    public static int splash_background = 2131165293;

    public static int splash_logo = 2131165294;

    public static int splash_logo_anim = 2131165295;
  }

  public static final class id {
    private id() {
    }

    public static int swipe_refresh = 2131230865;

    public static int update_more = 2131230893;

    public static int update_notes = 2131230894;

    public static int update_notes_scroll = 2131230895;

    public static int update_progress = 2131230896;

    public static int update_summary = 2131230897;

    public static int update_title = 2131230898;

    public static int web_container = 2131230905;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_main = 2131427356;

    public static int dialog_update = 2131427358;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131558428;

    public static int update_allow_install = 2131558438;

    public static int update_downloading = 2131558439;

    public static int update_failed = 2131558440;

    public static int update_hide = 2131558441;

    public static int update_later = 2131558442;

    public static int update_more = 2131558443;

    public static int update_now = 2131558444;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Florenda = 2131624202;

    public static int Theme_Florenda_Splash = 2131624203;
  }

  public static final class xml {
    private xml() {
    }

    public static int file_paths = 2131755008;
  }
}
