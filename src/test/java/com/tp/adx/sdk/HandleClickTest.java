/*
 * Drives HandleClick.onClick under Robolectric and checks where each kind of link ends: a market
 * app, a deep link, a DownloadManager download, or InnerWebViewActivity as the fallback. onClick
 * finishes on TPTaskManager's background thread and starts activities through the main looper, so
 * every click goes through awaitTasks before the started intent is read.
 */
package com.tp.adx.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tp.adx.sdk.ui.InnerWebViewActivity;
import com.tradplus.ads.base.TradPlus;
import com.tradplus.ads.base.common.TPTaskManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class HandleClickTest {

    private static final String GAME = "com.example.game";

    private final Application app = RuntimeEnvironment.getApplication();
    private final HandleClick handleClick = new HandleClick(app);

    @Before
    public void setUp() {
        // An intent that nothing can open fails, as on a device.
        shadowOf(app).checkActivities(true);
        // The handler is process-wide and turns APK links into downloads, so one test's setting
        // must not reach the next.
        TradPlus.invoker().setChinaHandler(null);
    }

    /** Waits for the background tasks posted so far, then runs what they posted to the main thread. */
    private static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The executor has one thread and runs tasks in order, so this latch counts down only
        // after every task queued before it has finished.
        TPTaskManager.getInstance().runNormalTask(done::countDown);
        // A stuck task fails the test after five seconds instead of hanging it.
        assertTrue(done.await(5, SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent click(String url) throws InterruptedException {
        handleClick.onClick(url);
        awaitTasks();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertWebView(String url, Intent intent) {
        assertEquals(InnerWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("inner_adx_url"));
    }

    /** An outside app whose activity opens ACTION_VIEW intents of the given scheme ("" for none). */
    private void addViewer(String packageName, String scheme) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        // With checkActivities on, startActivity throws for an intent that no registered filter
        // matches, so this filter decides whether the direct route works or HandleClick falls
        // back.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit starts always carry CATEGORY_DEFAULT, so a filter without it would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private void installGame() {
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        // Registers the package with the shadow PackageManager so isApkInstalled finds it.
        shadowOf(app.getPackageManager()).installPackage(game);
    }

    @Test
    public void marketLinkOpensMarketAppElseToastAndWebView() throws Exception {
        String url = "market://details?id=" + GAME;
        // No app handles market: yet, so the same URL goes to the web view and a toast is shown.
        assertWebView(url, click(url));
        assertEquals("Detect that the App Market is not installed and cannot be opened through the App Market.",
                ShadowToast.getTextOfLatestToast());

        // Once the Play Store package has a market: viewer, the intent goes straight to it, with
        // NEW_TASK set because the start comes from the application context.
        addViewer("com.android.vending", "market");
        Intent market = click(url);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(url, market.getDataString());
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void storePageOpensMarketApp() throws Exception {
        addViewer("com.android.vending", "market");
        assertEquals("market://details?id=" + GAME,
                click("https://market.android.com/details?id=" + GAME).getDataString());
        // A store page with no "details?" can't be converted, so it goes to the web view.
        assertWebView("https://play.google.com/store/apps/market", click("https://play.google.com/store/apps/market"));
    }

    @Test
    public void landingPageShowsInWebViewAndNextClickIsTaken() throws Exception {
        Intent intent = click("https://shop.example.com/sale");
        assertWebView("https://shop.example.com/sale", intent);
        // Starts the activity from the intent HandleClick sent, then reads its WebView, the
        // content frame's only child.
        InnerWebViewActivity activity = Robolectric.buildActivity(InnerWebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://shop.example.com/sale", shadowOf(webView).getLastLoadedUrl());

        // A following click is accepted; myapp: has no viewer, so it also ends in the web view.
        assertWebView("myapp://offer", click("myapp://offer"));
    }

    @Test
    public void secondClickBeforeDispatchIsIgnored() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // This task holds the single background thread, so both onClick calls happen before
        // HandleClick's first queued work runs.
        TPTaskManager.getInstance().runNormalTask(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        handleClick.onClick("https://shop.example.com/first");
        handleClick.onClick("https://shop.example.com/second");
        release.countDown();
        awaitTasks();
        assertWebView("https://shop.example.com/first", shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void apkLinkDownloadsOnlyWithChinaHandler() throws Exception {
        String url = "https://cdn.example.com/files/game.apk";
        // Without a handler an .apk link is opened like any page.
        assertWebView(url, click(url));

        TradPlus.invoker().setChinaHandler(new Object());
        assertNull(click(url));
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // With a handler nothing starts; a request for the URL is queued instead and saved in the
        // public Download folder under the URL's last path segment.
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/game.apk"));
    }

    @Test
    public void installedPackageOpensAsDeepLinkElseRoutesOn() throws Exception {
        installGame();
        // Nothing opens the deep link yet, so the click goes on to the web view.
        assertWebView(GAME, click(GAME));

        // A bare package name parsed as a URI has no scheme, which an IntentFilter matches against
        // the empty scheme.
        addViewer(GAME, "");
        Intent deepLink = click(GAME);
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals(GAME, deepLink.getDataString());
        assertTrue((deepLink.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void isApkInstalledOnlyForAnInstalledPackage() {
        installGame();
        assertTrue(handleClick.isApkInstalled(app, GAME));
        assertFalse(handleClick.isApkInstalled(app, "com.example.unknown"));
        // A blank name and a null context give false rather than throwing.
        assertFalse(handleClick.isApkInstalled(app, ""));
        assertFalse(handleClick.isApkInstalled(null, GAME));
    }
}
