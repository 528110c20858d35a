/*
 * Shows one TextView and appends the SDK's answers to it: install data once on creation, and open
 * data for the launching intent and for each later intent delivered to the activity. Each line
 * starts with the label given to show, which builds one callback per call.
 */
package io.rallavik.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import io.rallavik.sdk.Rallavik;
import io.rallavik.sdk.RallavikCallback;

import java.util.Map;

/**
 * An app screen that uses the SDK: it shows the install data and the open data, or their errors.
 */
public class ExampleActivity extends Activity {

    /**
     * Static and not final so that ExampleLauncher can set the key before the activity is created
     * and onCreate reads it.
     */
    static String appKey = "demo-key";
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        // init runs before both data calls, because RallavikTest expects calls made before init to
        // answer onError.
        Rallavik.init(this, appKey, true);
        Rallavik.getInstallData(show("install"));
        Rallavik.getOpenData(getIntent(), show("open"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Rallavik.getOpenData(intent, show("open"));
    }

    private RallavikCallback show(String what) {
        return new RallavikCallback() {
            @Override
            public void onData(Map data) {
                text.append(what + " data: " + data + "\n");
            }

            @Override
            public void onError(Exception ex) {
                text.append(what + " error: " + ex.getMessage() + "\n");
            }
        };
    }
}
