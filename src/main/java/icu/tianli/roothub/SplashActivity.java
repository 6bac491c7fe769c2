/*
 * Shows the splash layout, waits 900 ms, then opens MainActivity if a saved token is
 * non-empty, or LoginActivity if not.
 */
package icu.tianli.roothub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/** 启动页：停留片刻后跳转登录或社区。 */
public class SplashActivity extends Activity {
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                Prefs prefs = new Prefs(SplashActivity.this);
                Intent next = new Intent(SplashActivity.this, prefs.token().length() > 0 ? MainActivity.class : LoginActivity.class);
                startActivity(next);
                // Finishing removes the splash, so Back from the next screen does not return here.
                finish();
            }
        }, 900);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
