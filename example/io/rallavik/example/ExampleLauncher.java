package io.rallavik.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.rallavik.stubs.RallavikServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs ExampleActivity in Robolectric against the server stand-in, from -Dapps (the stand-in's
 * apps file), -Dkey, -Dlink (the link that opens the app) and optionally -Dclip (the clipboard's
 * text), and prints what the screen shows. Run by the example profile alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        RallavikServer server = new RallavikServer(System.getProperty("apps"));
        try {
            String clip = System.getProperty("clip");
            // Set before the activity starts, so that init, which is allowed to read the
            // clipboard, finds it there.
            if (clip != null) {
                RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("link", clip));
            }
            // Must come before buildActivity, because setup runs onCreate, which passes appKey to
            // init.
            ExampleActivity.appKey = System.getProperty("key");
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, link).setup().get();
            long end = System.currentTimeMillis() + 10_000;
            // "install " matches both the install data line and the install error line. After ten
            // seconds it gives up and prints whatever is there.
            while (!activity.text.getText().toString().contains("install ") && System.currentTimeMillis() < end) {
                // Robolectric's paused main looper runs queued work only when idled.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.print(activity.text.getText());
        } finally {
            // Stops the server even when the activity fails.
            server.stop();
        }
    }
}
