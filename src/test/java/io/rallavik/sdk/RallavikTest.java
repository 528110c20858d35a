/*
 * Exercises the public Rallavik calls under Robolectric against a RallavikServer loaded from
 * example/apps.json. Tests check both what the callbacks answered and the request bodies the
 * server recorded. Each test starts from a reset SDK and a new server, and tearDown stops the
 * server once pending posts have landed. Answer records one callback result and can chain a
 * further getInstallData from inside it. Asynchronous answers are awaited by idling the main
 * looper.
 */
package io.rallavik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.internal.MatchCache;

import io.rallavik.stubs.RallavikServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RallavikTest {

    private RallavikServer server;

    /** Records what a callback answered. */
    static final class Answer implements RallavikCallback {
        Map data;
        Exception error;
        boolean answered;
        /** Fetched from within this callback's answer, when set. */
        Answer next;

        @Override
        public void onData(Map data) {
            this.data = data;
            answered = true;
            // Calling from inside the callback checks that a request made while an answer is being
            // delivered is still served.
            if (next != null) Rallavik.getInstallData(next);
        }

        @Override
        public void onError(Exception ex) {
            error = ex;
            answered = true;
            if (next != null) Rallavik.getInstallData(next);
        }

        /**
         * Answers are delivered through the main looper, so it is idled in a loop for up to ten
         * seconds, and assertTrue fails the test if nothing came.
         */
        Answer await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (!answered && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer", answered);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        server = new RallavikServer("example/apps.json");
    }

    @After
    public void tearDown() throws InterruptedException {
        server.stop();
    }

    // Rallavik's instance and MatchCache's prefs are static, and outlive a test.
    private static void resetSdk() throws Exception {
        Field instance = Rallavik.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Reflection nulls the private static field named instance.
        instance.set(null, null);
        // The cached match is wiped along with the field, so a second init within one test cannot
        // reuse the earlier match.
        if (MatchCache.prefs != null) MatchCache.prefs.edit().clear().commit();
        MatchCache.prefs = null;
    }

    private static Activity launch(String link) {
        // A null link gives a MAIN intent that carries no rallavikId.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : view(link);
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void initSendsAppLaunchStampedWithTheApp() throws Exception {
        Activity activity = launch(null);
        // The version name is set after launch but before init, and app_ver is expected to carry
        // it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.5";
        Rallavik.init(activity, "demo-key", false);

        JSONObject launch = server.await("/api/event", "app_launch");
        assertEquals("demo-key", launch.getString("app_key"));
        assertEquals(activity.getPackageName(), launch.getString("pkg"));
        assertEquals("2.5", launch.getString("app_ver"));
        assertEquals(DeviceInfo.SDK_VERSION, launch.getString("sdk_ver"));
        assertEquals("android", launch.getString("pf"));
        // With no link and the clipboard not allowed, rallavikId is sent as JSON null rather than
        // left out.
        assertTrue(launch.isNull("rallavikId"));
    }

    @Test
    public void getInstallDataAnswersTheLinkDataAndSendsGpuScreenAndDevice() throws Exception {
        Rallavik.init(launch("https://go.example/x?rallavikId=spring-sale"), "demo-key", false);
        Answer answer = new Answer();
        Rallavik.getInstallData(answer);

        assertEquals(Map.of("campaign", "spring", "coupon", "SPRING10", "items", List.of(3, 7)), answer.await().data);
        JSONObject appinit = server.await("/api/appinit", null);
        assertEquals("spring-sale", appinit.getString("rallavikId"));
        JSONObject info = appinit.getJSONObject("info");
        // The renderer name comes from the GLSurfaceView shadow registered for tests, which shows
        // GPU info was gathered through a surface.
        assertEquals("Stand-in renderer", info.getJSONObject("gpu").getString("renderer"));
        assertTrue(info.getJSONObject("scr").getInt("width") > 0);
        // 35 is the SDK_INT of the platform Robolectric emulates here.
        assertEquals(35, info.getJSONObject("dev").getInt("api"));
    }

    @Test
    public void getOpenDataAnswersViewLinkParametersAndSendsWakeup() throws Exception {
        Rallavik.init(launch(null), "demo-key", false);
        Answer main = new Answer();
        Rallavik.getOpenData(new Intent(Intent.ACTION_MAIN), main);
        // A MAIN intent has no link, so neither data nor error is expected.
        assertFalse(main.answered);
        Answer answer = new Answer();
        Rallavik.getOpenData(view("https://go.example/o?rallavikId=invite-ana&screen=welcome&ref=mail"), answer);

        // The answer is read without await, so open data must arrive synchronously, with
        // rallavikId left out of the parameters.
        assertEquals(Map.of("screen", "welcome", "ref", "mail"), answer.data);
        assertEquals("invite-ana", server.await("/api/event", "app_wakeup").getString("rallavikId"));
    }

    @Test
    public void installDataIsCachedAndItsUidStampsLaterRequests() throws Exception {
        Rallavik.init(launch("https://go.example/x?rallavikId=invite-ana"), "demo-key", false);
        Answer first = new Answer();
        first.next = new Answer();
        Rallavik.getInstallData(first);
        first.await();
        Answer second = new Answer();
        second.next = new Answer();
        Rallavik.getInstallData(second);

        // The second call is checked without await, so a cached match must answer at once.
        assertTrue("answered from the cache at once", second.answered);
        assertEquals(first.data, second.data);
        assertEquals(first.data, first.next.data);
        assertEquals(first.data, second.next.data);
        Rallavik.getOpenData(view("https://go.example/o?rallavikId=invite-ana"), new Answer());
        // The uid the server issued in its appinit answer must stamp the later wakeup event, and
        // appinit must have been sent only once.
        String uid = server.await("/api/appinit", null).getJSONObject("answer").getString("uid");
        assertEquals(uid, server.await("/api/event", "app_wakeup").getString("uid"));
        assertEquals(1, server.count("/api/appinit"));
    }

    @Test
    public void anUnknownKeyReachesOnErrorAndALaterCallTriesAgain() throws Exception {
        Rallavik.init(launch(null), "no-such-key", false);
        Answer first = new Answer();
        first.next = new Answer();
        Rallavik.getInstallData(first);
        // The server answers 403 for a key that is not in its apps file.
        assertTrue(first.await().error.getMessage().startsWith("Http status code 403: "));

        assertTrue(first.next.await().error.getMessage().startsWith("Http status code 403: "));
        // A failure is not cached: the chained call sends appinit again, so it is counted twice.
        assertEquals(2, server.count("/api/appinit"));
    }

    @Test
    public void aLaterInitMovesTheSdkToItsActivity() throws Exception {
        // With the server stopped the first request can only fail, and only the fact that an
        // answer arrives is checked.
        server.stop();
        Rallavik.init(launch(null), "demo-key", false);
        Answer offline = new Answer();
        Rallavik.getInstallData(offline);
        offline.await();

        server = new RallavikServer("example/apps.json");
        Rallavik.init(launch("https://go.example/x?rallavikId=invite-ana"), "demo-key", false);
        Answer answer = new Answer();
        Rallavik.getInstallData(answer);
        // The data comes from the second activity's link, so the later init must replace the
        // first.
        assertEquals("ana", answer.await().data.get("invitedBy"));
    }

    @Test
    public void theClipboardIdIsUsedOnlyWhenAllowed() throws Exception {
        Activity activity = launch(null);
        activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("link", "https://go.example/x?rallavikId=invite-ana"));
        Rallavik.init(activity, "demo-key", false);
        Answer refused = new Answer();
        Rallavik.getInstallData(refused);
        // With clipboard use off, the link on the clipboard is ignored and the data map is empty.
        assertEquals(Map.of(), refused.await().data);

        // The reset drops the empty match cached by the first call, which would otherwise answer
        // the second.
        resetSdk();
        Rallavik.init(activity, "demo-key", true);
        Answer allowed = new Answer();
        Rallavik.getInstallData(allowed);
        assertEquals("ana", allowed.await().data.get("invitedBy"));
    }

    @Test
    public void callsBeforeInitAnswerOnError() {
        Answer install = new Answer();
        Rallavik.getInstallData(install);
        Answer open = new Answer();
        Rallavik.getOpenData(view("https://go.example/o?a=b"), open);
        // Neither call is awaited: without init, each answers onError at once.
        assertEquals("Rallavik Exception: Initialization required.", install.error.getMessage());
        assertEquals("Rallavik Exception: Initialization required.", open.error.getMessage());
    }
}
