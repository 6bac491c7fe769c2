/*
 * Runs the signed-in main screen: three pages inflated once into one container and switched by a
 * three-item bottom bar, with cards that open other screens or the site in a browser. onCreate
 * reads host and token from Prefs and sends the user back to LoginActivity when the token is
 * empty. Otherwise it builds the pages, wires each page's clicks, shows the first page and starts
 * two background loads, one for the home counts and one for the profile. The host and token fields
 * are shared by every request and link; editHost can replace host, while token is set only in
 * onCreate.
 */
package icu.tianli.roothub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：单页内容 + 三按钮底栏（首页 / 工具 / 我的）。
 */
public class MainActivity extends Activity {
    private Prefs prefs;
    /**
     * Base URL for every API call and browser link in this class; editHost replaces it at runtime.
     */
    private String host;
    /**
     * Read once in onCreate and sent with every Api.get made by loadStats and loadMe.
     */
    private String token;
    /**
     * Created on the UI thread, so loadStats and loadMe can post view updates from their worker
     * threads.
     */
    private final Handler handler = new Handler();

    // 三个页面
    private View pageHome;
    private View pageTools;
    private View pageMe;

    // 底栏
    private LinearLayout navHome;
    private LinearLayout navTools;
    private LinearLayout navMe;
    private ImageView iconHome;
    private ImageView iconTools;
    private ImageView iconMe;
    private TextView textHome;
    private TextView textTools;
    private TextView textMe;

    // 首页动态数据
    private TextView statResources;
    private TextView statModules;
    private TextView statCats;

    // 我的页
    private TextView nameUser;
    private TextView uidText;
    private TextView hostValue;
    private TextView managerValue;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        host = prefs.host();
        token = prefs.token();

        // Returning here skips setContentView, so no view field is assigned on this path; goLogin
        // has already finished the activity.
        if (token.length() == 0) {
            goLogin();
            return;
        }

        setContentView(R.layout.activity_main);
        FrameLayout pageHost = (FrameLayout) findViewById(R.id.pageHost);
        LayoutInflater inflater = getLayoutInflater();

        // Inflating with the container as parent but attachToRoot false gives each page the
        // container's layout params. The three addView calls then attach all pages together, and
        // visibility alone decides which one shows.
        pageHome = inflater.inflate(R.layout.page_home, pageHost, false);
        pageTools = inflater.inflate(R.layout.page_tools, pageHost, false);
        pageMe = inflater.inflate(R.layout.page_me, pageHost, false);
        pageHost.addView(pageHome);
        pageHost.addView(pageTools);
        pageHost.addView(pageMe);

        navHome = (LinearLayout) findViewById(R.id.navHome);
        navTools = (LinearLayout) findViewById(R.id.navTools);
        navMe = (LinearLayout) findViewById(R.id.navMe);
        iconHome = (ImageView) findViewById(R.id.navHomeIcon);
        iconTools = (ImageView) findViewById(R.id.navToolsIcon);
        iconMe = (ImageView) findViewById(R.id.navMeIcon);
        textHome = (TextView) findViewById(R.id.navHomeText);
        textTools = (TextView) findViewById(R.id.navToolsText);
        textMe = (TextView) findViewById(R.id.navMeText);

        navHome.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { select(0); }
        });
        navTools.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { select(1); }
        });
        navMe.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { select(2); }
        });

        // bindMe must run before loadMe, because loadMe's posted step writes to nameUser and
        // uidText, which bindMe looks up.
        bindHome();
        bindTools();
        bindMe();
        // select needs the page and nav fields assigned above; it shows the home page on start.
        select(0);

        // The stat views are looked up before loadStats runs, since its posted step writes to
        // them.
        statResources = (TextView) pageHome.findViewById(R.id.statResources);
        statModules = (TextView) pageHome.findViewById(R.id.statModules);
        statCats = (TextView) pageHome.findViewById(R.id.statCats);
        loadStats();
        loadMe();
    }

    // ---- 首页 ----
    private void bindHome() {
        pageHome.findViewById(R.id.cardResources).setOnClickListener(new View.OnClickListener() {
            // An empty slug means no category filter is sent; the modules card differs only in its
            // title and in setting the files flag.
            @Override public void onClick(View v) { openResources("", "全部资源", false); }
        });
        pageHome.findViewById(R.id.cardModules).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openResources("", "可刷入模块", true); }
        });
        pageHome.findViewById(R.id.cardDevices).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DevicesActivity.class));
            }
        });
        pageHome.findViewById(R.id.cardKernel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, KernelActivity.class));
            }
        });
        pageHome.findViewById(R.id.cardSite).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openUrl(host); }
        });
        pageHome.findViewById(R.id.cardSubmit).setOnClickListener(new View.OnClickListener() {
            // Links are built by appending to the host field, so they follow a host changed
            // through editHost.
            @Override public void onClick(View v) { openUrl(host + "/?p=submit"); }
        });
        pageHome.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The toast appears at once, before the request finishes; the numbers change
                // later, when the handler runs the posted update.
                loadStats();
                Toast.makeText(MainActivity.this, "已刷新", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---- 工具 ----
    private void bindTools() {
        // The tool cards reuse the same empty-slug query as the home cards; only the title and the
        // files flag differ.
        pageTools.findViewById(R.id.cardNoRoot).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openResources("", "免 Root 工具", false); }
        });
        pageTools.findViewById(R.id.cardRoot).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openResources("", "Root 工具", true); }
        });
        pageTools.findViewById(R.id.cardTutorial).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { aboutDialog(); }
        });
        pageTools.findViewById(R.id.cardFeedback).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openUrl(host + "/?p=submit"); }
        });
        pageTools.findViewById(R.id.cardNotice).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openUrl(host); }
        });
        pageTools.findViewById(R.id.cardSiteTools).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openUrl(host); }
        });
    }

    // ---- 我的 ----
    private void bindMe() {
        nameUser = (TextView) pageMe.findViewById(R.id.nameUser);
        uidText = (TextView) pageMe.findViewById(R.id.uidText);
        hostValue = (TextView) pageMe.findViewById(R.id.hostValue);
        managerValue = (TextView) pageMe.findViewById(R.id.managerValue);

        // An empty stored name shows a placeholder label; loadMe may later replace it with the
        // name the server returns.
        nameUser.setText(prefs.user().length() > 0 ? prefs.user() : "未登录");
        hostValue.setText(host);
        managerValue.setText(RootManager.labelOf(prefs.manager()));

        pageMe.findViewById(R.id.btnAccount).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { aboutDialog(); }
        });
        pageMe.findViewById(R.id.rowHost).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { editHost(); }
        });
        pageMe.findViewById(R.id.rowManager).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { chooseManager(); }
        });
        pageMe.findViewById(R.id.rowDevices).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DevicesActivity.class));
            }
        });
        pageMe.findViewById(R.id.rowKernel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, KernelActivity.class));
            }
        });
        pageMe.findViewById(R.id.rowAbout).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { aboutDialog(); }
        });
        pageMe.findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Logout is local: it calls prefs.logout and goes to the login screen without
                // sending any request to the server.
                prefs.logout();
                goLogin();
            }
        });
    }

    /**
     * Indexes 0, 1 and 2 map to home, tools and me. Each group of ternaries shows the chosen page
     * and sets the others to GONE, so hidden pages take no space. Any other index hides all three
     * pages.
     */
    private void select(int index) {
        pageHome.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        pageTools.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        pageMe.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        // Two ARGB colours: the first marks the selected item and the second the rest, for both
        // icons and labels.
        int on = 0xFF6D7CF6;
        int off = 0xFF8B889F;
        iconHome.setColorFilter(index == 0 ? on : off);
        iconTools.setColorFilter(index == 1 ? on : off);
        iconMe.setColorFilter(index == 2 ? on : off);
        textHome.setTextColor(index == 0 ? on : off);
        textTools.setTextColor(index == 1 ? on : off);
        textMe.setTextColor(index == 2 ? on : off);
        // A resource id of 0 clears the background, so only the selected item keeps the highlight
        // drawable.
        navHome.setBackgroundResource(index == 0 ? R.drawable.bg_nav_selected : 0);
        navTools.setBackgroundResource(index == 1 ? R.drawable.bg_nav_selected : 0);
        navMe.setBackgroundResource(index == 2 ? R.drawable.bg_nav_selected : 0);
    }

    private void goLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * ResourcesActivity gets slug and title as strings and files as an int, 1 or 0, not as a
     * boolean.
     */
    private void openResources(String slug, String title, boolean files) {
        Intent intent = new Intent(this, ResourcesActivity.class);
        intent.putExtra("slug", slug);
        intent.putExtra("title", title);
        intent.putExtra("files", files ? 1 : 0);
        startActivity(intent);
    }

    private void openUrl(String url) {
        try {
            // Exceptions are swallowed, so when no app can handle the URI
            // (ActivityNotFoundException), the tap does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {}
    }

    // ---- 后台加载 ----
    private void loadStats() {
        // Three requests run in turn on one thread: the total with limit 1, the same total with
        // files=1, and the category list, whose length becomes the third number. One try block
        // covers all three, so a failure keeps the counts reached so far and leaves the rest at 0.
        // For example, if only the category call fails, the page shows both totals and a category
        // count of 0.
        new Thread(new Runnable() {
            @Override public void run() {
                int resources = 0;
                int modules = 0;
                int cats = 0;
                try {
                    // limit=1 keeps the reply small; only its total field is read.
                    String total = Api.get(host + "/api/index.php?action=resources&limit=1", token);
                    resources = new JSONObject(total).optInt("total");

                    String mods = Api.get(host + "/api/index.php?action=resources&limit=1&files=1", token);
                    modules = new JSONObject(mods).optInt("total");

                    String catText = Api.get(host + "/api/index.php?action=categories", token);
                    JSONArray arr = new JSONObject(catText).optJSONArray("data");
                    if (arr != null) cats = arr.length();
                } catch (Exception ignored) {}
                final int r = resources;
                final int m = modules;
                final int c = cats;
                // Views are updated only inside this posted runnable, never on the worker thread.
                handler.post(new Runnable() {
                    @Override public void run() {
                        statResources.setText(String.valueOf(r));
                        statModules.setText(String.valueOf(m));
                        statCats.setText(String.valueOf(c));
                    }
                });
            }
        }).start();
    }

    private void loadMe() {
        new Thread(new Runnable() {
            @Override public void run() {
                // Starts from the stored name and an empty UID. Only a reply with ok true and a
                // data object replaces them, and a data object without a username keeps the stored
                // name.
                String name = prefs.user();
                String uid = "";
                try {
                    String text = Api.get(host + "/api/index.php?action=me", token);
                    JSONObject json = new JSONObject(text);
                    if (json.optBoolean("ok")) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            uid = data.optString("id", "");
                            name = data.optString("username", name);
                        }
                    }
                } catch (Exception ignored) {}
                final String newName = name;
                final String newUid = uid;
                handler.post(new Runnable() {
                    @Override public void run() {
                        // An empty name leaves the label as bindMe set it; an empty UID shows a
                        // dash placeholder instead of a number.
                        if (newName != null && newName.length() > 0) {
                            nameUser.setText(newName);
                        }
                        uidText.setText(newUid.length() > 0 ? "UID " + newUid : "UID —");
                    }
                });
            }
        }).start();
    }

    // ---- 我的页操作 ----
    private void editHost() {
        // On save, the typed text is normalized, written to Prefs and to the host field used by
        // later requests, and the counts reload from the new host. The token is unchanged, so the
        // same token is sent to the new host.
        final EditText input = new EditText(this);
        input.setText(prefs.host());
        input.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle("站点地址")
                .setMessage("一般不用改；换域名或本地调试时再改。")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        String value = Api.normalizeHost(input.getText().toString());
                        prefs.host(value);
                        host = value;
                        hostValue.setText(value);
                        loadStats();
                    }
                }).show();
    }

    private void chooseManager() {
        List<RootManager.Manager> all = RootManager.list();
        String[] labels = new String[all.size()];
        // Stays 0 when the stored key matches no entry, so the first item is preselected in that
        // case.
        int checked = 0;
        for (int i = 0; i < all.size(); i++) {
            labels[i] = all.get(i).label;
            if (all.get(i).key.equals(prefs.manager())) checked = i;
        }
        new AlertDialog.Builder(this).setTitle("选择 Root 管理器")
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The saved key comes from RootManager.keyAt for the tapped index, not
                        // from the list built above.
                        String key = RootManager.keyAt(which);
                        prefs.manager(key);
                        managerValue.setText(RootManager.labelOf(key));
                        dialog.dismiss();
                    }
                }).setNegativeButton("关闭", null).show();
    }

    private void aboutDialog() {
        // Built fresh on each call from the stored user, the current host and the stored manager,
        // so it reflects edits made on the me page.
        String message = "天天力玩机 v2.0.0\n\n"
                + "账号：" + (prefs.user().length() > 0 ? prefs.user() : "未登录") + "\n"
                + "站点：" + host + "\n"
                + "管理器：" + RootManager.labelOf(prefs.manager()) + "\n\n"
                + "刷入依赖手机已 Root（KernelSU / SukiSU / Magisk / APatch），"
                + "首次使用请在对应管理器里给本应用授权。";
        new AlertDialog.Builder(this).setTitle("关于")
                .setMessage(message)
                .setPositiveButton("知道了", null).show();
    }
}
