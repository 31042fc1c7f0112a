/*
 * Turns an ad click URL into an on-device action: starting an installed app, opening an app-store
 * intent, showing an in-app web view activity, or queuing a system download. onClick drops
 * re-entrant clicks through mIsClicking. Inside a task it first tests whether the URL string names
 * an installed package; otherwise openClickUrl classifies it by substring as market, APK or
 * browser. handleClickResult dispatches on that type, falls back to the web view when a store
 * intent cannot start, and clears mIsClicking. mIsCancel is reset on each click and makes
 * handleClickResult return early.
 */
package com.tp.adx.sdk;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.tp.adx.sdk.ui.InnerWebViewActivity;
import com.tp.adx.sdk.util.InnerLog;
import com.tradplus.ads.base.TradPlus;
import com.tradplus.ads.base.common.TPDataManager;
import com.tradplus.ads.base.common.TPTaskManager;

public class HandleClick {

    public static final String HOST_ANDROID_MARKET = "market.android.com";
    public static final String HOST_GOOGLE_PLAY = "play.google.com";
    public static final String SCHEME_MARKET = "market";
    public static final String PROTOCOL_MARKET = "market://";
    public static final String PATH_DETAILS = "details?";

    private static final String TAG = "ADX";
    private final int MAX_JUMP_COUNT = 10;
    /**
     * Type codes passed from openClickUrl to handleClickResult; any other value takes the default
     * browser branch.
     */
    private final int MARKET_TYPE = 1;
    private final int BROWSER_TYPE = 2;
    private final int APK_TYPE = 3;

    /**
     * Set in onClick and cleared after handling or after a successful deep link; while it is true,
     * further clicks are ignored.
     */
    boolean mIsClicking;
    Context mContext;
    boolean mIsCancel;

    public HandleClick(Context context) {
        // Activities are started from this application context, which is why every startActivity
        // below adds FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext();
    }

    private String convertToMarketUrl(String toOpenUrl) {
        String marketUrl = null;
        try {
            if (isGooglePlayUrl(toOpenUrl)) {
                marketUrl = PROTOCOL_MARKET
                        + toOpenUrl.substring(toOpenUrl.indexOf(PATH_DETAILS));
            }
        } catch (Throwable e) {
            if (TPDataManager.getInstance().isDebugMode()) {
                e.printStackTrace();
            }
        }
        return marketUrl;
    }

    private void downloadApkOrOpenBrowser(String url) {
        InnerLog.i(TAG, "downloadApkOrOpenBrowser: " + TradPlus.invoker().getChinaHandler());
        // Downloads only when getChinaHandler is non-null and the URL ends with ".apk"; every
        // other case opens the web view.
        if (TradPlus.invoker().getChinaHandler() == null || TextUtils.isEmpty(url) || !url.endsWith(".apk")) {
            openBrowserUrl(url);
        } else {
            realStartDownloadApp(url);
        }
    }

    public void realStartDownloadApp(String downloadUrl) {
        InnerLog.i("servicedownload", "realStartDownloadApp: ");
        try {
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Saves to the public Downloads folder under the last path segment, so
            // ".../files/app.apk" is stored as app.apk; parse or enqueue errors are caught and
            // printed.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleClickResult(int code, String url) {
        if (mIsCancel) {
            return;
        }
        // Null becomes "" so the startsWith call below cannot throw.
        if (TextUtils.isEmpty(url)) {
            url = "";
        }
        switch (code) {
            case MARKET_TYPE:
                if (!url.startsWith("http")) {
                    //deeplink
                    if (!openMarketApp(url)) {
                        openBrowserUrl(url);
                    }
                } else {
                    String marketUrl = convertToMarketUrl(url);
                    if (!TextUtils.isEmpty(marketUrl)) {
                        if (!openMarketApp(marketUrl)) {
                            // The fallback opens the original http URL, not the converted market
                            // one.
                            openBrowserUrl(url);
                        }
                    } else {
                        openBrowserUrl(url);
                    }
                }
                break;
            case BROWSER_TYPE:
                openBrowserUrl(url);
                break;
            case APK_TYPE:
                downloadApkOrOpenBrowser(url);
                break;
            default:
                openBrowserUrl(url);
                break;
        }

        // Reached for every type code, so a handled click always frees the guard here.
        mIsClicking = false;
    }

    private boolean isGooglePlayUrl(String url) {
        boolean ret = false;
        try {
            if (TextUtils.isEmpty(url))
                return false;

            Uri uri = Uri.parse(url);
            if (uri == null || uri.getHost() == null) {
                return false;
            }
            // Hosts are compared exactly, so a different subdomain of the store host does not
            // match.
            if (uri.getHost().equals(HOST_GOOGLE_PLAY) || uri.getHost().equals(HOST_ANDROID_MARKET)) {
                ret = true;
            }
        } catch (Throwable e) {

        }
        return ret;
    }

    private void openBrowserUrl(String url) {
        try {
            Intent intent = new Intent(mContext, InnerWebViewActivity.class);
            intent.putExtra("inner_adx_url", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openClickUrl(String toOpenUrl) {
        if (toOpenUrl.contains("mark")) {
            handleClickResult(MARKET_TYPE, toOpenUrl);
        } else if (toOpenUrl.endsWith(".apk")) {
            handleClickResult(APK_TYPE, toOpenUrl);
        } else {
            handleClickResult(BROWSER_TYPE, toOpenUrl);
        }
    }

    private boolean openDeepLink(Context context, String deepLinkUrl) {
        boolean isOpen = false;
        try {
            if (!TextUtils.isEmpty(deepLinkUrl)) {
                Uri uri = Uri.parse(deepLinkUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Success means only that startActivity returned without throwing; an empty link
                // returns false.
                isOpen = true;
            }
        } catch (Throwable e) {
            InnerLog.v(e.getMessage());
        }
        return isOpen;
    }

    private boolean openMarketApp(String openUrl) {
        boolean openSuccess = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
            intent.setData(Uri.parse(openUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            openSuccess = true;
        } catch (Throwable e) {
            // The toast is posted to the main thread because Toast needs a thread with a looper;
            // false is returned so the caller falls back to the browser.
            TPTaskManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Detect that the App Market is not installed and " +
                            "cannot be opened through the App Market.", Toast.LENGTH_LONG).show();
                }
            });
        }
        return openSuccess;
    }

    public boolean isApkInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Lookup success means the package is known; GET_UNINSTALLED_PACKAGES also counts
            // packages removed but whose data was kept.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void onClick(final String url) {

        if (mIsClicking) {
            return;
        }
        mIsClicking = true;
        mIsCancel = false;

        TPTaskManager.getInstance().runNormalTask(new Runnable() {
            @Override
            public void run() {
                String deepLinkUrl = url;
                InnerLog.i(TAG, "run: deepLinkUrl \uff1a " + deepLinkUrl);
                if (!TextUtils.isEmpty(deepLinkUrl) && isApkInstalled(mContext, deepLinkUrl)) {
                    InnerLog.i(TAG, "run: replace url \uff1a " + deepLinkUrl);
                    if (openDeepLink(mContext, deepLinkUrl)) {
                        InnerLog.i(TAG, "run: openDeepLink \uff1a");
                        // Only this deep-link success path clears the flag directly; every other
                        // path clears it in handleClickResult.
                        mIsClicking = false;
                    } else {
                        InnerLog.i(TAG, "run: openDeepLink else \uff1a");
                        openClickUrl(url);
                    }
                } else {
                    openClickUrl(url);
                }
            }
        });
    }
}
