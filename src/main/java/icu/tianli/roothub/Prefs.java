/*
 * Stores the server host, login token and user, the selected root manager, a custom install
 * command and an Android ID backup in the private SharedPreferences file "roothub", with one
 * getter and one setter per key. Setters use apply(), so a later read in the same process sees the
 * new value at once while the disk write happens in the background.
 */
package icu.tianli.roothub;

import android.content.Context;
import android.content.SharedPreferences;

/** 简单 SharedPreferences 封装，保存主机、登录态、管理器选择。 */
public class Prefs {
    private static final String DEFAULT_CUSTOM = "ksud module install '{zip}'";
    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        // Using the application context means a Prefs held by an Activity does not keep that
        // Activity alive.
        sp = ctx.getApplicationContext().getSharedPreferences("roothub", Context.MODE_PRIVATE);
    }

    public String host() { return sp.getString("host", "http://roothub.example"); }
    public void host(String v) { sp.edit().putString("host", v).apply(); }

    /**
     * An empty string is what callers get when no token has been saved.
     */
    public String token() { return sp.getString("token", ""); }
    public void token(String v) { sp.edit().putString("token", v).apply(); }

    public String user() { return sp.getString("user", ""); }
    public void user(String v) { sp.edit().putString("user", v).apply(); }

    /** 管理器选择，默认 auto。 */
    public String manager() { return sp.getString("manager", "auto"); }
    public void manager(String v) { sp.edit().putString("manager", v).apply(); }

    /**
     * The default is used until customCommand(String) stores a value for "custom_command".
     */
    public String customCommand() { return sp.getString("custom_command", DEFAULT_CUSTOM); }
    public void customCommand(String v) { sp.edit().putString("custom_command", v).apply(); }

    /** 安卓 ID 备份 */
    public String androidIdBackup() { return sp.getString("android_id_backup", ""); }
    public void androidIdBackup(String v) { sp.edit().putString("android_id_backup", v).apply(); }

    /**
     * Only the token and user keys are removed, so the host, manager choice, custom command and
     * Android ID backup survive a logout.
     */
    public void logout() {
        sp.edit().remove("token").remove("user").apply();
    }
}
