package icu.tianli.roothub;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;

/** 内核版本与 Root 管理器检测，后台检测完再显示。 */
public class KernelActivity extends Activity {
    private final Handler handler = new Handler();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kernel);
        final TextView kernelText = (TextView) findViewById(R.id.kernelText);
        kernelText.setText(getString(R.string.root_status_checking));
        findViewById(R.id.btnBackKernel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        new Thread(new Runnable() {
            @Override public void run() {
                String kernel = System.getProperty("os.version", "");
                try {
                    BufferedReader reader = new BufferedReader(new FileReader("/proc/version"));
                    String line = reader.readLine();
                    reader.close();
                    if (line != null && line.trim().length() > 0) kernel = line.trim();
                } catch (Exception ignored) {}
                final String text = "内核版本：" + kernel + "\n\n" + RootManager.detectSummary();
                handler.post(new Runnable() {
                    @Override public void run() { kernelText.setText(text); }
                });
            }
        }).start();
    }
}
