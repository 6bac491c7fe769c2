package icu.tianli.roothub;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

/** 设备信息与安卓 ID：备份、随机、还原（通过 su 执行 settings 命令）。 */
public class DevicesActivity extends Activity {
    private Prefs prefs;
    private TextView androidIdView;
    private final Handler handler = new Handler();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        prefs = new Prefs(this);
        androidIdView = (TextView) findViewById(R.id.androidIdView);
        ((TextView) findViewById(R.id.deviceInfo)).setText("厂商：" + Build.MANUFACTURER
                + "\n型号：" + Build.MODEL
                + "\n安卓版本：" + Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）");
        androidIdView.setText(currentId());

        findViewById(R.id.btnBackDev).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.btnBackupId).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                prefs.androidIdBackup(currentId());
                Toast.makeText(DevicesActivity.this, "已备份：" + currentId(), Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.btnRandomId).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                byte[] bytes = new byte[8];
                new SecureRandom().nextBytes(bytes);
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
                writeId(hex.toString());
            }
        });
        findViewById(R.id.btnRestoreId).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String backup = prefs.androidIdBackup();
                if (backup.length() == 0) {
                    Toast.makeText(DevicesActivity.this, "还没有备份", Toast.LENGTH_SHORT).show();
                    return;
                }
                writeId(backup);
            }
        });
    }

    private String currentId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** 后台用 su 写入新的安卓 ID，再显示写入值与命令输出。 */
    private void writeId(final String id) {
        androidIdView.setText("正在写入…");
        new Thread(new Runnable() {
            @Override public void run() {
                final String output = ModuleInstaller.runSu("settings put secure android_id " + id).trim();
                handler.post(new Runnable() {
                    @Override public void run() {
                        androidIdView.setText(id + (output.length() > 0 ? "\n" + output : ""));
                    }
                });
            }
        }).start();
    }
}
