/*
 * Maps root-manager keys to labels, hints and shell templates, and installs a module zip by
 * filling a template with the path and passing it to ModuleInstaller.runSu. The "auto" key runs
 * the built-in commands in turn and stops at the first whose output passes looksOk. list() is the
 * one table behind every index, label and note lookup. detectSummary probes each manager binary.
 */
package icu.tianli.roothub;

import java.util.ArrayList;
import java.util.List;

/** Root 管理环境识别与多 ROOT 适配。常见命令：Magisk `magisk --install-module`，KernelSU/SukiSU `ksud module install`，APatch `apd module install`。自动模式依次尝试并判断是否成功。 */
public final class RootManager {
    private RootManager() {}

    /**
     * The key is what the lookups compare against; toString returns the label, so entries can be
     * shown directly in a picker.
     */
    public static class Manager {
        public final String key;
        public final String label;
        public final String note;
        public Manager(String k, String l, String n) { key = k; label = l; note = n; }
        public String toString() { return label; }
    }

    /**
     * Built fresh on each call; positions here are the indices used by indexOf and keyAt, so
     * reordering entries changes what an index means.
     */
    public static List<Manager> list() {
        List<Manager> l = new ArrayList<>();
        l.add(new Manager("auto", "自动检测（推荐）", "ksud → apd → magisk → alphad 依次尝试"));
        l.add(new Manager("magisk", "Magisk", "magisk --install-module"));
        l.add(new Manager("ksu", "KernelSU", "ksud module install"));
        l.add(new Manager("sukisu", "SukiSU Ultra", "ksud module install"));
        l.add(new Manager("apatch", "APatch", "apd module install"));
        l.add(new Manager("alpha", "阿尔法 Alpha", "alphad module install（可在自定义里改）"));
        l.add(new Manager("custom", "自定义命令", "命令里用 {zip} 代表模块路径"));
        return l;
    }

    /**
     * An unknown or null key gives 0, the "auto" entry.
     */
    public static int indexOf(String key) {
        List<Manager> l = list();
        for (int i = 0; i < l.size(); i++) if (l.get(i).key.equals(key)) return i;
        return 0;
    }
    /**
     * An out-of-range index such as -1 or 7 maps to "auto".
     */
    public static String keyAt(int index) {
        List<Manager> l = list();
        return index >= 0 && index < l.size() ? l.get(index).key : "auto";
    }

    public static String labelOf(String key) {
        for (Manager m : list()) if (m.key.equals(key)) return m.label;
        return "自动检测";
    }
    public static String noteOf(String key) {
        for (Manager m : list()) if (m.key.equals(key)) return m.note;
        return "";
    }

    /** 该 ROOT 模式对应的默认安装命令模板，{zip} 为模块路径。 */
    public static String templateOf(String key) {
        if ("magisk".equals(key)) return "magisk --install-module '{zip}'";
        if ("ksu".equals(key) || "sukisu".equals(key)) return "ksud module install '{zip}'";
        if ("apatch".equals(key)) return "apd module install '{zip}'";
        if ("alpha".equals(key)) return "alphad module install '{zip}'";
        // Any other key, including "auto" and "custom", falls back to the ksud template.
        return "ksud module install '{zip}'";
    }

    /** 安装文件。key 为 auto 时依次尝试多种命令并返回每条命令与输出，否则返回安装输出。 */
    public static String install(String key, String custom, String zipPath) {
        if ("auto".equals(key)) return autoInstall(zipPath);
        // A blank or null custom command falls back to the ksu template.
        String cmd = "custom".equals(key) ? (custom == null || custom.trim().length() == 0 ? templateOf("ksu") : custom) : templateOf(key);
        // 内置模板把路径放在单引号里，需转义路径中的单引号
        boolean quoted = !"custom".equals(key) || custom == null || custom.trim().length() == 0;
        cmd = cmd.replace("{zip}", quoted ? escapeQuotes(zipPath) : zipPath);
        return ModuleInstaller.runSu(cmd);
    }

    private static String autoInstall(String zipPath) {
        String[] cmds = {"ksud module install '{zip}'", "apd module install '{zip}'", "magisk --install-module '{zip}'", "alphad module install '{zip}'"};
        StringBuilder all = new StringBuilder();
        // The commands are tried in the order ksud, apd, magisk, alphad, and the loop returns on
        // the first success.
        for (String t : cmds) {
            String cmd = t.replace("{zip}", escapeQuotes(zipPath));
            String out = ModuleInstaller.runSu(cmd);
            // Each attempt is logged as "$ command", its trimmed output and a blank line.
            all.append("$ ").append(cmd).append('\n').append(out.trim()).append("\n\n");
            if (looksOk(out)) return all.toString();
        }
        return all.toString();
    }

    /** 转义单引号，使路径能安全放进单引号包围的 shell 参数。 */
    private static String escapeQuotes(String s) {
        // a'b becomes a'\''b, which the shell reads back as a'b inside single quotes.
        return s.replace("'", "'\\''");
    }

    /** 通过输出判断是否像安装成功（无明显错误关键字）。 */
    public static boolean looksOk(String out) {
        // A command that prints nothing counts as a failure, so autoInstall moves on.
        if (out == null || out.trim().length() == 0) return false;
        String s = out.toLowerCase();
        String[] bad = {"not found", "no such", "permission denied", "incompatible", "failed", "error"};
        // Matching is on lowercased output, so "Error:" and "FAILED" both count as failure.
        for (String b : bad) if (s.contains(b)) return false;
        return true;
    }

    /** 检测 ROOT 是否可用，并探测各管理器是否存在。返回可显示的检测摘要。 */
    public static String detectSummary() {
        String uid = ModuleInstaller.runSu("id -u").trim();
        String ksud = firstLine(ModuleInstaller.runSu("command -v ksud 2>/dev/null || which ksud 2>/dev/null"));
        String apd = firstLine(ModuleInstaller.runSu("command -v apd 2>/dev/null || which apd 2>/dev/null"));
        String magisk = firstLine(ModuleInstaller.runSu("command -v magisk 2>/dev/null || which magisk 2>/dev/null"));
        String alpha = firstLine(ModuleInstaller.runSu("command -v alphad 2>/dev/null || which alphad 2>/dev/null"));
        String suv = firstLine(ModuleInstaller.runSu("su -v"));
        StringBuilder sb = new StringBuilder();
        sb.append("Root 状态：").append(uid.equals("0") ? "已授权" : "未授权（在管理器里给本应用授权）").append('\n');
        sb.append("KernelSU / SukiSU：").append(ksud.length() == 0 ? "未检测到" : ksud).append('\n');
        sb.append("APatch：").append(apd.length() == 0 ? "未检测到" : apd).append('\n');
        sb.append("Magisk：").append(magisk.length() == 0 ? "未检测到" : magisk).append('\n');
        sb.append("阿尔法 Alpha：").append(alpha.length() == 0 ? "未检测到" : alpha).append('\n');
        sb.append("su 版本：").append(suv.length() == 0 ? "未知" : suv);
        return sb.toString();
    }

    /**
     * "\n/system/bin/ksud\nextra" gives "/system/bin/ksud".
     */
    private static String firstLine(String s) {
        if (s == null) return "";
        String t = s.trim();
        int i = t.indexOf('\n');
        return i >= 0 ? t.substring(0, i).trim() : t;
    }
}
