package icu.tianli.roothub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** One test for each of the app's jobs, through its activities, against stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static String site;
    Application app;
    Prefs prefs;

    @BeforeClass
    public static void startSite() throws Exception {
        if (site == null) {
            ServerSocket free = new ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            site = AppStart.startSite(port);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new Prefs(app);
        prefs.host(site);
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void signIn() throws Exception {
        String answer = Api.post(site + "/api/index.php?action=login",
                Api.form("username", "demo", "password", "demo123"), null);
        prefs.token(new JSONObject(answer).getString("token"));
        prefs.user("demo");
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    <T extends Activity> T startNext(Class<T> type) {
        Intent next = nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    ResourcesActivity openModules() throws Exception {
        signIn();
        start(MainActivity.class, null).findViewById(R.id.cardModules).performClick();
        final ResourcesActivity list = startNext(ResourcesActivity.class);
        await(() -> ((ListView) list.findViewById(R.id.catList)).getCount() == 2);
        return list;
    }

    @Test
    public void splashOpensLoginWithoutTokenAndMainWithOne() throws Exception {
        Activity splash = start(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        prefs.token("saved");
        start(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginSavesTheLoginAndOpensMain() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.host)).setText(site.substring(7) + "/");
        ((EditText) login.findViewById(R.id.username)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo123");
        login.findViewById(R.id.btnLogin).performClick();
        await(login::isFinishing);
        startNext(MainActivity.class);
        assertEquals(site, prefs.host());
        assertEquals("demo", prefs.user());
        assertTrue(prefs.token().length() > 0);
    }

    @Test
    public void registerLogsInAtOnce() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.username)).setText("newcomer");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.btnRegister).performClick();
        await(login::isFinishing);
        startNext(MainActivity.class);
        assertEquals("newcomer", prefs.user());
        assertEquals("注册成功，已自动登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeShowsTotalsAndRefreshReloadsThem() throws Exception {
        signIn();
        final MainActivity main = start(MainActivity.class, null);
        await(() -> text(main, R.id.statResources).equals("4"));
        assertEquals("2", text(main, R.id.statModules));
        assertEquals("2", text(main, R.id.statCats));
        ((TextView) main.findViewById(R.id.statCats)).setText("");
        main.findViewById(R.id.btnRefresh).performClick();
        await(() -> text(main, R.id.statCats).equals("2"));
    }

    @Test
    public void bottomBarSwitchesPagesAndMarksTheSelectedTab() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        ViewGroup pages = (ViewGroup) main.findViewById(R.id.pageHost);
        main.findViewById(R.id.navTools).performClick();
        assertEquals(View.GONE, pages.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, pages.getChildAt(1).getVisibility());
        assertEquals(0xFF6D7CF6, ((TextView) main.findViewById(R.id.navToolsText)).getCurrentTextColor());
        assertEquals(0xFF8B889F, ((TextView) main.findViewById(R.id.navHomeText)).getCurrentTextColor());
        assertEquals(R.drawable.bg_nav_selected,
                shadowOf(main.findViewById(R.id.navTools).getBackground()).getCreatedFromResId());
        assertEquals(null, main.findViewById(R.id.navHome).getBackground());
        main.findViewById(R.id.navMe).performClick();
        assertEquals(View.VISIBLE, pages.getChildAt(2).getVisibility());
        assertEquals(View.GONE, pages.getChildAt(1).getVisibility());
    }

    @Test
    public void moduleListShowsRowsFromTheSite() throws Exception {
        ResourcesActivity list = openModules();
        assertEquals("可刷入模块", text(list, R.id.catTitle));
        ListView rows = (ListView) list.findViewById(R.id.catList);
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Z", ((TextView) row.findViewById(R.id.icon)).getText().toString());
        assertEquals("Zygisk Next", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("独立的 Zygisk 实现", ((TextView) row.findViewById(R.id.desc)).getText().toString());
        assertEquals("Magisk 模块 · 0.2 KB", ((TextView) row.findViewById(R.id.meta)).getText().toString());
        assertEquals("可刷入", ((TextView) row.findViewById(R.id.badge)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.catEmpty).getVisibility());
    }

    @Test
    public void itemDialogShowsDetailsAndOpensThePage() throws Exception {
        ListView rows = (ListView) openModules().findViewById(R.id.catList);
        shadowOf(rows).performItemClick(0);
        AlertDialog dialog = latestDialog();
        assertEquals("隐藏 Root 的模块\n\n分类：Magisk 模块\n模块大小：0.2 KB\n当前管理器：自动检测（推荐）",
                message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(site + "/?p=resource&id=1", view.getDataString());

        // A page link that no app can open leaves the list showing instead of crashing.
        ((ResourceItem) rows.getItemAtPosition(0)).url = "?p=resource&id=1";
        shadowOf(app).checkActivities(true);
        shadowOf(rows).performItemClick(0);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void downloadAndFlashUsesTheChosenManager() throws Exception {
        prefs.manager("magisk");
        ListView rows = (ListView) openModules().findViewById(R.id.catList);
        shadowOf(rows).performItemClick(0);
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog confirm = latestDialog();
        assertTrue(message(confirm).startsWith("将用 Magisk 安装这个模块。"));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        await(() -> String.valueOf(shadowOf(latestDialog()).getTitle()).startsWith("刷入"));
        assertEquals("刷入完成", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(message(latestDialog()).startsWith("magisk: installed module shamiko (Shamiko)"));
    }

    @Test
    public void linksOpenTheSiteAndAboutShowsTheAccount() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.cardSite).performClick();
        assertEquals(site, nextStarted().getDataString());
        main.findViewById(R.id.cardFeedback).performClick();
        assertEquals(site + "/?p=submit", nextStarted().getDataString());
        main.findViewById(R.id.rowAbout).performClick();
        assertTrue(message(latestDialog()).contains("账号：demo\n站点：" + site + "\n"));
    }

    @Test
    public void mePageShowsTheUserAndEditsHostManagerAndLogin() throws Exception {
        signIn();
        final MainActivity main = start(MainActivity.class, null);
        await(() -> text(main, R.id.uidText).equals("UID 1"));
        assertEquals("demo", text(main, R.id.nameUser));

        main.findViewById(R.id.rowHost).performClick();
        AlertDialog hostDialog = latestDialog();
        ((EditText) shadowOf(hostDialog).getView()).setText(" " + site.substring(7) + "/ ");
        click(hostDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(site, prefs.host());
        assertEquals(site, text(main, R.id.hostValue));

        main.findViewById(R.id.rowManager).performClick();
        shadowOf(latestDialog()).clickOnItem(4);
        assertEquals("apatch", prefs.manager());
        assertEquals("APatch", text(main, R.id.managerValue));

        main.findViewById(R.id.btnLogout).performClick();
        assertEquals("", prefs.token());
        startNext(LoginActivity.class);
    }

    @Test
    public void devicesBacksUpRandomisesAndRestoresTheAndroidId() throws Exception {
        final String original = "0123456789abcdef";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, original);
        final DevicesActivity devices = start(DevicesActivity.class, null);
        assertTrue(text(devices, R.id.deviceInfo).contains("API 35"));
        assertEquals(original, text(devices, R.id.androidIdView));
        devices.findViewById(R.id.btnRestoreId).performClick();
        assertEquals("还没有备份", ShadowToast.getTextOfLatestToast());
        devices.findViewById(R.id.btnBackupId).performClick();
        assertEquals(original, prefs.androidIdBackup());

        devices.findViewById(R.id.btnRandomId).performClick();
        await(() -> text(devices, R.id.androidIdView).matches("[0-9a-f]{16}"));
        File stored = new File("stubs/android_id");
        assertEquals(text(devices, R.id.androidIdView), new String(Files.readAllBytes(stored.toPath())).trim());
        devices.findViewById(R.id.btnRestoreId).performClick();
        await(() -> text(devices, R.id.androidIdView).equals(original));
        assertEquals(original, new String(Files.readAllBytes(stored.toPath())).trim());
    }

    @Test
    public void kernelScreenShowsKernelAndRootSummary() throws Exception {
        final KernelActivity kernel = start(KernelActivity.class, null);
        await(() -> text(kernel, R.id.kernelText).contains("su 版本："));
        assertTrue(text(kernel, R.id.kernelText).matches("(?s)内核版本：\\S.*\n\nRoot 状态：.*"));
        assertTrue(text(kernel, R.id.kernelText).contains("KernelSU / SukiSU：" + new File("stubs/bin/ksud").getAbsolutePath()));
        assertTrue(text(kernel, R.id.kernelText).endsWith("su 版本：stub-su 1.0 (RootHub device stand-in)"));
    }
}
