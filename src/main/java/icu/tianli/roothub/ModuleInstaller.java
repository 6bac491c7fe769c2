/*
 * Downloads a module archive into the app's cache and installs it by running root shell commands,
 * reporting progress through a Callback. install and run each start their own thread, download
 * first, and stop when download returns null, since it has already reported the failure. install
 * tries ksud and then magisk and judges each by keywords in the output; run passes the file to
 * RootManager.install with the chosen manager and judges the last command's output. The Callback
 * methods run on the worker thread, not the UI thread.
 */
package icu.tianli.roothub;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * 真刷入：后台线程下载模块到本机，再对接主流 Root 管理器的命令行刷入。
 * KernelSU：ksud module install '<绝对路径>'
 * Magisk：magisk --install-module '<绝对路径>'
 * 进度通过 Callback 回传；执行结果以输出文本回传。
 */
public final class ModuleInstaller {
    /**
     * onStep may fire several times; onFinish fires at most once per install or run call.
     */
    public interface Callback {
        void onStep(String text);

        void onFinish(boolean ok, String output);
    }

    private ModuleInstaller() {}

    public static void install(final Context context, final String downloadUrl, final String token,
                               final Callback callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                File file = download(context, downloadUrl, token, callback);
                // download has already called onFinish with the error, so returning here avoids a
                // second finish.
                if (file == null) return;

                String path = file.getAbsolutePath();
                String output = "";
                boolean ok = false;

                callback.onStep("正在调用 KernelSU 刷入…");
                // The path is wrapped in single quotes for the shell. output keeps both attempts,
                // so the caller sees the whole log.
                output += runSu("ksud module install '" + path + "'");
                ok = looksSuccessful(output);

                // magisk is tried only when the ksud output looks unsuccessful, and its result is
                // judged on its own output, not on the combined log.
                if (!ok) {
                    callback.onStep("KSU 未成功，尝试 Magisk…");
                    String magisk = runSu("magisk --install-module '" + path + "'");
                    output += "\n--- magisk ---\n" + magisk;
                    ok = looksSuccessful(magisk);
                }

                finish(callback, ok, output);
            }
        }).start();
    }

    /** 按 Me 页选择的管理器刷入：下载后交给 RootManager.install，以最后一条命令的输出判断成败。 */
    public static void run(final Context context, final String downloadUrl, final String token,
                           final String manager, final String custom, final Callback callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                File file = download(context, downloadUrl, token, callback);
                if (file == null) return;
                callback.onStep("正在用 " + RootManager.labelOf(manager) + " 刷入…");
                String output = RootManager.install(manager, custom, file.getAbsolutePath());
                String last = output;
                if ("auto".equals(manager)) {
                    // 自动模式的日志由多段 "$ 命令\n输出\n\n" 组成，只看最后一段的输出
                    String trimmed = output.trim();
                    // In auto mode the log is a series of "$ command", output, blank line blocks.
                    // The substring starts at the last block's "$", and dropping its first line
                    // leaves only that command's output. For "$ a\nx\n\n$ b\nok" the result is
                    // "ok"; a final block with no newline after the command gives an empty string.
                    last = trimmed.substring(trimmed.lastIndexOf("\n\n$ ") + 2);
                    int lineEnd = last.indexOf('\n');
                    last = lineEnd < 0 ? "" : last.substring(lineEnd + 1);
                }
                finish(callback, RootManager.looksOk(last), output);
            }
        }).start();
    }

    /** 下载到缓存的 modules 目录；失败时直接回调结束并返回 null。 */
    private static File download(Context context, String downloadUrl, String token, Callback callback) {
        try {
            callback.onStep("正在下载模块…");
            // The current time in milliseconds gives each download its own file name.
            String name = "module-" + System.currentTimeMillis() + ".zip";
            return Api.download(downloadUrl, token, new File(context.getCacheDir(), "modules"), name);
        } catch (Exception ex) {
            callback.onFinish(false, "下载失败：" + ex.getMessage());
            return null;
        }
    }

    private static void finish(Callback callback, boolean ok, String output) {
        // Output that is empty or only whitespace is replaced by a hint message, so onFinish never
        // receives empty text; ok is passed through unchanged.
        callback.onFinish(ok, output.trim().length() == 0 ? "（命令无输出，请到 KSU/Magisk 里确认）"
                : output.trim());
    }

    private static boolean looksSuccessful(String output) {
        // Null or blank output counts as failure. Otherwise any listed phrase fails the check,
        // matched after lowercasing, so "Permission denied" fails. Text without these phrases
        // passes even if it says nothing useful.
        if (output == null || output.trim().length() == 0) {
            return false;
        }
        String text = output.toLowerCase();
        // 出现这些关键词一般说明没装上
        String[] bad = {"not found", "no such file", "permission denied", "incompatible", "failed", "unknown command"};
        for (String item : bad) {
            if (text.contains(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 用 su 执行一条命令行，返回合并后的输出。
     */
    public static String runSu(String command) {
        return run(new String[]{"su", "-c", command});
    }

    public static String run(String[] args) {
        StringBuilder output = new StringBuilder();
        try {
            // Merging stderr into stdout lets one reader drain everything, so error messages
            // become part of the returned text that the success checks scan.
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            reader.close();
            // The exit code is not read, so success is judged only from the text.
            process.waitFor();
        } catch (Exception ex) {
            // On an exception, a prefixed message is appended to whatever was read so far, so the
            // result is not empty in that case.
            output.append("执行失败：").append(ex.getMessage());
        }
        return output.toString();
    }

    /**
     * 检测当前手机的 Root 管理器，返回一句状态说明。
     */
    public static String detectRoot() {
        String ksud = runSu("command -v ksud 2>/dev/null || which ksud 2>/dev/null").trim();
        String magisk = runSu("command -v magisk 2>/dev/null || which magisk 2>/dev/null").trim();
        String uid = runSu("id -u").trim();

        // A probe counts only if its trimmed output contains a slash, as a resolved path would.
        // The checks go in order: ksud, then magisk, then the uid.
        if (ksud.length() > 0 && ksud.contains("/")) {
            return "KernelSU 已就绪 · 可一键刷入";
        }
        if (magisk.length() > 0 && magisk.contains("/")) {
            return "Magisk 已就绪 · 可一键刷入";
        }
        // A uid of 0 means su ran as root even though neither tool was found on the path.
        if (uid.equals("0")) {
            return "已获得 Root，但没找到 ksud/magisk";
        }
        return "未获得 Root 授权，刷入需先在 KSU/Magisk 里授权本应用";
    }
}
