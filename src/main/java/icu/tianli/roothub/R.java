package icu.tianli.roothub;

/** 资源 ID 常量表。 */
public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int SplashTheme = 0x7f070001;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int btn_login = 0x7f060001;
        public static final int btn_register = 0x7f060002;
        public static final int cat_all = 0x7f060003;
        public static final int install_downloading = 0x7f060004;
        public static final int install_running = 0x7f060005;
        public static final int install_title = 0x7f060006;
        public static final int login_hint_host = 0x7f060007;
        public static final int login_hint_pass = 0x7f060008;
        public static final int login_hint_user = 0x7f060009;
        public static final int login_title = 0x7f06000a;
        public static final int root_status_checking = 0x7f06000b;
        public static final int root_status_ksu = 0x7f06000c;
        public static final int root_status_magisk = 0x7f06000d;
        public static final int root_status_none = 0x7f06000e;
        public static final int search_hint = 0x7f06000f;
        public static final int site_default = 0x7f060010;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class layout {
        public static final int activity_category = 0x7f040000;
        public static final int activity_devices = 0x7f040001;
        public static final int activity_kernel = 0x7f040002;
        public static final int activity_login = 0x7f040003;
        public static final int activity_main = 0x7f040004;
        public static final int activity_splash = 0x7f040005;
        public static final int page_categories = 0x7f040006;
        public static final int page_home = 0x7f040007;
        public static final int page_me = 0x7f040008;
        public static final int page_modules = 0x7f040009;
        public static final int page_tools = 0x7f04000a;
        public static final int row_resource = 0x7f04000b;
    }

    public static final class id {
        public static final int androidIdView = 0x7f030000;
        public static final int badge = 0x7f030001;
        public static final int btnAccount = 0x7f030002;
        public static final int btnApatchDocs = 0x7f030003;
        public static final int btnBack = 0x7f030004;
        public static final int btnBackDev = 0x7f030005;
        public static final int btnBackKernel = 0x7f030006;
        public static final int btnBackupId = 0x7f030007;
        public static final int btnKsuDocs = 0x7f030008;
        public static final int btnLogin = 0x7f030009;
        public static final int btnLogout = 0x7f03000a;
        public static final int btnRandomId = 0x7f03000b;
        public static final int btnRefresh = 0x7f03000c;
        public static final int btnRegister = 0x7f03000d;
        public static final int btnRestoreId = 0x7f03000e;
        public static final int btnRunSu = 0x7f03000f;
        public static final int cardDevices = 0x7f030010;
        public static final int cardFeedback = 0x7f030011;
        public static final int cardKernel = 0x7f030012;
        public static final int cardModules = 0x7f030013;
        public static final int cardNoRoot = 0x7f030014;
        public static final int cardNotice = 0x7f030015;
        public static final int cardResources = 0x7f030016;
        public static final int cardRoot = 0x7f030017;
        public static final int cardSite = 0x7f030018;
        public static final int cardSiteTools = 0x7f030019;
        public static final int cardSubmit = 0x7f03001a;
        public static final int cardTutorial = 0x7f03001b;
        public static final int catContainer = 0x7f03001c;
        public static final int catEmpty = 0x7f03001d;
        public static final int catHint = 0x7f03001e;
        public static final int catList = 0x7f03001f;
        public static final int catTitle = 0x7f030020;
        public static final int desc = 0x7f030021;
        public static final int deviceInfo = 0x7f030022;
        public static final int host = 0x7f030023;
        public static final int hostValue = 0x7f030024;
        public static final int icon = 0x7f030025;
        public static final int kernelText = 0x7f030026;
        public static final int managerSpinner = 0x7f030027;
        public static final int managerValue = 0x7f030028;
        public static final int meta = 0x7f030029;
        public static final int moduleHint = 0x7f03002a;
        public static final int moduleList = 0x7f03002b;
        public static final int name = 0x7f03002c;
        public static final int nameUser = 0x7f03002d;
        public static final int navHome = 0x7f03002e;
        public static final int navHomeIcon = 0x7f03002f;
        public static final int navHomeText = 0x7f030030;
        public static final int navMe = 0x7f030031;
        public static final int navMeIcon = 0x7f030032;
        public static final int navMeText = 0x7f030033;
        public static final int navTools = 0x7f030034;
        public static final int navToolsIcon = 0x7f030035;
        public static final int navToolsText = 0x7f030036;
        public static final int pageHost = 0x7f030037;
        public static final int password = 0x7f030038;
        public static final int rowAbout = 0x7f030039;
        public static final int rowDevices = 0x7f03003a;
        public static final int rowHost = 0x7f03003b;
        public static final int rowKernel = 0x7f03003c;
        public static final int rowManager = 0x7f03003d;
        public static final int statCats = 0x7f03003e;
        public static final int statModules = 0x7f03003f;
        public static final int statResources = 0x7f030040;
        public static final int status = 0x7f030041;
        public static final int suCommand = 0x7f030042;
        public static final int suOutput = 0x7f030043;
        public static final int uidText = 0x7f030044;
        public static final int username = 0x7f030045;
        public static final int versionPill = 0x7f030046;
    }

    public static final class drawable {
        public static final int banner_home = 0x7f020000;
        public static final int bg_accent = 0x7f020001;
        public static final int bg_avatar = 0x7f020002;
        public static final int bg_card = 0x7f020003;
        public static final int bg_card_light = 0x7f020004;
        public static final int bg_icon_soft = 0x7f020005;
        public static final int bg_input = 0x7f020006;
        public static final int bg_nav = 0x7f020007;
        public static final int bg_nav_selected = 0x7f020008;
        public static final int bg_page = 0x7f020009;
        public static final int bg_pill = 0x7f02000a;
        public static final int guide_device = 0x7f02000b;
        public static final int guide_kernel = 0x7f02000c;
        public static final int guide_manager = 0x7f02000d;
        public static final int ic_launcher = 0x7f02000e;
        public static final int splash_logo = 0x7f02000f;
        public static final int tab_cat = 0x7f020010;
        public static final int tab_home = 0x7f020011;
        public static final int tab_mod = 0x7f020012;
        public static final int tab_tool = 0x7f020013;
    }

    public static final class color {
        public static final int accent = 0x7f010000;
        public static final int accent_2 = 0x7f010001;
        public static final int accent_deep = 0x7f010002;
        public static final int accent_soft = 0x7f010003;
        public static final int bg = 0x7f010004;
        public static final int bg_2 = 0x7f010005;
        public static final int danger = 0x7f010006;
        public static final int green = 0x7f010007;
        public static final int line = 0x7f010008;
        public static final int muted = 0x7f010009;
        public static final int orange = 0x7f01000a;
        public static final int panel = 0x7f01000b;
        public static final int panel_2 = 0x7f01000c;
        public static final int text = 0x7f01000d;
        public static final int text_dim = 0x7f01000e;
        public static final int warn = 0x7f01000f;
    }
}
