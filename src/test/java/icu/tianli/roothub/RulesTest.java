package icu.tianli.roothub;

import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on: root managers, the installer, Api, items and login checks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static File module;
    static String token;

    @BeforeClass
    public static void setUp() throws Exception {
        JobsTest.startSite();
        token = new JSONObject(Api.post(JobsTest.site + "/api/index.php?action=login",
                Api.form("username", "demo", "password", "demo123"), null)).getString("token");
        File dir = Files.createTempDirectory("roothub-rules").toFile();
        module = Api.download(JobsTest.site + "/api/index.php?action=download&id=1", token, dir, "it's here.zip");
    }

    @Test
    public void installUsesEachManagersCommandAndQuotesThePath() {
        String path = module.getAbsolutePath();
        assertTrue(RootManager.install("magisk", "", path).startsWith("magisk: installed module shamiko"));
        assertTrue(RootManager.install("ksu", "", path).startsWith("ksud: installed"));
        assertTrue(RootManager.install("sukisu", "", path).startsWith("ksud: installed"));
        assertTrue(RootManager.install("apatch", "", path).startsWith("apd: installed"));
        assertTrue(RootManager.install("alpha", "", path).startsWith("alphad: installed"));
        // A custom command gets the path as it is; a blank one falls back to the quoted ksud template.
        assertEquals("[" + path + "]\n", RootManager.install("custom", "echo \"[{zip}]\"", path));
        assertTrue(RootManager.install("custom", "  ", path).startsWith("ksud: installed"));
    }

    @Test
    public void autoTriesInOrderAndStopsAtTheFirstSuccess() {
        String ok = RootManager.install("auto", "", module.getAbsolutePath());
        assertTrue(ok.startsWith("$ ksud module install '"));
        assertFalse(ok.contains("$ apd"));

        String bad = RootManager.install("auto", "", "/nonexistent/x.zip");
        int ksud = bad.indexOf("$ ksud"), apd = bad.indexOf("$ apd"), magisk = bad.indexOf("$ magisk"),
                alphad = bad.indexOf("$ alphad");
        assertTrue(0 == ksud && ksud < apd && apd < magisk && magisk < alphad);
    }

    @Test
    public void looksOkRefusesEmptyAndErrorOutput() {
        assertFalse(RootManager.looksOk(null));
        assertFalse(RootManager.looksOk(" \n"));
        assertFalse(RootManager.looksOk("Error: bad zip"));
        assertFalse(RootManager.looksOk("install FAILED"));
        assertTrue(RootManager.looksOk("Done, reboot to apply"));
    }

    @Test
    public void indexAndKeyLookupsFallBackToAuto() {
        assertEquals(0, RootManager.indexOf("nope"));
        assertEquals(0, RootManager.indexOf(null));
        assertEquals(6, RootManager.indexOf("custom"));
        assertEquals("auto", RootManager.keyAt(-1));
        assertEquals("auto", RootManager.keyAt(7));
        assertEquals("custom", RootManager.keyAt(6));
        assertEquals("自动检测", RootManager.labelOf("nope"));
    }

    static String[] runInstaller(String url, String token, String manager, String custom) throws Exception {
        final AtomicReference<String[]> result = new AtomicReference<>();
        ModuleInstaller.Callback callback = new ModuleInstaller.Callback() {
            @Override public void onStep(String text) {}

            @Override public void onFinish(boolean ok, String output) {
                result.set(new String[]{String.valueOf(ok), output});
            }
        };
        if (manager == null) {
            ModuleInstaller.install(RuntimeEnvironment.getApplication(), url, token, callback);
        } else {
            ModuleInstaller.run(RuntimeEnvironment.getApplication(), url, token, manager, custom, callback);
        }
        for (int i = 0; i < 500 && result.get() == null; i++) Thread.sleep(20);
        return result.get();
    }

    @Test
    public void installerReportsSuccessFailureAndDownloadErrors() throws Exception {
        String url = JobsTest.site + "/api/index.php?action=download&id=2";
        String[] auto = runInstaller(url, token, "auto", "");
        assertEquals("true", auto[0]);
        assertTrue(auto[1].startsWith("$ ksud module install '"));
        String[] failing = runInstaller(url, token, "custom", "echo failed {zip}");
        assertEquals("false", failing[0]);
        String[] silent = runInstaller(url, token, "custom", "true {zip}");
        assertEquals("（命令无输出，请到 KSU/Magisk 里确认）", silent[1]);
        String[] refused = runInstaller(url, null, "auto", "");
        assertEquals("false", refused[0]);
        assertEquals("下载失败：HTTP 401", refused[1]);

        String[] fixed = runInstaller(url, token, null, null);
        assertEquals("true", fixed[0]);
        assertTrue(fixed[1].startsWith("ksud: installed module zygisk_next"));
        assertEquals("KernelSU 已就绪 · 可一键刷入", ModuleInstaller.detectRoot());
    }

    @Test
    public void apiNormalizesHostsAndEncodesForms() throws Exception {
        assertEquals("http://example.org", Api.normalizeHost("  example.org/ "));
        assertEquals("https://example.org:8443", Api.normalizeHost("https://example.org:8443//"));
        assertEquals("a+b=x%26y&n=%E4%BD%A0", Api.form("a b", "x&y", "n", "你"));
    }

    @Test
    public void resourceItemReadsTheSiteFields() throws Exception {
        ResourceItem full = ResourceItem.from(new JSONObject("{\"id\":7,\"name\":\"mod\",\"icon\":\"\","
                + "\"download_url\":\"/d?id=7\",\"featured\":true,\"category\":{\"name\":\"M\",\"slug\":\"m\"},"
                + "\"file\":{\"size\":2048,\"size_text\":\"2.0 KB\"}}"));
        assertEquals("M", full.category);
        assertEquals(2048, full.fileSize);
        assertTrue(full.hasFile());
        assertEquals("M", full.initial());
        ResourceItem bare = ResourceItem.from(new JSONObject("{\"name\":\"\",\"icon\":\"冰\"}"));
        assertFalse(bare.hasFile());
        assertEquals("", bare.category);
        assertEquals("冰", bare.initial());
        assertEquals("?", ResourceItem.from(new JSONObject("{}")).initial());
    }

    @Test
    public void loginAndRegisterRefuseBadInput() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText host = (EditText) login.findViewById(R.id.host);
        EditText user = (EditText) login.findViewById(R.id.username);
        EditText pass = (EditText) login.findViewById(R.id.password);
        final TextView status = (TextView) login.findViewById(R.id.status);

        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请填写用户名和密码", status.getText().toString());

        user.setText("someone");
        pass.setText("12345");
        login.findViewById(R.id.btnRegister).performClick();
        assertEquals("密码至少 6 位", status.getText().toString());

        host.setText(JobsTest.site);
        user.setText("demo");
        pass.setText("wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        JobsTest.await(() -> status.getText().toString().equals("密码错误"));

        host.setText("http://127.0.0.1:1");
        login.findViewById(R.id.btnLogin).performClick();
        JobsTest.await(() -> status.getText().toString().startsWith("连接失败："));
        assertFalse(login.isFinishing());
    }
}
