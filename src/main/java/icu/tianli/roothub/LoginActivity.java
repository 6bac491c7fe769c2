/*
 * Signs a user in or registers them against a host they type, then opens MainActivity. onCreate
 * fills the host and user fields from Prefs and jumps straight to the main screen when a token is
 * already stored. Both buttons call submit. submit checks the fields on the UI thread, posts a
 * form to the server's login or register action on a worker thread, and posts the outcome back
 * through the Handler. Only a non-empty token in the reply causes host, token and name to be saved
 * to Prefs before openMain; any other outcome shows a message in the status view.
 */
package icu.tianli.roothub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    private EditText hostInput;
    private EditText userInput;
    private EditText passInput;
    private TextView status;
    private Prefs prefs;
    /**
     * Created on the UI thread with the activity, so runnables posted from the worker thread in
     * submit run on the UI thread, where views may be touched.
     */
    private final Handler handler = new Handler();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefs = new Prefs(this);
        hostInput = (EditText) findViewById(R.id.host);
        userInput = (EditText) findViewById(R.id.username);
        passInput = (EditText) findViewById(R.id.password);
        status = (TextView) findViewById(R.id.status);
        hostInput.setText(prefs.host());
        userInput.setText(prefs.user());
        // A stored token skips the form. The listeners below are still attached, but finish() in
        // openMain closes this screen.
        if (prefs.token().length() > 0) {
            openMain();
        }
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                submit(false);
            }
        });
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                submit(true);
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        // finish() takes this screen off the back stack, so Back from MainActivity does not return
        // to the login form.
        finish();
    }

    private void submit(final boolean register) {
        final String host = Api.normalizeHost(hostInput.getText().toString());
        final String user = userInput.getText().toString().trim();
        final String pass = passInput.getText().toString();
        // The username is trimmed before this check, so whitespace alone counts as empty; the
        // password is not trimmed.
        if (user.length() == 0 || pass.length() == 0) {
            status.setText("请填写用户名和密码");
            return;
        }
        // The six-character minimum applies only to registration, so a login with a shorter
        // password still reaches the server.
        if (register && pass.length() < 6) {
            status.setText("密码至少 6 位");
            return;
        }
        status.setText(register ? "正在注册…" : "正在登录…");
        new Thread(new Runnable() {
            @Override public void run() {
                String token = null;
                String error = null;
                // Falls back to the typed username when the reply has no user object, or has one
                // without a username.
                String name = user;
                try {
                    String action = register ? "register" : "login";
                    String body = Api.form("username", user, "password", pass);
                    String text = Api.post(host + "/api/index.php?action=" + action, body, null);
                    JSONObject json = new JSONObject(text);
                    // Only ok true counts as success. optString defaults the token to an empty
                    // string, which the UI step below treats as a failure.
                    if (json.optBoolean("ok")) {
                        token = json.optString("token", "");
                        JSONObject userObj = json.optJSONObject("user");
                        if (userObj != null) {
                            name = userObj.optString("username", user);
                        }
                    } else {
                        error = json.optString("error", "请求失败");
                    }
                } catch (Exception ex) {
                    // Network errors and parse errors both land here; for example, a reply that is
                    // not JSON makes the JSONObject constructor throw.
                    error = "连接失败：" + ex.getMessage();
                }
                final String finalToken = token;
                final String finalError = error;
                final String finalName = name;
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Success depends on the token alone. If the reply has ok true but an
                        // empty token, finalError is still null, so the generic failure text is
                        // shown.
                        if (finalToken != null && finalToken.length() > 0) {
                            // The normalized host is saved only after a successful request, so a
                            // mistyped host never replaces the stored one.
                            prefs.host(host);
                            prefs.token(finalToken);
                            prefs.user(finalName);
                            Toast.makeText(LoginActivity.this,
                                    register ? "注册成功，已自动登录" : "登录成功", Toast.LENGTH_SHORT).show();
                            openMain();
                        } else {
                            status.setText(finalError == null ? "请求失败" : finalError);
                        }
                    }
                });
            }
        }).start();
    }
}
