package de.norrono.schattennetzbrowser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 0x7f05001d;
    public static int blue = 0x7f050022;
    public static int cyan = 0x7f050031;
    public static int danger = 0x7f050032;
    public static int green = 0x7f050061;
    public static int line = 0x7f050064;
    public static int muted = 0x7f0502f3;
    public static int surface = 0x7f050304;
    public static int surface2 = 0x7f050305;
    public static int text = 0x7f05030c;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_bottom_nav_modern = 0x7f070079;
    public static int bg_button = 0x7f07007a;
    public static int bg_card = 0x7f07007b;
    public static int bg_input = 0x7f07007c;
    public static int bg_logo_halo = 0x7f07007d;
    public static int bg_panel = 0x7f07007e;
    public static int bg_toolbar = 0x7f07007f;
    public static int browser_logo = 0x7f070080;
    public static int ic_nav_back = 0x7f07009f;
    public static int ic_nav_bookmark = 0x7f0700a0;
    public static int ic_nav_download = 0x7f0700a1;
    public static int ic_nav_home = 0x7f0700a2;
    public static int ic_nav_key = 0x7f0700a3;
    public static int ic_nav_more = 0x7f0700a4;
    public static int ic_nav_shield = 0x7f0700a5;
    public static int ic_nav_tabs = 0x7f0700a6;
  }

  public static final class id {
    private id() {}

    public static int anonymitySwitch = 0x7f08004a;
    public static int backButton = 0x7f080052;
    public static int blockThirdPartySwitch = 0x7f080057;
    public static int bookmarkButton = 0x7f080059;
    public static int clearButton = 0x7f080069;
    public static int cookiesSwitch = 0x7f080075;
    public static int downloadButton = 0x7f08008f;
    public static int downloadSwitch = 0x7f080090;
    public static int downloadsButton = 0x7f080091;
    public static int errorText = 0x7f0800a5;
    public static int formSwitch = 0x7f0800b8;
    public static int historySwitch = 0x7f0800c5;
    public static int homeButton = 0x7f0800c8;
    public static int javascriptSwitch = 0x7f0800d7;
    public static int loginButton = 0x7f0800e4;
    public static int loginInput = 0x7f0800e5;
    public static int logoutButton = 0x7f0800e6;
    public static int menuButton = 0x7f080100;
    public static int moreButton = 0x7f08010a;
    public static int orbotButton = 0x7f080142;
    public static int pageProgress = 0x7f080146;
    public static int passwordInput = 0x7f08014c;
    public static int passwordsSwitch = 0x7f08014e;
    public static int progress = 0x7f080158;
    public static int safeBotButton = 0x7f080166;
    public static int safeBrowsingSwitch = 0x7f080167;
    public static int securityButton = 0x7f08017c;
    public static int statusText = 0x7f08019c;
    public static int syncBookmarks = 0x7f0801a1;
    public static int syncButton = 0x7f0801a2;
    public static int syncHistory = 0x7f0801a3;
    public static int syncPassword = 0x7f0801a4;
    public static int syncPasswords = 0x7f0801a5;
    public static int syncSettings = 0x7f0801a6;
    public static int syncTabs = 0x7f0801a7;
    public static int tabsButton = 0x7f0801a9;
    public static int uploadButton = 0x7f0801de;
    public static int urlInput = 0x7f0801df;
    public static int webView = 0x7f0801e8;
  }

  public static final class layout {
    private layout() {}

    public static int activity_browser = 0x7f0b001c;
    public static int activity_login = 0x7f0b001d;
    public static int activity_settings = 0x7f0b001e;
    public static int activity_splash = 0x7f0b001f;
    public static int activity_sync = 0x7f0b0020;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static int BrowserNavIcon = 0x7f10011f;
    public static int BrowserNavItem = 0x7f100120;
    public static int BrowserNavLabel = 0x7f100121;
    public static int Theme_SchattennetzBrowser = 0x7f100277;
  }
}
