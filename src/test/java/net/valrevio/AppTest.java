/*
 * Runs the app end to end under Robolectric against a loopback HTTP server started for each test.
 * Each test saves a root and reruns App.onCreate, then builds MainActivity or BrowserActivity and
 * reads what it showed or started through Robolectric shadows. Answers to the app's requests come
 * back on background threads and are posted to the main looper. waitFor polls a condition while it
 * drains that looper, so those answers are delivered. settle uses it to let a full second pass
 * before a test checks that nothing happened.
 */
package net.valrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;

/** The app's start, form, update offer, browser and links, run under Robolectric against the server stand-in (stubs/server) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * These are the loaded URLs that several tests expect when they reach item 1001 or album 2002
     * through different inputs: form ids, page URLs and links.
     */
    private static final String HOBBY_1001 = "https://pictures.example.org/hobby/1001";
    private static final String ALBUM_2002 = "https://pictures.example.org/album/2002";

    private App app;
    private Prefs prefs;
    private HttpServer server;
    /**
     * This is the base URL of this test's server and ends in a slash, so root + "missing/" gives a
     * root under which the server answers every path with 404.
     */
    private String root;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        prefs = new Prefs(app);
        // the start's own server pick tries the built-in roots, none reachable here: let it end first
        waitFor(() -> Server.firstRoot.equals(prefs.getStringValue("current_root")));
        // Port 0 lets the OS pick a free port, and the port actually bound is read back into root.
        server = AppServer.start(0, AppServer.DATA);
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /** The app's start with this saved root, as after a restart. */
    private void startAppWith(String savedRoot) {
        // The root is saved before onCreate so that startup's server pick starts from it.
        prefs.setStringValue("current_root", savedRoot);
        app.onCreate();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms and gives up after 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            // The test fails only if the deadline has passed and the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling runs the runnables that were posted to the main looper from other threads;
            // without this the condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets answers on loopback arrive, for a check that nothing happened. */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1_000;
        // The condition turns true only with time, so everything that reaches the looper within
        // that second is run.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Opens BrowserActivity with the intent and returns what its WebView loaded, or null. */
    private String browse(Intent intent, boolean loads) throws InterruptedException {
        // setup() drives the activity through create, start, resume and visible, so its load
        // begins here.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        if (loads) {
            waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        } else {
            // A load is not expected here, so there is nothing to wait for; the test waits a
            // second so that a late load would still show up before null is read.
            settle();
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    private Intent form(String albumId, String hobbyId, String url) {
        // An empty string stands for an empty field, matching the extras that the form test
        // asserts MainActivity sends.
        return new Intent(app, BrowserActivity.class)
                .putExtra("albumId", albumId).putExtra("hobbyId", hobbyId).putExtra("url", url);
    }

    /** A link as another app hands it on: it must resolve to BrowserActivity through the manifest. */
    private Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // The link must resolve through the manifest's filters; the resolved name then makes the
        // intent explicit for buildActivity.
        assertEquals(BrowserActivity.class.getName(), info.activityInfo.name);
        return intent.setClassName(app, info.activityInfo.name);
    }

    @Test
    public void serverPickKeepsAnAnsweringRootElseFallsBackToTheFirst() throws Exception {
        // A root whose check request answers is kept, both in Server.root and in the saved
        // preference.
        startAppWith(root);
        settle();
        assertEquals(root, Server.root);
        assertEquals(root, prefs.getStringValue("current_root"));

        startAppWith(root + "missing/");
        // Every path under the missing root gets 404, so the pick falls back; waitFor is needed
        // because the saved value changes only after those requests fail.
        waitFor(() -> Server.firstRoot.equals(prefs.getStringValue("current_root")));
        assertEquals(Server.firstRoot, Server.root);
    }

    @Test
    public void formOpensBrowserWithItsFieldsOrAsksForInput() {
        startAppWith(root);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // With every field empty, the OK click only shows a toast and starts nothing.
        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals("請輸入要查詢的內容", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.edit_hobby_id)).setText("1001");
        ((EditText) activity.findViewById(R.id.edit_url)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Only the hobby field is filled, and Done is pressed in the URL field; this starts the
        // browser, and the unfilled fields arrive as empty strings rather than null.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1001", started.getStringExtra("hobbyId"));
        assertEquals("", started.getStringExtra("albumId"));
        assertEquals("", started.getStringExtra("url"));
    }

    @Test
    public void newerVersionOffersAnUpdateThatOpensItsLink() throws Exception {
        startAppWith(root);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog appears only after the version answer has come back through the main looper.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click runs any work the dialog has queued before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://downloads.example.org/valrevio-1.0.2.apk", view.getDataString());
    }

    @Test
    public void updateIsNotOfferedForTheInstalledVersionNorCheckedAgainWithinThreeDays() throws Exception {
        Path data = Files.createTempFile("items", ".tsv");
        // This is a single release row in the tab-separated layout that the server reads, with
        // versionCode 1010.
        Files.writeString(data, "release\t1010\t1.0.1\thttps://downloads.example.org/valrevio-1.0.1.apk\n");
        HttpServer installed = AppServer.start(0, data);
        startAppWith("http://127.0.0.1:" + installed.getAddress().getPort() + "/");
        Robolectric.buildActivity(MainActivity.class).setup();
        // A stored version_check time shows that the check has finished, so the missing dialog is
        // not just an answer still on its way.
        waitFor(() -> prefs.getLongValue("version_check") > 0);
        installed.stop(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        startAppWith(root);
        // 1000*60*60*24 is 86,400,000 ms, or one day ago, which is inside the three days named by
        // the test, so the default server's update is not asked about again.
        prefs.setLongValue("version_check", System.currentTimeMillis() - 1000L * 60 * 60 * 24);
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void browserLoadsThePicturePageOfTheFormsItem() throws Exception {
        startAppWith(root);
        // When both ids are given the hobby page is the one expected; with only an album id the
        // album page loads.
        assertEquals(HOBBY_1001, browse(form("2002", "1001", ""), true));
        assertEquals(ALBUM_2002, browse(form("2002", "", ""), true));
    }

    @Test
    public void browserTakesTheItemFromEachPageUrlForm() throws Exception {
        startAppWith(root);
        // Full page URLs on either host, with or without a query, and bare paths all yield the
        // item; the 1003 case expects a plain-http page.
        assertEquals(HOBBY_1001, browse(form("", "", "https://www.hpoi.net/hobby/1001"), true));
        assertEquals(ALBUM_2002, browse(form("", "", "https://www.hpoi.net.cn/album/2002?from=share"), true));
        assertEquals("http://pictures.example.org/hobby/1003", browse(form("", "", "hobby/1003"), true));
        assertEquals(HOBBY_1001, browse(form("", "", "hpoi.net/hobby/1001"), true));
        assertEquals(ALBUM_2002, browse(form("", "", "hpoi.net.cn/album/2002"), true));
    }

    @Test
    public void browserLoadsNothingForAnUnknownItemOrAPageThatIsNotWeb() throws Exception {
        startAppWith(root);
        // 9999 is not in the data, so the answer holds no url; the toast asserted next appears and
        // nothing loads.
        assertNull(browse(form("9999", "", ""), false));
        assertEquals("查詢失敗", ShadowToast.getTextOfLatestToast());
        assertNull(browse(form("2004", "", ""), false));
    }

    @Test
    public void hpoiDeepLinkOpensTheBrowserOnItsItem() throws Exception {
        startAppWith(root);
        // The node link carries only node id 502, which the data maps to album 2002, so the item
        // has to be asked for by id.
        assertEquals(ALBUM_2002, browse(link("hpoi://node?nodeId=502"), true));
        assertEquals(HOBBY_1001, browse(link("hpoi://item/hobby?itemId=1001"), true));
    }

    @Test
    public void webLinkOpensTheBrowserOnItsItem() throws Exception {
        startAppWith(root);
        assertEquals(HOBBY_1001, browse(link("https://www.hpoi.net/hobby/1001"), true));
    }
}
