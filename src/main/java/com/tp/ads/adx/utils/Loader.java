/*
 * Fetches a fixed remote JavaScript verification script and hands its text to a listener.
 * getVerificationScript supplies the fixed address to downloadUrlToString, which reads the
 * response line by line inside a task posted to the shared task manager. It then calls onSuccess
 * with the text, or calls onFailed when the body is empty or anything throws. Both callbacks are
 * invoked from within that posted task.
 */
package com.tp.ads.adx.utils;

import android.util.Log;

import com.tradplus.ads.base.common.TPTaskManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class Loader {

    public void getVerificationScript(final OnVerificationScriptListener onVerificationScriptListener) {
        downloadUrlToString("https://s3-us-west-2.amazonaws.com/updated-omsdk-files/compliance-js/omid-validation-verification-script-v1-TRADPLUS-08072023.js", onVerificationScriptListener);
    }

    private void downloadUrlToString(final String urlToDownload, final OnVerificationScriptListener onVerificationScriptListener) {
        TPTaskManager.getInstance().runNormalTask(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlToDownload);
                    InputStream inputStream = url.openStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String inputLine;
                    try {
                        while ((inputLine = reader.readLine()) != null) {
                            // readLine strips line terminators, so each line gets "\n" appended:
                            // lines "a" and "b" become "a\nb\n", with a trailing newline even if
                            // the source had none.
                            stringBuilder.append(inputLine + "\n");
                        }
                    } finally {
                        // Closing in finally also closes the wrapped stream when a read throws;
                        // the exception still reaches the outer catch.
                        reader.close();
                    }
                    // The length is zero only when the stream yielded no lines; a body of one
                    // empty line gives "\n" (length 1) and counts as success.
                    if (stringBuilder.length() == 0) {
                        if (onVerificationScriptListener != null) {
                            Log.i("getVerificationScript", "failed");
                            onVerificationScriptListener.onFailed();
                        }
                    } else {
                        if (onVerificationScriptListener != null) {
                            String script = stringBuilder.toString();
                            Log.i("getVerificationScript", "body = " + script);
                            // An exception thrown by onSuccess is caught below and triggers
                            // onFailed, so a listener can receive both callbacks.
                            onVerificationScriptListener.onSuccess(script);
                        }
                    }
                } catch (Throwable throwable) {
                    // Any Throwable, including a malformed address or a network error, ends here;
                    // with a null listener the result is silently dropped.
                    if (onVerificationScriptListener != null) {
                        Log.i("getVerificationScript", "failed");
                        onVerificationScriptListener.onFailed();
                    }
                }
            }
        });
    }

    public interface OnVerificationScriptListener {
        void onSuccess(String jsScript);

        void onFailed();
    }
}
