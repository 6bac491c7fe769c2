/*
 * Lists the resources of one category, or of all categories when no slug is given. It reads the
 * host and token from Prefs and the slug, files flag and title from the Intent. load fetches the
 * list on a background thread and posts the result back through the Handler to fill the adapter.
 * Tapping a row leads through showItem, confirmInstall and startInstall, which passes the download
 * to ModuleInstaller.run and shows its progress and final log on the main thread.
 */
package icu.tianli.roothub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 单个分类下的资源列表，可点条目查看详情并刷入。 */
public class ResourcesActivity extends Activity {

    private String host;
    private String token;
    private String slug = "";
    private boolean filesOnly = false;
    private Prefs prefs;
    /**
     * The Handler is created with the Activity on the main thread, so code posted through it can
     * touch views.
     */
    private final Handler handler = new Handler();
    private final List<ResourceItem> items = new ArrayList<ResourceItem>();
    private ResourceAdapter adapter;
    private TextView empty;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_category);
        prefs = new Prefs(this);
        host = prefs.host();
        token = prefs.token();

        // A missing slug becomes "" so load can call slug.length() without a null check, and no
        // cat filter is added.
        slug = getIntent().getStringExtra("slug");
        if (slug == null) slug = "";
        // The files filter is on only when the "files" extra is exactly 1, and an absent extra
        // counts as 0.
        filesOnly = getIntent().getIntExtra("files", 0) == 1;
        String title = getIntent().getStringExtra("title");

        ((TextView) findViewById(R.id.catTitle)).setText(title == null ? "资源" : title);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        empty = (TextView) findViewById(R.id.catEmpty);

        ListView list = (ListView) findViewById(R.id.catList);
        adapter = new ResourceAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showItem(adapter.getItem(position));
            }
        });

        // The list is fetched once per onCreate, and nothing here refreshes it later.
        load();
    }

    /** 拉取当前分类的资源列表，失败静默为空列表。 */
    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Built on the worker thread and handed over only through handler.post, so items
                // and the adapter are changed only on the main thread.
                final List<ResourceItem> result = new ArrayList<ResourceItem>();
                try {
                    StringBuilder url = new StringBuilder(host)
                            .append("/api/index.php?action=resources&limit=50");
                    if (filesOnly) url.append("&files=1");
                    if (slug.length() > 0) url.append("&cat=")
                            .append(URLEncoder.encode(slug, "UTF-8"));
                    JSONObject root = new JSONObject(Api.get(url.toString(), token));
                    JSONArray data = root.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            // Entries in data that are not JSON objects are skipped.
                            JSONObject o = data.optJSONObject(i);
                            if (o != null) result.add(ResourceItem.from(o));
                        }
                    }
                } catch (Exception ignored) {}
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        items.addAll(result);
                        adapter.setItems(items);
                        // The empty-state text is shown only when the result holds no items.
                        empty.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    /** 点条目：展示简介，可跳转外链或一键刷入。 */
    private void showItem(final ResourceItem item) {
        StringBuilder msg = new StringBuilder();
        if (item.description != null && item.description.length() > 0)
            msg.append(item.description).append("\n\n");
        // A missing category still prints the "分类：" label followed by an empty value, because
        // ResourceItem fields default to "".
        msg.append("分类：").append(item.category);
        if (item.hasFile())
            msg.append("\n模块大小：").append(item.sizeText)
               .append("\n当前管理器：").append(RootManager.labelOf(prefs.manager()));

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(item.name).setMessage(msg.toString());
        dlg.setNegativeButton("关闭", null);
        dlg.setPositiveButton("打开网页", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no page URL the button just closes the dialog, and a device with no app
                // able to handle the URL is ignored.
                if (item.url != null && item.url.length() > 0) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
                    } catch (ActivityNotFoundException ignored) {}
                }
            }
        });
        // The install button is added only for items with a download URL, so confirmInstall and
        // startInstall are reached only through it.
        if (item.hasFile()) {
            dlg.setNeutralButton("下载并刷入", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmInstall(item);
                }
            });
        }
        dlg.show();
    }

    /** 刷入前二次确认。 */
    private void confirmInstall(final ResourceItem item) {
        // The manager is read from Prefs each time, so a change made elsewhere applies to the next
        // install.
        String mgr = RootManager.labelOf(prefs.manager());
        new AlertDialog.Builder(this)
                .setTitle("一键刷入 " + item.name)
                .setMessage("将用 " + mgr + " 安装这个模块。\n\n刷入前建议备份，刷机有风险。")
                .setNegativeButton("取消", null)
                .setPositiveButton("开始刷入", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startInstall(item);
                    }
                })
                .show();
    }

    /** 下载 + 安装（进度通过进度对话显示）。 */
    private void startInstall(final ResourceItem item) {
        final ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage("准备中…");
        // The dialog cannot be cancelled by the user and is dismissed only in onFinish.
        dlg.setCancelable(false);
        dlg.show();
        String url = item.downloadUrl;
        if (url != null && url.length() > 0 && !url.startsWith("http")) {
            url = host + (url.startsWith("/") ? "" : "/") + url;
        }
        ModuleInstaller.run(this, url, token, prefs.manager(), prefs.customCommand(),
                new ModuleInstaller.Callback() {
            @Override
            public void onStep(final String message) {
                // Progress messages are posted to the main thread whichever thread ModuleInstaller
                // calls back on.
                handler.post(new Runnable() {
                    @Override public void run() { dlg.setMessage(message); }
                });
            }

            @Override
            public void onFinish(final boolean success, final String log) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dlg.dismiss();
                        // A null log is shown as an empty message.
                        String body = log == null ? "" : log;
                        // 输出可能很长，弹窗里截断展示
                        if (body.length() > 1800) body = body.substring(0, 1800) + "\n…（输出过长已截断）";
                        new AlertDialog.Builder(ResourcesActivity.this)
                                .setTitle(success ? "刷入完成" : "刷入未完成")
                                .setMessage(body)
                                .setPositiveButton("知道了", null)
                                .show();
                    }
                });
            }
        });
    }
}
