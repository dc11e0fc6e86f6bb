/*
 * Stand-in for OssLicensesMenuActivity of com.google.android.gms:play-services-oss-licenses,
 * which Maven Central does not serve. It shows the licence notices that the app ships in
 * assets/notices.txt.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class OssLicensesMenuActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView notices = new TextView(this);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream inputStream = getAssets().open("notices.txt")) {
            byte[] buf = new byte[2048];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                baos.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        notices.setText(new String(baos.toByteArray(), StandardCharsets.UTF_8));
        // One scrolling text of all notices stands in for the library's menu, which lists each
        // library and opens its licence when tapped.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(notices);
        setContentView(scrollView);
    }
}
